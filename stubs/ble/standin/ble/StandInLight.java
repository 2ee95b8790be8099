/*
 * Stand-in connectable BLE light (a "ZGHB" device, entity "BLE") for Robolectric tests; not
 * shipped in the app. It advertises the 29-byte manufacturer block the app parses
 * (ZGHBDevice.newDevice), takes GATT connections through Robolectric's ShadowBluetoothDevice /
 * ShadowBluetoothGatt, puts the fragments written to the message characteristic back together,
 * answers state queries and applies commands from its own state, keeps the timer table the app
 * writes (0x21) and answers the timer (0x22) and clock (0x11) queries, keeps its power-on reaction
 * (E0 0B) and answers its query (E0 0C), pushes state notifications
 * (cmd 12), reports its Wi-Fi side (cmd 7) and takes a firmware image on the OTA service.
 * Every callback to the phone runs on the light's own thread, as a real stack's would.
 * setAnswering(false) makes it stop answering (connects and writes go unheard).
 */
package standin.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.CrcUtils;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BluetoothGattCharacteristicBuilder;
import org.robolectric.shadows.BluetoothGattServiceBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInLight implements BleAir.Peer {

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Accepted manufacturer id (bytes 1-2 of the block, big-endian).
     */
    private static final int MANUFACTURER = 0x5A20;

    private final BluetoothDevice device;
    private final String name;
    private final byte[] mac;
    private final int bleVersion;
    private final int productId;
    private final int firmwareVer;
    private final int ledVersion;
    private final long poweredUpAt = System.currentTimeMillis();
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
    private final List<byte[]> receivedCommands = new ArrayList<>();
    private final TreeMap<Integer, byte[]> otaPackets = new TreeMap<>();

    /**
     * The reply to a 0x81 query: [0x81][type][power 0x23 on / 0x24 off][mode][0x01][speed]
     * [R][G][B][W][version][CW][0x00][checksum]. Bytes 1..11 also go out in the advert.
     */
    private final byte[] state;
    /**
     * The last 0x21 table's entries (14 bytes each), or null for none.
     */
    private byte[] timers;
    /** The reaction to power coming back (E0 0B sets, E0 0C reads): mode and switch. */
    private final byte[] powerOnReaction = {0, 0};
    private volatile boolean answering = true;
    private String ssid = "";
    private int mtu = 23;
    private int notifySeq = 0;
    private byte[] otaImage;
    private boolean otaCrcOk;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic readCharacteristic;
    private BluetoothGattCharacteristic otaReadCharacteristic;

    /**
     * bleVersion 5-6 advertise one manufacturer block and use V0 fragments; 8 and up advertise
     * service data plus a manufacturer block and use V1 fragments.
     */
    public StandInLight(String btAddress, String name, byte[] mac, int bleVersion, int productId, int firmwareVer, int ledVersion) {
        this.name = name;
        this.mac = mac;
        this.bleVersion = bleVersion;
        this.productId = productId;
        this.firmwareVer = firmwareVer;
        this.ledVersion = ledVersion;
        this.state = new byte[]{(byte) 0x81, (byte) ledVersion, 0x24, 0x61, 0x01, 0x10, 0, 0, 0, 0, 0x01, 0, 0, 0};
        checksum(state);
        device = ShadowBluetoothDevice.newInstance(btAddress);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /**
     * The MAC the app keys the light by (ConvertUtil hex of the advertised MAC).
     */
    public String getMacAddress() {
        return ConvertUtil.byte2HexStr(mac, mac.length);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public synchronized byte[] getState() {
        return state.clone();
    }

    public synchronized boolean isOn() {
        return state[2] == 0x23;
    }

    public synchronized List<byte[]> getReceivedCommands() {
        return new ArrayList<>(receivedCommands);
    }

    public synchronized byte[] getOtaImage() {
        return otaImage;
    }

    public synchronized boolean isOtaCrcOk() {
        return otaCrcOk;
    }

    /**
     * The network the light says it joined (cmd 7 reply).
     */
    public synchronized void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    @Override
    public ScanResult currentAdvert() {
        // The signal strength is fixed at -50, where a real radio reports a value that varies.
        return BleAir.scanResult(device, advertRecord(), -50);
    }

    @Override
    public void onPhoneAdvert(AdvertiseData data) {
    }

    private synchronized byte[] advertRecord() {
        byte[] block = new byte[29];
        block[0] = 0x01;
        block[1] = (byte) (manufacturer() >> 8);
        block[2] = (byte) manufacturer();
        block[3] = (byte) bleVersion;
        System.arraycopy(mac, 0, block, 4, 6);
        block[10] = (byte) (productId >> 8);
        block[11] = (byte) productId;
        block[12] = (byte) firmwareVer;
        block[13] = (byte) ledVersion;
        // check-key flag 1 (offered for update), firmware flag 1
        block[14] = (byte) ((firmwareVer >> 8) << 2 | 0x01);
        block[15] = 0x01;
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        if (bleVersion < 7) {
            System.arraycopy(state, 1, block, 16, 11);
            record.write(30);
            record.write(0xFF);
            record.write(block, 0, 29);
        } else {
            // service data carries the fields, the manufacturer block the 24 state bytes.
            record.write(30);
            record.write(0x16);
            record.write(block, 0, 29);
            byte[] b = new byte[29];
            System.arraycopy(block, 0, b, 0, 3);
            System.arraycopy(state, 1, b, 3, state.length - 1);
            record.write(30);
            record.write(0xFF);
            record.write(b, 0, 29);
        }
        return record.toByteArray();
    }

    // ---- GATT ----

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(newGatt);
        BluetoothGattService message = service(Service.SERVICE_UUID, Service.WRITE_UUID, Service.READ_UUID, shadow);
        BluetoothGattService ota = service(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, Service.OTA_READ_UUID, shadow);
        synchronized (this) {
            gatt = newGatt;
            phone = shadow.getGattCallback();
            readCharacteristic = message.getCharacteristic(Service.READ_UUID);
            otaReadCharacteristic = ota.getCharacteristic(Service.OTA_READ_UUID);
        }
        shadow.addDiscoverableService(message);
        shadow.addDiscoverableService(ota);
        shadow.setGattCallback(new Relay(shadow.getGattCallback()));
        if (answering) {
            // the link comes up a moment after the request, like a real one
            thread.execute(newGatt::connect);
        }
    }

    private static BluetoothGattService service(UUID serviceUuid, UUID writeUuid, UUID readUuid, ShadowBluetoothGatt shadow) {
        BluetoothGattService service = BluetoothGattServiceBuilder.newBuilder().setUuid(serviceUuid)
                .setServiceType(BluetoothGattService.SERVICE_TYPE_PRIMARY).build();
        BluetoothGattCharacteristic write = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(writeUuid)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
                .setPermissions(BluetoothGattCharacteristic.PERMISSION_WRITE).build();
        BluetoothGattCharacteristic read = BluetoothGattCharacteristicBuilder.newBuilder().setUuid(readUuid)
                .setProperties(BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .setPermissions(BluetoothGattCharacteristic.PERMISSION_READ).build();
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        shadow.allowCharacteristicNotification(read);
        return service;
    }

    /**
     * Sits between Robolectric's GATT shadow and the phone's callback: passes each event on from
     * the light's thread, and reads what the phone writes.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Relay(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            thread.execute(() -> target.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            thread.execute(() -> target.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            synchronized (StandInLight.this) {
                mtu = newMtu;
            }
            thread.execute(() -> target.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            thread.execute(() -> target.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!answering) {
                return;
            }
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue().clone();
            thread.execute(() -> {
                target.onCharacteristicWrite(g, characteristic, status);
                onWrite(uuid, value);
            });
        }
    }

    private void onWrite(UUID uuid, byte[] value) {
        if (Service.WRITE_UUID.equals(uuid)) {
            UpperTransportLayer upper = decoder.decode(value);
            if (upper != null) {
                onMessage(upper);
            }
        } else if (Service.OTA_WRITE_UUID.equals(uuid)) {
            onOta(value);
        }
    }

    // ---- messages ----

    protected int manufacturer() {
        return MANUFACTURER;
    }

    protected void onMessage(UpperTransportLayer upper) {
        int cmdId = upper.getCmdId() & 0xff;
        byte[] payload = upper.getPayload();
        if (cmdId == 7) {
            String json;
            synchronized (this) {
                long time = (System.currentTimeMillis() - poweredUpAt) / 1000;
                json = "{\"code\":0,\"payload\":{\"mac\":\"" + getMacAddress() + "\",\"ssid\":\"" + ssid
                        + "\",\"ip\":\"\",\"rssi\":-50,\"time\":" + time + "}}";
            }
            notifyMessage(7, json.getBytes(StandardCharsets.UTF_8));
        } else if (cmdId == 10) {
            int op = payload.length > 0 ? payload[0] & 0xff : 0x81;
            if (op == 0x22) {
                notifyMessage(10, json(timerReply()));
                return;
            } else if (op == 0x11) {
                notifyMessage(10, json(clockReply()));
                return;
            } else if (op == 0xE0 && payload.length > 1 && payload[1] == 0x0C) {
                notifyMessage(10, json(reactionReply()));
                return;
            } else if (op != 0x81) {
                apply(payload);
            }
            notifyMessage(10, stateJson());
        } else if (cmdId == 11) {
            apply(payload);
            notifyMessage(12, stateJson());
        }
    }

    private byte[] stateJson() {
        return json(getState());
    }

    private static byte[] json(byte[] reply) {
        return ("{\"code\":0,\"payload\":\"" + ConvertUtil.byte2HexStr(reply, reply.length) + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 88 bytes: 0x0F, six 14-byte entries (an unused one starts 0x0F), padding, checksum.
     */
    private synchronized byte[] timerReply() {
        byte[] reply = new byte[88];
        reply[0] = 0x0F;
        for (int i = 0; i < 6; i++) {
            reply[1 + i * 14] = 0x0F;
        }
        if (timers != null) {
            System.arraycopy(timers, 0, reply, 1, Math.min(timers.length, 6 * 14));
        }
        checksum(reply);
        return reply;
    }

    /**
     * E0 0C mode switch, padded to 11 bytes.
     */
    private synchronized byte[] reactionReply() {
        return new byte[]{(byte) 0xE0, 0x0C, powerOnReaction[0], powerOnReaction[1], 0, 0, 0, 0, 0, 0, 0};
    }

    /**
     * 0x0F 0x11 0x14 year month day hour minute second weekday 0x00 checksum, from this machine's
     * clock.
     */
    private static byte[] clockReply() {
        Calendar c = Calendar.getInstance();
        byte[] reply = {0x0F, 0x11, 0x14, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND),
                (byte) ((c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1), 0x00, 0};
        checksum(reply);
        return reply;
    }

    /**
     * 0x71 0x23 / 0x71 0x24: power on / off; 0x31 R G B W: colour; 0x61 mode speed: built-in mode;
     * 0x21 entries flag checksum: the timer table, kept as sent.
     */
    private synchronized void apply(byte[] command) {
        receivedCommands.add(command);
        if (command.length == 0) {
            return;
        }
        switch (command[0] & 0xff) {
            case 0x71:
                if (command.length > 1) {
                    state[2] = command[1];
                }
                break;
            case 0x31:
                if (command.length > 4) {
                    System.arraycopy(command, 1, state, 6, 4);
                    state[3] = 0x61;
                }
                break;
            case 0x61:
                if (command.length > 2) {
                    state[3] = command[1];
                    state[5] = command[2];
                }
                break;
            case 0x21:
                timers = Arrays.copyOfRange(command, 1, command.length - 2);
                return;
            case 0xE0:
                // E0 0B mode switch, then padding to 11 bytes
                if (command.length > 3 && command[1] == 0x0B) {
                    powerOnReaction[0] = command[2];
                    powerOnReaction[1] = command[3];
                }
                return;
            default:
                return;
        }
        checksum(state);
    }

    private static void checksum(byte[] bytes) {
        int sum = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            sum += bytes[i] & 0xff;
        }
        bytes[bytes.length - 1] = (byte) sum;
    }

    /**
     * Pushes the current state as a cmd 12 notification, as the light does when it changes.
     */
    public void pushState() {
        thread.execute(() -> notifyMessage(12, stateJson()));
    }

    protected void notifyMessage(int cmdId, byte[] payload) {
        BluetoothGattCharacteristic characteristic;
        int max;
        byte seq;
        synchronized (this) {
            characteristic = readCharacteristic;
            max = Math.min(mtu - 3, bleVersion >= 8 ? 512 : 255);
            seq = (byte) ++notifySeq;
        }
        if (characteristic == null) {
            return;
        }
        UpperTransportLayer upper = UpperTransportLayer.createUpper(false, false, seq, (byte) cmdId, payload);
        Iterable<byte[]> fragments = bleVersion >= 8 ? LowerTransportLayerEncoder.generatorV1(upper, max)
                : LowerTransportLayerEncoder.generator(upper, max);
        for (byte[] fragment : fragments) {
            notifyPhone(characteristic, fragment);
        }
    }

    @SuppressWarnings("deprecation")
    private void notifyPhone(BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback callback;
        synchronized (this) {
            g = gatt;
            callback = phone;
        }
        if (g == null || callback == null || !answering) {
            return;
        }
        // Notifications go out whether or not the phone has written the CCCD descriptor; a BLE
        // peripheral sends them only after the client enables notifications there.
        characteristic.setValue(value);
        callback.onCharacteristicChanged(g, characteristic);
    }

    // ---- firmware update ----

    private void onOta(byte[] frame) {
        int type;
        byte[] payload;
        if (bleVersion >= 8) {
            type = (frame[0] & 0xf0) >> 4;
            int length = ((frame[0] & 0x0f) << 8) | (frame[1] & 0xff);
            payload = new byte[length];
            System.arraycopy(frame, 2, payload, 0, length);
        } else {
            type = frame[0] & 0xff;
            payload = new byte[frame[1] & 0xff];
            System.arraycopy(frame, 2, payload, 0, payload.length);
        }
        if (type == OTAProtocol.TYPE_START) {
            synchronized (this) {
                otaPackets.clear();
            }
            notifyOta(type, 0, new byte[0]);
        } else if (type == OTAProtocol.TYPE_DATA) {
            int index = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
            synchronized (this) {
                otaPackets.put(index, payload);
            }
            notifyOta(type, 0, new byte[]{payload[0], payload[1]});
        } else if (type == OTAProtocol.TYPE_CHECK) {
            byte[] image = assembleImage();
            int crc = ((payload[0] & 0xff) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
            boolean ok = CrcUtils.generateCRC(image, 0) == crc;
            synchronized (this) {
                otaImage = image;
                otaCrcOk = ok;
            }
            notifyOta(type, ok ? 0 : 1, ByteUtil.toBytes(crc));
        }
    }

    /**
     * Each packet is its 2-byte index followed by its data.
     */
    private synchronized byte[] assembleImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> entry : otaPackets.entrySet()) {
            byte[] packet = entry.getValue();
            out.write(packet, 2, packet.length - 2);
        }
        return out.toByteArray();
    }

    private void notifyOta(int type, int status, byte[] data) {
        byte[] payload = new byte[1 + data.length];
        payload[0] = (byte) status;
        System.arraycopy(data, 0, payload, 1, data.length);
        BluetoothGattCharacteristic characteristic;
        synchronized (this) {
            characteristic = otaReadCharacteristic;
        }
        if (characteristic != null) {
            notifyPhone(characteristic, OTAProtocol.create(type, payload));
        }
    }

    /**
     * Drops the link from the light's side.
     */
    public void dropLink() {
        BluetoothGatt g;
        BluetoothGattCallback callback;
        synchronized (this) {
            g = gatt;
            callback = phone;
        }
        if (g != null && callback != null) {
            // The drop is reported with status 0, whereas Android reports a link ended from the
            // remote side with a nonzero status.
            thread.execute(() -> callback.onConnectionStateChange(g, 0, BluetoothProfile.STATE_DISCONNECTED));
        }
    }
}
