/*
 * Stand-in written for this project for the outside library com.quaronia.neutro.master, which no
 * registry serves. Only what SpoolerMatcher uses is here.
 */
package com.quaronia.neutro.master.requirements;

import com.quaronia.neutro.master.exceptions.InvalidTokenCreationException;
import com.quaronia.neutro.master.exceptions.InvalidTokenOperationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import javax.script.ScriptException;

import org.apache.commons.jexl2.Expression;
import org.apache.commons.jexl2.JexlArithmetic;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.JexlException;
import org.apache.commons.jexl2.MapContext;
import org.apache.commons.jexl2.parser.ASTAndNode;
import org.apache.commons.jexl2.parser.ASTEQNode;
import org.apache.commons.jexl2.parser.ASTERNode;
import org.apache.commons.jexl2.parser.ASTFalseNode;
import org.apache.commons.jexl2.parser.ASTGENode;
import org.apache.commons.jexl2.parser.ASTGTNode;
import org.apache.commons.jexl2.parser.ASTIdentifier;
import org.apache.commons.jexl2.parser.ASTJexlScript;
import org.apache.commons.jexl2.parser.ASTLENode;
import org.apache.commons.jexl2.parser.ASTLTNode;
import org.apache.commons.jexl2.parser.ASTNENode;
import org.apache.commons.jexl2.parser.ASTNRNode;
import org.apache.commons.jexl2.parser.ASTNotNode;
import org.apache.commons.jexl2.parser.ASTNullLiteral;
import org.apache.commons.jexl2.parser.ASTNumberLiteral;
import org.apache.commons.jexl2.parser.ASTOrNode;
import org.apache.commons.jexl2.parser.ASTReference;
import org.apache.commons.jexl2.parser.ASTReferenceExpression;
import org.apache.commons.jexl2.parser.ASTStringLiteral;
import org.apache.commons.jexl2.parser.ASTTrueNode;
import org.apache.commons.jexl2.parser.ASTUnaryMinusNode;
import org.apache.commons.jexl2.parser.JexlNode;

/**
 * A matcher over the resources of an entity. The query is one commons-jexl expression, e.g.
 * <code>metadata.TYPE == "data" &amp;&amp; (owner == "bob" || owner =~ "adm.*")</code>; each dotted
 * name in it is a resource of the entity, looked up through {@link MatchedEntity}.
 *
 * <p>
 * A matcher keeps the result of every entity id it has seen, so it is not thread safe and sees
 * no later change of an entity it has already matched: make a new one per query run.
 *
 * @param <T> the entity type
 */
public abstract class AbstractMatcher<T> implements Matcher<T> {

    /** The node types a query may hold besides resource names. */
    private static final Set<Class<?>> OPERATIONS = new HashSet<Class<?>>(Arrays.<Class<?>>asList(
            ASTAndNode.class, ASTOrNode.class, ASTNotNode.class,
            ASTEQNode.class, ASTNENode.class, ASTLTNode.class, ASTLENode.class, ASTGTNode.class,
            ASTGENode.class, ASTERNode.class, ASTNRNode.class,
            ASTReference.class, ASTReferenceExpression.class,
            ASTStringLiteral.class, ASTNumberLiteral.class, ASTTrueNode.class, ASTFalseNode.class,
            ASTNullLiteral.class, ASTUnaryMinusNode.class));

    private static final QueryEngine ENGINE = new QueryEngine();

    private final String query;
    private final boolean strict;
    private final Expression expression;
    private final Set<String> resourceNames = new LinkedHashSet<String>();
    private final Map<String, Boolean> results = new HashMap<String, Boolean>();

    /**
     * @param query the query
     * @param strict when true an entity lacking a resource the query names never matches; when
     *            false that resource is null in the query (so == fails and != holds)
     * @throws InvalidTokenCreationException the query is void, or a name in it is not a plain
     *             dotted resource name
     * @throws InvalidTokenOperationException the query uses an operation that is not offered
     * @throws ScriptException the query does not parse
     */
    protected AbstractMatcher(final String query, final boolean strict)
            throws InvalidTokenCreationException, InvalidTokenOperationException, ScriptException {
        if (query == null || query.trim().length() == 0) {
            throw new InvalidTokenCreationException("void query");
        }
        this.query = query;
        this.strict = strict;

        final ASTJexlScript script;
        try {
            script = ENGINE.parse(query);
        } catch (final JexlException e) {
            throw new ScriptException(e.getMessage());
        }
        if (script.jjtGetNumChildren() != 1) {
            throw new InvalidTokenOperationException("a query is one expression: " + query);
        }
        collect(script.jjtGetChild(0));
        this.expression = ENGINE.createExpression(query);
    }

