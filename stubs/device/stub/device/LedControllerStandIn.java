/*
 * Imitates a networked LED controller inside one process. UDP datagrams go to answerUdp. Each TCP
 * connection gets its own thread in serve, which splits framed input into payloads for handle.
 * Cloud calls through DeviceLink reach the same handle. All three paths therefore read and change
 * one shared state under the object's lock, and a test can inspect that state through the getters.
 * Call start before anything else, because isOnline reports false until running is set.
 */
package stub.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.DeviceLink;

/**
 * Stand-in LED controller: a Wi-Fi light the app can find and drive on this machine, since no
 * real device can be had. It answers discovery and AT commands on UDP (48899), accepts several
 * TCP connections (5577), keeps its state (power, mode, colour, white levels, speed, clock,
 * timers, countdown timers, switch channels, power-on states, symphony settings, custom mode and
 * static colourful tables, firmware version), applies every command it gets and answers each
 * query from that state in the layout the app reads. AT+UPURL updates the firmware to the
 * version its URL names, which AT+LVER then reports. Framed requests (B0 B1 B2 B3 00 01 ver seq
 * len payload sum) are answered framed with the same seq; raw requests raw. A request whose
 * checksum is wrong is dropped.
 * <p>
 * Ports and the bind address are settings: use a loopback address such as 127.0.0.2 and point
 * the app at it (the discovery reply carries it as the device IP). setSilent(true) makes the
 * device accept connections but answer nothing; setCorruptReplies(true) sends replies with a bad
 * checksum.
 * <p>
 * As the cloud stand-in's DeviceLink (CloudServer.setDeviceLink) it takes the commands the cloud
 * passes on for its MAC while it runs, the same as commands over TCP.
 * <p>
 * Run: java stub.device.LedControllerStandIn [bindAddress] [udpPort] [tcpPort]
 */
public class LedControllerStandIn implements DeviceLink {
    private static final byte ON = 0x23;
    private static final byte OFF = 0x24;
    private static final String PROBE = "HF-A11ASSISTHREAD";

    private final String bindAddress;
    private final int udpPort;
    private final int tcpPort;
    private String macAddress = "ACCF23000001";
    private String moduleId = "AK001-ZJ2101";
    private int deviceType = 0x33;
    private int ledVersion = 6;

    // state
    private boolean power = false;
    private int mode = 0x61;
    private int run = 0x23;
    private int speed = 16;
    private int red, green, blue, warm, cool;
    private int config = 0;
    private final boolean[] channels = new boolean[4];
    private final byte[] electrify = {0x0F, 0x0F, 0x0F, 0x0F};
    /** The reaction to power coming back (E0 0B sets, E0 0C reads): mode and switch. */
    private final byte[] powerOnReaction = {0, 0};
    private long clockOffset = 0;
    // the entries of the last timer table (0x21) and countdown table (0x72), as written
    private byte[] timers = new byte[0];
    private byte[] countdowns = new byte[0];
    private String firmware;
    // width, height, IC type, colour order, segment width, segment height
    private final int[] symphony = new int[6];
    private int[] customColors = new int[0];
    private int[] staticColors = new int[0];
    private int staticMode, staticSpeed, staticDirection;
    private final Map<String, String> atSettings = new HashMap<>();

    private volatile boolean silent = false;
    private volatile boolean corruptReplies = false;
    private volatile boolean running = false;
    private DatagramSocket udpSocket;
    private ServerSocket serverSocket;
    private final List<Socket> clients = new ArrayList<>();
    private final List<byte[]> received = new ArrayList<>();

    public LedControllerStandIn(String bindAddress, int udpPort, int tcpPort) {
        this.bindAddress = bindAddress;
        this.udpPort = udpPort;
        this.tcpPort = tcpPort;
        atSettings.put("WMODE", "STA");
        atSettings.put("WSSSID", "");
        atSettings.put("WSKEY", "WPA2PSK,AES,");
        atSettings.put("WAP", "11BGN,LEDnet" + macAddress.substring(6) + ",Auto");
        atSettings.put("WAKEY", "OPEN,NONE");
        atSettings.put("TCPB", "off");
        atSettings.put("TCPPTB", "8806");
        atSettings.put("TCPADDB", "");
        atSettings.put("SOCKB", "NONE");
        atSettings.put("TCPLKB", "off");
        atSettings.put("WSLK", "Disconnected");
        atSettings.put("FVEW", "enable");
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String address = args.length > 0 ? args[0] : "127.0.0.1";
        int udp = args.length > 1 ? Integer.parseInt(args[1]) : 48899;
        int tcp = args.length > 2 ? Integer.parseInt(args[2]) : 5577;
        LedControllerStandIn device = new LedControllerStandIn(address, udp, tcp);
        device.start();
        System.out.println("stand-in LED controller on " + address + " udp " + udp + " tcp " + tcp);
        Thread.currentThread().join();
    }

