/*
 * Finds provisioning-mode devices in non-connectable BLE advertisements, moves each one to a new
 * network by advertising a command, and confirms the move from later scans. onFilter decodes each
 * advertisement. While any provisionDevice call is pending, it decodes against the pending target
 * network IDs and completes the matching ProvisionFuture; otherwise it decodes against NETWORK_ID,
 * caches the device and posts it. provisionDevice registers a ProvisionFuture in
 * provisionFutureMap, advertises the command, blocks on the future and then drops it in a finally
 * block. provisionFutureMap and macAddresses are shared between the scan path and callers, and are
 * changed under synchronized (this).
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.ProvisionException;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ZGNonConnectHBProvisionHandler extends ProvisionHandler {

    private static final String TAG = ZGNonConnectHBProvisionHandler.class.getName();

    /**
     * Discovered devices, keyed by the MAC field decoded from the advertisement rather than by the
     * BLE address of the scan result.
     */
    private final TimeCapsuleUtils<Integer, NonConnectHBDevice> devices = new TimeCapsuleUtils<>(0);
    /**
     * Hands out the sequence byte for each outgoing command, one sequence per target network ID.
     */
    private final SequenceUtils<Integer> sequenceUtils = new SequenceUtils<>();
    /**
     * Pending provisioning requests keyed by BLE address, so a second request for the same address
     * replaces the first one in the map.
     */
    private final Map<String, ProvisionFuture> provisionFutureMap = new ConcurrentHashMap<>();
    /**
     * BLE addresses that onFilter's discovery branch skips; after construction every read and
     * write of it happens under synchronized (this).
     */
    private final Set<String> macAddresses = new HashSet<>();

    // 只扫描配网设备
    private final static int NETWORK_ID = 3290183;
    /**
     * Decoder filter used whenever no provisioning is pending, so that only devices still on
     * NETWORK_ID are reported.
     */
    private final static List<Integer> networkId = Collections.singletonList(NETWORK_ID);

    public ZGNonConnectHBProvisionHandler(List<String> macAddresses) {
        this.macAddresses.addAll(macAddresses);
    }

    private void addFuture(ProvisionFuture provisionFuture){
        synchronized (this) {
            if(provisionFuture != null)
                provisionFutureMap.put(provisionFuture.device.getMacAddress(), provisionFuture);
        }
    }

    /**
     * Runs inside onFilter's lock: it completes and removes the pending future whose device
     * advertised under its new network, and ignores the result when no future exists for that
     * address.
     */
    private void notifyFuture(ScanResult scanResult, ADVModel advModel){
        ProvisionFuture provisionFuture = provisionFutureMap.get(scanResult.getDevice().getAddress());
        if(provisionFuture == null)
            return;
        // Only an advertisement whose MAC field equals the device's mesh address counts; this is
        // the value provisionDevice put in the outgoing command.
        if(provisionFuture.device.getMeshAddress() != advModel.getMacAddress())
            return;
        Log.i(TAG, " advModel " + advModel.toString());
        provisionFuture.device.setAdvModel(scanResult, advModel);
        provisionFuture.future.setValue(provisionFuture.device);
        removeFuture(provisionFuture);
    }

    /**
     * Collects the distinct target network IDs of all pending futures in map iteration order;
     * futures for 5, 7 and 5 give [5, 7], and no futures give an empty list.
     */
    private List<Integer> obtainNetworkIds(){
        Set<Map.Entry<String, ProvisionFuture>> provisionFutures = provisionFutureMap.entrySet();
        List<Integer> networkIds = new ArrayList<>();
        for(Map.Entry<String, ProvisionFuture> provisionFuture: provisionFutures){
            boolean contain = false;
            for(Integer networkId: networkIds){
                // The Integer is unboxed here, so the IDs are compared as values and not as object
                // references.
                if(networkId == provisionFuture.getValue().networkId){
                    contain = true;
                    break;
                }
            }
            if(!contain){
                networkIds.add(provisionFuture.getValue().networkId);
            }
        }
        return networkIds;
    }

    private void removeFuture(ProvisionFuture provisionFuture){
        synchronized (this) {
            if(provisionFuture != null)
                provisionFutureMap.remove(provisionFuture.device.getMacAddress());
        }
    }

    public void addMacAddress(String macAddress){
        synchronized (this) {
            macAddresses.add(macAddress);
        }
    }

    @Override
    public void onException(Throwable e) {

    }

    @Override
    public void onAdd() {
        Log.i(TAG, toString() + " onAdd ");
    }

    @Override
    public boolean onFilter(byte[] advData, ScanResult scanResult) {
        synchronized (this) {
            // 是否为配网过程
            List<Integer> networkIds = obtainNetworkIds();
            // Any pending provisioning switches the whole filter to confirmation mode, so no new
            // devices are discovered until every future is removed.
            if(networkIds.size() > 0){
                ADVModel advModel = ProtocolAnalyser.decoderAdvModel(advData, networkIds);
                if(advModel == null)
                    return false;
                notifyFuture(scanResult, advModel);
            }else {
                ADVModel advModel = ProtocolAnalyser.decoderAdvModel(advData, networkId);
                if(advModel == null)
                    return false;
                // Known addresses are still decoded, but they are neither cached nor posted.
                if(macAddresses.contains(scanResult.getDevice().getAddress()))
                    return false;
                // get builds a new ONLINE device and accept refreshes an existing one with this
                // scan; putAndUpdate decides which one runs.
                NonConnectHBDevice nonConnectHBDevice = devices.putAndUpdate(advModel.getMacAddress(), new CapsuleConsumer<NonConnectHBDevice>() {
                    @Override
                    public void accept(NonConnectHBDevice nonConnectHBDevice) {
                        nonConnectHBDevice.setStatus(Status.ONLINE);
                        nonConnectHBDevice.setAdvModel(scanResult, advModel);
                    }

                    @Override
                    public NonConnectHBDevice get() {
                        NonConnectHBDevice deviceZGHB = new NonConnectHBDevice(scanResult, advModel);
                        deviceZGHB.setStatus(Status.ONLINE);
                        return deviceZGHB;
                    }
                });
                Log.i(TAG, " broadcast device " + nonConnectHBDevice.toString());
                // 直接广播事件
                if(isStartAndCancel()) {
                    postEvent(nonConnectHBDevice);
                }

                postSubscriber(nonConnectHBDevice.getOpCode(), nonConnectHBDevice.getParams(), nonConnectHBDevice);
            }
            // True means the advertisement decoded, in either branch, even when no future matched
            // it.
            return true;
        }
    }

    @Override
    public void onRemove() {
        Log.i(TAG, toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        // Only the device cache is cleared; pending futures and the MAC list are kept.
        synchronized (this) {
            devices.clear();
            Log.i(TAG, toString() + " shutdown. ");
        }
    }

    /**
     * 配置设备网络
     * @param context 配网的上下文句柄
     * @param networkId 要配置的网络ID
     * @param nonConnectHBDevice 在配网之前应用使用非连接的方式已经扫描到设备，并根据一定的规则过滤要配网的设备
     * @return 配网结果
     */
    public Observable<NonConnectHBDevice> provisionDevice(final Context context, final int networkId, final NonConnectHBDevice nonConnectHBDevice){
        return RxJavaUtils.create(emitter -> {
            if(handlerStatus == BaseHandler.HandlerStatus.SHUTDOWN){
                emitter.onError(new RuntimeException("handler shutdown..."));
                emitter.onComplete();
                return;
            }
            // No command is sent when the device is not on the provisioning network or is already
            // on the target one; the device is emitted unchanged.
            if(nonConnectHBDevice.getNetworkId() != NETWORK_ID || networkId == nonConnectHBDevice.getNetworkId()){
                emitter.onNext(nonConnectHBDevice);
                emitter.onComplete();
                return;
            }
            ProvisionFuture provisionFuture = null;
            try {
                // The sequence comes from the target network's counter, while the command itself
                // is addressed on NETWORK_ID so the unprovisioned device decodes it.
                Byte sn = sequenceUtils.nextByteSeq(networkId);
                provisionFuture = new ProvisionFuture(networkId, nonConnectHBDevice, new ResultFuture<>());
                // The future is registered before advertising, so a confirmation scan that arrives
                // quickly still finds it in the map.
                addFuture(provisionFuture);
                ADVModel advModel = new ADVModel();
                advModel.setSn(sn);
                advModel.setNetworkId(NETWORK_ID);
                advModel.setMacAddress(nonConnectHBDevice.getMeshAddress());
                advModel.setFirmwareId(nonConnectHBDevice.getFirmwareId());
                advModel.setProductId(nonConnectHBDevice.getProductId());
                advModel.setOpCode((byte) 0x0A);
                // Packs the low 24 bits of the network ID big-endian; for example 0x123456 becomes
                // {0x12, 0x34, 0x56}, and any higher byte is dropped.
                advModel.setParam(new byte[]{(byte) ((networkId & 0xFF0000) >> 16), (byte) ((networkId & 0xFF00) >> 8), (byte) (networkId & 0xFF)});
                advModel.setCrc(new byte[]{0, 0});
                // The model is encoded into byte arrays, wrapped into AdvertiseData and advertised
                // from this phone.
                byte[][] advData = ProtocolAnalyser.encoderAdvModel(advModel);
                AdvertiseData advDataOut = AdvertiseUtils.createAdvertiseData(advData);
                AdvertiseUtils.advertiseData(context, advDataOut);
                // Blocks with a limit of 5 * 5000 = 25000 until notifyFuture sets the value from a
                // matching scan.
                emitter.onNext((NonConnectHBDevice) provisionFuture.future.getValue(5 * 5000));
            } catch (Throwable e) {
                Log.i(TAG, String.valueOf(e.getMessage()));
                // Every failure, whether from encoding, advertising or the wait, is reported as
                // ProvisionException(4).
                emitter.onError(new ProvisionException(4));
            } finally {
                // Removes the future even after notifyFuture has already done so; removing an
                // absent key from the map changes nothing.
                removeFuture(provisionFuture);
                emitter.onComplete();
            }
        });
    }

    public void removeMacAddress(String macAddress){
        synchronized (this) {
            macAddresses.remove(macAddress);
        }
    }

    public void updateMacList(List<String> macAddresses){
        synchronized (this){
            // A snapshot of the current set lets the callbacks add to and remove from
            // this.macAddresses while CompareUtils reads the copy; entries are matched with
            // String.equals.
            List<String> oldMacAddresses = new ArrayList<>(this.macAddresses.size());
            oldMacAddresses.addAll(this.macAddresses);
            CompareUtils.compareList(oldMacAddresses, macAddresses).filter(String::equals)
                    .newList(s -> this.macAddresses.add(s))
                    .remove(s -> this.macAddresses.remove(s))
                    .execute();
        }
    }

    /**
     * Pairs a device with its target network ID and the future that provisionDevice waits on;
     * obtainNetworkIds reads the networkId field to decode confirmation advertisements.
     */
    private static class ProvisionFuture{
        private final int networkId;
        private final NonConnectHBDevice device;
        private final ResultFuture<NonConnectHBDevice> future;

        public ProvisionFuture(int networkId, NonConnectHBDevice device, ResultFuture<NonConnectHBDevice> future) {
            this.networkId = networkId;
            this.device = device;
            this.future = future;
        }
    }
}
