package com.welrerio.wifi.Device;

public class DeviceState2 extends DeviceState {
   public DeviceState2(StateDataFromType source) {
      super(source);
   }
   // Switch protocol types get the switch layout, all others the standard lamp layout.
   public static DeviceState2 convertState(int protocolType, DeviceState2 state) {
      return protocolType != 25 && protocolType != 151 && protocolType != 147 && protocolType != 148 && protocolType != 149 && protocolType != 150 && protocolType != 11 ? DeviceState2StandardLamp.parseStandardLamp(state) : DeviceState2Switch.parseSwitch(state);
   }
   /**
    * Bytes 3 and 4 form an unsigned big-endian count in the range 0..65535.
    * A count of 0 returns before ready and delay are set. Byte 6 equal to 35 sets
    * ready, but any other value never clears it. At least seven bytes are required.
    */
   public void parseBytes(byte[] bytes) {
      this.setData(bytes);
      this.setCount((bytes[3] & 255) << 8 | (bytes[4] & 255));
      if (this.getCount() == 0) {
         return;
      }
      if (bytes[6] == 35) {
         this.setReady(true);
      }

      this.setDelay(bytes[5] & 255);
   }
}
