/*
 * Receives device-control calls from Flutter through the generated ControlMessages channel and
 * turns them into BLE writes or requests on the BleDataSource worker. Each call is answered with a
 * PushCommandResult: code 0 for success, or a negative code for a specific failure. pushCommand
 * picks a single device or a group by exeType. Group commands either fan out to every member
 * device or go out once to a broadcast group address. While attached to an activity, the plugin
 * observes three LiveData streams and pushes device state back through flutterCallback, skipping
 * repeats with a per-MAC cache of the last forwarded status and state bytes.
 */
package com.welrerio.wifi.flutter.plugin.send_command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.Observer;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.bean.ble.FlutterBleWorker;
import com.welrerio.wifi.flutter.bean.ble.command_callback.BleStateUploadCallback;
import com.welrerio.wifi.flutter.bean.ble.command_callback.SendCommandNoResultCallback;
import com.welrerio.wifi.flutter.bean.ble.command_callback.SendCommandWithResultCallback;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import util.HexUtils;
import json.JsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Serves both directions of the channel: FlutterDeviceControlApi calls arrive here, and
 * NativeDeviceControlCallbackApi is used to push updates back to Flutter.
 */
public class FlutterBleControl implements FlutterPlugin, ControlMessages.FlutterDeviceControlApi, ActivityAware {

    private static final String TAG = "FlutterBleControl";

    @Nullable
    private ActivityPluginBinding activityPluginBinding;
    /**
     * Observers are held as fields so that the same instances registered in onAttachedToActivity
     * can be removed in onDetachedFromActivity; a fresh lambda there would not match the
     * registered one.
     */
    private final Observer<BaseDevice> deviceUpdateObserver = baseDevice -> onDeviceUpdate(baseDevice);
    /**
     * The cache is cleared before the full device list is pushed, so later per-device updates are
     * forwarded again even if their state has not changed.
     */
    private final Observer<FlutterBleWorker.DisBoardState> disBoardStateObserver = state -> {
        if (state == FlutterBleWorker.DisBoardState.Pause) {
            clearCacheState();
            onDisBoardPause();
        }
    };
    /**
     * Any data refresh in BleDataSource empties the dedupe cache, so the next update for each
     * device reaches Flutter.
     */
    private final Observer<Object> syncDataObserver = o -> clearCacheState();

    /**
     * Created in onAttachedToEngine; onDeviceUpdate and onDisBoardPause call it directly, so they
     * rely on that attach having run.
     */
    public ControlMessages.NativeDeviceControlCallbackApi flutterCallback;

    /**
     * Converts every device in the app data to a DeviceAgreementBean JSON string, collects them
     * and sends the whole list in one onDeviceUpdate call. With no scheduler given, the RxJava
     * chain runs on the calling thread. Nothing is sent when the app data is null.
     */
    private void onDisBoardPause(){
        final FlutterAppData flutterAppData = BleDataSource.getInstance().getFlutterAppData();
        if(flutterAppData != null){
            Observable.fromIterable(flutterAppData.getDevices())
                    .map(flutterDevice -> {
                        ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationBleDevice(new BleDevice(flutterDevice,null));
                        return JsonUtil.getInstance().toJson(deviceAgreementBean);
                    })
                    .toList()
                    .subscribe(devices->{
                        ControlMessages.DeviceStateUpdateAgreementBean deviceStateUpdateAgreementBean = new ControlMessages.DeviceStateUpdateAgreementBean();
                        deviceStateUpdateAgreementBean.setDevices(new ArrayList<>(devices));
                        // The reply from Flutter is ignored.
                        flutterCallback.onDeviceUpdate(deviceStateUpdateAgreementBean, result -> {
                        });
                    });
        }
    }

