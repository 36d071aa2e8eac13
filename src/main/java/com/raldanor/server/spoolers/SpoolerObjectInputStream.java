/*
 * Deserializes repository files even when a class's serialVersionUID in the file differs from the
 * one on the class path. Each class descriptor read from the stream is compared with the
 * descriptor built from the local class. The local descriptor replaces the read one only if three
 * things hold: the class loads, the UIDs differ, and the serialized fields match in order by name,
 * type code and type string. ObjectInputStream's UID check then passes. In every other case the
 * stream's own descriptor is kept and the usual checks apply.
 */
package com.raldanor.server.spoolers;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;

/**
 * Reads repository files written by other builds: a class whose serialVersionUID in the file
 * differs from the one on the class path, but whose serialized fields are the same (names and
 * types), is read with the class path's description instead of failing.
 */
public class SpoolerObjectInputStream extends ObjectInputStream {

    /**
     * @param in the repository file's content
     * @throws IOException when the stream header cannot be read
     */
    public SpoolerObjectInputStream(final InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
        final ObjectStreamClass descriptor = super.readClassDescriptor();
        final ObjectStreamClass local;
        try {
            // The class is loaded without initializing it (false) and through this class's loader.
            // If it is missing there, the stream's descriptor is returned unchanged and the normal
            // class resolution handles it as usual.
            local = ObjectStreamClass.lookup(Class.forName(descriptor.getName(), false,
                    SpoolerObjectInputStream.class.getClassLoader()));
        } catch (final ClassNotFoundException e) {
            return descriptor;
        }
        // ObjectStreamClass.lookup returns null for a class that is not Serializable, and that
        // case also keeps the descriptor read from the stream.
        if (local != null && local.getSerialVersionUID() != descriptor.getSerialVersionUID()
                && sameFields(local, descriptor)) {
            return local;
        }
        return descriptor;
    }

    private static boolean sameFields(final ObjectStreamClass local, final ObjectStreamClass read) {
        final ObjectStreamField[] localFields = local.getFields();
        final ObjectStreamField[] readFields = read.getFields();
        // getFields returns the fields in the same serialization order on both sides (primitives
        // first, then by name), so comparing them index by index is enough.
        if (localFields.length != readFields.length) {
            return false;
        }
        for (int i = 0; i < localFields.length; i++) {
            if (!localFields[i].getName().equals(readFields[i].getName())
                    || localFields[i].getTypeCode() != readFields[i].getTypeCode()
                    || !String.valueOf(localFields[i].getTypeString()).equals(String.valueOf(readFields[i].getTypeString()))) {
                return false;
            }
        }
        return true;
    }
}
