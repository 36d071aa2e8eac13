/*
 * Three AspectJ around-advices carry one TimingStatistics object across a service call and fill it
 * with nested samples. executingOnServer stores the current statistics on the outgoing Service
 * under PROPERTY_NAME. When a Service comes back, it installs the statistics found there again and
 * removes the attribute. executingOnAgent installs the statistics it receives and writes the
 * agent's own elapsed time into rmiTime. addTimingStatistics wraps each @Traced method in a
 * TimingSample, and eval fills in any {JEXL} expressions in its tag and message.
 */
package com.raldanor.timing;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Service;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.jexl2.MapContext;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The main timing aspect.
 */
@Aspect
public class Timing {

    /** Service attribute carrying the timing statistics. */
    private static final String PROPERTY_NAME = "TimingUtils.STATS";

    /** Tag value meaning "use the method name as tag". */
    private static final String MAGIC_VALUE = "@@USE_METHOD_NAME";

    /** Warning message for a bad JEXL expression. */
    private static final String INCORRECT_JEXL_EXPR = "Incorrect JEXL expression '%s'";

    /** Placeholder written in place of a failed expression. */
    private static final String ERROR_EL = "_EL_ERROR_";

    /** JEXL engine. */
    private final JexlEngine engine = new JexlEngine();

    /**
     * Wraps ServiceExecutor.execute. Statistics go out as a service attribute, and the returned
     * Service brings them back.
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.service.ServiceExecutor.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnServer(ProceedingJoinPoint pjp, Service s)
            throws Throwable {
        Object o = null;
        // serverTime first holds the start instant and then, after proceed, the elapsed
        // milliseconds.
        long serverTime = 0;
        try {
            if (TimingUtils.isProfiling()) {
                final TimingStatistics statistics = TimingUtils
                        .getTimingStatistics();
                s.setAttribute(PROPERTY_NAME, statistics);
            }
            serverTime = System.currentTimeMillis();
            try {
                o = pjp.proceed();
            } finally {
                serverTime = System.currentTimeMillis() - serverTime;
            }
        } finally {
            // o stays null when proceed threw, so nothing is read back in that case.
            if (TimingUtils.isProfiling() && o != null) {
                final TimingStatistics statistics =
                        (TimingStatistics) ((Service) o)
                                .getAttribute(PROPERTY_NAME);
                TimingUtils.setTimingStatistics(statistics);
                if (statistics != null) {
                    // On return, rmiTime holds the agent's elapsed time set by executingOnAgent,
                    // so the stored value is the call's time outside the agent. For example, 120
                    // ms here minus 100 ms on the agent gives 20.
                    statistics.setRmiTime(serverTime
                            - statistics.getRmiTime());
                }
                ((Service) o).removeAttribute(PROPERTY_NAME);
            }
        }

        return o;
    }

    /**
     * Class gets closer to the agent... here we get timing statistics from
     * service.
     */
    @Around(value = "execution(public com.raldanor.common.service.Service com.raldanor.common.agent.Agent.execute(..)) && args(s)", argNames = "pjp,s")
    public Object executingOnAgent(ProceedingJoinPoint pjp, Service s)
            throws Throwable {
        Object o = null;

        try {
            // Installs the statistics carried by the incoming Service so @Traced methods run by
            // the agent add samples to them.
            TimingUtils.setTimingStatistics((TimingStatistics) s
                    .getAttribute(PROPERTY_NAME));
            long agentTime = System.currentTimeMillis();
            try {
                o = pjp.proceed();
            } finally {
                if (TimingUtils.isProfiling()) {
                    final TimingStatistics timingStatistics = TimingUtils
                            .getTimingStatistics();
                    if (timingStatistics != null) {
                        // Overwrites rmiTime with the agent's elapsed time, even when proceed
                        // threw; executingOnServer later subtracts it.
                        timingStatistics.setRmiTime(System
                                .currentTimeMillis()
                                - agentTime);
                    }
                }
            }
        } finally {
            // The context is cleared only when the agent side is reported, so a call running in
            // the same process as the server keeps its context.
            if (Utils.makeUtils().onAgentSide()) {
                ContextUtils.clear();
            }
        }

        return o;
    }

