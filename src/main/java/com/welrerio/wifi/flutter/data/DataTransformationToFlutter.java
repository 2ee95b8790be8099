/*
 * Converts native device and group models into the message beans exchanged with Flutter. For a BLE
 * device, the Flutter-side record gives the identity fields. The library device's type
 * (ZGHBDevice, NonConnectHBDevice or none) decides version, state bytes, communication channels
 * and properties. Wi-Fi device info becomes agreement beans, page-level device info and state
 * values, using the MAC address as id, and local groups list their members by MAC. Library devices
 * also become native search beans for provisioning. All methods are static and share no state
 * beyond the empty state array.
 */
package com.welrerio.wifi.flutter.data;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2Switch;
import com.welrerio.wifi.flutter.bean.CommunicationChannels;
import com.welrerio.wifi.flutter.bean.ConnectionStatus;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages;
import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model2.LocalGroup;

import util.HexUtils;

public class DataTransformationToFlutter {
    /**
     * Entity type for Wi-Fi devices and groups built from BaseDeviceInfo and LocalGroup; the two
     * BLE constants tag search beans by library device type.
     */
    public static final String ENTITY_TYPE = "TCP_WIFI";
    public static final String ENTITY_TYPE_BLE = "BLE";
    public static final String ENTITY_TYPE_BROADCAST_BLUE = "BROADCAST_BLUE";

    /**
     * One shared empty array stands for missing or offline state; being zero-length it has no
     * contents that one bean could change for another.
     */
    private static final byte[] OFFLINE_STATE_DATA = new byte[0];

    /**
     * Builds the map from library fields chosen by device type, then copies every Flutter-side
     * property over it, so a Flutter key such as firmwareId replaces the library value. A library
     * device of neither type contributes nothing, and a null flutterDevice adds nothing.
     */
    private static HashMap<Object, Object> createBleProperty(BaseDevice libDevice, FlutterAppData.FlutterDevice flutterDevice) {

        HashMap<Object, Object> property = new HashMap<>();

        if (libDevice instanceof NonConnectHBDevice) {
            NonConnectHBDevice device = (NonConnectHBDevice) libDevice;
            property.put("firmwareId", device.getFirmwareId());
            property.put("meshAddress", device.getMeshAddress());
            property.put("networkId", device.getNetworkId());
            property.put("sn", device.getSn());
            property.put("opCode", device.getOpCode());
            property.put("params", HexUtils.bytesToHex(device.getParams()));
        } else if (libDevice instanceof ZGHBDevice) {
            ZGHBDevice device = (ZGHBDevice) libDevice;
            property.put("sta", device.getSta());
            property.put("firmwareId", device.getFirmwareFlag());
            property.put("firmwareVer", device.getFirmwareVer());
            property.put("manufacturer", device.getManufacturer());
            property.put("bleVersion", device.getBleVersion());
            property.put("ledVersion", device.getLedVersion());
            property.put("rfu", device.getRfu());
        }

        if (flutterDevice != null) {
            for (String key : flutterDevice.getProperty().keySet()) {
                property.put(key, flutterDevice.getProperty().get(key));
            }
        }
        
        return property;
    }
    
