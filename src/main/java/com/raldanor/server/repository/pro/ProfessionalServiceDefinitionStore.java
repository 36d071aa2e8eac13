/*
 * A service definition store that keeps all of the default store's behaviour, passing its document
 * cache and parser factory up unchanged; its only code of its own is the name it gives as its
 * string form.
 */
package com.raldanor.server.repository.pro;

import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

/**
 * The professional store: local, remote and composite agents are all allowed.
 */
public class ProfessionalServiceDefinitionStore extends
        DefaultServiceDefinitionStore {

    public ProfessionalServiceDefinitionStore( DocumentCache documentCache,
                                               ServiceParserFactory parserFactory ) {
        super( documentCache, parserFactory );
    }

    @Override
    public String toString() {
        return "RaldaNor Professional";
    }
}
