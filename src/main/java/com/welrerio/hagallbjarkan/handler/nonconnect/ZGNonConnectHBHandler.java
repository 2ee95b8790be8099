/*
 * Handles devices that are not connected and talk through BLE advertisements. onFilter decodes
 * each scan record with the configured network ids, keeps only whitelisted MAC addresses, caches
 * the device per address, and publishes it on the event buses and to opcode subscribers. write
 * builds an outgoing packet and advertises it. deviceStatus marks devices unseen for 10 s as
 * offline, and onShutdown marks all of them offline and empties the caches. Whitelist and pause
 * changes go through lockUtils.writeLock, and the whitelist check in onFilter goes through
 * readLock.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ZGNonConnectHBHandler extends BaseHandler {
    private static final String TAG;
    /**
     * Cache keyed by MAC address; 10000 ms is how long a device may stay unseen before
     * deviceStatus reports it offline.
     */
    private final TimeCapsuleUtils<String, NonConnectHBDevice> devices = new TimeCapsuleUtils<>(10000);
    private final Context context;
    /**
     * Network ids handed to the decoder for every scan record.
     */
    private final List<Integer> networkId;
    private boolean isPause = false;
    private final SequenceUtils<Integer> sequenceUtils = new SequenceUtils<>();
    /**
     * Whitelist of MAC addresses; records from any other address are ignored by onFilter.
     */
    private final Set<String> macAddresses = new HashSet<>();
    private final LockUtils lockUtils = new LockUtils();

    public ZGNonConnectHBHandler(Context context, List<Integer> networkId, List<String> macAddresses) {
        this.context = context;
        this.networkId = networkId;
        if (macAddresses != null) {
            this.macAddresses.addAll(macAddresses);
        }
    }

    public void addMacAddress(String mac) {
        lockUtils.writeLock(() -> macAddresses.add(mac));
    }

    /**
     * Each call re-posts every stale device as OFFLINE without removing it, so a device unseen for
     * long is reported again on later calls until it is seen or removed.
     */
    @PeriodCheck(milliseconds = 15000)
    public void deviceStatus() {
        this.devices.forEach((s, baseDeviceTimeCapsule) -> {
            baseDeviceTimeCapsule.getObj().setStatus(Status.OFFLINE);
            postEvent(baseDeviceTimeCapsule.getObj());
        });
    }

    @Override
    public void onAdd() {
        Log.i(TAG, this.toString() + " onAdd ");
    }

    @Override
    public boolean onFilter(byte[] bytes, final ScanResult scanResult) {
        if (isPause) {
            return false;
        }
        final ADVModel advModel = ProtocolAnalyser.decoderAdvModel(bytes, networkId);
        // Records the decoder rejects return false before any lock is taken.
        if (advModel == null) {
            return false;
        }
        return (Boolean) lockUtils.readLock(() -> {
            if (!macAddresses.contains(scanResult.getDevice().getAddress())) {
                return false;
            }
            Log.i(TAG, " advModel " + advModel.toString());
            // First sighting builds the device through get(); later sightings re-stamp it and
            // update status and advertisement data through accept, so listeners keep receiving the
            // same object.
            NonConnectHBDevice baseDevice = devices.putAndUpdate(scanResult.getDevice().getAddress(), new CapsuleConsumer<NonConnectHBDevice>() {
                @Override
                public void accept(NonConnectHBDevice baseDevice) {
                    baseDevice.setStatus(Status.ONLINE);
                    baseDevice.setAdvModel(scanResult, advModel);
                }

                @Override
                public NonConnectHBDevice get() {
                    NonConnectHBDevice baseDevice = new NonConnectHBDevice(scanResult, advModel);
                    baseDevice.setStatus(Status.ONLINE);
                    return baseDevice;
                }
            });
            Log.i(TAG, " new device " + baseDevice.toString() + " mac " + baseDevice.getMacAddress());
            postEvent(baseDevice);
            // Subscribers of the decoded opcode get the device's params on the main thread.
            postSubscriber(baseDevice.getOpCode(), baseDevice.getParams(), baseDevice);
            return true;
        });
    }

    @Override
    public void onRemove() {
        Log.i(TAG, this.toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        lockUtils.writeLock(() -> {
            // forEachAll, not forEach, so every cached device is reported offline whatever its
            // age, before the caches are emptied.
            devices.forEachAll((mac, device) -> {
                device.getObj().setStatus(Status.OFFLINE);
                postEvent(device.getObj());
            });
            devices.clear();
            sequenceUtils.clear();
            Log.i(TAG, this.toString() + " shutdown. ");
        });
    }

    public void pause() {
        lockUtils.writeLock(() -> isPause = true);
    }

    public void removeMacAddress(String mac) {
        lockUtils.writeLock(() -> {
            macAddresses.remove(mac);
            devices.remove(mac);
        });
    }

    public void start() {
        lockUtils.writeLock(() -> isPause = false);
    }

    public void updateMacList(List<String> macList) {
        lockUtils.writeLock(() -> {
            // A snapshot is compared because the callbacks below change macAddresses.
            List<String> currentList = new ArrayList<>(macAddresses.size());
            currentList.addAll(macAddresses);
            CompareUtils.compareList(currentList, macList)
                    .filter(String::equals)
                    .newList(macAddresses::add)
                    .remove(mac -> {
                        // Dropping the cached device too keeps deviceStatus and write from using
                        // an address that is no longer allowed.
                        macAddresses.remove(mac);
                        devices.remove(mac);
                    })
                    .execute();
        });
    }

    public void write(int networkId, String mac, int macAddress, byte opCode, byte[] params) {
        // Nothing is advertised after the handler is marked SHUTDOWN through setHandlerStatus.
        if (HandlerStatus.SHUTDOWN == this.handlerStatus) {
            return;
        }
        // Sequence number taken from a sequence keyed by networkId.
        Byte sn = sequenceUtils.nextByteSeq(networkId);
        AdvertiseData advertiseData;
        // With the top bit of macAddress set, the packet is built without a cached device and uses
        // fixed firmware id 15 and product id 4095; otherwise firmware and product ids come from
        // the device cached under mac.
        if ((macAddress & 0x80000000) == Integer.MIN_VALUE) {
            ADVModel advModel = new ADVModel();
            advModel.setSn(sn);
            advModel.setNetworkId(networkId);
            advModel.setMacAddress(macAddress);
            advModel.setFirmwareId(15);
            advModel.setProductId(4095);
            advModel.setOpCode(opCode);
            advModel.setParam(params);
            advModel.setCrc(new byte[]{0, 0});
            advertiseData = AdvertiseUtils.createAdvertiseData(ProtocolAnalyser.encoderAdvModel(advModel));
        } else {
            NonConnectHBDevice device = devices.fetch(mac);
            // An address never seen by onFilter, or already removed, gets no packet.
            if (device == null) {
                return;
            }
            ADVModel advModel = new ADVModel();
            advModel.setSn(sn);
            advModel.setNetworkId(networkId);
            advModel.setMacAddress(macAddress);
            advModel.setFirmwareId(device.getFirmwareId());
            advModel.setProductId(device.getProductId());
            advModel.setOpCode(opCode);
            advModel.setParam(params);
            advModel.setCrc(new byte[]{0, 0});
            advertiseData = AdvertiseUtils.createAdvertiseData(ProtocolAnalyser.encoderAdvModel(advModel));
        }
        AdvertiseUtils.advertiseData(context, advertiseData);
    }

    static {
        TAG = ZGNonConnectHBHandler.class.getName();
    }
}
