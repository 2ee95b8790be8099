/*
 * Connects the app's connection-manager interface to the BLE devices held in BleDataSource. It
 * builds device-info objects from Flutter data and live library devices, writes commands through
 * the shared worker, and makes blocking request/response calls. It watches the process lifecycle.
 * Once the app goes to the background, each device whose product id is on the auto-disconnect list
 * is queued for disconnection on a main-looper handler, and returning to the foreground cancels
 * every pending disconnect. It also sends a clock-sync schedule command to connected group devices
 * when the timer-list activity is created, and forwards connected-device updates as state-change
 * notifications.
 */
package com.welrerio.wifi.flutter.bean.ble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.os.HandlerCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;

import json.JsonUtil;
import util.HexUtils;

import io.reactivex.Single;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

public class BleAppConnectionManager extends ConnectionManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {
	/**
	 * Command ids put on worker commands: 10 marks a write that expects a reply and is also used
	 * as its result id, and 11 marks a write with no reply.
	 */
	public static final int WITH_RESPONSE_CMD_ID = 10;
	public static final int NO_RESPONSE_CMD_ID = 11;
	public static final int APP_STATE_QUERY_CMD_ID = 65535;
	/**
	 * Set by the process onStop and cleared by onStart; writes restart a device's disconnect timer
	 * only while it is true.
	 */
	private boolean isAppBackground = false;
	/**
	 * Kept in a field so Close can remove the same instance that the constructor registered with
	 * observeForever.
	 */
	private final androidx.lifecycle.Observer<BaseDevice> deviceUpdateObserver = s -> onDeviceUpdate(s);
	/**
	 * Handles delayed messages whose obj is a MAC; returning true means a disconnect was issued,
	 * and false leaves the message unhandled.
	 */
	private final Handler disconnectBackgroundHandler = HandlerCompat.createAsync(Looper.getMainLooper(), message -> {
		if (message.obj == null) {
			return false;
		}
		// Disconnects only if the MAC is still listed and its library device is a ZGHBDevice that
		// is currently CONNECTED, so a message for a device that has already gone or disconnected
		// does nothing.
		for (FlutterAppData.FlutterDevice device : BleDataSource.getInstance().getFlutterAppData().getDevices()) {
			BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(device.getMac());
			if (bleDevice != null &&
					(bleDevice.getLibDevice() instanceof ZGHBDevice) &&
					bleDevice.getLibDevice().isStatus() == Status.CONNECTED &&
					message.obj.equals(device.getMac())
			) {
				BleDataSource.getInstance().getBleWorker().disconnectBleDevice(device.getMac());
				return true;
			}
		}
		return false;
	});

	public BleAppConnectionManager() {
		// Installs a process-wide RxJava error handler that only logs, so errors that cannot be
		// delivered no longer reach RxJava's default handler, which rethrows them.
		RxJavaPlugins.setErrorHandler(e -> Log.i("BleAppConnectionManager", "Rxjava error: " + e));
		ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
		BleDataSource.getInstance().getBleWorker().updateDevice.observeForever(deviceUpdateObserver);
		App.getInstance().registerActivityLifecycleCallbacks(this);
	}

	@Override
	public synchronized void Close() {
		super.Close();
		// Clearing every handler message drops all queued background disconnects, so none fires
		// after the manager is closed.
		disconnectBackgroundHandler.removeCallbacksAndMessages(null);
		BleDataSource.getInstance().getBleWorker().updateDevice.removeObserver(deviceUpdateObserver);
		ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
		App.getInstance().unregisterActivityLifecycleCallbacks(this);
	}

	/**
	 * Only in the background and only for product ids on the auto-disconnect list, removes pending
	 * what-0 messages carrying this MAC and queues a new disconnect 5000 ms after this call.
	 */
	public void disconnectBackgroundTimerReset(int productId, String mac) {
		if (isAppBackground) {
			FlutterAppData flutterAppData = BleDataSource.getInstance().getFlutterAppData();
			if (flutterAppData.getNeedAutoDisconnectProductIds().contains(productId)) {
				disconnectBackgroundHandler.removeMessages(0, mac);
				Message message = Message.obtain(disconnectBackgroundHandler);
				message.obj = mac;
				disconnectBackgroundHandler.sendMessageDelayed(message, 5000);
			}
		}
	}

