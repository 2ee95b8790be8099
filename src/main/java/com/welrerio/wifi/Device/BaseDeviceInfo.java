/*
 * Holds one lamp's identity, link status and current light state, and turns them into status text,
 * display colours and type checks for the app. A DeviceInfo record supplies the MAC address and
 * module type at construction. A DeviceState, empty until setDeviceState replaces it, carries the
 * colour, white, brightness and power bits; the getters mask these to 0..255 and the setters write
 * them back as narrowed bytes. Three separate link statuses (local Wi-Fi, remote, BLE) are ranked
 * by getConnectionStatus, which the list filters, getStatusText and isBleDevice build on. Sorting
 * and wiring choices are stored per device in AppSettings under keys built from the MAC address,
 * and subclasses supply model-specific answers through the abstract methods.
 */
package com.welrerio.wifi.Device;

import android.graphics.Color;
import android.text.TextUtils;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Data.model.DeviceInfo;
import com.welrerio.wifi.Device.ModuleType.BaseModuleType;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.ServerUrls;
import com.welrerio.wifi.StringIds;
import com.welrerio.wifi.WebService.Models.ModuleDetailInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import app.util.ColorUtils;
import app.device.CctCapable;
import app.device.Device;
import app.device.EntrySource;
import app.device.ItemListProvider;
import app.device.ItemsHolder;
import app.device.PowerSwitch;
import app.module.ModuleTypeFactory;
import app.user.AppSettings;

