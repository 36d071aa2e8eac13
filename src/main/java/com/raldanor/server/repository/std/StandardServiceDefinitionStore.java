/*
 * Service definition store for the standard edition that accepts only single, local agent
 * locations. add rejects composite agent infos and non-local ones: it logs a fatal error and
 * throws IllegalAccessError before the superclass store is touched. Accepted agent infos are
 * passed on unchanged. toString supplies the edition label that prefixes those error messages.
 */
package com.raldanor.server.repository.std;

import com.raldanor.common.service.AgentInfo;
import com.raldanor.common.service.CompositeAgentInfo;
import com.raldanor.common.service.DefaultServiceDefinitionStore;
import com.raldanor.common.service.ServiceParserFactory;
import com.raldanor.common.utils.xml.DocumentCache;

public class StandardServiceDefinitionStore extends
        DefaultServiceDefinitionStore {

    public StandardServiceDefinitionStore( DocumentCache documentCache,
                                           ServiceParserFactory parserFactory ) {
        super( documentCache, parserFactory );
    }

    //
    // Overrides
    //
    @Override
    public void add( AgentInfo agentInfo ) {
        // Checked first, so a composite is always refused with the location-list message, whatever
        // its isLocal() would return.
        if( agentInfo instanceof CompositeAgentInfo ) {
            getLog().fatalError( "location (" + agentInfo + ") is not valid!" );
            throw new IllegalAccessError( this + ": ef:location-list is not allowed in the standard version" );
        }

        if( !agentInfo.isLocal() ) {
            getLog().fatalError( "this location (" + agentInfo + ") is not valid!" );
            throw new IllegalAccessError( this + ": ef:location is not allowed in the standard version" );            
        }
        
        // Reached only for a single local location.
        super.add( agentInfo );
    }

    @Override
    public String toString() {
        return "RaldaNor Standard";
    }

}
