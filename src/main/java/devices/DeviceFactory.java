/*
 * Picks the client class from the protocol version: 10 and above get the framed client, 7 through
 * 9 the compressed one, and anything lower the legacy one.
 */
package devices;

import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public abstract class DeviceFactory {

    public  static ControllerClient create(String ip, BaseDeviceInfo baseDeviceInfo) {
        if(baseDeviceInfo.getProtocolInfo().version>=10){
            return new FramedDevice(ip, baseDeviceInfo);
        } else if(baseDeviceInfo.getProtocolInfo().version>=7 && baseDeviceInfo.getProtocolInfo().version<10){
            return new CompressedDevice(ip, baseDeviceInfo);
        } else {
            return new LegacyDevice(ip, baseDeviceInfo);
        }
    }
}
