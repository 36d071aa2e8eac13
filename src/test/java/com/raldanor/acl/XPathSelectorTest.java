/*
 * A namespace-aware DOM is built from an inline document with two ef:acl elements and one
 * ef:service, and each test asks a fresh XPathSelector for id lists. Matches come back in document
 * order, and a selection that finds nothing, or matches no acl, or cannot be parsed, answers an
 * empty list.
 */
package com.raldanor.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XPathSelector answers the ids of the ef:acl elements its XPath selects.
 */
public class XPathSelectorTest {

    private static XPathSelector selector() throws Exception {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness the elements would have no namespace, and ef: patterns would
        // match nothing.
        factory.setNamespaceAware(true);
        final Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<ef:agent xmlns:ef='http://www.raldanor.com/2000/RaldaNor' id='a'>"
                + "<ef:acl id='staff'><ef:grant user='alice'/></ef:acl>"
                + "<ef:acl id='all'><ef:grant user='*'/><ef:deny user='bob'/></ef:acl>"
                + "<ef:service id='s' acl='staff'/></ef:agent>")));
        return new XPathSelector(document);
    }

    @Test
    public void selectsTheIdsOfTheACLs() throws Exception {
        final XPathSelector selector = selector();
        assertEquals(Arrays.asList("staff", "all"), selector.select("//ef:acl"));
        // "all" is left out because it holds a deny for bob.
        assertEquals(Arrays.asList("staff"), selector.select("//ef:acl[not(ef:deny[@user='bob'])]"));
        assertEquals(Arrays.asList("staff"), selector.select("//ef:acl[ef:grant/@user='alice']"));
    }

    @Test
    public void skipsWhatIsNoACLAndBadPatterns() throws Exception {
        final XPathSelector selector = selector();
        // The service element matches, but it is no ef:acl, so it gives no id.
        assertTrue(selector.select("//ef:service").isEmpty());
        // A malformed pattern and an empty one give an empty list instead of throwing.
        assertTrue(selector.select("//ef:acl[").isEmpty());
        assertTrue(selector.select("").isEmpty());
    }
}
