/*
 * A firmware-update failure that carries a reason message.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * Why a firmware update stopped.
 */
public class OTAException extends RuntimeException {

    /**
     * The constants are single shared instances, so they can be matched with ==, and their stack
     * traces point at class loading rather than at the failure.
     */
    public static final OTAException DISCONNECT = new OTAException("disconnect");
    public static final OTAException STEP_ONE_FAILED = new OTAException("step one failed");
    public static final OTAException STEP_TWO_FAILED = new OTAException("step two failed");
    public static final OTAException STEP_THREE_FAILED = new OTAException("step three failed");

    public OTAException(String message) {
        super(message);
    }
}
