/*
 * Builds a switch state from a DeviceState2 by keeping its source and decoding only the shared
 * header through parseBytes; a null byte array returns it unparsed.
 */
package com.welrerio.wifi.Device;

public class DeviceState2Switch extends DeviceState2 {

   public DeviceState2Switch(StateDataFromType source) {
      super(source);
   }

   public static DeviceState2Switch parseSwitch(DeviceState2 state) {
      DeviceState2Switch result = new DeviceState2Switch(state.getSource());
      byte[] bytes = state.getData();
      if (bytes == null) {
         return result;
      } else {
         result.parseBytes(bytes);
         return result;
      }
   }

}
