/*
 * Stand-in broadcast-only BLE light (entity "BROADCAST_BLUE") for Robolectric tests; not shipped in
 * the app. It hears the phone's adverts on BleAir (six 32-bit service UUIDs, the frame of
 * ProtocolAnalyser.encoderAdvModel), joins the network an op 0x0A frame on the factory network
 * 0x323447 gives it, applies the frames sent on its network to its mesh address (or to a group
 * address, top bit set) and advertises its state back in the same frame layout: record
 * [25][0x05] + the six groups, each little-endian.
 */
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.os.ParcelUuid;

import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Arrays;
import java.util.List;

public class StandInBroadcastLight implements BleAir.Peer {

    public static final int FACTORY_NETWORK = 0x323447;
    public static final int OP_SET_NETWORK = 0x0A;

    private final BluetoothDevice device;
    private final int meshAddress;
    private final int productId;
    private final int firmwareId;
    private int networkId = FACTORY_NETWORK;
    private int sn;
    private int lastPhoneSn = -1;
    private int lastPhoneNetwork = -1;
    private byte opCode;
    private byte[] params = new byte[9];

    public StandInBroadcastLight(String btAddress, int meshAddress, int productId, int firmwareId) {
        this.device = ShadowBluetoothDevice.newInstance(btAddress);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(null);
        this.meshAddress = meshAddress;
        this.productId = productId;
        this.firmwareId = firmwareId;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized int getNetworkId() {
        return networkId;
    }

    public synchronized byte getOpCode() {
        return opCode;
    }

    public synchronized byte[] getParams() {
        return params.clone();
    }

    @Override
    public synchronized ScanResult currentAdvert() {
        ADVModel model = new ADVModel();
        model.setOpCode(opCode);
        model.setSn(sn & 0xff);
        model.setNetworkId(networkId);
        model.setMacAddress(meshAddress);
        model.setProductId(productId);
        model.setFirmwareId(firmwareId);
        model.setParam(params.clone());
        model.setCrc(new byte[]{0, 0});
        byte[][] groups = ProtocolAnalyser.encoderAdvModel(model);
        byte[] record = new byte[26];
        record[0] = 25;
        record[1] = 0x05;
        for (int g = 0; g < 6; g++) {
            for (int i = 0; i < 4; i++) {
                record[2 + g * 4 + i] = groups[g][3 - i];
            }
        }
        // The signal strength is fixed at -60, where a real radio reports a value that varies.
        return BleAir.scanResult(device, record, -60);
    }

    @Override
    public void onPhoneAdvert(AdvertiseData data) {
        List<ParcelUuid> uuids = data.getServiceUuids();
        if (uuids == null || uuids.size() != 6) {
            return;
        }
        byte[] record = new byte[26];
        record[0] = 25;
        record[1] = 0x05;
        for (int g = 0; g < 6; g++) {
            long group = uuids.get(g).getUuid().getMostSignificantBits() >>> 32;
            for (int i = 0; i < 4; i++) {
                record[2 + g * 4 + i] = (byte) (group >> (8 * i));
            }
        }
        synchronized (this) {
            ADVModel frame = ProtocolAnalyser.decoderAdvModel(record, Arrays.asList(networkId, FACTORY_NETWORK));
            if (frame == null) {
                return;
            }
            boolean group = (frame.getMacAddress() & 0x80000000) != 0;
            if (frame.getMacAddress() != meshAddress && !group) {
                return;
            }
            if (frame.getSn() == lastPhoneSn && frame.getNetworkId() == lastPhoneNetwork) {
                // the same frame heard again
                return;
            }
            lastPhoneSn = frame.getSn();
            lastPhoneNetwork = frame.getNetworkId();
            byte[] p = frame.getParam();
            if (frame.getNetworkId() == FACTORY_NETWORK && frame.getOpCode() == OP_SET_NETWORK && !group) {
                networkId = ((p[0] & 0xff) << 16) | ((p[1] & 0xff) << 8) | (p[2] & 0xff);
            } else if (frame.getNetworkId() == networkId && networkId != FACTORY_NETWORK) {
                opCode = frame.getOpCode();
                params = p.clone();
            } else {
                return;
            }
            sn++;
        }
    }
}