    /**
     * Checks a node and gathers the resource names below it.
     */
    private void collect(final JexlNode node)
            throws InvalidTokenCreationException, InvalidTokenOperationException {
        if (node instanceof ASTReference && node.jjtGetChild(0) instanceof ASTIdentifier) {
            final StringBuilder name = new StringBuilder();
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                final JexlNode child = node.jjtGetChild(i);
                if (!(child instanceof ASTIdentifier)) {
                    throw new InvalidTokenCreationException("not a resource name in query: " + query);
                }
                name.append(i == 0 ? "" : ".").append(child.image);
            }
            resourceNames.add(name.toString());
            return;
        }
        if (!OPERATIONS.contains(node.getClass())
                || (node instanceof ASTReference && node.jjtGetNumChildren() != 1)) {
            throw new InvalidTokenOperationException("operation ("
                    + node.getClass().getSimpleName().replaceFirst("^AST", "")
                    + ") not allowed in query: " + query);
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collect(node.jjtGetChild(i));
        }
    }

    /**
     * @param entity an entity
     * @return the view of it the query is evaluated on
     */
    protected abstract MatchedEntity buildMatchedEntity(T entity);

    /**
     * An evaluation error (a bad regular expression, a number compared with a word) counts as no
     * match.
     */
    @Override
    public boolean matches(final T entity) {
        final MatchedEntity matched = buildMatchedEntity(entity);
        final String id = matched.getId();
        Boolean result = results.get(id);
        if (result == null) {
            result = evaluate(matched);
            results.put(id, result);
        }
        return result.booleanValue();
    }

    private Boolean evaluate(final MatchedEntity matched) {
        final MapContext context = new MapContext();
        for (final String name : resourceNames) {
            if (matched.hasResource(name)) {
                context.set(name, matched.buildResource(name));
            } else if (strict) {
                return Boolean.FALSE;
            } else {
                context.set(name, null);
            }
        }
        try {
            return Boolean.valueOf(Boolean.TRUE.equals(expression.evaluate(context)));
        } catch (final RuntimeException e) {
            // JexlException, or what a comparison throws (PatternSyntaxException, ...)
            return Boolean.FALSE;
        }
    }

    @Override
    public List<T> select(final Collection<? extends T> entities) {
        final List<T> selected = new ArrayList<T>();
        for (final T entity : entities) {
            if (matches(entity)) {
                selected.add(entity);
            }
        }
        return selected;
    }

    @Override
    public String toString() {
        return query;
    }

    /**
     * The engine: resource-aware comparisons, errors thrown rather than logged.
     */
    private static final class QueryEngine extends JexlEngine {

        QueryEngine() {
            super(null, new ResourceArithmetic(), null, null);
            setSilent(false);
            setLenient(true);
        }

        ASTJexlScript parse(final String text) {
            return parse(text, null, null);
        }
    }

    /**
     * Compares each value of a {@link ComparableResource} operand; true when one value satisfies
     * the comparison.
     */
    private static final class ResourceArithmetic extends JexlArithmetic {

        ResourceArithmetic() {
            super(true);
        }

        private static boolean any(final Object left, final Object right,
                final BiPredicate<Object, Object> comparison) {
            if (left instanceof ComparableResource) {
                for (final Object value : ((ComparableResource) left).getValues()) {
                    if (any(value, right, comparison)) {
                        return true;
                    }
                }
                return false;
            }
            if (right instanceof ComparableResource) {
                for (final Object value : ((ComparableResource) right).getValues()) {
                    if (comparison.test(left, value)) {
                        return true;
                    }
                }
                return false;
            }
            return comparison.test(left, right);
        }

        @Override
        public boolean equals(final Object left, final Object right) {
            return any(left, right, super::equals);
        }

        @Override
        public boolean matches(final Object left, final Object right) {
            return any(left, right, super::matches);
        }

        @Override
        public boolean lessThan(final Object left, final Object right) {
            return any(left, right, super::lessThan);
        }

        @Override
        public boolean lessThanOrEqual(final Object left, final Object right) {
            return any(left, right, super::lessThanOrEqual);
        }

        @Override
        public boolean greaterThan(final Object left, final Object right) {
            return any(left, right, super::greaterThan);
        }

        @Override
        public boolean greaterThanOrEqual(final Object left, final Object right) {
            return any(left, right, super::greaterThanOrEqual);
        }
    }
}
