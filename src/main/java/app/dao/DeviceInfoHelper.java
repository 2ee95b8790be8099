/*
 * Keeps stored device records and group memberships in step with live BaseDeviceInfo objects,
 * working through the DeviceInfoDao, GroupInfoDao and GroupDeviceDao singletons. Device writes
 * look up a record by the device's uniId. When none exists they build one with newDeviceInfo;
 * otherwise they refresh its network fields. They then save the record and attach it back to the
 * live object. Group membership is stored as GroupDevice link rows keyed by device id plus group
 * id. getDevicesInGroup reads these back and matches stored record names against a live device
 * list. The class holds no fields, so every call reads or writes the DAOs directly.
 */
package app.dao;

import android.content.Context;

import app.database.BaseDao;
import app.model2.GroupDevice;
import app.model2.LocalGroup;

import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Declared abstract and holding only static methods, so callers use it without an instance.
 */
public abstract class DeviceInfoHelper {

    public static void removeDevice(String device, Context context) {
        DeviceInfoDao.getInstance().deleteById(device);
    }

    /**
     * Deletes the group row first, then every link row carrying its uuid. Device records
     * themselves stay, so the devices remain saved after their group is gone.
     */
    public static void removeGroup(Context context, String groupUuid) {
        GroupInfoDao.getInstance().deleteById(groupUuid);
        GroupDeviceDao.getInstance().deleteByGroupUuid(groupUuid);
    }

    /**
     * On a found record, only port, version, module type and ip are refreshed; its state, mac and
     * name stay as stored. A new record starts with state 0.
     */
    public static void saveDevice(BaseDeviceInfo device, Context context, boolean online) {
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        DeviceInfo deviceInfo = deviceInfoDao.findByUniId(device.getUniId());
        if (deviceInfo == null) {
            deviceInfo = newDeviceInfo(device, online, 0);
        } else {
            deviceInfo.setPort(device.getPort());
            deviceInfo.setVersion(device.getVersion());
            deviceInfo.setModuleType(device.getModule().type);
            deviceInfo.setIp(device.getIp());
        }
        deviceInfoDao.save(deviceInfo);
        // The online flag is set after save, so the save call above receives the record before
        // this flag changes. The live device then gets the record with the flag applied.
        deviceInfo.setOnline(online);
        device.setDeviceInfo(deviceInfo);
    }

    /**
     * Same flow as saveDevice, except the given state is written on found records too, not only on
     * new ones.
     */
    private static void saveDeviceWithType(BaseDeviceInfo device, Context context, boolean online, int state) {
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        DeviceInfo deviceInfo = deviceInfoDao.findByUniId(device.getUniId());
        if (deviceInfo == null) {
            deviceInfo = newDeviceInfo(device, online, state);
        } else {
            deviceInfo.setPort(device.getPort());
            deviceInfo.setVersion(device.getVersion());
            deviceInfo.setModuleType(device.getModule().type);
            deviceInfo.setState(state);
            deviceInfo.setIp(device.getIp());
        }
        deviceInfoDao.save(deviceInfo);
        deviceInfo.setOnline(online);
        device.setDeviceInfo(deviceInfo);
    }

    /**
     * The two wrappers differ only in the state they pass: 2 here, and 0 for saveDeviceAsStation.
     */
    public static void saveDeviceAsAp(BaseDeviceInfo device, Context context, boolean online) {
        saveDeviceWithType(device, context, online, 2);
    }

    public static void saveDeviceAsStation(BaseDeviceInfo device, Context context, boolean online) {
        saveDeviceWithType(device, context, online, 0);
    }

    /**
     * Keeps the device's current state by passing device.getState().getValue() through to
     * updateDevice.
     */
    public static void saveDeviceName(BaseDeviceInfo device, String deviceName, Context ctx, Boolean online) {
        updateDevice(device, deviceName, ctx, online, device.getState().getValue());
    }

    /**
     * The given name is written through setMac on both new and found records, and the state is
     * overwritten every time. A null online means a new record is built as online, while a found
     * record keeps its stored flag.
     */
    public static void updateDevice(BaseDeviceInfo device, String deviceName, Context context, Boolean online, int state) {
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        DeviceInfo deviceInfo = deviceInfoDao.findByUniId(device.getUniId());
        if (deviceInfo == null) {
            deviceInfo = newDeviceInfo(device, online == null ? true : online.booleanValue(), state);
        }
        deviceInfo.setMac(deviceName);
        deviceInfo.setState(state);
        if (online != null) {
            deviceInfo.setOnline(online.booleanValue());
        }
        deviceInfoDao.save(deviceInfo);
    }

    /**
     * Each call creates a new group with a fresh random UUID, an empty description and the current
     * time in milliseconds, so two calls with the same name give two separate groups.
     */
    public static LocalGroup createGroup(String groupName, Context context, String ownerUuid) {
        BaseDao groupInfoDao = GroupInfoDao.getInstance();
        LocalGroup localGroup = new LocalGroup(ownerUuid);
        localGroup.setUniId(UUID.randomUUID().toString());
        localGroup.setGroupName(groupName);
        localGroup.setDescription("");
        localGroup.setRecTime(System.currentTimeMillis());
        groupInfoDao.save(localGroup);
        return localGroup;
    }

