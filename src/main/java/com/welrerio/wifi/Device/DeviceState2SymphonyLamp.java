/*
 * Plain holder for a symphony lamp's mode, music mode, colour temperature, brightness and speed as
 * ints, filled through setters rather than parsed from bytes here.
 */
package com.welrerio.wifi.Device;

public class DeviceState2SymphonyLamp extends DeviceState2 {
   private int mode;
   private int brightness;
   private int musicMode;
   private int colorTemp;
   private int speed;
   public int getMode() {
      return this.mode;
   }
   public int getMusicMode() {
      return this.musicMode;
   }
   public int getColorTemp() {
      return this.colorTemp;
   }
   public int getBrightness() {
      return this.brightness;
   }
   public void setSpeed(int speed) {
      this.speed = speed;
   }
   public void setMode(int mode) {
      this.mode = mode;
   }
   public void setMusicMode(int musicMode) {
      this.musicMode = musicMode;
   }
   public void setColorTemp(int colorTemp) {
      this.colorTemp = colorTemp;
   }
   public void setBrightness(int brightness) {
      this.brightness = brightness;
   }
   /**
    * Passes a null source, so getSource returns null and isLocalRequest is false; the int
    * brightness field hides the inherited Byte one.
    */
   protected DeviceState2SymphonyLamp() {
      super(null);
   }
}