    // ---- settings ----

    public synchronized LedControllerStandIn setIdentity(String mac, String moduleId, int deviceType, int ledVersion) {
        this.macAddress = mac;
        this.moduleId = moduleId;
        this.deviceType = deviceType;
        this.ledVersion = ledVersion;
        atSettings.put("MACID", mac);
        return this;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setCorruptReplies(boolean corrupt) {
        this.corruptReplies = corrupt;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModuleId() {
        return moduleId;
    }

    // ---- state, for a test to read ----

    public synchronized boolean isPowerOn() {
        return power;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized int getSpeed() {
        return speed;
    }

    public synchronized int[] getColor() {
        return new int[]{red, green, blue};
    }

    public synchronized int[] getWhite() {
        return new int[]{warm, cool};
    }

    public synchronized boolean getChannel(int channel) {
        return channels[channel - 1];
    }

    public synchronized Calendar getClock() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return calendar;
    }

    public synchronized List<byte[]> getReceivedCommands() {
        return new ArrayList<>(received);
    }

    public synchronized int getConnectionCount() {
        return clients.size();
    }

    // ---- life cycle ----

    public void start() throws IOException {
        running = true;
        InetAddress address = InetAddress.getByName(bindAddress);
        udpSocket = new DatagramSocket(new InetSocketAddress(address, udpPort));
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, tcpPort));
        startThread("stand-in udp", this::udpLoop);
        startThread("stand-in tcp", this::acceptLoop);
    }

    public void stop() {
        running = false;
        if (udpSocket != null) {
            udpSocket.close();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    /**
     * Closes every open TCP connection, as a device does when it restarts.
     */
    public void dropConnections() {
        synchronized (clients) {
            for (Socket socket : clients) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
    }

    private static void startThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    // ---- UDP: discovery and AT commands ----

    private void udpLoop() {
        byte[] buffer = new byte[1024];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), packet.getOffset(), packet.getLength());
            String reply = silent ? null : answerUdp(text);
            if (reply != null) {
                byte[] data = reply.getBytes();
                try {
                    udpSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                } catch (IOException ignored) {
                }
            }
        }
    }

