/*
 * Bridges Flutter device-control calls to native device commands and sends device results back to
 * Flutter. pushCommand and pushCommandList resolve each command's target to BaseDeviceInfo
 * objects, either by MAC among ConnectionManager's current devices or through the cached group
 * list. Each target is wrapped as a FlutterCommandWrap and handed to the sender, and the sender's
 * outcome becomes a PushCommandResult. Device replies from the sender and device-state events from
 * the Flutter event bus go to Flutter through the callback API created in onAttachedToEngine.
 * mGroupInfos is filled only by GroupUpdateEvent, so group lookups find nothing until such an
 * event has arrived.
 */
package com.welrerio.wifi.flutter.plugin;

import androidx.annotation.NonNull;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import org.greenrobot.eventbus.ThreadMode;
import com.welrerio.wifi.flutter.bean.DefaultFlutterCommandSender;
import com.welrerio.wifi.flutter.bean.FlutterCommandSender;
import com.welrerio.wifi.flutter.bean.FlutterCommandWrap;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.event.DeviceStateUpdateEvent;
import com.welrerio.wifi.flutter.event.GroupUpdateEvent;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import org.greenrobot.eventbus.Subscribe;

import app.model2.LocalGroup;

import json.JsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.HexUtils;

public class FlutterNewControlPlugin implements FlutterPlugin, ControlMessages.FlutterDeviceControlApi, FlutterCommandSender.ResponseListener {

    /**
     * Group cache that onGroupsUpdate replaces as a whole; wrapGroupCommands and requestGroupInfo
     * search it.
     */
    List<LocalGroup> mGroupInfos = new ArrayList<>();
    private FlutterCommandSender sender;
    private static final String TAG = "FlutterNewControlPlugin";

    private static final String EXE_TYPE_DEVICE = "DEVICE";
    private static final String EXE_TYPE_GROUP = "GROUP";

    private ControlMessages.NativeDeviceControlCallbackApi flutterCallback;


    /**
     * Failure codes returned to Flutter in PushCommandResult; a success carries code 0 from
     * createSuccessResult.
     */
    private static final int PUSH_COMMAND_FAILED_CODE_UNKNOWN_EXE_TYPE = -1;
    private static final int PUSH_COMMAND_FAILED_CODE_GROUP_INFO_NOT_FOUND = -2;
    private static final int PUSH_COMMAND_FAILED_CODE_DEVICE_INFO_NOT_FOUND = -3;
    private static final int PUSH_COMMAND_FAILED_CODE_PARAM_MISS = -4;

    public FlutterNewControlPlugin() {
        // Passing this registers the plugin as the sender's ResponseListener, so device replies
        // arrive in onDeviceResponse.
        sender = new DefaultFlutterCommandSender(this);
    }

    private ControlMessages.PushCommandResult createFailedResult(int resultCode, String msg) {
        ControlMessages.PushCommandResult pushCommandResult = new ControlMessages.PushCommandResult();
        pushCommandResult.setResultCode((long) resultCode);
        pushCommandResult.setMsg(msg);

        return pushCommandResult;
    }

    private ControlMessages.PushCommandResult createSuccessResult() {
        ControlMessages.PushCommandResult pushCommandResult = new ControlMessages.PushCommandResult();
        pushCommandResult.setResultCode(((long) 0));

        return pushCommandResult;
    }


    /**
     * Matches each command's controlId against the MAC of every current device and wraps only the
     * first match; commands with no matching device are dropped silently. For example, two
     * commands where one names an unknown MAC yield a single wrap, and an all-unknown input yields
     * an empty list.
     */
    private List<FlutterCommandWrap> wrapDeviceCommands(List<ControlMessages.CommInfo> deviceCommands) {
        List<FlutterCommandWrap> commandWraps = new ArrayList<>();
        List<BaseDeviceInfo> allDevices = ConnectionManager.getCurrent().getAllDeviceModules();
        for (ControlMessages.CommInfo controlDeviceCommand : deviceCommands) {
            for (BaseDeviceInfo base : allDevices) {
                if (base.getMacAddress().equals(controlDeviceCommand.getControlId())) {
                    FlutterCommandWrap commandWrap = new FlutterCommandWrap(base, controlDeviceCommand);
                    commandWraps.add(commandWrap);
                    break;
                }
            }
        }

        return commandWraps;
    }

