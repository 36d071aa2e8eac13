/*
 * File target that rotates log files. Before each write it asks the RotateStrategy whether
 * rotation is needed. If so, it closes the current file, opens the next one named by the
 * FileStrategy, and resets the rotate strategy. The constructor gives the superclass a null file
 * and relies on the first rotate to open a real one.
 */
package com.raldanor.common.utils.log;

import java.io.IOException;

import org.apache.log.format.Formatter;
import org.apache.log.output.io.rotate.FileStrategy;
import org.apache.log.output.io.rotate.RotateStrategy;

public class Utf8RotatingFileTarget extends Utf8FileTarget {
    private final boolean append;
    private final RotateStrategy rotateStrategy;
    private final FileStrategy fileStrategy;

    public Utf8RotatingFileTarget(final boolean append, 
                                  final Formatter formatter,
                                  final RotateStrategy rotateStrategy, 
                                  final FileStrategy fileStrategy) throws IOException {
        super(null, append, formatter);

        // rotate reads append and fileStrategy, so both must be set before the call below.
        this.append = append;
        this.rotateStrategy = rotateStrategy;
        this.fileStrategy = fileStrategy;

        // The first rotate opens the initial file. With RaldaNorRotatingStrategy, that first
        // call renames nothing.
        rotate();
    }

    private void rotate() throws IOException {
        // Closing first releases the previous stream before the target switches to the next file.
        close();
        setFile(fileStrategy.nextFile(), append);
        openFile();
    }

    protected synchronized void write(final String data) {        
        if (rotateStrategy.isRotationNeeded(data, getFile())) {
            try {
                rotate();
                // The strategy is reset only after a successful rotate. If rotating fails, the
                // error is reported and the event is still written below.
                rotateStrategy.reset();
            } catch (IOException ioe) {
                getErrorHandler().error("Error rotating file", ioe, null);
            }
        }

        super.write(data);
    }
}
