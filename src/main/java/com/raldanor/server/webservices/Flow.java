/*
 * Flow is a serializable bean carrying a flow's id, name, creation time and expiration time. It is
 * filled either by the package-private constructor or by the no-argument constructor and setters.
 * The static asFlowStatus turns an array of status words into one of the integer codes below,
 * picking a single winner by fixed precedence.
 */
package com.raldanor.server.webservices;

import java.io.Serializable;

public class Flow implements Serializable
{
    private static final long serialVersionUID = 6351991215386862842L;

    /**
     * These codes match the 0x0 to 0x6 status values listed for RaldaNorWS.getFlowStatus.
     */
    static final int UNKNOWN = 0;
    static final int DONE = 1;
    static final int EXIT = 2;
    static final int RUN = 3;
    static final int PENDING = 4;
    static final int WAIT = 5;
    static final int SUSPENDED = 6;

    private static final String DONE_STR = "DONE";
    private static final String EXIT_STR = "EXIT";
    private static final String RUN_STR = "RUN";
    private static final String PEND_STR = "PEND";
    private static final String WAIT_STR = "WAIT";
    private static final String SUSP_STR = "SUSP";

    private String id;
    private String name;
    private long creationTime;
    private long expirationTime;

    /**
     * Starts id and name as empty strings rather than null, and both times stay 0 until set.
     */
    public Flow()
    {
        setId("");
        setName("");
    }

    Flow(final String flowID, final String name, final long creationTime, final long expirationTime)
    {
        super();
        this.creationTime = creationTime;
        this.expirationTime = expirationTime;
        this.id = flowID;
        this.name = name;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public void setCreationTime(final long creationTime)
    {
        this.creationTime = creationTime;
    }

    public long getExpirationTime()
    {
        return expirationTime;
    }

    public void setExpirationTime(final long expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    public String getId()
    {
        return id;
    }

    public void setId(final String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    /**
     * Returns UNKNOWN for a null or empty array. Otherwise EXIT wins outright, then RUN,
     * SUSPENDED, WAIT, PENDING and DONE in that order, so {"DONE", "PEND"} gives PENDING and
     * {"RUN", "EXIT"} gives EXIT.
     */
    static int asFlowStatus(final String[] status)
    {
        if (status == null || status.length == 0) {
            return UNKNOWN;
        }

        boolean isRun = false;
        boolean isSusp = false;
        boolean isPend = false;
        boolean isDone = false;
        boolean isWait = false;

        for (final String entry : status) {
            // Returns at once, so entries after the first EXIT are never examined.
            if (EXIT_STR.equalsIgnoreCase(entry)) {
                return EXIT;
            }

            if (DONE_STR.equalsIgnoreCase(entry)) {
                isDone = true;
            }

            // Once a RUN is seen, later entries skip the pending, suspended and wait checks, which
            // cannot change the result because RUN outranks them.
            if (!isRun && RUN_STR.equalsIgnoreCase(entry)) {
                isRun = true;
            }

            if (!isRun && PEND_STR.equalsIgnoreCase(entry)) {
                isPend = true;
            }

            // Unlike the other words, SUSP matches as a case-sensitive substring, so "XSUSPY"
            // counts but "susp" does not.
            if (!isRun && entry.indexOf(SUSP_STR) >= 0) {
                isSusp = true;
            }

            if (!isRun && WAIT_STR.equalsIgnoreCase(entry)) {
                isWait = true;
            }

        }

        if (isRun) {
            return RUN;
        }

        if (isSusp) {
            return SUSPENDED;
        }

        if (isWait) {
            return WAIT;
        }

        if (isPend) {
            return PENDING;
        }

        if (isDone) {
            return DONE;
        }


        // Reached when no entry matched a known word, for example {"FOO"}.
        return UNKNOWN;
    }
}