public abstract class BaseDeviceInfo implements Serializable {
   /**
    * Called by setPowerState after the power flag is written; null means no one is told.
    */
   private StateListener stateListener;
   private String customName;
   private String macAddress;
   private BaseModuleType moduleType;
   private String alias;
   /**
    * Copied into ledversionNum by buildModuleDetailInfo.
    */
   private int ledVersion = 0;
   /**
    * Starts as empty text rather than null; getIp and getFirmwareVersion return it.
    */
   private String note = "";
   protected DeviceState deviceState;
   private int statusValue = 0;
   private BaseDeviceInfo.ConnectionStatusLocal localStatus;
   private BaseDeviceInfo.ConnectionStatusRemote remoteStatus;
   private BaseDeviceInfo.ConnectionStatusBle bleStatus;
   private int flagsValue;
   private DeviceInfo deviceInfo;
   /**
    * Sets only the three link statuses and the flags, so identity fields and deviceState stay
    * null; the state getters then return 0 and the state setters do nothing.
    */
   private BaseDeviceInfo() {
      this.localStatus = BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound;
      this.remoteStatus = BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound;
      this.bleStatus = BaseDeviceInfo.ConnectionStatusBle.BleNotFound;
      this.flagsValue = 0;
   }
   /**
    * info must be non-null. Its name becomes the MAC address used by getName and the AppSettings
    * keys, and its module type is taken as is rather than parsed. The fresh InitEmpty state has
    * its ready flag false, so a new device reads as powered off until a real state arrives.
    */
   public BaseDeviceInfo(DeviceInfo info) {
      this.localStatus = BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound;
      this.remoteStatus = BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound;
      this.bleStatus = BaseDeviceInfo.ConnectionStatusBle.BleNotFound;
      this.flagsValue = 0;
      this.deviceInfo = info;
      this.macAddress = info.getName();
      this.moduleType = info.getModuleType();
      this.deviceState = new DeviceState(DeviceState.StateDataFromType.InitEmpty);
   }
   /**
    * Power off gives only the off text. When on, Dynamic mode adds the dynamic label,
    * NONE_NO_BRIGHT adds nothing, and every other mode adds getFullBrightnessText, a fixed 100%
    * label rather than the value from getBrightness.
    */
   protected String getDescriptionText() {
      return this.isStateFlagSet() ? (this.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_Dynamic ? App.getInstance().getString(StringIds.powerOnStatus) + ", " + App.getInstance().getString(StringIds.dynamicModeLabel) : (this.getStatusModeType() == BaseDeviceInfo.StatusModeType.StatusModeType_NONE_NO_BRIGHT ? App.getInstance().getString(StringIds.powerOnStatus) : App.getInstance().getString(StringIds.powerOnStatus) + ", " + this.getFullBrightnessText())) : App.getInstance().getString(StringIds.powerOffStatus);
   }
   /**
    * Each constant is a single bit between 2^24 and 2^29 and the test is plain equality, so a
    * value with two of these bits set, or with any extra bit, returns false.
    */
   public static boolean isFlagGroupA(int flags) {
      return flags == 134217728 || flags == 16777216 || flags == 268435456 || flags == 536870912 || flags == 67108864 || flags == 33554432;
   }
   /**
    * Matches three exact IDs or any ID starting with HF-A11; getStatusText checks this before
    * looking at any link status.
    */
   public static boolean isLpb100Module(BaseModuleType type) {
      String moduleId = type.moduleId;
      return "HF-LPB100-ZJ002".equals(moduleId) || "HF-LPB100-ZJ001".equals(moduleId) || "HF-LPB100-ZJ011".equals(moduleId) || moduleId.startsWith("HF-A11");
   }
   public static boolean isStripType(int type) {
      return type == 33 || type == 65 || type == 23;
   }
   public static boolean isBulbType(int type) {
      return type == 82 || type == 98 || type == 22;
   }
   public static boolean isCeilingType(int type) {
      return type == 53 || type == 7 || type == 14 || type == 30 || type == 41 || type == 59;
   }
   /**
    * The alias methods below return exactly what the three type tests above return.
    */
   public static boolean isCeilingLightType(int type) {
      return isCeilingType(type);
   }
   /**
    * The RGB plus warm/cool white types of isCeilingType.
    */
   public static boolean isRgbOnlyType(int type) {
      return isCeilingType(type);
   }
   public static boolean isBulbLightType(int type) {
      return isBulbType(type);
   }
   /**
    * The warm/cool white (CCT) types of isBulbType.
    */
   public static boolean isWarmCoolType(int type) {
      return isBulbType(type);
   }
   public static boolean isStripLightType(int type) {
      return isStripType(type);
   }
   /**
    * The single-white dimmer types of isStripType.
    */
   public static boolean isDimmerType(int type) {
      return isStripType(type);
   }
   /**
    * Builds a throwaway device for the type code through DeviceFactory with a null second argument
    * and only tests its class, so the answer depends on which class the factory picks for that
    * code.
    */
   public static boolean isSymphonyModel(int type) {
      return DeviceFactory.createDevice(type, null) instanceof Device;
   }
   // Prefers a locally (Wi-Fi or BLE) connected device, then one that is only online remotely.
   public static BaseDeviceInfo pickConnected(ArrayList<BaseDeviceInfo> devices) {
      BaseDeviceInfo picked = null;
      if (devices != null && devices.size() > 0) {
         for (BaseDeviceInfo device : devices) {
            if (device.localStatus == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected || device.bleStatus == BaseDeviceInfo.ConnectionStatusBle.BleOnline) {
               picked = device;
               break;
            }
         }

         // The remote pass runs only when the first pass found nothing; in each pass the first
         // match in list order wins, and a null or empty list gives null.
         if (picked == null) {
            for (BaseDeviceInfo device : devices) {
               if (device.remoteStatus == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
                  return device;
               }
            }
         }
      }
      return picked;
   }
   /**
    * devices must not be null. A device with both BLE online and Wi-Fi connected is kept once,
    * since getConnectionStatus reports it as OnlineLocal_BLE.
    */
   public static ArrayList<BaseDeviceInfo> filterLocalOnline(ArrayList<BaseDeviceInfo> devices) {
      ArrayList result = new ArrayList();
      Iterator iterator = devices.iterator();

      while(iterator.hasNext()) {
         BaseDeviceInfo device = (BaseDeviceInfo)iterator.next();
         if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi || device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE) {
            result.add(device);
         }
      }

