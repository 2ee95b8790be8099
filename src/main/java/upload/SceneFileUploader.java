package upload;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.ControllerClient;
import com.welrerio.wifi.COMM.LedCommandClient;
import com.welrerio.wifi.COMM.Protocol.ProtocolCommands;
import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * Writes a scene picture into one of the device's ten scene slots, over the device's local command
 * connection (TCP 5577, the path the scene screens use for their 0x53 frames and 0x56/0x57 slot
 * commands). The layout is plain and chunked, one request per packet; the device answers each
 * packet, and a packet left unanswered for 3000 ms fails the upload:
 * <pre>
 *   header  0x54, slot, scene id (10 bytes), width (2 bytes), height (2 bytes), checksum
 *   row     0x55, row index (2 bytes), R G B of every pixel of the row (3 x width bytes), checksum
 * </pre>
 * Numbers are high byte first. The scene id is the one the slot list reports back (at most 10 bytes,
 * padded with 0xFF); one row packet follows per picture row, top to bottom, and the checksum is
 * ProtocolCommands.checksum over every byte before it. The device keeps the scene once the last
 * row has arrived. Listener calls come on the main thread: progress runs 0..100 over the rows, and
 * onFailure gets the slot, so the caller can clear it or try it again. cancel stops after the
 * packet in flight and reports nothing.
 */
public class SceneFileUploader extends Thread {
    private static final int HEADER = 0x54;
    private static final int ROW = 0x55;
    private static final int ID_LENGTH = 10;
    private static final int PORT = 5577;
    private static final int TIMEOUT = 3000;

    public interface Listener {
        void onSuccess();

        void onFailure(int slot);

        void onProgress(int progress);
    }

    private final Bitmap bitmap;
    private final int slot;
    private final byte[] sceneId;
    private final BaseDeviceInfo device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private volatile boolean cancelled;

    public SceneFileUploader(Bitmap bitmap, int slot, byte[] sceneId, BaseDeviceInfo device) {
        this.bitmap = bitmap;
        this.slot = slot;
        this.sceneId = sceneId;
        this.device = device;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        ControllerClient controllerClient = ConnectionManager.getCurrent().getClient(device);
        LedCommandClient client = controllerClient != null
                ? new LedCommandClient(controllerClient.getIp(), controllerClient)
                : new LedCommandClient(device.getIpAddress());
        try {
            if (!client.isConnectedTo(PORT, TIMEOUT)) {
                throw new Exception("device not reachable");
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            client.requestWithTimeout(buildHeader(width, height), TIMEOUT);
            int[] pixels = new int[width];
            int progress = 0;
            for (int row = 0; row < height; row++) {
                if (cancelled) {
                    return;
                }
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                client.requestWithTimeout(buildRow(row, pixels), TIMEOUT);
                int done = (row + 1) * 100 / height;
                if (done != progress) {
                    progress = done;
                    post(() -> listener.onProgress(done));
                }
            }
            post(() -> listener.onSuccess());
        } catch (Exception e) {
            if (!cancelled) {
                post(() -> listener.onFailure(slot));
            }
        } finally {
            client.release();
        }
    }

    private byte[] buildHeader(int width, int height) {
        byte[] packet = new byte[2 + ID_LENGTH + 4 + 1];
        packet[0] = (byte) HEADER;
        packet[1] = (byte) slot;
        for (int i = 0; i < ID_LENGTH; i++) {
            packet[2 + i] = i < sceneId.length ? sceneId[i] : (byte) 0xFF;
        }
        int pos = 2 + ID_LENGTH;
        packet[pos++] = (byte) (width >> 8);
        packet[pos++] = (byte) width;
        packet[pos++] = (byte) (height >> 8);
        packet[pos++] = (byte) height;
        packet[pos] = ProtocolCommands.checksum(packet, pos);
        return packet;
    }

    private static byte[] buildRow(int row, int[] pixels) {
        byte[] packet = new byte[3 + pixels.length * 3 + 1];
        packet[0] = (byte) ROW;
        packet[1] = (byte) (row >> 8);
        packet[2] = (byte) row;
        int pos = 3;
        for (int color : pixels) {
            packet[pos++] = (byte) Color.red(color);
            packet[pos++] = (byte) Color.green(color);
            packet[pos++] = (byte) Color.blue(color);
        }
        packet[pos] = ProtocolCommands.checksum(packet, pos);
        return packet;
    }

    private void post(Runnable call) {
        if (listener != null) {
            handler.post(call);
        }
    }
}
