/*
 * AspectJ around-closure that, when the advice proceeds, replays a transform call on
 * JAXPTransformer with the arguments captured at construction.
 */
package com.raldanor.common.utils.xml;

import java.util.Map;

import javax.xml.transform.Result;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.w3c.dom.Node;

public class JAXPTransformer$AjcClosure1 extends AroundClosure {
  public JAXPTransformer$AjcClosure1(Object[] args) {
    super(args);
  }
  public Object run(Object[] args) {
    // Reads the captured state rather than args; slots 0 to 4 must hold target, node, params,
    // result and join point.
    Object[] state = super.state;
    JAXPTransformer.transform_aroundBody0((JAXPTransformer)state[0], (Node)state[1], (Map)state[2], (Result)state[3], (JoinPoint)state[4]);
    return null;
  }
}
