/*
 * Provides the Elements edition's service definition store by handing its document cache and
 * parser factory unchanged to the professional store, whose behaviour it reuses.
 */
package com.raldanor.server.repository.elements;

import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;
import com.raldanor.server.repository.pro.ProfessionalServiceDefinitionStore;

/**
 * Behaves exactly like the professional store; only the name returned by toString differs.
 */
public class ElementsServiceDefinitionStore extends
        ProfessionalServiceDefinitionStore {

    public ElementsServiceDefinitionStore( DocumentCache documentCache,
                                           ServiceParserFactory parserFactory ) {
        // No state is kept here; both arguments go straight to the parent.
        super( documentCache, parserFactory );
    }

    @Override
    public String toString() {
        return "RaldaNor Elements";
    }
}