    /**
     * The Flutter record must be non-null since its fields are read unconditionally, while the
     * library device may be null.
     */
    public static ControlMessages.DeviceAgreementBean transFormationBleDevice(BleDevice bleDevice) {
        ControlMessages.DeviceAgreementBean deviceAgreementBean = new ControlMessages.DeviceAgreementBean();

        BaseDevice libDevice = bleDevice.getLibDevice();
        FlutterAppData.FlutterDevice flutterDevice = bleDevice.getFlutterDevice();

        //客户端统一对外Id
        deviceAgreementBean.setId(flutterDevice.getId());
        //mac地址
        deviceAgreementBean.setMacAddress(flutterDevice.getMac());
        //设备名称
        deviceAgreementBean.setName(flutterDevice.getName());
        //设备类型
        deviceAgreementBean.setDeviceType((long) flutterDevice.getDeviceType());
        deviceAgreementBean.setProductId((long) flutterDevice.getProductId());
        //实体类型 BLE,BROADCAST_BLUE
        deviceAgreementBean.setEntityType(flutterDevice.getEntityType());

        // No library device gives version -1, empty state and no channels; property and attributes
        // stay unset.
        if (libDevice == null) {
            //  版本号
            deviceAgreementBean.setVersion(-1L);
            //状态数据
            deviceAgreementBean.setStateData(OFFLINE_STATE_DATA);
            //远程支持的通讯方式
            deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<>());
            //本地支持的通讯方式
            deviceAgreementBean.setLocalCommunicationChannels(new ArrayList<>());
        } else if (libDevice instanceof ZGHBDevice) {
            ZGHBDevice device = (ZGHBDevice) libDevice;
            //  版本号
            deviceAgreementBean.setVersion((long) device.getLedVersion());

            // OFFLINE and DISCONNECT both give empty state and no local channel. Any other status,
            // including null, counts as online and adds BLE, with a null state mapped to the empty
            // array.
            ArrayList<String> localCommunicationChannels = new ArrayList<>();
            // 本地是否在线
            if (device.isStatus() == Status.OFFLINE || device.isStatus() == Status.DISCONNECT) {
                //状态数据
                deviceAgreementBean.setStateData(OFFLINE_STATE_DATA);
            } else {
                //本地可以使用的方式
                localCommunicationChannels.add(CommunicationChannels.BLE.name());
                //状态数据
                deviceAgreementBean.setStateData(device.getState() == null ? OFFLINE_STATE_DATA : device.getState());
            }
            deviceAgreementBean.setLocalCommunicationChannels(localCommunicationChannels);

            //属性
            HashMap<Object, Object> attributes = new HashMap<>();
            // Attributes hold only the status name and stay empty when the status is null; this is
            // the only branch that sets attributes.
            if (libDevice.isStatus() != null) {
                attributes.put("state", libDevice.isStatus().name());
            }

            //远程支持的通讯方式
            deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<>());

