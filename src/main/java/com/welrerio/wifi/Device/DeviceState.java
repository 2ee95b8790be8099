/*
 * Mutable snapshot of a lamp's reported state. It holds public boxed byte fields for colour,
 * white, brightness, mode and switch values, plus a raw byte array, a ready (power) flag, a count,
 * a delay and the source of the data. BaseDeviceInfo reads the colour and level fields masked with
 * 255 and writes them as narrowed bytes, while the DeviceState2 subclasses fill the array, count,
 * ready flag and delay from a status packet.
 */
package com.welrerio.wifi.Device;

import java.io.Serializable;

public class DeviceState implements Serializable {
   /**
    * setData replaces this reference and getData hands it out, so callers share one array with the
    * state.
    */
   private byte[] data = new byte[]{0, 0, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * isReady and isPowerOn both read this flag, which starts false.
    */
   private boolean stateReady = false;
   private int count = 0;
   private int delay = 0;
   public Byte mode = 0;
   public Byte stateCode = 0;
   public int flagsX = 0;
   /**
    * Byte is signed, so values 128..255 are held as negatives; readers mask them with & 255.
    */
   public Byte speed = 0, red = 0, green = 0, blue = 0, whiteLevel = 0, brightness = 0, saturation = 0;
   public Byte white = 0, warmWhite = 0, coolWhite = 0, whiteLevelByte1 = 0, whiteLevelByte2 = 0;
   /**
    * Wiring byte: sorting type in the high nibble, wiring type in the low one.
    */
   public int wiringByte = 0, configByte = 0;
   public Byte extra = 0, extraByte = 0, paramH = 0, modeByte = 0, modeHighByte = 0, modeLowByte = 0, brightnessByte = 0;
   public Byte powerFlag = 0, runFlag = 0, powerByte = 0, switchState = 0, switchStateAlt = 0;
   public Byte state1 = 0, state3 = 0, state4 = 0;
   public int state2 = 0;
   public Byte sceneSpeedHigh = 0, sceneSpeedLow = 0, pixelCountHigh = 0, pixelCountLow = 0, temperature = 0;
   public Byte value1 = 0, value2 = 0, value3 = 0, value4 = 0, value5 = 0, value6 = 0, value7 = 0, valueKeep1 = 0, valueKeep2 = 0;
   /**
    * Written only by the constructor, so it keeps the source the state was created with.
    */
   private StateDataFromType source = StateDataFromType.InitEmpty;
   public DeviceState(StateDataFromType source) {
      this.source = source;
   }
   public int getCount() {
      return this.count;
   }
   public byte[] getData() {
      return this.data;
   }
   public StateDataFromType getSource() {
      return this.source;
   }
   public int getDelay() {
      return this.delay;
   }
   public boolean isReady() {
      return this.stateReady;
   }
   public boolean isPowerOn() {
      return this.stateReady;
   }
   public boolean isLocalRequest() {
      return this.source == StateDataFromType.LocalRequest;
   }
   public void setCount(int count) {
      this.count = count;
   }
   public void setData(byte[] data) {
      this.data = data;
   }
   public void setDelay(int delay) {
      this.delay = delay;
   }
   public void setReady(boolean ready) {
      this.stateReady = ready;
   }
   public static enum StateDataFromType {
      InitEmpty,
      LocalRequest,
      RemoteCache,
      RemoteRequest
   }
   public static enum StatusModeType {
      Cool,
      RGB,
      RGBWBoth,
      Warm,
      CCT,
      Dynamic,
      NONE
   }
}
