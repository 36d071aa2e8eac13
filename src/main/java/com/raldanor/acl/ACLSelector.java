/*
 * Abstract base for ACL selectors: a subclass turns a pattern into the ids of the matching ef:acl
 * elements, and getLog gives it a log named after its runtime class.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.util.List;

/**
 * Selects access control lists (<code>ef:acl</code> elements) by a pattern and answers their ids.
 */
public abstract class ACLSelector {

    /**
     * @param pattern the pattern selecting the ACLs
     * @return the ids of the selected ACLs, in document order
     */
    protected abstract List<String> select(String pattern);

    /**
     * @return the log of the selector's class
     */
    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
