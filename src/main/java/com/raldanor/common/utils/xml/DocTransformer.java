package com.raldanor.common.utils.xml;

import java.util.Map;

import javax.xml.transform.Result;

import org.w3c.dom.Node;

/**
 * Applies XSL stylesheets to DOM nodes.
 */
public interface DocTransformer {

    /**
     * Transforms the node with its stylesheet.
     *
     * @param node the node to transform
     * @param params the transformer.* inputs; receives "content-type"
     * @param result where the output goes
     * @throws Exception if the transformation fails
     */
    void transform(Node node, Map<String, Object> params, Result result) throws Exception;

    /**
     * Transforms the node through the chain of all its stylesheets.
     *
     * @param node the node to transform
     * @param params the transformer.* inputs; receives "content-type"
     * @param result where the output of the last stylesheet goes
     * @throws Exception if a transformation fails
     */
    void multiTransform(Node node, Map<String, Object> params, Result result) throws Exception;
}
