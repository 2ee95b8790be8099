/*
 * Process-wide holder for BLE state: the latest Flutter app data, the library devices reported so
 * far, a background-connecting flag and a lazily created worker. getBleDevice joins a Flutter
 * device and a library device by MAC, while refreshFlutterData and refreshLibData keep both sides
 * current. destroy tears everything down so the next getInstance builds a fresh instance.
 */
package com.welrerio.wifi.flutter.bean.ble;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BleDataSource {
	/**
	 * Created lazily by getInstance and reset to null by destroy.
	 */
	private static BleDataSource INSTANCE;
	private final static String TAG = "BleDataSource";
	private FlutterBleWorker bleWorker;
	private FlutterAppData flutterAppData;
	/**
	 * Holds one entry per MAC through refreshLibData; it is cleared whenever the worker reports
	 * Pause and on destroy.
	 */
	private List<BaseDevice> libDevices = new ArrayList<BaseDevice>();
	/**
	 * Written with postValue, so a new value becomes visible through isBackgroundConnecting only
	 * after the main thread processes it.
	 */
	private MutableLiveData<Boolean> isBackgroundConnecting = new MutableLiveData<>(false);
	public MutableLiveData<Void> refreshLiveData = new MediatorLiveData<>();
	/**
	 * Registered on the worker's board-state LiveData in getBleWorker and removed in destroy.
	 */
	private Observer<FlutterBleWorker.DisBoardState> clearLibDevices = state -> {
		if (state == FlutterBleWorker.DisBoardState.Pause) {
			libDevices.clear();
		}
	};

	public static BleDataSource getInstance() {
		if (INSTANCE == null) {
			synchronized (BleDataSource.class) {
				if (INSTANCE == null) {
					INSTANCE = new BleDataSource();
				}
			}
		}
		return INSTANCE;
	}

	public synchronized void destroy() {
		if (this.bleWorker != null) {
			this.bleWorker.destroyWorker();
			this.bleWorker.disBoardStateLiveData.removeObserver(clearLibDevices);
			this.bleWorker = null;
		}
		this.flutterAppData = null;
		this.libDevices.clear();
		INSTANCE = null;
	}

	/**
	 * Returns null when there is no Flutter data or no Flutter device with this MAC. The library
	 * device is the first match and may be null, while among Flutter devices the last match wins
	 * because that loop does not break.
	 */
	public BleDevice getBleDevice(String mac) {
		if (this.flutterAppData == null) {
			return null;
		}
		BaseDevice libDevice = null;
		for (BaseDevice i : libDevices) {
			if (Objects.equals(i.getMacAddress(), mac)) {
				libDevice = i;
				break;
			}
		}
		FlutterAppData.FlutterDevice flutterDevice = null;
		for (FlutterAppData.FlutterDevice device : this.flutterAppData.getDevices()) {
			if (Objects.equals(mac, device.getMac())) {
				flutterDevice = device;
			}
		}
		if (flutterDevice == null) {
			return null;
		}
		return new BleDevice(flutterDevice, libDevice);
	}

	/**
	 * Builds the worker on first use and attaches the Pause listener, so a new worker is created
	 * after destroy.
	 */
	public synchronized FlutterBleWorker getBleWorker() {
		if (this.bleWorker == null) {
			this.bleWorker = new FlutterBleWorker();
			this.bleWorker.disBoardStateLiveData.observeForever(clearLibDevices);
		}
		return bleWorker;
	}

	public FlutterAppData getFlutterAppData() {
		return flutterAppData;
	}

	public boolean isBackgroundConnecting() {
		return Boolean.TRUE.equals(isBackgroundConnecting.getValue());
	}

	/**
	 * The worker gets the old and new data to reconcile before the field is replaced, and
	 * refreshLiveData then posts null to wake its observers.
	 */
	public void refreshFlutterData(FlutterAppData data) {
		if (this.bleWorker != null) {
			this.bleWorker.syncData(flutterAppData, data);
		}
		this.flutterAppData = data;
		this.refreshLiveData.postValue(null);
	}

	/**
	 * Matches by MAC: replaces the entry at the same index, or appends the device if none matches.
	 */
	public void refreshLibData(BaseDevice libDevice) {
		BaseDevice refreshItem = null;
		for (BaseDevice item : libDevices) {
			if (Objects.equals(libDevice.getMacAddress(), item.getMacAddress())) {
				refreshItem = item;
				break;
			}
		}
		if (refreshItem == null) {
			libDevices.add(libDevice);
		} else {
			libDevices.set(libDevices.indexOf(refreshItem), libDevice);
		}
	}

	public void setBackgroundConnecting(boolean value) {
		isBackgroundConnecting.postValue(value);
	}
}
