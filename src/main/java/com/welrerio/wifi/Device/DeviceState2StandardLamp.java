/*
 * Decodes a standard lamp status packet into int fields. The shared header goes through
 * parseBytes, then scene, music, CCT white, effect, a 9-bit colour temperature, RGB, white and a
 * 4-bit brightness are read from fixed byte positions. convertState in DeviceState2 picks this
 * layout for every protocol type that is not a switch.
 */
package com.welrerio.wifi.Device;

public class DeviceState2StandardLamp extends DeviceState2 {
   /**
    * The private brightness and whiteLevel ints hide the inherited Byte fields of the same names,
    * so code holding the object as a DeviceState, as BaseDeviceInfo does, reads the inherited
    * ones, which parsing leaves at 0.
    */
   private int redLevel;
   private int brightness;
   private int cctWhite;
   private int musicMode;
   private int greenLevel;
   private int whiteLevel;
   private int effectMode;
   private int colorTemp;
   private int blueLevel;
   private int sceneIndex;
   public DeviceState2StandardLamp(StateDataFromType source) {
      super(source);
   }
   public static DeviceState2StandardLamp parseStandardLamp(DeviceState2 state) {
      DeviceState2StandardLamp lamp = new DeviceState2StandardLamp(state.getSource());
      byte[] bytes = state.getData();
      if (bytes == null) {
         return lamp;
      } else {
         // Needs at least 17 bytes, since index 16 is read; the lamp fields are read even when
         // parseBytes returned early on a zero count.
         lamp.parseBytes(bytes);
         lamp.setSceneIndex(bytes[7] & 255);
         lamp.setMusicMode(bytes[8] & 255);
         lamp.setCctWhite(bytes[9] & 255);
         lamp.setEffectMode(bytes[10] & 255);
         // Colour temperature spans byte 11 and the top bit of byte 12.
         int high = (bytes[11] & 255) << 1;
         // Byte 11 = 0x40 and byte 12 = 0x85 give (64 << 1) | 1 = 129, and red takes the low seven
         // bits of byte 12, giving 5.
         lamp.setColorTemp((bytes[12] & 128) >> 7 | high);
         lamp.setRedLevel(bytes[12] & 127);
         lamp.setGreenLevel(bytes[13] & 255);
         lamp.setBlueLevel(bytes[14] & 255);
         lamp.setWhiteLevel(bytes[15] & 255);
         // Only the low nibble is kept, so a byte of 0x3C gives 12.
         lamp.setBrightness(bytes[16] & 15);
         return lamp;
      }
   }
   public int getBlueLevel() {
      return this.blueLevel;
   }
   public int getBrightness() {
      return this.brightness;
   }
   public int getColorTemp() {
      return this.colorTemp;
   }
   public int getGreenLevel() {
      return this.greenLevel;
   }
   public int getRedLevel() {
      return this.redLevel;
   }
   public int getSceneIndex() {
      return this.sceneIndex;
   }
   public int getWhiteLevel() {
      return this.whiteLevel;
   }
   public void setBlueLevel(int blueLevel) {
      this.blueLevel = blueLevel;
   }
   public void setBrightness(int brightness) {
      this.brightness = brightness;
   }
   public void setColorTemp(int colorTemp) {
      this.colorTemp = colorTemp;
   }
   public void setCctWhite(int cctWhite) {
      this.cctWhite = cctWhite;
   }
   public void setEffectMode(int effectMode) {
      this.effectMode = effectMode;
   }
   public void setGreenLevel(int greenLevel) {
      this.greenLevel = greenLevel;
   }
   public void setMusicMode(int musicMode) {
      this.musicMode = musicMode;
   }
   public void setRedLevel(int redLevel) {
      this.redLevel = redLevel;
   }
   public void setSceneIndex(int sceneIndex) {
      this.sceneIndex = sceneIndex;
   }
   public void setWhiteLevel(int whiteLevel) {
      this.whiteLevel = whiteLevel;
   }
}
