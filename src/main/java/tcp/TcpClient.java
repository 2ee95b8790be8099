package tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A TCP connection to a device. The socket exists from construction, so it can be bound to a
 * network before connect(). connect() blocks; then a reader thread hands every chunk to
 * onReceived(data, length). States: 1 connection dropped, 2 connect failed, 3 connected. After
 * close() no callback is made.
 */
public abstract class TcpClient {
    public static final int STATE_CLOSED = 1;
    public static final int STATE_FAILED = 2;
    public static final int STATE_CONNECTED = 3;

    private final String host;
    private final int port;
    private final Socket socket = new Socket();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private volatile boolean closed = false;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public abstract void onStateChanged(int state);

    public abstract void onReceived(byte[] data, int length);

    public Socket getSocket() {
        return this.socket;
    }

    public boolean connect() {
        try {
            socket.connect(new InetSocketAddress(host, port), 5000);
        } catch (IOException e) {
            if (!closed) {
                onStateChanged(STATE_FAILED);
            }
            return false;
        }
        Thread reader = new Thread(this::readLoop, "TcpClient " + host + ":" + port);
        reader.setDaemon(true);
        reader.start();
        onStateChanged(STATE_CONNECTED);
        return true;
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] chunk = new byte[n];
                System.arraycopy(buffer, 0, chunk, 0, n);
                onReceived(chunk, n);
            }
        } catch (IOException e) {
            // the connection ended
        }
        if (!closed) {
            onStateChanged(STATE_CLOSED);
        }
    }

    /**
     * Writes on the calling thread; false when the write failed.
     */
    public boolean write(byte[] data) {
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (this) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException | NullPointerException e) {
            return false;
        }
    }

    public boolean sendDirect(byte[] data) {
        return write(data);
    }

    /**
     * Queues the write on the writer thread, so it may be called from the main thread.
     */
    public void writeAsync(byte[] data) {
        if (!closed) {
            writer.execute(() -> write(data));
        }
    }

    public void send(byte[] data) {
        writeAsync(data);
    }

    public void close() {
        closed = true;
        writer.shutdown();
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