    @Around(value = "execution(@Traced * *(..)) && @annotation(traced)", argNames = "pjp,traced")
    public Object addTimingStatistics(ProceedingJoinPoint pjp, Traced traced)
            throws Throwable {
        // Without profiling, or without installed statistics, the method runs with no sample.
        if (!TimingUtils.isProfiling()) {
            return pjp.proceed();
        }

        final TimingStatistics statistics = TimingUtils.getTimingStatistics();
        if (statistics == null) {
            return pjp.proceed();
        }

        // Pushing before proceed makes any @Traced call made inside this one a child sample of it.
        statistics.push(new TimingSample());
        final long time = System.currentTimeMillis();
        Object o = null;
        Throwable t = null;
        try {
            // Assigning inside the return lets the finally block pass the return value to the tag
            // and message expressions.
            return o = pjp.proceed();
        } catch (Throwable tt) {
            t = tt;
            throw tt;
        } finally {
            // The finally block always pops, so the stack stays balanced whether the method
            // returns or throws.
            final TimingSample sample = statistics.pop();
            sample.setTag(getTag(pjp, traced, o, t));
            sample.setMessage(getMessage(pjp, traced, o, t));
            // Elapsed time is read after the tag and message are evaluated, so it includes their
            // evaluation.
            sample.setElapsedTime(System.currentTimeMillis() - time);
        }
    }

    private String getMessage(ProceedingJoinPoint pjp, Traced traced,
            Object returnValue, Throwable exception) {
        // Only a message containing "{" goes through eval; any other text is used as written.
        if (traced.message().contains("{")) {
            return eval(traced.message(), pjp, returnValue, exception);
        }

        return traced.message();
    }

    private String getTag(ProceedingJoinPoint pjp, Traced traced,
            Object returnValue, Throwable exception) {
        // The magic tag value is checked first, so it is never treated as an expression.
        if (MAGIC_VALUE.equals(traced.tag())) {
            return pjp.getSignature().getName();
        }

        if (traced.tag().contains("{")) {
            return eval(traced.tag(), pjp, returnValue, exception);
        }

        return traced.tag();
    }

    private String eval(String text, ProceedingJoinPoint pjp,
            Object returnValue, Throwable exception) {
        final StringBuilder b = new StringBuilder(text.length());
        // Expressions see the arguments as $0, $1, …, plus $this and $name when there is a target
        // object, and also $return and $exception.
        JexlContext context = new MapContext();
        int index = 0;
        // build context
        for (Object o : pjp.getArgs()) {
            context.set("$" + index++, o);
        }
        final Object calledObject = pjp.getThis();
        if (calledObject != null) {
            context.set("$this", calledObject);
            context.set("$name", calledObject.getClass().getSimpleName());
        }
        context.set("$return", returnValue);
        context.set("$exception", exception);

        // evaluate each {expression}, copying the text around it
        int index2 = -1;
        int index1;
        // Each pass copies the text before a "{" and appends the value of what lies between it and
        // the next "}". For example, "a{$0}b" with argument 5 gives "a", then "5"; the tail "b" is
        // added after the loop, giving "a5b".
        while ((index1 = text.indexOf('{', index2 + 1)) >= 0) {
            b.append(text.substring(index2 + 1, index1));
            index2 = text.indexOf('}', index1 + 1);
            // An unclosed "{" takes the rest of the text as its expression, and no tail is
            // appended afterwards.
            if (index2 == -1) {
                index2 = text.length();
            }
            final String substring = text.substring(index1 + 1, index2);
            // An empty "{}" adds nothing; a null result is appended as the text "null".
            if (!substring.isEmpty()) {
                try {
                    b.append(engine.createExpression(substring).evaluate(
                            context));
                } catch (Throwable t) {
                    if (getLog().isWarnEnabled()) {
                        getLog().warn(
                                String.format(INCORRECT_JEXL_EXPR, substring), t);
                    }
                    // A failing expression is logged and replaced by ERROR_EL, so the rest of the
                    // text is still built.
                    b.append(ERROR_EL);
                }
            }
        }

        // Copies whatever follows the last "}", or the whole text if it holds no "{".
        if (index2 < text.length()) {
            b.append(text.substring(index2 + 1, text.length()));
        }

        return b.toString();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