    /**
     * Builds a FlutterBleWorker.Command from the cmd map. BLE devices get cmdId and resultId, and
     * BROADCAST_BLUE devices get a network id, mesh address and opcode. Any other entity type
     * fails with -11. The command then goes through request when a reply is expected and through
     * write otherwise.
     */
    private void sendCommandByDevice(BleDevice device, ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        // Checked before anything is parsed, so no command reaches the worker during a background
        // connection.
        if (BleDataSource.getInstance().isBackgroundConnecting()) {
            result.success(createFailedResult(-14,"BackgroundConnecting unable send command"));
            return;
        }
        //解析出command数据
        final byte[] commandData = HexUtils.hexToBytes(commInfo.getCmd().get(PARAM_CMD_HEX).toString());
        String entityType = device.getFlutterDevice().getEntityType();
        String deviceId = device.getFlutterDevice().getMac();
        FlutterBleWorker.Command command = new FlutterBleWorker.Command();
        command.data = commandData == null ? new byte[0] : commandData;
        boolean needNotifyCallback = false;
        if (Objects.equals(device.getFlutterDevice().getEntityType(),"BLE")){
            // The count may arrive as decimal text, so it is parsed as a double and truncated:
            // "2.0" gives 2. A missing key means no response is expected.
            int responseCount = commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT) == null ? 0 : (int) Double.parseDouble(commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT).toString());
            // Without an explicit cmdId, the default is 0x0A (10) when responses are expected and
            // 0x0B (11) otherwise. An explicit cmdId is parsed as an int, so 0xFFFF (65535) can
            // reach the state-query check below.
            int cmdId = commInfo.getCmd().get("cmdId") == null ? (byte) (responseCount > 0 ? 0x0A : 0x0B) : Integer.parseInt(commInfo.getCmd().get("cmdId").toString());
            command.cmdId = cmdId;
            if(responseCount > 0){
                // resultId defaults to the cmdId narrowed to a byte. For example, cmdId 10 gives
                // resultId 10. Expecting a response also switches the send from write to request.
                command.resultId = commInfo.getCmd().get("resultId") == null ? (byte) cmdId : Byte.parseByte(commInfo.getCmd().get("resultId").toString());
                needNotifyCallback = true;
            }
        }else if (Objects.equals(device.getFlutterDevice().getEntityType(),"BROADCAST_BLUE")){
            final Long networkId = BleDataSource.getInstance().getFlutterAppData().getBroadcastBluetoothNetwork();
            if(networkId == null){
                result.success(createFailedResult(-10,"NetworkId not found!"));
                return;
            }
            // Parsed as a double and then narrowed to a byte, so "193.0" becomes 193 and then -63.
            final byte opCode = (byte) Double.parseDouble(commInfo.getCmd().get(PARAM_CMD_OPCODE).toString());
            // For BROADCAST_BLUE entities, the lib device must be a NonConnectHBDevice, or this
            // cast throws ClassCastException.
            NonConnectHBDevice nonConnectHBDevice = (NonConnectHBDevice) device.getLibDevice();
            command.networkId = networkId.intValue();
            command.meshAddress = nonConnectHBDevice.getMeshAddress();
            command.opcode = opCode;
        }else{
            // A null command is reported below as -11.
            command = null;
        }
        if(command != null){
            SendCommandWithResultCallback handleResult;
            // State queries ("81..." on BLE) and the 0xFFFF command id are answered through the state upload callback
            if((Objects.equals(entityType, "BLE") && commInfo.getCmd().get(PARAM_CMD_HEX).toString().startsWith("81")) || command.cmdId == 0xFFFF){
                // Both ids are forced to 0x0A and needNotifyCallback is set, so these queries
                // always go through request, even when responseCount was 0.
                command.cmdId = 0x0A;
                command.resultId = 0x0A;
                needNotifyCallback = true;
                handleResult = new BleStateUploadCallback((byte)0x0A,deviceId,this,result);
            }else{
                // The boolean is true when Flutter sent no cmdId, meaning the id was defaulted
                // above.
                handleResult = new SendCommandWithResultCallback(command.cmdId,deviceId,this,commInfo.getCmd().get("cmdId") == null,result);
            }
            // False unless the key exists and its text parses as true under Boolean.parseBoolean,
            // which ignores case.
            boolean waitGattResponse = commInfo.getCmd().get(PARAM_WAIT_GATT_RESPONSE) != null && Boolean.parseBoolean(commInfo.getCmd().get(PARAM_WAIT_GATT_RESPONSE).toString());
            // The callback passed here is the one that eventually answers result; this method
            // returns before the device replies.
            if (needNotifyCallback){
                BleDataSource.getInstance().getBleWorker().request(entityType,deviceId,command, waitGattResponse,handleResult);
            }else{
                BleDataSource.getInstance().getBleWorker().write(entityType,deviceId,command,waitGattResponse,new SendCommandNoResultCallback(result, this));
            }
            // Runs after each dispatched command, restarting the background-disconnect timer for
            // this device's product id and MAC. The early-return failure paths skip it.
            ConnectionManager connectionManager = ConnectionManager.getCurrent();
            if(connectionManager instanceof BleAppConnectionManager){
                ((BleAppConnectionManager)connectionManager).disconnectBackgroundTimerReset(device.getFlutterDevice().getProductId(),device.getFlutterDevice().getMac());
            }
        }else{
            result.success(createFailedResult(-11,"Unknown device"));
        }
    }

    /**
     * BLE groups are sent member by member, reusing sendCommandByDevice. BROADCAST_BLUE groups are
     * sent as a single write to the group address.
     */
    private void sendCommandByGroup(FlutterAppData.FlutterGroup group , ControlMessages.CommInfo commInfo , ControlMessages.Result<ControlMessages.PushCommandResult> result){
        if(Objects.equals(group.getEntityType() , "BLE")){
            // Each member id becomes an Observable that emits one PushCommandResult: -12 for an id
            // with no BleDevice, otherwise the result of sendCommandByDevice. Merging the list
            // subscribes to all members. result gets success (0) once every member has emitted,
            // whatever codes they carried. Only a stream error gives -1.
            Observable.fromIterable(group.getGroupDevices())
                    .map(deviceId -> {
                        final BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(deviceId);
                        if(bleDevice == null){
                            return Observable.just(createFailedResult(-12,"Device: " + deviceId + " message not found!"));
                        }else{
                            return Observable.create(new ObservableOnSubscribe<ControlMessages.PushCommandResult>() {
                                @Override
                                public void subscribe(ObservableEmitter<ControlMessages.PushCommandResult> emitter) {
                                    // Completing right after the single result lets merge finish.
                                    // A member whose callback never fires would keep the group
                                    // result from being answered.
                                    sendCommandByDevice(bleDevice, commInfo, pushCommandResult -> {
                                        emitter.onNext(pushCommandResult);
                                        emitter.onComplete();
                                    });
                                }
                            });
                        }
                    })
                    .toList()
                    .toObservable()
                    .flatMap(Observable::merge)
                    .doOnComplete(() -> result.success(createSuccessResult()))
                    .subscribe(result1 -> {
                    },e -> result.success(createFailedResult(-1,"Unknown error")));
        }else if(Objects.equals(group.getEntityType() , "BROADCAST_BLUE")){
            if(group.getGroupAddress() == null){
                result.success(createFailedResult(-13,"Unknown groupAddress!"));
                return;
            }
            final Long networkId = BleDataSource.getInstance().getFlutterAppData().getBroadcastBluetoothNetwork();
            if(networkId == null){
                result.success(createFailedResult(-10,"NetworkId not found!"));
                return;
            }
            // Byte.parseByte accepts only integer text from -128 to 127, so "193" or "193.0" throw
            // here. The device path above accepts both.
            final byte opCode = Byte.parseByte(commInfo.getCmd().get(PARAM_CMD_OPCODE).toString());
            final byte[] cmd = HexUtils.hexToBytes(commInfo.getCmd().get(PARAM_CMD_HEX).toString()) ;
            // The group address is decimal text, and the top bit is set on it. For example, 5
            // becomes 0x80000005, which is -2147483643 as an int.
            final int groupAddress = Integer.parseInt(group.getGroupAddress().toString()) | 0x80000000 ;
            final FlutterBleWorker.Command command = new FlutterBleWorker.Command();
            command.opcode = opCode;
            command.data = cmd;
            command.meshAddress = groupAddress;
            command.networkId = networkId.intValue();
            // The device id is null because the target is the group address; this overload takes
            // no waitGattResponse flag.
            BleDataSource.getInstance().getBleWorker().write(group.getEntityType(),null,command,new SendCommandNoResultCallback(result,this));
        }
    }

    /**
     * Compared case-sensitively with CommInfo.getExeType in pushCommand.
     */
    private static final String EXE_TYPE_DEVICE = "DEVICE";
    private static final String EXE_TYPE_GROUP = "GROUP";

    /**
     * Keys read from the CommInfo cmd map; "cmdId" and "resultId" are read as literals.
     */
    private static final String PARAM_CMD_HEX = "hex";
    private static final String PARAM_CMD_OPCODE = "opcode";
    private static final String PARAM_CMD_RESPONSE_COUNT = "responseCount";

    private static final String PARAM_WAIT_GATT_RESPONSE = "waitGattResponse";

    /**
     * The callback is built only on the first attach, so a later engine keeps the first messenger
     * for updates. setup registers this instance as the handler on every attach.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        if (flutterCallback == null) {
            flutterCallback = new ControlMessages.NativeDeviceControlCallbackApi(binding.getBinaryMessenger());
        }
        ControlMessages.FlutterDeviceControlApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    }

    /**
     * observeForever is not bound to a lifecycle, so these registrations last until
     * onDetachedFromActivity removes them.
     */
    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activityPluginBinding = binding;
        BleDataSource.getInstance().getBleWorker().disBoardStateLiveData.observeForever(disBoardStateObserver);
        BleDataSource.getInstance().getBleWorker().updateDevice.observeForever(deviceUpdateObserver);
        BleDataSource.getInstance().refreshLiveData.observeForever(syncDataObserver);
    }

    /**
     * Clearing the cache means that after a new attach, every device's next update is forwarded.
     */
    @Override
    public void onDetachedFromActivity() {
        BleDataSource.getInstance().getBleWorker().disBoardStateLiveData.removeObserver(disBoardStateObserver);
        BleDataSource.getInstance().getBleWorker().updateDevice.removeObserver(deviceUpdateObserver);
        BleDataSource.getInstance().refreshLiveData.removeObserver(syncDataObserver);
        activityPluginBinding = null;
        cacheBroadcastState.clear();
    }

    /**
     * Observers stay registered across configuration changes; only the cache is reset.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        cacheBroadcastState.clear();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        cacheBroadcastState.clear();
    }


    /**
     * Devices are looked up by controlId. Groups are matched by id ignoring case, and the first
     * match wins. -11 is returned for an unknown device or group, and -9 for any other exeType.
     */
    @Override
    public void pushCommand(ControlMessages.CommInfo commInfo, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        if (Objects.equals(commInfo.getExeType(), EXE_TYPE_DEVICE)) {
            BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(commInfo.getControlId());
            if (bleDevice != null) {
                sendCommandByDevice(bleDevice, commInfo, result);
            } else if (result != null) {
                result.success(createFailedResult(-11,"Not found device: " + commInfo.getControlId()));
            }
        } else if (Objects.equals(commInfo.getExeType(), EXE_TYPE_GROUP)) {
            FlutterAppData.FlutterGroup group = null;
            // getFlutterAppData is dereferenced without a check, so it must be non-null for group
            // commands.
            for (FlutterAppData.FlutterGroup gElement : BleDataSource.getInstance().getFlutterAppData().getGroups()) {
                if (gElement.getGroupId() != null && commInfo.getControlId() != null && gElement.getGroupId().equalsIgnoreCase(commInfo.getControlId())) {
                    group = gElement;
                    break;
                }
            }
            if (group != null) {
                sendCommandByGroup(group, commInfo, result);
            }else{
                if (result != null) {
                    result.success(createFailedResult(-11,"Not found group: " + commInfo.getControlId()));
                }
            }
        } else if (result != null) {
            result.success(createFailedResult(-9,"Unknown exeType: " + commInfo.getExeType()));
        }
    }

    @Override
    public void pushCommandList(ControlMessages.CommandList commandList, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        // Each element must be a JSON string of a CommInfo; each command's result is dropped, so their
        // outcomes are not reported.
        for (Object cmd : commandList.getCommands()) {
            ControlMessages.CommInfo commInfo = JsonUtil.getInstance().fromJson((String) cmd, ControlMessages.CommInfo.class);
            // Commands are dispatched one after another in list order.
            pushCommand(commInfo, ignored -> { });
        }
        result.success(createSuccessResult());
    }

    /**
     * An unknown id is reported by throwing a RuntimeException instead of through result.
     */
    @Override
    public void requestDeviceInfo(ControlMessages.RequestDeviceInfoAgreementBean requestDevice, ControlMessages.Result<ControlMessages.DeviceAgreementBean> result) {
        BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(requestDevice.getDevId());
        if (bleDevice == null) {
            throw new RuntimeException("Not found device: " + requestDevice.getDevId());
        } else {
            ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationBleDevice(bleDevice);
            result.success(deviceAgreementBean);
        }
    }

    /**
     * Group ids match ignoring case. As with devices, an unknown group throws instead of answering
     * result.
     */
    @Override
    public void requestGroupInfo(ControlMessages.RequestGroupInfoAgreementBean requestGroup, ControlMessages.Result<ControlMessages.GroupAgreementBean> result) {
        FlutterAppData.FlutterGroup group = null;
        for (FlutterAppData.FlutterGroup groupElement : BleDataSource.getInstance().getFlutterAppData().getGroups()) {
            if (groupElement.getGroupId() != null && requestGroup.getGroupId() != null && groupElement.getGroupId().equalsIgnoreCase(requestGroup.getGroupId())) {
                group = groupElement;
                break;
            }
        }
        if (group == null) {
            throw new RuntimeException("Not found group : " + requestGroup.getGroupId());
        } else {
            ControlMessages.GroupAgreementBean groupBean = DataTransformationToFlutter.transFormationFlutterGroup(group);
            result.success(groupBean);
        }
    }


    /**
     * The int code is widened to long. This class uses -1 for a stream error, -9 for an unknown
     * exeType, -10 for a missing network id, -11 for an unknown device, group or entity, -12 for a
     * missing group member, -13 for a missing group address and -14 while background connecting.
     */
    public ControlMessages.PushCommandResult createFailedResult(int code,String msg){
        ControlMessages.PushCommandResult tempResult = new ControlMessages.PushCommandResult();
        tempResult.setResultCode((long) code);
        tempResult.setMsg(msg);
        return tempResult;
    }

    /**
     * Code 0 with no message.
     */
    public ControlMessages.PushCommandResult createSuccessResult(){
        ControlMessages.PushCommandResult tempResult = new ControlMessages.PushCommandResult();
        tempResult.setResultCode(0L);
        return tempResult;
    }

    /**
     * Returns false only for a repeat. A connected ZGHBDevice always passes, while other devices
     * are skipped when the cached status equals the current one and the bytes match. For example,
     * a NonConnectHBDevice reporting params {1,2} with the same status twice is skipped the second
     * time. Types that are never cached find no entry and always pass.
     */
    private boolean checkNeedNotifyUpdate(BaseDevice baseDevice){
        byte[] stateData = null;
        boolean isOnline = false;
        if(baseDevice instanceof NonConnectHBDevice){
            stateData = ((NonConnectHBDevice)baseDevice).getParams();
        }else if (baseDevice instanceof ZGHBDevice){
            stateData = ((ZGHBDevice)baseDevice).getState();
            isOnline = baseDevice.isStatus() == Status.CONNECTED;
        }
        Pair<Status, byte[]> cachedState = cacheBroadcastState.get(baseDevice.getMacAddress());
        if(!isOnline && cachedState != null && cachedState.first == baseDevice.isStatus() && Arrays.equals((byte[])cachedState.second , stateData) ){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Keyed by MAC address; each value pairs the status with the state or params bytes from the
     * last forwarded update.
     */
    private final Map<String, Pair> cacheBroadcastState = new HashMap<>();

    /**
     * Afterwards, the next update for every device is treated as new.
     */
    public void clearCacheState(){
        cacheBroadcastState.clear();
    }

    /**
     * The cache is written before the BleDevice lookup, so an update for a device not yet in the
     * app data is still recorded, and an identical repeat will be skipped. A matching device is
     * sent alone, as a one-element list of JSON strings.
     */
    public void onDeviceUpdate(BaseDevice baseDevice) {
        if(!checkNeedNotifyUpdate(baseDevice)){
            return;
        }

        if(baseDevice instanceof ZGHBDevice){
            cacheBroadcastState.put(baseDevice.getMacAddress(),Pair.create(baseDevice.isStatus(),((ZGHBDevice)baseDevice).getState()));
        }else if(baseDevice instanceof NonConnectHBDevice){
            cacheBroadcastState.put(baseDevice.getMacAddress(),Pair.create(baseDevice.isStatus(),((NonConnectHBDevice)baseDevice).getParams()));
        }
        // Lib data is refreshed before the lookup, so the bean built below reflects this update.
        BleDataSource.getInstance().refreshLibData(baseDevice);
        final BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(baseDevice.getMacAddress());
        if (bleDevice != null && bleDevice.haveDevice()) {
            ControlMessages.DeviceStateUpdateAgreementBean deviceStateUpdateAgreementBean = new ControlMessages.DeviceStateUpdateAgreementBean();
            ArrayList<String> devices = new ArrayList<>();
            ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationBleDevice(bleDevice);
            devices.add(JsonUtil.getInstance().toJson(deviceAgreementBean));
            deviceStateUpdateAgreementBean.setDevices(devices);
            flutterCallback.onDeviceUpdate(deviceStateUpdateAgreementBean , result -> {
            });
        }
    }
}
