/*
 * Identifies the elements edition by reporting the version name "elements".
 */
package com.raldanor.server.repository.elements;

import com.raldanor.server.repository.AbstractRaldaNor;

public final class RaldaNor extends AbstractRaldaNor {
    
    @Override
    public String getVersion() {
        
        return "elements";
    }
}
