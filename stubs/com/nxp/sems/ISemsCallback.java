/*
 * Stand-in for the SEMS agent (the eSE's applet manager): the completion callback.
 */
package com.nxp.sems;

public interface ISemsCallback {
    void onSemsComplete(int status);
}
