/*
 * The professional edition of the service runner; it adds nothing but its edition name.
 */
package com.raldanor.server.repository.pro;

import com.raldanor.server.repository.AbstractRaldaNor;

public final class RaldaNor extends AbstractRaldaNor {

    @Override
    public String getVersion() {

        // The professional edition, the one the composer starts.
        return "pro";
    }
}