    /**
     * The record's name is set to the device's uniId. getDevicesInGroup and listDeviceIds read it
     * back to map records to devices.
     */
    private static DeviceInfo newDeviceInfo(BaseDeviceInfo baseDeviceInfo, boolean online, int state) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setMac(baseDeviceInfo.getMac());
        deviceInfo.setPort(baseDeviceInfo.getPort());
        deviceInfo.setName(baseDeviceInfo.getUniId());
        deviceInfo.setModuleType(baseDeviceInfo.getModule().type);
        deviceInfo.setVersion(baseDeviceInfo.getVersion());
        deviceInfo.setOnline(online);
        deviceInfo.setState(state);
        deviceInfo.setIp(baseDeviceInfo.getIp());
        return deviceInfo;
    }

    public static DeviceInfo findDeviceInfo(String device, Context context) {
        return DeviceInfoDao.getInstance().findByUniId(device);
    }

    /**
     * For each device uuid linked to the group, this fetches the stored record and adds every live
     * device whose uniId equals the record's name. Uuids without a stored record are skipped, and
     * the output follows the order of the link query. Example: links [a, b] with only a stored,
     * and devices [a, c], give [a].
     */
    public static ArrayList getDevicesInGroup(Context context, String groupUuid, List devices) {
        ArrayList groupDevices = new ArrayList();
        Iterator deviceIdIterator = GroupDeviceDao.getInstance().queryDeviceUuids(groupUuid).iterator();
        while (deviceIdIterator.hasNext()) {
            DeviceInfo deviceInfo = findDeviceInfo((String) deviceIdIterator.next(), context);
            if (deviceInfo != null) {
                Iterator deviceIterator = devices.iterator();
                while (deviceIterator.hasNext()) {
                    BaseDeviceInfo baseDeviceInfo = (BaseDeviceInfo) deviceIterator.next();
                    if (deviceInfo.getName().equals(baseDeviceInfo.getUniId())) {
                        groupDevices.add(baseDeviceInfo);
                    }
                }
            }
        }
        return groupDevices;
    }

    public static ArrayList listDeviceInfos() {
        return DeviceInfoDao.getInstance().getOnlineDevices();
    }

    /**
     * Projects the online records onto their names, which newDeviceInfo fills with the uniId.
     */
    public static ArrayList listDeviceIds() {
        ArrayList onlineDevices = DeviceInfoDao.getInstance().getOnlineDevices();
        ArrayList deviceIds = new ArrayList();
        Iterator deviceIterator = onlineDevices.iterator();
        while (deviceIterator.hasNext()) {
            deviceIds.add(((DeviceInfo) deviceIterator.next()).getName());
        }
        return deviceIds;
    }

    public static ArrayList listGroups(Context context, String userUuid) {
        return GroupInfoDao.getInstance().queryByUserUniId(userUuid);
    }

    /**
     * Does nothing when the device has never been saved; no record is created here.
     */
    public static void setDeviceOnline(BaseDeviceInfo baseDeviceInfo, boolean online) {
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        DeviceInfo deviceInfo = deviceInfoDao.findByUniId(baseDeviceInfo.getUniId());
        if (deviceInfo != null) {
            deviceInfo.setOnline(online);
            deviceInfoDao.save(deviceInfo);
        }
    }

    public static void bindDeviceToGroup(Context context, BaseDeviceInfo baseDeviceInfo, LocalGroup localGroup) {
        addDeviceToGroup(context, baseDeviceInfo.getUniId(), localGroup);
    }

    /**
     * The link id is the device id followed directly by the group id, with no separator: "d1" and
     * "g7" give "d1g7". The device id goes in the mac address field and the group id in the name
     * field.
     */
    public static void addDeviceToGroup(Context context, String device, LocalGroup localGroup) {
        BaseDao groupDeviceDao = GroupDeviceDao.getInstance();
        GroupDevice groupDevice = new GroupDevice();
        groupDevice.setUniId(device + localGroup.getUniId());
        groupDevice.setMacAddress(device);
        groupDevice.setName(localGroup.getUniId());
        groupDeviceDao.save(groupDevice);

        // Adding a device to a group also marks its stored record online, if such a record exists.
        DeviceInfoDao deviceInfoDao = DeviceInfoDao.getInstance();
        DeviceInfo deviceInfo = deviceInfoDao.findByUniId(device);
        if (deviceInfo != null) {
            deviceInfo.setOnline(true);
            deviceInfoDao.save(deviceInfo);
        }
    }

    /**
     * Clears all of the group's links first, so the stored links are then rebuilt from
     * localGroup.getDevices() alone. An empty list leaves the group with no links.
     */
    public static void bindGroupDevices(Context context, LocalGroup localGroup) {
        GroupDeviceDao.getInstance().deleteByGroupUuid(localGroup.getUniId());
        Iterator deviceIterator = localGroup.getDevices().iterator();
        while (deviceIterator.hasNext()) {
            bindDeviceToGroup(context, (BaseDeviceInfo) deviceIterator.next(), localGroup);
        }
    }
}