	@Override
	public BaseDeviceInfo findDeviceInfoByMacAddress(String id) {
		BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(id);
		if (bleDevice != null && Objects.equals(bleDevice.getFlutterDevice().getEntityType(), "BLE")) {
			BaseDevice device = bleDevice.getLibDevice();
			BaseDeviceInfo bleDeviceInfo = DeviceFactory.createDevice(bleDevice.getFlutterDevice().getProductId(), null);
			bleDeviceInfo.setAlias("");
			bleDeviceInfo.setMacAddress(bleDevice.getFlutterDevice().getMac());
			bleDeviceInfo.setBleStatus(BaseDeviceInfo.ConnectionStatusBle.BleOnline);
			DeviceInfo tempDeviceInfo = new DeviceInfo();
			if (bleDevice.getFlutterDevice() != null) {
				// The DeviceInfo mac field holds the Flutter device name, and the "lver" property
				// is stored in the ip field.
				tempDeviceInfo.setMac(bleDevice.getFlutterDevice().getName());
				tempDeviceInfo.setPort(bleDevice.getFlutterDevice().getProductId());
				Map property = bleDevice.getFlutterDevice().getProperty();
				if (property.get("moduleID") != null) {
					tempDeviceInfo.setModuleType((String) property.get("moduleID"));
					bleDeviceInfo.setModuleType((String) property.get("moduleID"));
				}
				if (property.get("lver") != null) {
					tempDeviceInfo.setIp(property.get("lver").toString());
				}
			}
			// A live library device takes precedence: its product id, firmware version and LED
			// version replace the Flutter values. The state is set to 2 only when it is CONNECTED,
			// and the device state is parsed from its raw state when that is present.
			if (device != null) {
				ZGHBDevice zghbDevice = (ZGHBDevice) device;
				tempDeviceInfo.setMac(bleDevice.getFlutterDevice().getName());
				tempDeviceInfo.setPort(zghbDevice.getProductId());
				tempDeviceInfo.setIp(zghbDevice.getFirmwareVer() + "");
				if (device.isStatus() == Status.CONNECTED) {
					tempDeviceInfo.setState(2);
				}
				tempDeviceInfo.setVersion(zghbDevice.getLedVersion());
				bleDeviceInfo.setLedVersion(zghbDevice.getLedVersion());
				bleDeviceInfo.setStateValue(zghbDevice.getLedVersion());
				bleDeviceInfo.setDeviceInfo(tempDeviceInfo);
				if (zghbDevice.getState() != null) {
					bleDeviceInfo.setDeviceState(ProtocolCommands.ResponseParser.parseState(zghbDevice.getState(), false));
				}
			} else if (bleDevice.getAutoConnectCacheData() != null) {
				tempDeviceInfo.setMac(bleDevice.getFlutterDevice().getName());
				tempDeviceInfo.setPort(bleDevice.getFlutterDevice().getProductId());
				int version = bleDevice.getAutoConnectCacheData().getVersion();
				tempDeviceInfo.setVersion(version);
				bleDeviceInfo.setLedVersion(version);
				bleDeviceInfo.setStateValue(version);
				bleDeviceInfo.setDeviceInfo(tempDeviceInfo);
				bleDeviceInfo.setDeviceState(
						ProtocolCommands.ResponseParser.parseState(
								HexUtils.hexStringToBytes(bleDevice.getAutoConnectCacheData().getStateHex()), false)
				);
			}
			// Attaches tempDeviceInfo on every path, including when neither live nor cached data
			// exists.
			bleDeviceInfo.setDeviceInfo(tempDeviceInfo);
			return bleDeviceInfo;
		}
		return null;
	}

	@Override
	public void onActivityCreated(@NonNull Activity activity, Bundle bundle) {
		// When the timer-list activity is created, sends every connected ZGHB device named in its
		// GROUP_DEVICE_MAC extra a schedule command carrying the current local time.
		if (activity instanceof ActivityCMDTimerList) {
			Intent intent = activity.getIntent();
			ArrayList<String> extra = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
			for (String mac : extra) {
				BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(mac);
				if (bleDevice != null) {
					BaseDevice baseDevice = bleDevice.getLibDevice();
					if (baseDevice instanceof ZGHBDevice && baseDevice.isStatus() == Status.CONNECTED) {
						Calendar calendar = Calendar.getInstance();
						// The year is sent minus 2000, so 2000–2099 fit in two digits, and
						// Calendar's zero-based month is sent plus one; the weekday passes through
						// wrapIndexBack.
						byte[] command = ProtocolCommands.buildScheduleCommand(
								calendar.get(Calendar.YEAR) - 2000,
								calendar.get(Calendar.MONTH) + 1,
								calendar.get(Calendar.DAY_OF_MONTH),
								calendar.get(Calendar.HOUR_OF_DAY),
								calendar.get(Calendar.MINUTE),
								calendar.get(Calendar.SECOND),
								ProtocolCommands.wrapIndexBack(calendar.get(Calendar.DAY_OF_WEEK)),
								false
						);
						// Sent through sendDataByDevice, so it is dropped while a background
						// connect runs, and sending it restarts the device's background disconnect
						// timer.
						sendDataByDevice(findDeviceInfoByMacAddress(mac), command);
					}
				}
			}
		}
	}

