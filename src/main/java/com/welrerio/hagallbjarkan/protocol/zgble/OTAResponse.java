/*
 * Holds one reply from a light during an over-the-air update: a type, a status code and raw
 * payload bytes, fixed at construction, with getPayload returning the stored array itself rather
 * than a copy.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

public class OTAResponse {

    private final int type;
    private final int status;
    private final byte[] payload;

    public OTAResponse(int type, int status, byte[] payload) {
        this.type = type;
        this.status = status;
        this.payload = payload;
    }

    /**
     * Status 0 is the only success value; any other code, negative ones included, counts as a
     * failure.
     */
    public boolean isOk() {
        return status == 0;
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "OTAResponse{type=" + type + ", status=" + status + ", payload=" + ConvertUtil.byte2HexStr(payload, payload.length) + "}";
    }
}
