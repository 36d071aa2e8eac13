/*
 * Profiles work with three around advices that share the thread's TimingStatistics through
 * TimingUtils. When profiling is on, the server advice sends the current statistics out on the
 * Service. When the call returns, it adopts the statistics found on the returned Service and
 * records remote time net of agent time. The agent advice installs the incoming statistics,
 * measures agent time and, on the agent side, clears the thread context afterwards. The third
 * advice wraps each @Traced method in a nested TimingSample, whose tag and message may hold
 * brace-delimited JEXL expressions.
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
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.SuppressAjWarnings;

@SuppressWarnings({ "restriction" })
@Aspect
@SuppressAjWarnings({ "adviceDidNotMatch", "unusedPointcut" })
public class Timing {
    private final JexlEngine engine = new JexlEngine();
    // Each thread has its own lock object, so the synchronized block only orders calls made on one
    // thread. The agent advice removes the entry, so the next use on that thread gets a fresh
    // object.
    private final ThreadLocal<Object> locks = ThreadLocal.withInitial(Object::new);

    @Around( //
            value = "execution(public com.raldanor.common.service.Service com.raldanor.common.service.ServiceExecutor.execute(..)) && args(s)", //
            argNames = "pjp,s" //
    )
    public Object executingOnServer(ProceedingJoinPoint pjp, //
            Service s) throws Throwable {
        Service agentService = null;
        long serverTime = 0;
        try {
            if (TimingUtils.isProfiling()) {
                s.setAttribute(TimingUtils.STATS,
                        TimingUtils.getTimingStatistics() //
                );
            }
            // serverTime first holds the start instant, and the finally turns it into a duration
            // even when proceed throws. For example, a start of 1000 and an end of 1250 give 250.
            serverTime = System.currentTimeMillis();
            try {
                return agentService = (Service) pjp.proceed();
            } finally {
                serverTime = System.currentTimeMillis() - serverTime;
            }
        } finally {
            // Skipped when proceed threw, because agentService is then null. The statistics on the
            // returned Service become the thread's current statistics. RMI time is the round trip
            // minus agent time: 250 ms in total with 180 ms on the agent records 70.
            if (TimingUtils.isProfiling() && agentService != null
                    && agentService.getAttribute(TimingUtils.STATS) != null) {
                final TimingStatistics statistics = //
                        (TimingStatistics) agentService.getAttribute(TimingUtils.STATS);
                TimingUtils.setTimingStatistics(statistics);
                statistics.setRmiTime(serverTime - statistics.getAgentTime());
                agentService.removeAttribute(TimingUtils.STATS);
            }
        }
    }

    @Around( //
            value = "execution(public com.raldanor.common.service.Service com.raldanor.common.agent.Agent.execute(..)) && args(s)", //
            argNames = "pjp,s" //
    )
    public Object executingOnAgent(ProceedingJoinPoint pjp, //
            Service s) throws Throwable {
        try {
            // Installs whatever arrived under STATS, possibly null. If it is null, a later
            // getTimingStatistics creates fresh statistics named after the thread.
            TimingUtils.setTimingStatistics( //
                    (TimingStatistics) s.getAttribute(TimingUtils.STATS) //
            );
            long agentTime = System.currentTimeMillis();
            try {
                return pjp.proceed();
            } finally {
                if (TimingUtils.isProfiling()) {
                    TimingUtils.getTimingStatistics() //
                            .setAgentTime(System.currentTimeMillis() - agentTime);
                }
            }
        } finally {
            // Only on the agent side is the whole thread context, along with this thread's lock
            // object, discarded after each call.
            if (Utils.makeUtils().onAgentSide()) {
                ContextUtils.clear();
                locks.remove();
            }
        }
    }

    @Around( //
            value = "execution(@Traced * *(..)) && @annotation(traced)", //
            argNames = "pjp,traced" //
    )
    public Object addTimingStatistics(ProceedingJoinPoint pjp, //
            Traced traced) throws Throwable {
        // The thread holds its own lock for the whole call. Nested @Traced calls on the same
        // thread re-enter it, because Java monitors are reentrant.
        synchronized (locks.get()) {
            if (!TimingUtils.isProfiling()) {
                return pjp.proceed();
            }

            // push attaches the new sample under the sample currently on top, or makes it a root,
            // so the nesting of samples mirrors the nesting of traced calls.
            TimingUtils.getTimingStatistics() //
                    .push(new TimingSample());

            long startTime = System.currentTimeMillis();
            {
                Object returnValue = null;
                Throwable throwable = null;
                try {
                    return returnValue = pjp.proceed();
                } catch (final Throwable t) {
                    throwable = t;
                    throw t;
                } finally {
                    // The pop in finally keeps push and pop paired even when the method throws.
                    // Tag and message are built after the call, so they can use $return or
                    // $exception.
                    final TimingSample sample = TimingUtils
                            .getTimingStatistics() //
                            .pop();
                    sample.setTag(getTag(pjp, traced, //
                            returnValue, throwable) //
                    );
                    sample.setMessage(getMessage(pjp, traced, //
                            returnValue, throwable) //
                    );
                    sample.setElapsedTime(System.currentTimeMillis() - startTime);
                }
            }
        }
    }

    private String getMessage(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable) {
        return traced.message().contains("{") //
                ? eval(traced.message(), pjp, returnValue, throwable) //
                : traced.message();
    }

    private String getTag(ProceedingJoinPoint pjp, Traced traced, Object returnValue, Throwable throwable) {
        // This marker value turns the tag into the called object's simple class name plus the
        // method name, such as "OrderDao.find". For static methods, where getThis is null, it is
        // just the method name.
        if ("@@USE_METHOD_NAME".equals(traced.tag())) {
            final Object calledObject = pjp.getThis();
            return calledObject == null //
                    ? pjp.getSignature().getName() //
                    : String.format("%s.%s", //
                            calledObject.getClass().getSimpleName(), //
                            pjp.getSignature().getName());
        }
        return traced.tag().contains("{") //
                ? eval(traced.tag(), pjp, returnValue, throwable) //
                : traced.tag();
    }

    // Replaces each "{...}" section with the JEXL value of its contents and copies the rest as is.
    // The variables are $0, $1 and so on for the arguments, $this and $name when there is a called
    // object, and $return and $exception. For example, "id={$0}" with a first argument of 7 yields
    // "id=7".
    private String eval(String text, //
            ProceedingJoinPoint pjp, //
            Object returnValue, //
            Throwable throwable //
    ) {
        final StringBuilder builder = new StringBuilder(text.length());

        JexlContext context = new MapContext();
        // push all args into context
        int index = 0;
        for (final Object arg : pjp.getArgs()) {
            context.set("$" + (index++), arg);
        }
        final Object calledObject = pjp.getThis();
        if (calledObject != null) {
            context.set("$this", calledObject);
            context.set("$name", calledObject.getClass().getSimpleName());
        }
        context.set("$return", returnValue);
        context.set("$exception", throwable);

        int lastCloseBracketIndex = -1;
        int bracketIndex = -1;
        // Each pass copies text up to the next "{" and evaluates up to the next "}". An unclosed
        // brace takes the rest of the text as the expression, and "{}" adds nothing. Braces do not
        // nest: "{a{b}c}" evaluates "a{b" and then copies "c}".
        while ((bracketIndex = text.indexOf('{', lastCloseBracketIndex + 1)) >= 0) {
            builder.append(text, lastCloseBracketIndex + 1, bracketIndex);
            lastCloseBracketIndex = text.indexOf('}', bracketIndex + 1);
            if (lastCloseBracketIndex == -1) {
                lastCloseBracketIndex = text.length();
            }
            final String expressionText = text.substring( //
                    bracketIndex + 1, lastCloseBracketIndex //
            );
            if (!expressionText.isEmpty()) {
                try {
                    builder.append(engine.createExpression(expressionText).evaluate( //
                            context //
                    ));
                } catch (final Throwable t) {
                    // A failing expression is logged and replaced by _EL_ERROR_, so the traced
                    // call itself does not fail.
                    if (getLog().isWarnEnabled()) {
                        getLog().warn(String.format("Incorrect JEXL expression '%s'", expressionText), t);
                    }
                    builder.append("_EL_ERROR_");
                }
            }
        }
        if (lastCloseBracketIndex < text.length()) {
            builder.append(text, lastCloseBracketIndex + 1, text.length());
        }

        return builder.toString();
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    public static Timing aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com.raldanor.timing.Timing",
                    ajc$initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static Throwable ajc$initFailureCause;

    public static com.raldanor.timing.Timing ajc$perSingletonInstance;

    static {
        try {
            Timing.ajc$postClinit();
        } catch (java.lang.Throwable ex) {
            Timing.ajc$initFailureCause = ex;
        }
    }

    private static void ajc$postClinit() {
        Timing.ajc$perSingletonInstance = new Timing();
    }
}
