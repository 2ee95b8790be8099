/*
 * Wraps a list of command wraps as a CommandPackage so the sender's queues can hold it; the list
 * is kept by reference and returned as is.
 */
package com.welrerio.wifi.flutter.bean;

import com.welrerio.wifi.COMM.Protocol.CommandPackage;

import java.util.List;

public class FlutterQueueCommandPackage extends CommandPackage {
    private List<FlutterCommandWrap> flutterCommandWraps;

    public FlutterQueueCommandPackage(List<FlutterCommandWrap> commandWraps) {
        this.flutterCommandWraps = commandWraps;
    }

    public List<FlutterCommandWrap> getFlutterCommandWraps() {
        return this.flutterCommandWraps;
    }
}