      return result;
   }
   /**
    * Only devices whose best link is remote pass; one that is remote online but also Wi-Fi or BLE
    * connected is left out, because getConnectionStatus ranks the local links first.
    */
   public static ArrayList<BaseDeviceInfo> filterRemoteOnly(ArrayList<BaseDeviceInfo> devices) {
      ArrayList result = new ArrayList();
      Iterator iterator = devices.iterator();

      while(iterator.hasNext()) {
         BaseDeviceInfo device = (BaseDeviceInfo)iterator.next();
         if (device.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly) {
            result.add(device);
         }
      }

      return result;
   }
   public static boolean isModuleIdValid(String moduleId) {
      return ModuleTypeFactory.parse(moduleId).isValid();
   }

   /**
    * An empty list counts as not ready; otherwise the loop stops at the first device whose
    * isOnline is false, and true comes back only after every device has passed.
    */
   public static boolean allReady(ArrayList<BaseDeviceInfo> devices) {
      if (devices.size() == 0) {
         return false;
      } else {
         Iterator iterator = devices.iterator();

         BaseDeviceInfo device;
         do {
            if (!iterator.hasNext()) {
               return true;
            }

            device = (BaseDeviceInfo)iterator.next();
         } while(device.isOnline());

         return false;
      }
   }
   /**
    * The isVersionAtLeast checks are null-tolerant: with no module type they report false.
    */
   public boolean isVersionAtLeast8() {
      return this.getModuleType() != null && this.getModuleType().version >= 8;
   }

   /**
    * Reads moduleType without a null test, unlike the version checks, so the module type must be
    * set before this, isLegacyModule, isModuleCapable or hasModuleCapability is called.
    */
   public boolean isAkModule() {
      return this.moduleType.moduleId.startsWith("AK");
   }

   /**
    * Uses the module type of the DeviceInfo record rather than the moduleType field, requires
    * series "4" with version 11 or more, and is checked only while the remote link is online.
    */
   public boolean isRemoteVersionAtLeast11() {
      boolean result = false;
      if (this.getRemoteStatus() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
         BaseModuleType type = this.getDeviceInfo().getModuleType();
         if (type.series.equals("4") && type.version >= 11) {
            result = true;
         }
      }

      return result;
   }

   public boolean isPowerSwitch() {
      return this instanceof PowerSwitch;
   }
   public boolean supportsBasicCommands() {
      return this.isVersionAtLeast5();
   }
   public boolean isEnabledByDefault() {
      return true;
   }
   public boolean isVersionAtLeast7() {
      return this.getModuleType() != null && this.getModuleType().version >= 7;
   }
   public boolean isDeviceInfoReady() {
      DeviceInfo info = this.deviceInfo;
      return info != null && info.isOnline();
   }
   public boolean isVersionAtLeast5() {
      return this.getModuleType() != null && this.getModuleType().version >= 5;
   }
   public boolean isCctCapable() {
      return this instanceof CctCapable;
   }
   public boolean isVersionAtLeast11() {
      return this.getModuleType() != null && this.getModuleType().version >= 11;
   }
   public boolean hasDeviceState() {
      return this.deviceState != null;
   }
   public int getExtraFlags() {
      return 0;
   }
   /**
    * Matches any HF-LPB100- or ZJ-RDA prefix, a wider set than the three exact IDs of
    * isLpb100Module.
    */
   public boolean isLegacyModule() {
      return this.moduleType.moduleId.startsWith("HF-LPB100-") || this.moduleType.moduleId.startsWith("ZJ-RDA");
   }
   public String getFullBrightnessText() {
      return App.getInstance().getString(StringIds.brightnessLabel) + "100%";
   }
   public boolean isLpb100Device() {
      return isLpb100Module(this.moduleType);
   }
   /**
    * DeviceState keeps channels as signed bytes, so each is masked: a stored (byte)200 reads back
    * as -56, and & 255 turns it into 200 again. With no state the result is 0, transparent black.
    */
   public int getColor() {
      DeviceState state = this.deviceState;
      return state == null ? 0 : Color.rgb(state.red & 255, this.deviceState.green & 255, this.deviceState.blue & 255);
   }
   public int getDeviceType() {
      return this.getProtocolType();
   }
   public BaseModuleType getProtocolInfo() {
      return this.getModuleType();
   }
   public void setModuleId(String moduleId) {
      this.setModuleType(moduleId);
   }
   public int getCurrentColor() {
      return this.getColor();
   }
   public boolean isOpen() {
      return this.isStateFlagSet();
   }
   public boolean isAvailable() {
      return this.isConnected();
   }
   public boolean isBleDevice() {
      return this.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE;
   }
   public boolean isSpecialModel() {
      return this.isLpb100Device();
   }
   /**
    * True when any one of the three links is up; the links are not ranked here the way
    * getConnectionStatus ranks them.
    */
   public boolean isConnected() {
      return this.localStatus == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected || this.remoteStatus == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine || this.bleStatus == BaseDeviceInfo.ConnectionStatusBle.BleOnline;
   }
   public BaseDeviceInfo.ConnectionStatus getConnectionStatus() {
      // A local or BLE handshake in progress makes the result Connecting unless the remote link is
      // already online. Otherwise the links are ranked BLE, then Wi-Fi, then remote: BLE online
      // with Wi-Fi connected gives OnlineLocal_BLE, and local Failed with RemoteOffLine and no BLE
      // gives OffLine.
      boolean notConnecting = this.localStatus != BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting && this.bleStatus != BaseDeviceInfo.ConnectionStatusBle.BleConnecting;

      if (notConnecting || this.remoteStatus == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
         if (this.bleStatus == BaseDeviceInfo.ConnectionStatusBle.BleOnline) {
            return BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE;
         }

         if (this.localStatus == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected) {
            return BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi;
         }

         if (this.remoteStatus == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine) {
            return BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly;
         }

         return BaseDeviceInfo.ConnectionStatus.OffLine;
      }

      return BaseDeviceInfo.ConnectionStatus.Connecting;
   }
   public boolean isItemsHolder() {
      return this instanceof ItemsHolder;
   }
   public int getBrightness() {
      DeviceState state = this.deviceState;
      return state == null ? 0 : state.brightness & 255;
   }
   public boolean isEntrySource() {
      return this instanceof EntrySource;
   }
   public boolean isRemoteMode() {
      return false;
   }
   public int getDefaultSortingType() {
      return 2;
   }
   public boolean isModuleCapable() {
      return this.moduleType.isCapable();
   }
   public int getDefaultWiringType() {
      return 0;
   }
   public boolean isSymphonyLamp() {
      return this instanceof Device;
   }
   /**
    * The checks run in a fixed order: LPB100 modules get the legacy text even when connected, then
    * Connecting, then offline texts chosen by the local status, and only an online device reaches
    * the power and mode description.
    */
   public String getStatusText() {
      if (isLpb100Module(this.getModuleType())) {
         return App.getInstance().getString(StringIds.legacyModuleStatus);
      } else if (this.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.Connecting) {
         return App.getInstance().getString(StringIds.connectingStatus);
      } else {
         if (this.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OffLine) {
            if (this.localStatus == BaseDeviceInfo.ConnectionStatusLocal.LocalNotFound) {
               return App.getInstance().getString(StringIds.offlineNotFoundStatus);
            }

            if (this.localStatus == BaseDeviceInfo.ConnectionStatusLocal.LocalFailed) {
               return App.getInstance().getString(StringIds.offlineFailedStatus);
            }

            return App.getInstance().getString(StringIds.offlineStatus);
         }

         return this.getDescriptionText();
      }
   }
   public boolean hasModuleCapability() {
      return this.moduleType.isValid();
   }
   /**
    * In this class isRemoteMode always returns false, so the port 8805 entry is returned unless a
    * subclass overrides it; the text is a comma-separated protocol, port and host.
    */
   public String getServerAddress() {
      String address;
      if (this.isRemoteMode()) {
         address = "TCP,8806,wifi-ctr.lamps.example";
      } else {
         address = "TCP,8805,wifi.lamps.example";
      }

      return address;
   }
   protected abstract void refresh();
   public abstract String getDeviceTypeName();
   public abstract boolean isOnline();
   public abstract CandleSupportedType getSupportedType();
   public abstract String getModelName();
   public abstract int getProtocolType();
   public abstract boolean isStatePersistent();
   public abstract Class getPageClass();
   public abstract int getChannelCount();
   public abstract int getSupportedFlags();
   public abstract int getMaxChannels();
   public abstract ArrayList getModeList();
   public abstract StatusModeType getStatusModeType();
   public abstract ArrayList getItems(boolean enabled);
   public DeviceInfo getDeviceInfo() {
      return this.deviceInfo;
   }
   public String getAlias() {
      return this.alias;
   }
   public String getCustomName() {
      return this.customName;
   }
   public boolean isItemListProvider() {
      return this instanceof ItemListProvider;
   }
   public String getNote() {
      return this.note;
   }
   public boolean hasExtraCapability() {
      return false;
   }
   /**
    * True when the device is a locked ItemListProvider or a valid EntrySource; a device that
    * implements neither never needs an update.
    */
   public boolean needsUpdate() {
      boolean locked;
      if (this.isItemListProvider()) {
         locked = ((ItemListProvider)this).isLocked();
      } else {
         locked = false;
      }

      boolean valid;
      if (this.isEntrySource()) {
         valid = ((EntrySource)this).isValid();
      } else {
         valid = false;
      }

      return locked || valid;
   }
   /**
    * Reads the ready flag that setPowerState writes and DeviceState2.parseBytes can set; isOpen
    * and getDescriptionText treat it as power on.
    */
   public boolean isStateFlagSet() {
      DeviceState state = this.deviceState;
      if (state == null) {
         return false;
      } else {
         return state.isReady();
      }
   }
   public void onDataChanged(int value) {
   }
   /**
    * Stored per device under the MAC address plus a suffix, falling back to getDefaultSortingType
    * (2 here); after setMacAddress changes the address, settings saved under the old one are no
    * longer read.
    */
   public int getSortingType() {
      return AppSettings.getInstance().getInt(this.macAddress + "_SortingType", this.getDefaultSortingType());
   }
   public void setSortingType(int sortingType) {
      AppSettings.getInstance().putInt(this.macAddress + "_SortingType", sortingType);
   }
   public void setWiringType(int wiringType) {
      AppSettings.getInstance().putInt(this.macAddress + "_WiringType", wiringType);
   }
   public String getMacAddress() {
      return this.macAddress;
   }
   /**
    * Each colour and white setter also writes state code 97 and narrows its ints to bytes, so 300
    * is stored as 44 and getWhiteLevel later returns 44. A null state makes the call do nothing.
    */
   public void setWhiteLevels(int whiteLevel, int brightness) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         this.deviceState.stateCode = 97;
         this.deviceState.whiteLevel = (byte)whiteLevel;
         this.deviceState.brightness = (byte)brightness;
      }
   }
   /**
    * Only the red, green and blue parts of the ARGB int are kept and alpha is dropped, so getColor
    * later returns the colour fully opaque.
    */
   public void setColor(int color) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         this.deviceState.stateCode = 97;
         int red = Color.red(color);
         int green = Color.green(color);
         int blue = Color.blue(color);
         this.deviceState.red = (byte)red;
         this.deviceState.green = (byte)green;
         this.deviceState.blue = (byte)blue;
      }
   }
   public BaseModuleType getModuleType() {
      return this.moduleType;
   }
   public void setBrightness(int brightness) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         this.deviceState.stateCode = 97;
         this.deviceState.brightness = (byte)brightness;
      }
   }
   /**
    * Copies the protocol type, MAC address, module ID and LED version into a new record, so
    * getModuleType must be non-null. A null firmware text is treated as empty, and empty text
    * leaves firmwareVer unwritten while the module kind is still filled in.
    */
   public ModuleDetailInfo buildModuleDetailInfo(String firmwareVer) {
      String version = firmwareVer;
      if (firmwareVer == null) {
         version = "";
      }
      String moduleId = this.getModuleType().moduleId;
      ModuleDetailInfo detail = new ModuleDetailInfo();
      detail.deviceType = this.getProtocolType();
      detail.macAddress = this.getMacAddress();
      detail.moduleID = moduleId;
      detail.ledversionNum = this.getLedVersion();
      // Firmware text is parsed only for these two prefixes: for "V1_25_3" the second underscore
      // field gives 25, and text with no underscore gives 0.
      if ((moduleId.startsWith("AK001-ZJ2") || moduleId.startsWith("ZJ-RDA"))) {
         try {
            if (!TextUtils.isEmpty(version)) {
               detail.firmwareVer = version;
               String[] parts = version.split("_");
               if (parts.length > 1) {
                  detail.firmwareVerNum = Integer.parseInt(parts[1]);
               } else {
                  detail.firmwareVerNum = 0;
               }
            }

            if (moduleId.startsWith("AK")) {
               detail.moduleType = "AK";
            } else if (moduleId.startsWith("ZJ-RDA")) {
               detail.moduleType = "RDA";
            }
         } catch (Exception e) {
            detail.firmwareVerNum = 0;
            detail.moduleType = "";
         }
      } else {
         detail.firmwareVerNum = 0;
      }

      return detail;
   }
   public void setDeviceInfo(DeviceInfo info) {
      this.deviceInfo = info;
   }
   public void setAlias(String alias) {
      this.alias = alias;
   }
   /**
    * Cool, Dynamic, NONE_NO_BRIGHT and NONE fall to the default; -1 is opaque white as an Android
    * colour int.
    */
   public int getDisplayColor() {
      BaseDeviceInfo.StatusModeType type = this.getStatusModeType();
      switch(type) {
      case StatusModeType_RGB:
         return ColorUtils.withAlpha(this.getColor(), 1.0F);
      case StatusModeType_RGB_W_Both: {
         int color = this.getColor();
         // A colour with zero brightness (black) falls back to the same warm-white shade that
         // StatusModeType_Warm returns.
         return ColorUtils.getBrightnessOf(color) == 0.0F ? Color.rgb(255, 197, 143) : ColorUtils.withAlpha(color, 1.0F);
      }
      case StatusModeType_Warm:
         return Color.rgb(255, 197, 143);
      case StatusModeType_CCT: {
         int brightness = this.getBrightness();
         // whiteLevel and brightness are the warm and cool halves written by setColorTemperature:
         // 150 and 50 give a cool share of 50 / 200 = 0.25. Returning before the division avoids
         // the float 0 / 0, which would give NaN.
         int total = this.getWhiteLevel() + brightness;
         if (total == 0) {
            return -1;
         }
         // Map the cool share of the mix onto a 2700K..6500K colour temperature.
         return ColorUtils.kelvinToRgb((int)ColorUtils.mapRange(0.0F, 1.0F, 2700.0F, 6500.0F, brightness * 1.0F / total));
      }
      default:
         return -1;
      }
   }
   public void setCustomName(String name) {
      this.customName = name;
   }
   public void setNote(String note) {
      this.note = note;
   }
   /**
    * An empty or null custom name counts as unset. The fallback takes characters 6 to 11 of
    * macAddress, which must be non-null and at least 12 characters long, or substring throws.
    */
   public String getName() {
      if (!TextUtils.isEmpty(this.customName)) {
         return this.customName;
      } else {
         String suffix = this.macAddress.substring(6, 12);
         return this.getModelName() + " " + suffix;
      }
   }
   /**
    * The listener is called only when a state exists, after the flag is written, and with the new
    * value even if it did not change.
    */
   public void setPowerState(boolean on) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         state.setReady(on);
         StateListener listener = this.stateListener;
         if (listener != null) {
            listener.onStateChanged(on);
         }
      }
   }
   public int getStateCode() {
      DeviceState state = this.deviceState;
      return state == null ? 0 : state.stateCode;
   }
   /**
    * Writes the same delay field that parseBytes fills from byte 5.
    */
   public void setStateValue(int value) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         state.setDelay(value);
      }
   }
   public void setMacAddress(String macAddress) {
      this.macAddress = macAddress;
   }
   public void setModuleType(String moduleId) {
      this.moduleType = ModuleTypeFactory.parse(moduleId);
   }
   public DeviceState getDeviceState() {
      return this.deviceState;
   }
   public void setStateListener(StateListener listener) {
      this.stateListener = listener;
   }
   public BaseDeviceInfo.ConnectionStatusBle getBleStatus() {
      return this.bleStatus;
   }
   public void setStatusValue(int value) {
      this.statusValue = value;
   }
   public BaseDeviceInfo.ConnectionStatusLocal getLocalStatus() {
      return this.localStatus;
   }
   /**
    * When the subclass reports a non-persistent state, any incoming state byte also switches power
    * on and so notifies the listener.
    */
   public void setStateByte(byte stateCode) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         state.stateCode = stateCode;
         if (!this.isStatePersistent()) {
            this.setPowerState(true);
         }
      }
   }
   /**
    * A null argument keeps the current state. A DeviceState2 is rebuilt by protocol type through
    * convertState, and only its source and raw bytes carry over; any other state is stored as
    * given.
    */
   public void setDeviceState(DeviceState state) {
      if (state == null) {
         return;
      } else {
         if (state instanceof DeviceState2) {
            this.deviceState = DeviceState2.convertState(this.getProtocolType(), (DeviceState2) state);
         } else {
            this.deviceState = state;
         }
      }
   }
   public BaseDeviceInfo.ConnectionStatusRemote getRemoteStatus() {
      return this.remoteStatus;
   }
   public void setBleStatus(BaseDeviceInfo.ConnectionStatusBle status) {
      this.bleStatus = status;
   }
   /**
    * Picks one of four ServerUrls entries from two tests: whether the module uses the new server
    * and whether the device is in remote mode.
    */
   public String getDeviceIconRes() {
      if (this.moduleType.usesNewServer()) {
         return this.isRemoteMode() ? ServerUrls.tcp8816Config : ServerUrls.tcp8815Config;
      } else {
         return this.isRemoteMode() ? ServerUrls.tcp8806Config : ServerUrls.tcp8805Config;
      }
   }
   public void setLocalStatus(BaseDeviceInfo.ConnectionStatusLocal status) {
      this.localStatus = status;
   }
   public void setRemoteStatus(BaseDeviceInfo.ConnectionStatusRemote status) {
      this.remoteStatus = status;
   }
   public void setFlagsValue(int value) {
      this.flagsValue = value;
   }
   public void setLedVersion(int version) {
      this.ledVersion = version;
   }
   /**
    * Read as equal type OR (every bit of type set in a non-zero flag mask): flags 6 and type 4
    * match, and a type of 0 matches any device with non-zero flags.
    */
   public boolean matchesType(int type) {
      return this.getProtocolType() == type || (this.getSupportedFlags() & type) == type && this.getSupportedFlags() != 0;
   }
   public int getFlagsValue() {
      return this.flagsValue;
   }
   public void setWhiteValue(int whiteLevel) {
      DeviceState state = this.deviceState;
      if (state == null) {
         return;
      } else {
         this.deviceState.stateCode = 97;
         this.deviceState.whiteLevel = (byte)whiteLevel;
      }
   }
   public int getLedVersion() {
      return this.ledVersion;
   }
   // Older firmware numbers the wiring orders differently.
   public int mapWiringType(int wiringType) {
      // With no module type the version test is false, so the table applies: a stored 3 becomes 1,
      // and 0 or anything outside 1..7 becomes 0.
      if (this.isVersionAtLeast11()) {
         return wiringType;
      } else {
         switch(wiringType) {
         case 1:
            return 6;
         case 2:
            return 7;
         case 3:
            return 1;
         case 4:
            return 3;
         case 5:
            return 5;
         case 6:
            return 2;
         case 7:
            return 4;
         default:
            return 0;
         }
      }
   }
   public int getWhiteLevel() {
      DeviceState state = this.deviceState;
      return state == null ? 0 : state.whiteLevel & 255;
   }
   public boolean isCustomized() {
      return false;
   }
   /**
    * Falls back to getDefaultWiringType (0) when nothing is stored; getMappedWiringType passes the
    * result through mapWiringType.
    */
   public int getWiringType() {
      return AppSettings.getInstance().getInt(this.macAddress + "_WiringType", this.getDefaultWiringType());
   }
   public boolean isVersionAtLeast9() {
      return this.getModuleType() != null && this.getModuleType().version >= 9;
   }
   public int getMappedWiringType() {
      return this.mapWiringType(this.getWiringType());
   }
   public boolean isValidDevice() {
      return true;
   }
   // Names other parts of the app use for the members above. The DeviceInfo record keeps the
   // custom name in its mac field, the type code in port and the firmware text in ip (see
   // DeviceInfoDao), so these read the members those fields are loaded into.
   public String getUniId() { return this.getMacAddress(); }
   public String getDeviceId() { return this.getMacAddress(); }
   public String getMac() { return this.getCustomName(); }
   public int getPort() { return this.getProtocolType(); }
   public int getVersion() { return this.getLedVersion(); }
   public BaseModuleType getModule() { return this.getModuleType(); }
   public BaseModuleType getVersionInfo() { return this.getModuleType(); }
   public String getIp() { return this.getNote(); }
   public String getFirmwareVersion() { return this.getNote(); }
   public String getIpAddress() { return this.getAlias(); }
   public void setDescription(String alias) { this.setAlias(alias); }
   public int getIconResId() { return this.getChannelCount(); }
   public int getTypeFlags() { return this.getSupportedFlags(); }
   public boolean isBasicCommandsSupported() { return this.supportsBasicCommands(); }
   public CandleSupportedType getCandleSupportedType() { return this.getSupportedType(); }
   public boolean isCandleEnabled() { return this.isEnabledByDefault(); }
   public ArrayList getExtraActionItems() { return this.getModeList(); }
   public boolean isSymphonyDevice() { return this.isSymphonyLamp(); }
   public boolean isSubtypeB() { return this.isCctCapable(); }
   public boolean isSubtypeI() { return this.isItemsHolder(); }
   public boolean isSubtypeL() { return this.isItemListProvider(); }
   public BaseDeviceInfo.ConnectionStatusBle getBleConnectionStatus() { return this.getBleStatus(); }
   public BaseDeviceInfo.ConnectionStatusLocal getLocalConnectionStatus() { return this.getLocalStatus(); }
   public BaseDeviceInfo.ConnectionStatusRemote getRemoteConnectionStatus() { return this.getRemoteStatus(); }
   // The cloud knows a device by its MAC address, so the remote device is this one.
   public BaseDeviceInfo getRemoteDevice() { return this; }
   /**
    * The warm value goes to whiteLevel and the cool value to brightness, the split that
    * getDisplayColor reads for StatusModeType_CCT; a later setBrightness overwrites the cool
    * value.
    */
   public void setColorTemperature(int warm, int cool) { this.setWhiteLevels(warm, cool); }
   /**
    * Each call wraps the same DeviceInfo record in a new ConnectState, so values written through
    * any of them land in that record; deviceInfo must be set.
    */
   public ConnectState getState() { return new ConnectState(this.deviceInfo); }
   public ConnectState getDeviceStatus() { return this.getState(); }
   public ConnectState getConnectionType() { return this.getState(); }
   /**
    * Only the ceiling light with the assist (AW) channel has a third white level.
    */
   public boolean supportsAw() {
      return false;
   }
   /**
    * Writes the mode byte of the state (98 is the music mode). A null state makes the call a no-op.
    */
   public void setCurrentMode(byte mode) {
      if (this.deviceState != null) {
         this.deviceState.mode = mode;
      }
   }
   public void setMode(byte mode) {
      this.setCurrentMode(mode);
   }
   /**
    * The connect type kept in the DeviceInfo record (connectType column): 2 for a device added
    * in access-point or BLE mode, 0 for station mode.
    */
   public static class ConnectState {
      /**
       * Holds the record itself, so getValue reads its current value on every call and setMode
       * writes straight into it.
       */
      private final DeviceInfo info;

      ConnectState(DeviceInfo info) {
         this.info = info;
      }

      public int getValue() {
         return this.info.getState();
      }

      public void setMode(int mode) {
         this.info.setState(mode);
      }

      public void setOnlineStatus(int mode) {
         this.setMode(mode);
      }
   }
   public static enum ConnectionStatus {
      Connecting,
      OnlineLocal_BLE,
      OnlineLocal_Wifi_BLE,
      OnLineLocal_Wifi,
      OnLineRemoteOnly,
      OffLine
   }

   /**
    * Each constant keeps an int value; only the local and remote enums expose it through getValue.
    */
   public static enum ConnectionStatusBle {
      BleNotFound(0),
      BleOnline(1),
      BleOffline(2),
      BleConnecting(3);

      int value;

      private ConnectionStatusBle(int value) {
         this.value = value;
      }
   }
   public static enum ConnectionStatusLocal {
      LocalNotFound(0),
      LocalConnecting(1),
      LocalConnected(2),
      LocalFailed(3);

      int value;

      private ConnectionStatusLocal(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }
   }
   public static enum ConnectionStatusRemote {
      RemoteNotFound(0),
      RemoteOnLine(1),
      RemoteOffLine(2);

      int value;

      private ConnectionStatusRemote(int value) {
         this.value = value;
      }

      public int getValue() {
         return this.value;
      }
   }
   /**
    * Called directly from setPowerState, on the thread that changed the power flag.
    */
   public interface StateListener {
      void onStateChanged(boolean on);
   }
   /**
    * Separate from DeviceState.StatusModeType; getDescriptionText and getDisplayColor switch on
    * this enum.
    */
   public static enum StatusModeType {
      StatusModeType_Cool,
      StatusModeType_RGB,
      StatusModeType_RGB_W_Both,
      StatusModeType_Warm,
      StatusModeType_CCT,
      StatusModeType_Dynamic,
      StatusModeType_NONE_NO_BRIGHT,
      StatusModeType_NONE
   }
}
