package com.welrerio.wifi.flutter.bean;

import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.List;

/**
 * What a control page controls: one device or a group, its devices and the channels it may use.
 * Travels as JSON in the page's route params; the page sends controlId and exeType back with each
 * command (ControlMessages.CommInfo).
 */
public class ControlInfo extends FlutterBeanBase {

    public enum ExeType {
        DEVICE,
        GROUP
    }

    private String controlId;
    private String name;
    /** An ExeType name. */
    private String exeType;
    /** True when every device of a group is online. */
    private boolean allOnline;
    private List<ControlMessages.DeviceAgreementBean> devices;
    private List<String> localCommunicationChannels;
    private List<String> remoteCommunicationChannels;

    public ControlInfo(String controlId, String name, String exeType, boolean allOnline,
                       List<ControlMessages.DeviceAgreementBean> devices,
                       List<String> localCommunicationChannels, List<String> remoteCommunicationChannels) {
        this.controlId = controlId;
        this.name = name;
        this.exeType = exeType;
        this.allOnline = allOnline;
        this.devices = devices;
        this.localCommunicationChannels = localCommunicationChannels;
        this.remoteCommunicationChannels = remoteCommunicationChannels;
    }
}
