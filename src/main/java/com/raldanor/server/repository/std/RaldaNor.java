/*
 * Identifies the standard edition by reporting the version name "std".
 */
package com.raldanor.server.repository.std;

import com.raldanor.server.repository.AbstractRaldaNor;

public final class RaldaNor extends AbstractRaldaNor {
    
    @Override
    public String getVersion() {
        
        return "std";
    }
}