    synchronized String answerUdp(String text) {
        if (PROBE.equals(text)) {
            return bindAddress + "," + macAddress + "," + moduleId;
        }
        if (!text.startsWith("AT+")) {
            return null; // "+ok" entering command mode
        }
        String command = text.trim().substring(3);
        if (command.equals("Q")) {
            return null;
        }
        if (command.equals("Z")) {
            return "+ok";
        }
        if (command.startsWith("UPURL=")) {
            // the module fetches the image the URL names and restarts on it
            int start = command.indexOf("version=");
            if (start < 0) {
                return "+ERR=-4";
            }
            start += 8;
            int end = start;
            while (end < command.length() && "&,".indexOf(command.charAt(end)) < 0) {
                end++;
            }
            firmware = command.substring(start, end);
            return "+ok=" + firmware;
        }
        int equals = command.indexOf('=');
        if (equals >= 0) {
            atSettings.put(command.substring(0, equals), command.substring(equals + 1));
            return "+ok";
        }
        switch (command) {
            case "MACID":
                return "+ok=" + macAddress;
            case "LVER":
                return "+ok=" + (firmware != null ? firmware : String.format("%02X", ledVersion) + "_" + moduleId);
            default:
                String value = atSettings.get(command);
                return value == null ? "+ERR=-2" : "+ok=" + value;
        }
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (running) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (clients) {
                clients.add(socket);
            }
            startThread("stand-in connection", () -> serve(socket));
        }
    }

    private void serve(Socket socket) {
        byte[] buffer = new byte[2048];
        byte[] pending = new byte[0];
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                byte[] chunk = Arrays.copyOf(buffer, n);
                if (pending.length > 0 || isFrameStart(chunk)) {
                    pending = concat(pending, chunk);
                    while (pending.length >= 11 && isFrameStart(pending)) {
                        int total = 11 + ((pending[8] & 255) << 8 | pending[9] & 255);
                        if (pending.length < total) {
                            break;
                        }
                        byte[] frame = Arrays.copyOf(pending, total);
                        pending = Arrays.copyOfRange(pending, total, pending.length);
                        if (sum(frame, total - 1) != frame[total - 1]) {
                            continue;
                        }
                        byte[] reply = handle(Arrays.copyOfRange(frame, 10, total - 1));
                        if (reply != null) {
                            send(out, frame(reply, frame[6], frame[7]));
                        }
                    }
                    if (pending.length > 0 && !isFrameStart(pending) && pending.length >= 4) {
                        pending = new byte[0];
                    }
                } else {
                    byte[] reply = handle(chunk);
                    if (reply != null) {
                        send(out, reply);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            synchronized (clients) {
                clients.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void send(OutputStream out, byte[] data) throws IOException {
        if (silent) {
            return;
        }
        if (corruptReplies) {
            data = data.clone();
            data[data.length - 1] ^= 0x5A;
        }
        out.write(data);
        out.flush();
    }

    private static boolean isFrameStart(byte[] data) {
        byte[] magic = {(byte) 0xB0, (byte) 0xB1, (byte) 0xB2, (byte) 0xB3};
        for (int i = 0; i < magic.length && i < data.length; i++) {
            if (data[i] != magic[i]) {
                return false;
            }
        }
        return data.length > 0;
    }

    private static byte[] frame(byte[] payload, byte version, byte seq) {
        byte[] frame = new byte[11 + payload.length];
        frame[0] = (byte) 0xB0;
        frame[1] = (byte) 0xB1;
        frame[2] = (byte) 0xB2;
        frame[3] = (byte) 0xB3;
        frame[4] = 0x00;
        frame[5] = 0x01;
        frame[6] = version;
        frame[7] = seq;
        frame[8] = (byte) (payload.length >> 8);
        frame[9] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 10, payload.length);
        frame[frame.length - 1] = sum(frame, frame.length - 1);
        return frame;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte sum(byte[] data, int length) {
        int s = 0;
        for (int i = 0; i < length; i++) {
            s += data[i];
        }
        return (byte) s;
    }

    private static byte[] withSum(byte[] data) {
        data[data.length - 1] = sum(data, data.length - 1);
        return data;
    }

    private static boolean isSwitchType(int type) {
        return type == 25 || type == 151 || type == 147 || type == 148 || type == 149 || type == 150 || type == 11;
    }

    // ---- commands ----

    /**
     * Applies one payload and returns the reply payload, or null when the command has none.
     */
    synchronized byte[] handle(byte[] p) {
        if (p.length > 1 && (p[0] & 255) == 0xE0) {
            // E0 0B mode switch, then padding to 11 bytes; E0 0C reads them back in 11 bytes. No checksum.
            if (p[1] == 0x0B && p.length > 3) {
                powerOnReaction[0] = p[2];
                powerOnReaction[1] = p[3];
            }
            return p[1] == 0x0C ? new byte[]{(byte) 0xE0, 0x0C, powerOnReaction[0], powerOnReaction[1], 0, 0, 0, 0, 0, 0, 0} : null;
        }
        if (p.length < 2 || sum(p, p.length - 1) != p[p.length - 1]) {
            return null;
        }
        received.add(p);
        int op = p[0] & 255;
        switch (op) {
            case 0x81:
                return stateReply();
            case 0x11:
                return clockReply();
            case 0x10:
                setClock(p);
                return null;
            case 0x22:
                return timerReply(timers, timerReplyLength());
            case 0x26:
                return timerReply(timers, 56);
            case 0x27:
                return timerReply(countdowns, 100);
            case 0x2E:
            case 0x2F:
                return electrifyReply();
            case 0x68:
                System.arraycopy(p, 1, electrify, 0, 4);
                return null;
            case 0x21:
                timers = Arrays.copyOfRange(p, 1, p.length - 2);
                return null;
            case 0x71:
            case 0x72:
                if (p.length > 5) {
                    // 0x72 with a table: the countdown timers
                    countdowns = Arrays.copyOfRange(p, 1, p.length - 2);
                } else {
                    power = p[1] == ON;
                }
                return null;
            case 0x63:
                return symphonyReply();
            case 0x64:
                if (p.length >= 11) {
                    int[] v = {(p[1] & 255) << 8 | p[2] & 255, (p[3] & 255) << 8 | p[4] & 255, p[5] & 255, p[6] & 255, p[7] & 255, p[8] & 255};
                    System.arraycopy(v, 0, symphony, 0, 6);
                }
                return null;
            case 0x6A:
                if (p.length > 8) {
                    applyCustomMode(p);
                }
                return null;
            case 0x59:
                applyStaticColorful(p);
                return null;
            case 0x70:
                if (p[1] >= 1 && p[1] <= 4) {
                    channels[p[1] - 1] = p[2] == ON;
                    power = channels[0] || channels[1] || channels[2] || channels[3];
                }
                return null;
            case 0x31:
                applyColor(p);
                return null;
            case 0x35:
                warm = p[1] & 255;
                cool = p[2] & 255;
                power = p[3] == ON;
                mode = 0x61;
                return null;
            case 0x61:
                mode = p[1] & 255;
                speed = p[2] & 255;
                return null;
            case 0x38:
                mode = p[1] & 255;
                speed = p[2] & 255;
                return null;
            case 0x33:
                config = (config & 0xF0) | (p[1] & 0x0F);
                return null;
            case 0x3B:
                applyColorCommand(p);
                return null;
            default:
                return null;
        }
    }

    private void applyColor(byte[] p) {
        int select = p.length == 9 ? p[6] & 255 : p[5] & 255;
        if (select != 0x0F) {
            red = p[1] & 255;
            green = p[2] & 255;
            blue = p[3] & 255;
        }
        if (select != 0xF0) {
            warm = p[4] & 255;
            if (p.length == 9) {
                cool = p[5] & 255;
            }
        }
        mode = 0x61;
    }

    /**
     * 0x3B: code hue/saturation (hue << 7 | saturation) value ...: 0xA1 HSV colour, 0x23/0x24
     * power, 0x25 toggle, 0xB1/0xC4 brightness percent in byte 5.
     */
    private void applyColorCommand(byte[] p) {
        int code = p[1] & 255;
        if (code == 0x23 || code == 0x24) {
            power = code == 0x23;
        } else if (code == 0x25) {
            power = !power;
        } else if (code == 0xA1 && p.length >= 5) {
            int hs = (p[2] & 255) << 8 | p[3] & 255;
            int rgb = hsvToRgb(hs >> 7, (hs & 0x7F) / 100f, (p[4] & 255) / 100f);
            red = rgb >> 16 & 255;
            green = rgb >> 8 & 255;
            blue = rgb & 255;
            mode = 0x61;
        } else if ((code == 0xB1 || code == 0xC4) && p.length >= 6) {
            int percent = p[5] & 255;
            int max = Math.max(red, Math.max(green, blue));
            if (max > 0) {
                red = red * percent * 255 / 100 / max;
                green = green * percent * 255 / 100 / max;
                blue = blue * percent * 255 / 100 / max;
            }
        }
    }

    private static int hsvToRgb(float hue, float saturation, float value) {
        float c = value * saturation;
        float x = c * (1 - Math.abs((hue / 60f) % 2 - 1));
        float m = value - c;
        float r, g, b;
        if (hue < 60) { r = c; g = x; b = 0; }
        else if (hue < 120) { r = x; g = c; b = 0; }
        else if (hue < 180) { r = 0; g = c; b = x; }
        else if (hue < 240) { r = 0; g = x; b = c; }
        else if (hue < 300) { r = x; g = 0; b = c; }
        else { r = c; g = 0; b = x; }
        return Math.round((r + m) * 255) << 16 | Math.round((g + m) * 255) << 8 | Math.round((b + m) * 255);
    }

    /**
     * 0x81 type power mode run speed red green blue warm version cool config checksum. A switch
     * carries its channel states where a lamp carries red, green, blue, warm.
     */
    private byte[] stateReply() {
        byte[] s = new byte[14];
        s[0] = (byte) 0x81;
        s[1] = (byte) deviceType;
        s[2] = power ? ON : OFF;
        s[3] = (byte) mode;
        s[4] = (byte) run;
        s[5] = (byte) speed;
        if (isSwitchType(deviceType)) {
            for (int i = 0; i < 4; i++) {
                s[6 + i] = channels[i] ? ON : OFF;
            }
        } else {
            s[6] = (byte) red;
            s[7] = (byte) green;
            s[8] = (byte) blue;
            s[9] = (byte) warm;
        }
        s[10] = (byte) ledVersion;
        s[11] = (byte) cool;
        s[12] = (byte) config;
        return withSum(s);
    }

    private byte[] clockReply() {
        Calendar c = getClock();
        int dayOfWeek = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        return withSum(new byte[]{0x0F, 0x11, 0x14, (byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY), (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.SECOND), (byte) dayOfWeek, 0x00, 0});
    }

    /**
     * 0x10 0x14 year month day hour minute second weekday 0x00 flag checksum.
     */
    private void setClock(byte[] p) {
        if (p.length < 9) {
            return;
        }
        Calendar c = Calendar.getInstance();
        c.set(2000 + (p[2] & 255), (p[3] & 255) - 1, p[4] & 255, p[5] & 255, p[6] & 255, p[7] & 255);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    /**
     * The length the app's timer query (0x22) reads for this type: 1 + 6 entries + 3, entries of
     * 15 bytes for the ceiling lamps and 0x25, 0x10, 0x1a, 0x1d, 17 for 0x18, 16 for switches and
     * 14 for the rest; 4 entries of 14 + 2 for 0xd1.
     */
    private int timerReplyLength() {
        switch (deviceType) {
            case 7: case 14: case 30: case 41: case 53: case 59: case 0x25: case 0x10: case 0x1a: case 0x1d:
                return 94;
            case 0x18:
                return 106;
            case 0xd1:
                return 58;
            default:
                return isSwitchType(deviceType) ? 100 : 88;
        }
    }

    /**
     * 0x0F, the table's entries as written, zeros up to the length, checksum. Nothing is fitted to
     * the reader's entry size: a table written in other entries is read back shifted.
     */
    private static byte[] timerReply(byte[] table, int length) {
        byte[] r = new byte[length];
        r[0] = 0x0F;
        System.arraycopy(table, 0, r, 1, Math.min(table.length, length - 2));
        return withSum(r);
    }

    private byte[] electrifyReply() {
        return withSum(new byte[]{0x0F, 0x2E, electrify[0], electrify[1], electrify[2], electrify[3], 0});
    }

    // ---- cloud link ----

    @Override
    public boolean isOnline(String mac) {
        return running && macAddress.equalsIgnoreCase(mac);
    }

    @Override
    public boolean send(String mac, String hexData) {
        if (!isOnline(mac)) {
            return false;
        }
        handle(fromHex(hexData));
        return true;
    }

    @Override
    public String request(String mac, String hexData, int responseCount) {
        byte[] reply = isOnline(mac) && !silent ? handle(fromHex(hexData)) : null;
        if (reply == null || reply.length < responseCount) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < responseCount; i++) {
            hex.append(String.format("%02X", reply[i] & 255));
        }
        return hex.toString();
    }

    private static byte[] fromHex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * 0x0F 0x63 width(2) height(2) IC type, colour order, segment width, segment height, checksum;
     * the two-byte values high byte first, as 0x64 sets them.
     */
    private byte[] symphonyReply() {
        int[] v = symphony;
        return withSum(new byte[]{0x0F, 0x63, (byte) (v[0] >> 8), (byte) v[0], (byte) (v[1] >> 8), (byte) v[1],
                (byte) v[2], (byte) v[3], (byte) v[4], (byte) v[5], 0});
    }

    /**
     * 0x6A, two setting bytes, then R G B of each colour, flag, checksum: the custom mode runs
     * (mode 0x60) with these colours.
     */
    private void applyCustomMode(byte[] p) {
        customColors = new int[(p.length - 5) / 3];
        for (int i = 0; i < customColors.length; i++) {
            customColors[i] = (p[3 + i * 3] & 255) << 16 | (p[4 + i * 3] & 255) << 8 | p[5 + i * 3] & 255;
        }
        mode = 0x60;
        power = true;
    }

    /**
     * 0x59 length(2) R G B of each point, point count(2) mode speed direction checksum.
     */
    private void applyStaticColorful(byte[] p) {
        if (p.length < 9) {
            return;
        }
        int points = (p[p.length - 6] & 255) << 8 | p[p.length - 5] & 255;
        staticColors = new int[Math.min(points, (p.length - 9) / 3)];
        for (int i = 0; i < staticColors.length; i++) {
            staticColors[i] = (p[3 + i * 3] & 255) << 16 | (p[4 + i * 3] & 255) << 8 | p[5 + i * 3] & 255;
        }
        staticMode = p[p.length - 4] & 255;
        staticSpeed = p[p.length - 3] & 255;
        staticDirection = p[p.length - 2] & 255;
        power = true;
    }
}
