/*
 * Answers Flutter's firmware queries and runs firmware updates over BLE. Firmware files bundled
 * under the assets directory "ota" are parsed lazily, once, into otaFileInfos, keeping the newest
 * version for each chip, product and firmware-flag combination. getEnableOTADevices matches
 * connected ZGHB devices against that set and returns those for which a newer file exists.
 * startOTA reads the chosen file into memory off the main thread and hands the bytes to the BLE
 * worker, relaying completion, failure and progress to Flutter through the OTACallback created at
 * engine attach. getDevicesFirmwareInfo reports the raw firmware fields of every ZGHB device.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.Log;

import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.DevicesFirmwareInfos;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.GetOTADeviceResult;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.OTACallback;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.OTACallbackParams;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.OTAParams;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.OTAMessages.OTAPlugin;

import json.JsonUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlutterOTAPlugin implements FlutterPlugin, OTAPlugin {
    private static final String TAG = "FlutterOTAPlugin";
    private static final String OTA_PARENT_DIR = "ota";

    /**
     * Set in onAttachedToEngine. startOTA uses it for every report, so the plugin must be attached
     * first.
     */
    private OTACallback callback;

    /**
     * Null until checkInitOtaFileList first runs. OTAFileInfo does not override equals or
     * hashCode, so set membership is by object identity.
     */
    Set<OTAFileInfo> otaFileInfos;

    /**
     * Parses the bundled OTA files once, keeping only the highest version per chip, product and firmware flag.
     */
    private synchronized void checkInitOtaFileList() {
        // Together with synchronized, this check makes the asset scan run at most once. The set is
        // assigned before filling, so a failed scan is not retried.
        if (otaFileInfos != null) {
            return;
        }
        otaFileInfos = new HashSet<>();
        AssetManager assetManager = App.getInstance().getAssets();

        try {
            String[] dirNameList = assetManager.list(OTA_PARENT_DIR);
            for (String name : dirNameList) {
                // Builds a relative path such as "ota/<name>". startOTA opens paths without a
                // leading slash from assets, so these paths work there.
                File parent = new File(OTA_PARENT_DIR, name);
                OTAFileInfo parserOtaFileResult = parserOTAFile(parent.getPath());
                Log.i(TAG, "parserOtaFileResult: " + parserOtaFileResult);
                if (parserOtaFileResult == null) {
                    continue;
                }
                // Collects the new file together with every kept entry that has the same key. For
                // example, a kept ver 0x05 and a new ver 0x07 give max 0x07: the 0x05 entry is
                // removed and 0x07 is added.
                List<OTAFileInfo> list = new ArrayList<>();
                list.add(parserOtaFileResult);
                for (OTAFileInfo otaFileInfo : otaFileInfos) {

                    if ((otaFileInfo.productId == parserOtaFileResult.productId)
                            && (otaFileInfo.chipId == parserOtaFileResult.chipId)
                            && (otaFileInfo.firFlag == parserOtaFileResult.firFlag)) {
                        list.add(otaFileInfo);
                    }

                }
                Comparator<OTAFileInfo> comparator = (o1, o2) -> o1.ver - o2.ver;
                OTAFileInfo max = Collections.max(list, comparator);
                for (OTAFileInfo otaFileInfo : list) {
                    if (otaFileInfo != max) {
                        otaFileInfos.remove(otaFileInfo);
                    }
                }
                otaFileInfos.add(max);
            }
        } catch (IOException e) {
            // An IOException from listing ends the scan. Entries parsed so far stay, and the
            // non-null set stops later retries.
            e.printStackTrace();
        }

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.callback = new OTACallback(binding.getBinaryMessenger());
        // Registers this instance as the handler for Flutter's OTAPlugin calls.
        OTAPlugin.setup(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }

    @Override
    public void getDevicesFirmwareInfo(OTAMessages.Result<DevicesFirmwareInfos> result) {
        // Each app device is mapped to its BLE device, and only ZGHB devices are kept. Values go
        // out raw, without the hex formatting used in getEnableOTADevices. blockingGet returns
        // synchronously because no scheduler is set.
        List<Map> list = Observable.fromIterable(BleDataSource.getInstance().getFlutterAppData().getDevices())
                .map(d -> BleDataSource.getInstance().getBleDevice(d.getMac()))
                .filter(device -> device.getLibDevice() != null && device.getLibDevice() instanceof ZGHBDevice)
                .map(device -> {
                    ZGHBDevice bdmDevice = (ZGHBDevice) device.getLibDevice();
                    Map map = new HashMap();
                    map.put("mac", bdmDevice.getMacAddress());
                    map.put("firmwareVer", bdmDevice.getFirmwareVer());
                    map.put("checkKeyFlag", bdmDevice.getCheckKeyFlag());
                    map.put("firmwareFlag", bdmDevice.getFirmwareFlag());
                    map.put("productId", bdmDevice.getProductId());
                    map.put("manufacturer", bdmDevice.getManufacturer());
                    return map;
                })
                .toList()
                .blockingGet();
        final DevicesFirmwareInfos infos = new DevicesFirmwareInfos();
        infos.setDeviceFirmwareInfosJson(JsonUtil.getInstance().listToJson(list));
        result.success(infos);
    }

    @Override
    public void getEnableOTADevices(OTAMessages.Result<GetOTADeviceResult> result) {
        //只对可升级的进行升级,其他设备理应不支持升级..
        checkInitOtaFileList();
        Observable.fromIterable(BleDataSource.getInstance().getFlutterAppData().getDevices())
                .map(d -> BleDataSource.getInstance().getBleDevice(d.getMac()))
                .filter(device -> {
                    // A device qualifies only if it is ZGHB, its status is CONNECTED or ONLINE,
                    // and bit 0 of checkKeyFlag is set. For example, 0x3 gives 1 and passes, while
                    // 0x2 gives 0 and is skipped.
                    if (device.getLibDevice() == null || !(device.getLibDevice() instanceof ZGHBDevice)) {
                        return false;
                    }
                    Status status = device.getLibDevice().isStatus();
                    boolean connectState = status == Status.CONNECTED || status == Status.ONLINE;
                    int checkKeyFlag = ((ZGHBDevice) device.getLibDevice()).getCheckKeyFlag();
                    boolean checkState = ((checkKeyFlag & 0x1) == 1);
                    return connectState && checkState;
                })
                .map(device -> {
                    for (OTAFileInfo otaFileInfo : otaFileInfos) {
                        ZGHBDevice bdmDevice = (ZGHBDevice) device.getLibDevice();
                        // The chip id is compared with the manufacturer's low byte. The file's
                        // version must be strictly greater than the device's, so an equal version
                        // offers no update.
                        if (((bdmDevice.getManufacturer() & 0xff) == otaFileInfo.chipId)
                                && (bdmDevice.getProductId() == otaFileInfo.productId)
                                && (bdmDevice.getFirmwareFlag() == otaFileInfo.firFlag)
                                && (bdmDevice.getFirmwareVer() < otaFileInfo.ver)) {
                            // Both strings use the order chip.product.ver.flag in uppercase hex.
                            // For example, manufacturer 0x1A, product 0x42, version 5 and flag 1
                            // give "1A.0042.05.01".
                            String oldFirVer = String.format("%02X", bdmDevice.getManufacturer() & 0xff)
                                    + "." + String.format("%04X", bdmDevice.getProductId())
                                    + "." + String.format("%02X", bdmDevice.getFirmwareVer())
                                    + "." + String.format("%02X", bdmDevice.getFirmwareFlag());
                            String newFirVer = String.format("%02X", otaFileInfo.chipId)
                                    + "." + String.format("%04X", otaFileInfo.productId)
                                    + "." + String.format("%02X", otaFileInfo.ver)
                                    + "." + String.format("%02X", otaFileInfo.firFlag);
                            return new OTADeviceJsonBean(device.getLibDevice().getMacAddress(), otaFileInfo.path, oldFirVer, newFirVer);
                        }
                    }
                    // No newer file was found. The null path marks the device for removal by the
                    // following filter.
                    return new OTADeviceJsonBean(device.getLibDevice().getMacAddress(), null, null, null);
                })
                .filter(e -> e.filePath != null)
                .map(e -> JsonUtil.getInstance().toJson(e))
                .toList()
                .flatMap(list -> {
                    // The list holds one JSON string per upgradable device. The subscribe has no
                    // error handler, so a failure in the chain never reaches result.
                    final GetOTADeviceResult getOTADeviceResult = new GetOTADeviceResult();
                    getOTADeviceResult.setDevices(list);
                    return Single.just(getOTADeviceResult);
                })
                .subscribe(result::success);

    }

    /**
     * Holds the four hex fields parsed from a firmware file name, plus the asset path used to open
     * that file.
     */
    static class OTAFileInfo {


        final int chipId; //芯片型号

        //方案型号(产品型号)
        final int productId;
        final int ver;  //固件版本号
        final int firFlag; // 固件标志
        final String path; //file

        public OTAFileInfo(int chipId, int productId, int ver, int firFlag, String path) {
            this.chipId = chipId;
            this.productId = productId;
            this.ver = ver;
            this.firFlag = firFlag;
            this.path = path;
        }

        @Override
        public String toString() {
            return "OTAFileInfo{" +
                    "chipId=" + chipId +
                    ", productId=" + productId +
                    ", ver=" + ver +
                    ", firFlag=" + firFlag +
                    ", path='" + path + '\'' +
                    '}';
        }
    }

    /**
     * Serialised by JsonUtil into each entry of GetOTADeviceResult's device list. oldFirVer and
     * newFirVer use the dotted hex form built in getEnableOTADevices.
     */
    static class OTADeviceJsonBean {
        final String mac;
        final String filePath;
        final String oldFirVer;
        final String newFirVer;

        public OTADeviceJsonBean(String mac, String filePath, String oldFirVer, String newFirVer) {
            this.mac = mac;
            this.filePath = filePath;
            this.oldFirVer = oldFirVer;
            this.newFirVer = newFirVer;
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void startOTA(OTAParams params) {
        final String mac = params.getMac();
        final String otaFilePath = params.getOTAFilePath();
        Observable.just(otaFilePath)
                .map(path -> {
                    InputStream inputStream = null;
                    // A leading slash means a filesystem path. Anything else is opened from
                    // assets, which matches the "ota/..." paths stored in otaFileInfos.
                    if (path.startsWith("/")) {
                        inputStream = new FileInputStream(path);
                    } else {
                        inputStream = App.getInstance().getAssets().open(path);
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Reads the whole file into memory in 8 KB chunks, because the worker takes
                    // the firmware as one byte array.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    return out.toByteArray();
                })
                .subscribeOn(Schedulers.io())
                .subscribe(bytes -> {
                    // onProgress posts to the main handler before messaging Flutter. onComplete
                    // and onFailed call the callback on whichever thread the worker invokes them
                    // from.
                    BleDataSource.getInstance().getBleWorker().startOTA(mac, bytes, new com.welrerio.hagallbjarkan.handler.zghb.OTACallback() {
                        @Override
                        public void onComplete() {
                            OTACallbackParams params = new OTACallbackParams();
                            params.setMac(mac);
                            callback.onComplete(params, result -> {
                            });
                        }

                        @Override
                        public void onFailed(RuntimeException e) {
                            OTACallbackParams params = new OTACallbackParams();
                            params.setMac(mac);
                            params.setMsg(e.getMessage());
                            callback.onFailed(params, result -> {
                            });
                        }

                        @Override
                        public void onProgress(int progress) {
                            App.getMainHandler().post(() -> {
                                OTACallbackParams params = new OTACallbackParams();
                                params.setMac(mac);
                                params.setProgress((long) progress);
                                callback.onProgress(params, result -> {
                                });
                            });
                        }
                    });
                }, throwable -> {
                    // Failures to open or read the file are reported to Flutter as onFailed,
                    // carrying the exception's message.
                    App.getMainHandler().post(() -> {
                        OTACallbackParams callbackParams = new OTACallbackParams();
                        callbackParams.setMac(mac);
                        callbackParams.setMsg(throwable.getMessage());
                        callback.onFailed(callbackParams, result -> {
                        });
                    });

                });
    }


    /**
     * Expects a file name of the form chip_product_ver_flag with an optional extension, every
     * field in hex. For example, "1a_0042_07_01.bin" gives chipId 26, productId 66, ver 7 and
     * firFlag 1. Any exception yields null.
     */
    static OTAFileInfo parserOTAFile(String path) {
        try {
            final File file = new File(path);
            // chip_modeid_ver_ff.bin
            String name = file.getName();

            List<String> split = Arrays.asList(name.split("\\."));

            // Keeps only the text before the first dot. A name without a dot is used whole.
            String fileNameNoType = split.size() > 1 ? name.split("\\.")[0] : name;
            String[] chipVerString = fileNameNoType.split("_");

            // Fewer than four underscore parts, or a non-hex field, throws and is caught below.
            // Parts after the fourth are ignored.
            int chipId = Integer.parseInt(chipVerString[0], 16);
            int productId = Integer.parseInt(chipVerString[1], 16);
            int ver = Integer.parseInt(chipVerString[2], 16);
            int firFlag = Integer.parseInt(chipVerString[3], 16);
            return new OTAFileInfo(chipId, productId, ver, firFlag, path);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString());
            return null;
        }

    }
}
