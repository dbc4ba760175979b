/*
 * Stand-in for the SEMS agent (the eSE's applet manager): its failure.
 */
package com.nxp.sems;

public class SemsException extends Exception {
    public SemsException(String message) {
        super(message);
    }
}
