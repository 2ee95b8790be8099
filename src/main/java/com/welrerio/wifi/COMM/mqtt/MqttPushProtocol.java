/*
 * Builds the outgoing control envelope. The static factory fixes type to "device.control" and
 * stores the user id and command list as given, and only body can be changed afterwards, through
 * setBody.
 */
package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import java.util.List;

/**
 * Envelope published on the control topic: {"type":"device.control","userId":...,"body":[commands]},
 * where each body item is an MqttCommand {"mac","value"}.
 */
@Keep
public class MqttPushProtocol {
    private String type;
    private String userId;
    private List body;

    /**
     * The list is stored by reference, not copied, so later changes to the caller's list show up
     * in the envelope. A null userId or body is kept as null.
     */
    public static MqttPushProtocol getCommandProtocol(String userId, List body) {
        MqttPushProtocol protocol = new MqttPushProtocol();
        protocol.type = "device.control";
        protocol.userId = userId;
        protocol.body = body;
        return protocol;
    }

    public String getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public List getBody() {
        return body;
    }

    public void setBody(List body) {
        this.body = body;
    }
}