	/**
	 * Only CONNECTED updates raise a state-change notification; every other status is ignored.
	 */
	public void onDeviceUpdate(BaseDevice s) {
		if (s.isStatus() == Status.CONNECTED) {
			NotifyChanged(NotifyChangedType.NotifyChangedType_DeviceStateChanged);
		}
	}

	@Override
	public void onStart(@NonNull LifecycleOwner owner) {
		isAppBackground = false;
		// Back in the foreground, all pending background disconnects are cancelled.
		disconnectBackgroundHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		// Queues one disconnect 8000 ms later for each listed device whose product id is on the
		// auto-disconnect list; the handler later skips devices that are not connected.
		isAppBackground = true;
		FlutterAppData flutterAppData = BleDataSource.getInstance().getFlutterAppData();
		if (flutterAppData != null) {
			for (FlutterAppData.FlutterDevice device : flutterAppData.getDevices()) {
				if (flutterAppData.getNeedAutoDisconnectProductIds().contains(device.getProductId())) {
					Message message = Message.obtain(disconnectBackgroundHandler);
					message.obj = device.getMac();
					disconnectBackgroundHandler.sendMessageDelayed(message, 8000);
				}
			}
		}
	}

	@Override
	public void onActivityStarted(@NonNull Activity activity) {

	}

	@Override
	public void onActivityResumed(@NonNull Activity activity) {

	}

	@Override
	public void onActivityPaused(@NonNull Activity activity) {

	}

	@Override
	public void onActivityStopped(@NonNull Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

	}

	@Override
	public void onActivityDestroyed(@NonNull Activity activity) {

	}

	@Override
	public void sendDataByDevice(BaseDeviceInfo dataSource, byte[] data) {
		// Writes are dropped without notice while BleDataSource reports a background connect.
		if (BleDataSource.getInstance().isBackgroundConnecting()) {
			return;
		}
		FlutterBleWorker.Command command = new FlutterBleWorker.Command();
		command.data = data;
		command.cmdId = NO_RESPONSE_CMD_ID;
		// The observer ignores every callback, so write failures are not reported to the caller.
		BleDataSource.getInstance().getBleWorker().write("BLE", dataSource.getMacAddress(), command, new Observer<Boolean>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(@io.reactivex.rxjava3.annotations.NonNull Boolean aBoolean) {

			}

			@Override
			public void onError(Throwable e) {

			}

			@Override
			public void onComplete() {

			}
		});
		// After each write, restarts the background disconnect timer, passing the device's
		// protocol type as the product id.
		disconnectBackgroundTimerReset(dataSource.getProtocolType(), dataSource.getMacAddress());
	}

	/**
	 * Sends a command and blocks the calling thread until the device replies, returning the
	 * payload bytes. It throws if a background connect is running, and blockingGet rethrows any
	 * error from the worker or from an empty reply.
	 */
	public byte[] sendRequestCommand(BaseDeviceInfo dataSource, byte[] data, int cmdId) {
		if (BleDataSource.getInstance().isBackgroundConnecting()) {
			throw new RuntimeException("BackgroundConnecting unable send command");
		}
		FlutterBleWorker.Command command = new FlutterBleWorker.Command();
		command.data = data;
		command.cmdId = WITH_RESPONSE_CMD_ID;
		command.resultId = (byte) WITH_RESPONSE_CMD_ID;
		Single<byte[]> singleResponse = Single.create(emitter ->
				BleDataSource.getInstance().getBleWorker().request("BLE", dataSource.getMacAddress(), command, new Observer<byte[]>() {
					@Override
					public void onSubscribe(Disposable d) {
					}

					@Override
					public void onNext(byte[] bytes) {
						// An empty reply is treated as a failure.
						if (bytes.length == 0) {
							emitter.tryOnError(new RuntimeException());
						} else {
							Result<String> result;
							try {
								// A normal reply is UTF-8 JSON wrapping a hex payload, which is
								// decoded to bytes; if parsing fails, the raw reply bytes are
								// returned instead.
								result = JsonUtil.getInstance().fromJson(new String(bytes, StandardCharsets.UTF_8), new com.google.gson.reflect.TypeToken<Result<String>>() {
								}.getType());
								emitter.onSuccess(HexUtils.hexStringToBytes(result.getPayload()));
							} catch (Exception e) {
								e.printStackTrace();
								// 防止出错, 没拿到数据就返回原始数据
								emitter.onSuccess(bytes);
							}
						}
					}

					@Override
					public void onError(Throwable e) {
						// tryOnError does not signal an undeliverable error if the emitter has
						// already finished.
						emitter.tryOnError(e);
					}

					@Override
					public void onComplete() {

					}
				})
		);
		return singleResponse.blockingGet();
	}
}