    /**
     * Expands each group command into one wrap per target device, all sharing the same CommInfo.
     * An unknown group, or devIds that match no current device, adds nothing for that command.
     */
    private List<FlutterCommandWrap> wrapGroupCommands(List<ControlMessages.CommInfo> groupCommands) {
        List<FlutterCommandWrap> commandWraps = new ArrayList<>();
        for (ControlMessages.CommInfo groupCommand : groupCommands) {
            //没有devIds时，发给分组内的所有设备
            if (groupCommand.getDevIds()==null) {
                // Without devIds, only the first cached group whose uniId equals controlId exactly
                // (case-sensitive) is used, and every device in it is targeted.
                for (LocalGroup group : mGroupInfos) {
                    if (groupCommand.getControlId().equals(group.getUniId())) {
                        ArrayList<BaseDeviceInfo> devices = group.getDevices();
                        for (BaseDeviceInfo devA : devices) {
                            FlutterCommandWrap commandWrap = new FlutterCommandWrap(devA, groupCommand);
                            commandWraps.add(commandWrap);
                        }
                        break;
                    }
                }
            } else {
                // With devIds, group membership is not checked: any current device whose MAC is in
                // the list is targeted. The outer loop runs over devices, so an id repeated in
                // devIds still gives one wrap per device, in device-list order.
                List<BaseDeviceInfo> allDevices = ConnectionManager.getCurrent().getAllDeviceModules();
                List<String> deviceIds = groupCommand.getDevIds();
                for (BaseDeviceInfo dev : allDevices) {
                    if (deviceIds.contains(dev.getMacAddress())) {
                        FlutterCommandWrap commandWrap = new FlutterCommandWrap(dev, groupCommand);
                        commandWraps.add(commandWrap);
                    }
                }
            }

        }

        return commandWraps;
    }


    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Registration is what delivers DeviceStateUpdateEvent and GroupUpdateEvent to this
        // plugin.
        FlutterUtil.getFlutterEventBus().register(this);

        // The callback API is built only once and keeps the messenger from the first attach.
        if (flutterCallback==null) {
            flutterCallback = new ControlMessages.NativeDeviceControlCallbackApi(binding.getBinaryMessenger());
        }

