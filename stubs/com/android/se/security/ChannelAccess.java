/*
 * Stand-in for the Secure Element app's ChannelAccess (com.android.se, the host app): what a
 * channel is allowed to do.
 */
package com.android.se.security;

public class ChannelAccess {

    /**
     * The host app's enum adds DENIED and UNDEFINED.
     */
    public enum ACCESS {
        ALLOWED
    }

    private boolean mSpecialAccess;
    private int mCallingPid;
    private ACCESS mAccess;
    private String mReason;
    private ACCESS mApduAccess;

    public void setSpecialAccess(boolean specialAccess) {
        mSpecialAccess = specialAccess;
    }

    public void setCallingPid(int callingPid) {
        mCallingPid = callingPid;
    }

    public void setAccess(ACCESS access, String reason) {
        mAccess = access;
        mReason = reason;
    }

    public void setApduAccess(ACCESS apduAccess) {
        mApduAccess = apduAccess;
    }
}