            deviceAgreementBean.setProperty(createBleProperty(libDevice, bleDevice.getFlutterDevice()));
            deviceAgreementBean.setAttributes(attributes);
        } else if (libDevice instanceof NonConnectHBDevice) {
            // Version is the fifth params byte when params has more than four bytes, else -1; the
            // cast keeps the byte's sign, so 0x05 gives 5 and 0x90 gives -112.
            NonConnectHBDevice device = (NonConnectHBDevice) libDevice;

            //  版本号
            deviceAgreementBean.setVersion(device.getParams() != null && device.getParams().length > 4 ? (long) device.getParams()[4] : -1L);

            // Only OFFLINE counts as offline here, and it reports nine zero bytes rather than the
            // empty array. Otherwise params, or the empty array when params is null, is reported
            // with the broadcast channel.
            ArrayList<String> localCommunicationChannels = new ArrayList<>();
            // 本地是否在线
            if (device.isStatus() == Status.OFFLINE) {
                //状态数据
                deviceAgreementBean.setStateData(new byte[9]);
            } else {
                //状态数据
                deviceAgreementBean.setStateData(device.getParams() == null ? OFFLINE_STATE_DATA : device.getParams());
                //本地可以使用的方式
                localCommunicationChannels.add(CommunicationChannels.BROADCAST_BLUETOOTH.name());
            }

            //远程支持的通讯方式
            deviceAgreementBean.setRemoteCommunicationChannels(new ArrayList<>());
            deviceAgreementBean.setLocalCommunicationChannels(localCommunicationChannels);

            deviceAgreementBean.setProperty(createBleProperty(libDevice, bleDevice.getFlutterDevice()));

        }

        // A library device of any other type returns a bean with only the identity fields set.
        return deviceAgreementBean;
    }

    /**
     * Property is always an empty map, and the member ids are copied into a new list, so later
     * changes to the group's list do not reach the bean.
     */
    public static ControlMessages.GroupAgreementBean transFormationFlutterGroup(FlutterAppData.FlutterGroup group) {
        ControlMessages.GroupAgreementBean deviceAgreementBean = new ControlMessages.GroupAgreementBean();
        deviceAgreementBean.setEntityType(group.getEntityType());
        deviceAgreementBean.setId(group.getGroupId());
        deviceAgreementBean.setProperty(new HashMap<>());
        deviceAgreementBean.setGroupDeviceIds(new ArrayList<>(group.getGroupDevices()));
        deviceAgreementBean.setName(group.getName());

        return deviceAgreementBean;
    }



    /**
     * The MAC address serves as both id and MAC, and the protocol type as both device and product
     * type. State data is set only when a state exists, so a null state leaves it unset.
     */
    public static ControlMessages.DeviceAgreementBean transFormationFromBaseDevice(BaseDeviceInfo baseDeviceInfo) {
        ControlMessages.DeviceAgreementBean deviceAgreementBean = new ControlMessages.DeviceAgreementBean();

        deviceAgreementBean.setDeviceType((long) baseDeviceInfo.getProtocolType());  // 设备类型
        deviceAgreementBean.setId(baseDeviceInfo.getMacAddress());
        deviceAgreementBean.setEntityType(ENTITY_TYPE);
        deviceAgreementBean.setMacAddress(baseDeviceInfo.getMacAddress());
        deviceAgreementBean.setName(baseDeviceInfo.getName());
        deviceAgreementBean.setProductId((long) baseDeviceInfo.getProtocolType());

        if(baseDeviceInfo.getDeviceState() != null) {
            if(baseDeviceInfo.getDeviceState() instanceof DeviceState2Switch) {
                // Switch-type states are not read from their data: a three-byte array is built
                // whose last byte depends only on the state flag, giving one of two fixed values.
                deviceAgreementBean.setStateData(HexUtils.hexToBytes("81" + "00" +(baseDeviceInfo.isStateFlagSet() ? "23" : "24")));
            }else {
                deviceAgreementBean.setStateData(baseDeviceInfo.getDeviceState().getData());
            }
        }

        deviceAgreementBean.setVersion((long)baseDeviceInfo.getLedVersion());

        HashMap<Object, Object> property = new HashMap<>();

        property.put("moduleID", baseDeviceInfo.getModuleType().moduleId);
        property.put("firmwareVer", baseDeviceInfo.getNote());

        deviceAgreementBean.setProperty(property);

        ArrayList<String> localCommunicationChannels = new ArrayList<>();
        // Local channels follow the connection status: BLE only, TCP only, or BLE then TCP; any
        // other status gives an empty list.
        if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            localCommunicationChannels.add(CommunicationChannels.BLE.name());
        } else if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi) {
            localCommunicationChannels.add(CommunicationChannels.TCP.name());
        } else if (baseDeviceInfo.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_Wifi_BLE) {
            localCommunicationChannels.add(CommunicationChannels.BLE.name());
            localCommunicationChannels.add(CommunicationChannels.TCP.name());
        }
        deviceAgreementBean.setLocalCommunicationChannels(localCommunicationChannels);

        ArrayList<String> remoteCommunicationChannels = new ArrayList<>();
        // A remotely online device gets MQTT first, only when MQTT control is enabled, then HTTP
        // in every case; otherwise the list is empty.
        if(baseDeviceInfo.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            if(ConnectionManager.getCurrent().isMqttControlEnable()) {
                remoteCommunicationChannels.add(CommunicationChannels.MQTT.name());
            }
            remoteCommunicationChannels.add(CommunicationChannels.HTTP.name());
        }
        deviceAgreementBean.setRemoteCommunicationChannels(remoteCommunicationChannels);

        return deviceAgreementBean;
    }

    /**
     * Offline and connecting both map to offline, and all three local statuses map to local
     * online. A status not named in the switch leaves the connection status unset, and a null
     * status throws NullPointerException from the switch.
     */
    public static Messages.DeviceInfoBase transFormationFromDevice(BaseDeviceInfo baseDeviceInfo) {
        Messages.DeviceInfoBase deviceBase = new Messages.DeviceInfoBase();

        // 连接状态
        switch (baseDeviceInfo.getConnectionStatus()){
            case OffLine:
            case Connecting:
                deviceBase.setConnectionStatus(ConnectionStatus.OffLine.getValue());
                break;
            case OnlineLocal_BLE:
            case OnlineLocal_Wifi_BLE:
            case OnLineLocal_Wifi:
                deviceBase.setConnectionStatus(ConnectionStatus.OnlineLocal.getValue());
                break;
            case OnLineRemoteOnly:
                deviceBase.setConnectionStatus(ConnectionStatus.OnLineRemote.getValue());
                break;
        }

        deviceBase.setDeviceType((long) baseDeviceInfo.getProtocolType());  // 设备类型
        deviceBase.setMacAddress(baseDeviceInfo.getMacAddress());
        // 设备当前状态信息
        if (baseDeviceInfo.getDeviceState() != null) {
            deviceBase.setDeviceState(transFormationFromDeviceState(baseDeviceInfo.getDeviceState()));
        }

        return deviceBase;
    }

    /**
     * Gives one output entry per input device, in input order, so an empty list gives an empty
     * list.
     */
    public static List<Messages.DeviceInfoBase> transFormationFromDeviceList(ArrayList<BaseDeviceInfo> deviceInfos) {
        List<Messages.DeviceInfoBase> result = new ArrayList<>();

        for (BaseDeviceInfo deviceInfo : deviceInfos) {
            result.add(transFormationFromDevice((deviceInfo)));
        }
        return result;
    }

    /**
     * Each value is reduced to its low eight bits, range 0 to 255, so 300 becomes 44 and -1
     * becomes 255. value2 is masked without byteValue, which keeps the same low eight bits.
     */
    public static Messages.DeviceState transFormationFromDeviceState(DeviceState deviceState) {
        Messages.DeviceState state = new Messages.DeviceState();

        state.setIsOpen(deviceState.isReady());

        state.setValue1((long) (deviceState.value1.byteValue() & 0xFF));
        state.setValue2((long) (deviceState.value2 & 0xFF));
        state.setValue3((long) (deviceState.value3.byteValue() & 0xFF));
        state.setValue4((long) (deviceState.value4.byteValue() & 0xFF));
        state.setValue5((long) (deviceState.value5.byteValue() & 0xFF));
        state.setValue6((long) (deviceState.value6.byteValue() & 0xFF));
        state.setValue7((long) (deviceState.value7.byteValue() & 0xFF));

        state.setValueKeep1((long) (deviceState.valueKeep1.byteValue() & 0xFF));
        state.setValueKeep2((long) (deviceState.valueKeep2.byteValue() & 0xFF));

        return state;
    }

    /**
     * Member ids are the members' MAC addresses, matching the ids that
     * transFormationFromBaseDevice gives Wi-Fi devices. The member list is cast unchecked to
     * BaseDeviceInfo, so a member of another type throws ClassCastException in the loop.
     */
    public static ControlMessages.GroupAgreementBean transFormationFromGroupInfo(LocalGroup localGroup) {
        ControlMessages.GroupAgreementBean groupAgreementBean = new ControlMessages.GroupAgreementBean();

        groupAgreementBean.setEntityType(ENTITY_TYPE);

        groupAgreementBean.setId(localGroup.getUniId());
        groupAgreementBean.setName(localGroup.getGroupName());

        ArrayList<String> devices = new ArrayList<>();

        for (BaseDeviceInfo child : (ArrayList<BaseDeviceInfo>) localGroup.getDevices()) {
            devices.add(child.getMacAddress());
        }

        groupAgreementBean.setGroupDeviceIds(devices);

        return groupAgreementBean;
    }

    /**
     * Only ZGHBDevice and NonConnectHBDevice are accepted, and any other type throws. A
     * NonConnectHBDevice has no name here, so its MAC without colons is used: AA:BB:CC:DD:EE:FF
     * becomes AABBCCDDEEFF.
     */
    public static DeviceProvisionMessages.NativeSearchDevice transFormationFromBaseDevice(BaseDevice device) {
        DeviceProvisionMessages.NativeSearchDevice nativeSearchDevice = new DeviceProvisionMessages.NativeSearchDevice();

        String macAddress = device.getMacAddress();

        if(device instanceof ZGHBDevice) {
            ZGHBDevice hbDevice = (ZGHBDevice) device;
            nativeSearchDevice.setName(hbDevice.getDeviceName());
            nativeSearchDevice.setEntityType(ENTITY_TYPE_BLE);
            nativeSearchDevice.setMacAddress(macAddress);
            nativeSearchDevice.setFirmwareVer((long) hbDevice.getFirmwareVer());
            nativeSearchDevice.setProductId((long) hbDevice.getProductId());
        } else if(device instanceof NonConnectHBDevice) {
            NonConnectHBDevice hbDevice = (NonConnectHBDevice) device;
            nativeSearchDevice.setName(macAddress.replace(":",""));
            nativeSearchDevice.setEntityType(ENTITY_TYPE_BROADCAST_BLUE);
            nativeSearchDevice.setMacAddress(macAddress);
            nativeSearchDevice.setFirmwareVer((long) hbDevice.getFirmwareId());
            nativeSearchDevice.setProductId((long) hbDevice.getProductId());
        } else {
            throw new RuntimeException("Can't resolve device: " + device);
        }

        // Detail holds library fields only, since no Flutter record is passed.
        nativeSearchDevice.setDetail(createBleProperty(device, null));

        return nativeSearchDevice;
    }
}