        ControlMessages.FlutterDeviceControlApi.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        FlutterUtil.getFlutterEventBus().unregister(this);
        // Stops the sender created in the constructor along with the event-bus subscription.
        sender.destroy();
    }

    @Override
    public void pushCommand(ControlMessages.CommInfo command, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        String controlId = command.getControlId();
        String exeType = command.getExeType();

        // Missing fields are answered with a failed result (-4) instead of an error, so Flutter
        // always receives a PushCommandResult.
        if (controlId == null || exeType == null) {
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_PARAM_MISS, "param miss!!"));
            return;
        }

        List<FlutterCommandWrap> commandWraps = null;
        if (EXE_TYPE_GROUP.equals(exeType)) {
            commandWraps = wrapGroupCommands(Collections.singletonList(command));
        } else if (EXE_TYPE_DEVICE.equals(exeType)) {
            commandWraps = wrapDeviceCommands(Collections.singletonList(command));
        } else {
            //填充错误信息
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_UNKNOWN_EXE_TYPE, exeType + " Unknown"));
        }

        // commandWraps stays null only on the unknown-exeType branch, which has already replied.
        // An empty list from an unmatched id still goes to the sender, unlike in pushCommandList.
        if (commandWraps == null) return;

        // Sender errors are reported as a failed PushCommandResult carrying the sender's own code,
        // not as a channel error.
        sender.send(commandWraps, new FlutterCommandSender.SendCommandResult() {
            @Override
            public void onError(int code, String msg) {
                result.success(createFailedResult(code, msg));
            }

            @Override
            public void onSuccess() {
                result.success(createSuccessResult());
            }
        });
    }

    /**
     * Each list entry is parsed from a JSON string into CommInfo and sorted by exeType; entries of
     * any other type are skipped without a reply. Device wraps come before group wraps in the
     * combined list, and one sender call handles them all.
     */
    @Override
    public void pushCommandList(ControlMessages.CommandList list, ControlMessages.Result<ControlMessages.PushCommandResult> result) {
        List<ControlMessages.CommInfo> deviceCommands = new ArrayList<>();//存放设备的命令
        List<ControlMessages.CommInfo> groupCommands = new ArrayList<>();//存放分组的命令

        List<Object> commands = list.getCommands();

        //先分类
        for (Object commandStr : commands) {
            // The cast assumes every entry is a String; any other element type throws
            // ClassCastException.
            ControlMessages.CommInfo command = (ControlMessages.CommInfo) JsonUtil.getInstance()
                    .fromJson((String) commandStr, ControlMessages.CommInfo.class);
            if (EXE_TYPE_GROUP.equals(command.getExeType())) {//命令是给分组发的
                groupCommands.add(command);
            } else if (EXE_TYPE_DEVICE.equals(command.getExeType())) {//命令是给设备发的
                deviceCommands.add(command);
            }
        }

        //过滤并绑定设备
        List<FlutterCommandWrap> commandWraps = new ArrayList<>();

        if (!deviceCommands.isEmpty()) {
            List<FlutterCommandWrap> deviceCommandWraps = wrapDeviceCommands(deviceCommands);
            commandWraps.addAll(deviceCommandWraps);
        }

        if (!groupCommands.isEmpty()) {
            List<FlutterCommandWrap> groupCommandWraps = wrapGroupCommands(groupCommands);
            commandWraps.addAll(groupCommandWraps);
        }

        if (!commandWraps.isEmpty()) {
            sender.send(commandWraps, new FlutterCommandSender.SendCommandResult() {
                @Override
                public void onError(int code, String msg) {
                    result.success(createFailedResult(code, msg));
                }

                @Override
                public void onSuccess() {
                    result.success(createSuccessResult());
                }
            });
        } else {
            //填充错误信息
            result.success(createFailedResult(PUSH_COMMAND_FAILED_CODE_DEVICE_INFO_NOT_FOUND, "Cannot find a device that can send the command"));
        }
    }

    /**
     * Searches current devices by exact MAC. An unknown id throws RuntimeException instead of
     * replying through result, and a null devId fails on the equals call.
     */
    @Override
    public void requestDeviceInfo(ControlMessages.RequestDeviceInfoAgreementBean requestDeviceInfoParams, ControlMessages.Result<ControlMessages.DeviceAgreementBean> result) {
        String devId = requestDeviceInfoParams.getDevId();

        BaseDeviceInfo device = null;
        //device
        for (BaseDeviceInfo baseDeviceInfo : ConnectionManager.getCurrent().getAllDeviceModules()) {
            if (devId.equals(baseDeviceInfo.getMacAddress())) {
                device = baseDeviceInfo;
                break;
            }
        }

        if (device == null) {
            throw new RuntimeException(devId + " not found!!");
        }

        ControlMessages.DeviceAgreementBean deviceAgreementBean = DataTransformationToFlutter.transFormationFromBaseDevice(device);
        result.success(deviceAgreementBean);

    }

    @Override
    public void requestGroupInfo(ControlMessages.RequestGroupInfoAgreementBean requestGroupInfoParams, ControlMessages.Result<ControlMessages.GroupAgreementBean> result) {
        String groupId = requestGroupInfoParams.getGroupId();

        LocalGroup group = null;
        for (LocalGroup groupT : mGroupInfos) {
            // Unlike wrapGroupCommands, this match ignores case, and null ids never match, so a
            // null groupId ends in the not-found exception.
            if (groupT.getUniId() != null && groupId != null && groupT.getUniId().equalsIgnoreCase(groupId)) {
                group = groupT;
                break;
            }
        }
        if (group == null) {
            throw new RuntimeException(groupId + " not found!!");
        }

        ControlMessages.GroupAgreementBean groupAgreementBean = DataTransformationToFlutter.transFormationFromGroupInfo(group);
        result.success(groupAgreementBean);
    }

    /**
     * Forwards raw reply bytes to Flutter as a hex string under the key "hex" and ignores
     * Flutter's acknowledgement. flutterCallback is null until onAttachedToEngine has run.
     */
    @Override
    public void onDeviceResponse(String communicationChannel, String devId, byte[] datas) {
        ControlMessages.DeviceResponseAgreementBean responseAgreementBean = new ControlMessages.DeviceResponseAgreementBean();
        responseAgreementBean.setDevId(devId);
        responseAgreementBean.setCommunicationChannel(communicationChannel);
        HashMap<Object, Object> map = new HashMap<>();
        map.put("hex", HexUtils.bytesToHex(datas));
        responseAgreementBean.setResponseData(map);

        flutterCallback.onReceiveDeviceResponse(responseAgreementBean, message -> {

        });
    }

    /**
     * Runs on the main thread. Each updated device is serialised to JSON, and the whole list is
     * sent in one onDeviceUpdate call; with no scheduler set, the Observable chain completes
     * inside this method.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceUpdate(DeviceStateUpdateEvent event) {
        Observable.fromIterable(event.getUpdateDevices()).map(JsonUtil.getInstance()::toJson)
                .toList().subscribe(devices -> {
                    ControlMessages.DeviceStateUpdateAgreementBean deviceStateUpdateAgreementBean = new ControlMessages.DeviceStateUpdateAgreementBean();
                    deviceStateUpdateAgreementBean.setDevices(new ArrayList<>(devices));
                    flutterCallback.onDeviceUpdate(deviceStateUpdateAgreementBean, message -> {
                    });
                });
    }


    /**
     * No threadMode is given, so the handler runs on the posting thread; the cache is replaced
     * rather than merged.
     */
    @Subscribe
    public void onGroupsUpdate(GroupUpdateEvent event) {
        mGroupInfos.clear();
        mGroupInfos.addAll(event.getUpdateGroups());
    }
}
