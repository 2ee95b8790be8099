/*
 * Holds the device and group snapshot that FlutterBleAppConfigPlugin.refreshAppData parses from
 * Dart's JSON and passes to BleDataSource.refreshFlutterData. FlutterAppData is the root. Its
 * nested FlutterDevice and FlutterGroup classes carry one entry each, and a group lists its
 * members as strings in groupDevices. Outside code can read these classes but not change their
 * fields, because only constructors set them. The one exception is a device's package-private
 * autoConnectCacheData, which attaches an AutoConnectCacheData to a device.
 */
package com.welrerio.wifi.flutter.bean.ble;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices and groups Flutter keeps, as handed to BleDataSource.refreshFlutterData.
 */
public class FlutterAppData {

    /**
     * These start empty, so an instance made with the no-arg constructor returns empty lists, not
     * null. The four-argument constructor overwrites them with whatever it is given, null
     * included.
     */
    private List<FlutterDevice> devices = new ArrayList<>();
    private List<FlutterGroup> groups = new ArrayList<>();
    /**
     * This field has no default and stays null until a value is given, so callers must check it
     * before unboxing.
     */
    private Long broadcastBluetoothNetwork;
    private List<Integer> needAutoDisconnectProductIds = new ArrayList<>();

    public FlutterAppData() {
    }

    /**
     * The given lists are stored themselves, not copied, so later changes the caller makes to them
     * show through the getters.
     */
    public FlutterAppData(List<FlutterDevice> devices, List<FlutterGroup> groups, Long broadcastBluetoothNetwork, List<Integer> needAutoDisconnectProductIds) {
        this.devices = devices;
        this.groups = groups;
        this.broadcastBluetoothNetwork = broadcastBluetoothNetwork;
        this.needAutoDisconnectProductIds = needAutoDisconnectProductIds;
    }

    /**
     * The getters return the live list, so changes made through it alter this object's contents.
     */
    public List<FlutterDevice> getDevices() {
        return devices;
    }

    public List<FlutterGroup> getGroups() {
        return groups;
    }

    public Long getBroadcastBluetoothNetwork() {
        return broadcastBluetoothNetwork;
    }

    public List<Integer> getNeedAutoDisconnectProductIds() {
        return needAutoDisconnectProductIds;
    }

    public static class FlutterDevice {
        private String id;
        private String mac;
        private String name;
        /**
         * "BLE" (connectable) or "BROADCAST_BLUE" (broadcast only).
         */
        private String entityType;
        private int productId;
        private int deviceType;
        private Map<String, Object> property = new HashMap<>();
        /**
         * This field is package-private and transient, with no getter or setter here. Only code in
         * this package can attach cached state to a device, and Java serialization skips the
         * field.
         */
        transient AutoConnectCacheData autoConnectCacheData;

        public FlutterDevice() {
        }

        /**
         * The property map is stored as given, so a null argument replaces the empty default with
         * null.
         */
        public FlutterDevice(String id, String mac, String name, String entityType, int productId, int deviceType, Map<String, Object> property) {
            this.id = id;
            this.mac = mac;
            this.name = name;
            this.entityType = entityType;
            this.productId = productId;
            this.deviceType = deviceType;
            this.property = property;
        }

        public String getId() {
            return id;
        }

        public String getMac() {
            return mac;
        }

        public String getName() {
            return name;
        }

        public String getEntityType() {
            return entityType;
        }

        public int getProductId() {
            return productId;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public Map<String, Object> getProperty() {
            return property;
        }
    }

    public static class FlutterGroup {
        private String groupId;
        private String name;
        private String entityType;
        private List<String> groupDevices = new ArrayList<>();
        /**
         * The mesh address of a broadcast group; null for other groups.
         */
        private Object groupAddress;

        public FlutterGroup() {
        }

        public FlutterGroup(String groupId, String name, String entityType, List<String> groupDevices, Object groupAddress) {
            this.groupId = groupId;
            this.name = name;
            this.entityType = entityType;
            this.groupDevices = groupDevices;
            this.groupAddress = groupAddress;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getName() {
            return name;
        }

        public String getEntityType() {
            return entityType;
        }

        public List<String> getGroupDevices() {
            return groupDevices;
        }

        public Object getGroupAddress() {
            return groupAddress;
        }
    }

    /**
     * The last state Flutter saw of a device, to show before it connects.
     */
    public static class AutoConnectCacheData {
        /**
         * Both fields are final and set only by the constructor, so a cached state never changes
         * once built.
         */
        private final int version;
        private final String stateHex;

        public AutoConnectCacheData(int version, String stateHex) {
            this.version = version;
            this.stateHex = stateHex;
        }

        public int getVersion() {
            return version;
        }

        public String getStateHex() {
            return stateHex;
        }
    }
}
