package standin.cloud;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the app's cloud REST service (the real one cannot be reached from here). It listens
 * on 127.0.0.1 and answers the paths of WelrerioService / PictureService under "/app/" with the
 * app's JSON envelope {"code","msg","data"}, keeping everything in memory: accounts (register,
 * log in, change password, change region), sessions (a token per login that expires), devices
 * bound to accounts, groups, scenes with their actions and images, built-in scene icons, nations,
 * an app version table and a firmware table for update checks, and MQTT login info pointing at a
 * local broker. Commands (sendRequestCommand / sendCommandBatch / manipulationGroup) go to the
 * DeviceLink set by the device stand-in. A call without a valid token gets code 401; a wrong
 * password gets code 10002.
 *
 * Plain http and TLS are served on the same port (the app sends calls marked "https:true" over
 * https to the same host and port); the certificate is made at start with the JDK's keytool and
 * getTrustStore() gives a PKCS12 trust store for it (password "changeit").
 *
 * Point the app at it by storing a LoginResponse whose webApi is getWebApi() (App.restoreServerUrl
 * reads it at start), or by setting ServerUrls.apiBaseUrl to getBaseUrl() before the first call.
 * Run alone: java standin.cloud.CloudServer [port [mqttHost mqttPort]].
 */
public class CloudServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String STORE_PASSWORD = "changeit";

    private final Gson gson = new Gson();
    private final String mqttHost;
    private final int mqttPort;
    private ServerSocket serverSocket;
    private SSLSocketFactory tlsFactory;
    private File trustStore;
    private volatile DeviceLink deviceLink;
    private volatile long tokenLifetimeMillis = 24L * 3600 * 1000;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> nations = new LinkedHashMap<>();
    private final Map<String, JsonObject> appVersions = new HashMap<>();
    private final Map<Integer, JsonObject> firmwares = new HashMap<>();
    private final Map<String, JsonObject> upgrades = new HashMap<>();
    private final Map<String, byte[]> icons = new LinkedHashMap<>();

    public CloudServer(String mqttHost, int mqttPort) {
        this.mqttHost = mqttHost;
        this.mqttPort = mqttPort;
        addNation("US", "America", "North and South America", "US", "CA", "MX", "BR", "AR");
        addNation("EU", "Europe", "Europe, Africa and the Middle East", "DE", "FR", "GB", "IT", "ES", "NL", "PL");
        addNation("CN", "Asia", "Asia and Oceania", "CN", "JP", "KR", "AU", "SG");
        for (Color color : new Color[]{Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE}) {
            byte[] png = squarePng(color);
            icons.put(md5(png), png);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CloudServer server = new CloudServer(args.length > 2 ? args[1] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 1883);
        server.start(port);
        System.out.println("cloud stand-in at " + server.getBaseUrl() + " (trust store " + server.getTrustStore() + ")");
    }

    // ---- set-up -------------------------------------------------------------------------------

    /** Listens on 127.0.0.1:port (0 = a free port). */
    public synchronized void start(int port) throws Exception {
        tlsFactory = makeTls();
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "cloud-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** The value for LoginResponse.webApi (host, port and path, no scheme). */
    public String getWebApi() {
        return "127.0.0.1:" + getPort() + "/app";
    }

    /** The value for ServerUrls.apiBaseUrl. */
    public String getBaseUrl() {
        return "http://" + getWebApi() + "/";
    }

    public File getTrustStore() {
        return trustStore;
    }

    public void setDeviceLink(DeviceLink link) {
        this.deviceLink = link;
    }

    public void setTokenLifetime(long millis) {
        this.tokenLifetimeMillis = millis;
    }

    /** Sets the newest app build for fromApp (status 1 update, 2 update with tip, 9 forced). */
    public synchronized void setAppVersion(String fromApp, int buildVersion, String version, int status, String content) {
        JsonObject row = new JsonObject();
        row.addProperty("buildVersion", buildVersion);
        row.addProperty("version", version);
        row.addProperty("fromApp", fromApp);
        row.addProperty("systemType", "Android");
        row.addProperty("status", status);
        row.addProperty("content", content);
        appVersions.put(fromApp, row);
    }

    /** Sets the newest firmware for a device type. */
    public synchronized void setFirmware(int deviceType, int firmwareVerNum, String firmwareVerStr, String content) {
        JsonObject row = new JsonObject();
        row.addProperty("firmwareVerNum", firmwareVerNum);
        row.addProperty("firmwareVerStr", firmwareVerStr);
        row.addProperty("content", content);
        firmwares.put(deviceType, row);
    }

    private void addNation(String code, String name, String description, String... countries) {
        JsonObject nation = new JsonObject();
        nation.addProperty("serverCode", code);
        nation.addProperty("serverName", name);
        nation.addProperty("description", description);
        JsonObject recommend = new JsonObject();
        recommend.add("nationCodes", gson.toJsonTree(countries));
        nation.add("recommend", recommend);
        nations.put(code, nation);
    }

    // ---- state --------------------------------------------------------------------------------

    private static class Account {
        String userID;
        String password;
        final String uniID = UUID.randomUUID().toString();
        String serverCode;
        String googleAuthCode;
        String alexaState;
        boolean alexaLinked;
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, JsonObject> groups = new LinkedHashMap<>();
        final Map<String, JsonObject> scenes = new LinkedHashMap<>();
        final Map<String, byte[]> sceneImages = new HashMap<>();
    }

    private static class Session {
        Account account;
        long expiresAt;
    }

    private static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }

        String host() {
            String host = headers.get("host");
            return host == null ? "127.0.0.1" : host;
        }
    }

    // ---- endpoints ----------------------------------------------------------------------------

    private synchronized Object handle(String name, Request req) {
        switch (name) {
            case "login":
                return login(req);
            case "registerUser":
                return register(req.json());
            case "forgetPassword":
                return accounts.containsKey(key(str(req.json(), "userID")));
            case "loadNation":
                return new ArrayList<>(nations.values());
            case "versionComparison":
                return compareAppVersion(req.json());
            default:
                return handleSignedIn(name, req, account(req));
        }
    }

    private Object handleSignedIn(String name, Request req, Account account) {
        JsonObject body;
        switch (name) {
            case "updatePassword":
                body = req.json();
                if (!str(body, "oldPassword").equals(account.password)) {
                    throw new Fail(10002, "Wrong password");
                }
                account.password = str(body, "newPassword");
                return true;
            case "change/server":
                String serverCode = str(req.json(), "serverCode");
                if (!nations.containsKey(serverCode)) {
                    return false;
                }
                account.serverCode = serverCode;
                return true;
            case "mqtt/info":
                JsonObject info = new JsonObject();
                info.addProperty("mqttServer", mqttHost + ":" + mqttPort);
                info.addProperty("mqttName", account.uniID);
                info.addProperty("mqttPassword", req.headers.get("token"));
                info.addProperty("topicUuid", account.uniID);
                info.addProperty("ssl", false);
                return info;
            case "bindToGoogle":
            case "bindToAlexa":
            case "linkToAlexa":
            case "unlinkToAlexa":
                return link(name, account, req.json());
            case "getMyBindDevicesAndState":
                List<JsonObject> devices = new ArrayList<>();
                for (JsonObject device : account.devices.values()) {
                    devices.add(withState(device));
                }
                return devices;
            case "getOneDeviceAndState":
                return withState(device(account, req.query.get("macAddress")));
            case "bindToMeWithModel":
            case "bindToMeWithModelAES":
                return bind(account, req.json());
            case "removeDevice":
                return account.devices.remove(device(account, req.query.get("macAddress")).get("macAddress").getAsString()) != null;
            case "getBindedUserListByMacAddress":
                return boundUsers(device(account, req.query.get("macAddress")).get("macAddress").getAsString());
            case "removeBindedUserItem":
                return unbindUser(device(account, req.query.get("macAddress")), req.query.get("bindedUniID"));
            case "shareDevice":
                return share(account, req.json());
            case "closeRemoteController":
                String mac = device(account, req.query.get("macAddress")).get("macAddress").getAsString();
                for (Account other : accounts.values()) {
                    other.devices.remove(mac);
                }
                return true;
            case "resetedSocketSuccess":
            case "upgradeSuccess":
                return finishUpgrade(req.query.get("uniID"), null);
            case "reportError":
                body = req.json();
                return finishUpgrade(str(body, "uniID"), str(body, "errorMessage"));
            case "postUpdateDeviceName":
                for (JsonElement item : array(req.json(), "devices")) {
                    JsonObject nameInfo = item.getAsJsonObject();
                    device(account, str(nameInfo, "macAddress")).addProperty("deviceName", str(nameInfo, "deviceName"));
                }
                return true;
            case "checkNewVer":
                return checkFirmware(req.json());
            case "genCheckCode":
                return genCheckCode(req.json());
            case "sendRequestCommand":
                return sendRequest(account, req.json());
            case "sendCommandBatch":
                return sendBatch(account, req.json());
            case "manipulationGroup":
                return manipulateGroup(account, req.json());
            case "manipulationScene":
                return runScene(account, req.json());
            case "loadScene":
                return new ArrayList<>(account.scenes.values());
            case "loadSceneById":
                return scene(account, req.query.get("sceneUniId"));
            case "saveScene":
                return saveScene(account, req.json());
            case "deleteScene":
                String sceneUniId = scene(account, req.query.get("sceneUniId")).get("sceneUniId").getAsString();
                account.scenes.remove(sceneUniId);
                account.sceneImages.remove(sceneUniId);
                return sceneUniId;
            case "saveSceneItems":
                body = req.json();
                return saveSceneItems(scene(account, str(body, "sceneUniId")), array(body, "sceneItems"), array(body, "deleteSceneItems"));
            case "deleteSceneItems":
                return deleteSceneItem(account, req.query.get("sceneItemUniId"));
            case "batchDeleteSceneItems":
                List<String> deleted = new ArrayList<>();
                for (JsonElement id : array(req.json(), "sceneItemUniIds")) {
                    deleted.add(deleteSceneItem(account, id.getAsString()));
                }
                return deleted;
            case "loadSceneIcon":
                List<JsonObject> list = new ArrayList<>();
                for (String md5 : icons.keySet()) {
                    JsonObject icon = new JsonObject();
                    icon.addProperty("iconMd5", md5);
                    list.add(icon);
                }
                return list;
            case "downloadSceneIcon":
                byte[] icon = icons.get(req.query.get("iconMd5"));
                if (icon == null) {
                    throw new Fail(10020, "No such icon");
                }
                return icon;
            case "downloadSceneImg":
                byte[] image = account.sceneImages.get(scene(account, req.query.get("sceneUniId")).get("sceneUniId").getAsString());
                if (image == null) {
                    throw new Fail(10021, "The scene has no image");
                }
                return image;
            case "uploadSceneImg":
                return uploadSceneImage(account, req);
            case "getUserGroupList":
                return new ArrayList<>(account.groups.values());
            case "addUserGroup":
                body = req.json();
                JsonObject group = new JsonObject();
                group.addProperty("uniID", UUID.randomUUID().toString());
                group.addProperty("groupName", str(body, "groupName"));
                group.addProperty("expanded", body.has("expanded") && body.get("expanded").getAsBoolean());
                group.addProperty("recDate", now());
                group.add("userGroupDevices", new JsonArray());
                addGroupDevices(account, group, array(body, "addGroupDevices"));
                account.groups.put(group.get("uniID").getAsString(), group);
                return group;
            case "updateGroupAndDevices":
                body = req.json();
                group = group(account, str(body, "groupUniID"));
                if (body.has("groupName") && !body.get("groupName").isJsonNull()) {
                    group.addProperty("groupName", str(body, "groupName"));
                }
                JsonArray drop = array(body, "deleteGroupDevices");
                JsonArray kept = new JsonArray();
                for (JsonElement member : group.getAsJsonArray("userGroupDevices")) {
                    if (!drop.contains(member.getAsJsonObject().get("macAddress"))) {
                        kept.add(member);
                    }
                }
                group.add("userGroupDevices", kept);
                addGroupDevices(account, group, array(body, "addGroupDevices"));
                return group;
            case "deleteUserGroup":
                return account.groups.remove(group(account, req.query.get("groupUniID")).get("uniID").getAsString()) != null;
            case "batchGroupScene":
                return batchGroupScene(account, req.json());
            default:
                throw new Fail(404, "Unknown request " + name);
        }
    }

    private JsonObject login(Request req) {
        JsonObject body = req.json();
        Account account = accounts.get(key(str(body, "userID")));
        if (account == null) {
            throw new Fail(10001, "The account is not registered");
        }
        if (!account.password.equals(str(body, "password"))) {
            throw new Fail(10002, "Wrong password");
        }
        Session session = new Session();
        session.account = account;
        session.expiresAt = System.currentTimeMillis() + tokenLifetimeMillis;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, session);

        String host = req.host();
        String hostName = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
        JsonObject login = new JsonObject();
        login.addProperty("userUniID", account.uniID);
        login.addProperty("userName", account.userID);
        login.addProperty("userEmail", account.userID);
        login.addProperty("serverCode", account.serverCode);
        login.addProperty("serverName", str(nations.get(account.serverCode), "serverName"));
        login.addProperty("webApi", host + "/app");
        login.addProperty("webPathOta", "http://" + host + "/app/ota");
        login.addProperty("tcpServerBulb", "TCP,8815," + hostName);
        login.addProperty("tcpServerController", "TCP,8816," + hostName);
        login.addProperty("tcpServerBulbOld", "TCP,8805," + hostName);
        login.addProperty("tcpServerControllerOld", "TCP,8806," + hostName);
        login.addProperty("token", token);
        return login;
    }

    private JsonObject register(JsonObject body) {
        String userID = str(body, "userID");
        String password = str(body, "password");
        if (userID.isEmpty() || password.isEmpty()) {
            throw new Fail(10004, "Account and password are required");
        }
        if (accounts.containsKey(key(userID))) {
            throw new Fail(10003, "The account already exists");
        }
        String serverCode = str(body, "serverCode");
        if (!nations.containsKey(serverCode)) {
            throw new Fail(10005, "Unknown region " + serverCode);
        }
        Account account = new Account();
        account.userID = userID;
        account.password = password;
        account.serverCode = serverCode;
        accounts.put(key(userID), account);
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", userID);
        return reply;
    }

    /**
     * Account linking. bindToGoogle gives the account a fresh authorization code for the Google app;
     * bindToAlexa tells whether the account is linked to the Alexa skill and opens a new linking
     * state (no Amazon pages here: the links are empty); linkToAlexa links it with the
     * authorization code the skill handed back, unlinkToAlexa unlinks it (false when not linked).
     */
    private Object link(String name, Account account, JsonObject body) {
        switch (name) {
            case "bindToGoogle":
                account.googleAuthCode = UUID.randomUUID().toString().replace("-", "");
                return account.googleAuthCode;
            case "bindToAlexa":
                account.alexaState = UUID.randomUUID().toString().replace("-", "");
                JsonObject reply = new JsonObject();
                reply.addProperty("bind", account.alexaLinked);
                reply.addProperty("skillName", "Welrerio");
                reply.addProperty("state", account.alexaState);
                reply.addProperty("appLinkUrl", "");
                reply.addProperty("webLinkUrl", "");
                return reply;
            case "linkToAlexa":
                if (str(body, "code").isEmpty()) {
                    throw new Fail(10030, "No authorization code");
                }
                account.alexaLinked = true;
                return true;
            default:
                boolean wasLinked = account.alexaLinked;
                account.alexaLinked = false;
                return wasLinked;
        }
    }

    /** Whether the account userID is linked to the Alexa skill. */
    public synchronized boolean isAlexaLinked(String userID) {
        Account account = accounts.get(key(userID));
        return account != null && account.alexaLinked;
    }

    /** The session of the request's token; 401 when it is missing, unknown or expired. */
    private Account account(Request req) {
        String token = req.headers.get("token");
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            throw new Fail(401, "Please log in");
        }
        if (session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            throw new Fail(401, "The login has expired, please log in again");
        }
        return session.account;
    }

    private Object compareAppVersion(JsonObject body) {
        JsonObject latest = appVersions.get(str(body, "fromApp"));
        JsonObject reply = new JsonObject();
        if (latest != null && latest.get("buildVersion").getAsInt() > intOf(body, "buildVersion")) {
            reply.addProperty("status", latest.get("status").getAsInt());
            reply.addProperty("content", latest.get("content").getAsString());
            JsonObject data = latest.deepCopy();
            data.remove("status");
            data.remove("content");
            reply.add("data", data);
        } else {
            reply.addProperty("status", 0);
            reply.addProperty("content", "");
            reply.add("data", body);
        }
        return reply;
    }

    private JsonObject device(Account account, String mac) {
        JsonObject device = mac == null ? null : account.devices.get(mac.toUpperCase(Locale.ROOT));
        if (device == null) {
            throw new Fail(10010, "The device is not bound to this account");
        }
        return device;
    }

    private JsonObject withState(JsonObject device) {
        JsonObject copy = device.deepCopy();
        DeviceLink link = deviceLink;
        copy.addProperty("isOnline", link != null && link.isOnline(device.get("macAddress").getAsString()));
        return copy;
    }

    private boolean bind(Account account, JsonObject body) {
        JsonObject module = body.getAsJsonObject("module");
        String mac = str(module, "macAddress").toUpperCase(Locale.ROOT);
        if (mac.isEmpty()) {
            throw new Fail(10013, "No device given");
        }
        JsonObject device = module.deepCopy();
        device.addProperty("macAddress", mac);
        if (!str(body, "moduleFriendlyName").isEmpty()) {
            device.addProperty("deviceName", str(body, "moduleFriendlyName"));
        }
        device.addProperty("bindedUniID", UUID.randomUUID().toString());
        account.devices.put(mac, device);
        return true;
    }

    private List<JsonObject> boundUsers(String mac) {
        List<JsonObject> users = new ArrayList<>();
        for (Account other : accounts.values()) {
            JsonObject device = other.devices.get(mac);
            if (device != null) {
                JsonObject user = new JsonObject();
                user.addProperty("userName", other.userID);
                user.addProperty("bindedUniID", device.get("bindedUniID").getAsString());
                users.add(user);
            }
        }
        return users;
    }

    private boolean unbindUser(JsonObject device, String bindedUniID) {
        String mac = device.get("macAddress").getAsString();
        for (Account other : accounts.values()) {
            JsonObject bound = other.devices.get(mac);
            if (bound != null && bound.get("bindedUniID").getAsString().equals(bindedUniID)) {
                other.devices.remove(mac);
                return true;
            }
        }
        throw new Fail(10014, "No such binding");
    }

    private boolean share(Account account, JsonObject body) {
        JsonObject device = device(account, str(body, "macAddress"));
        Account friend = accounts.get(key(str(body, "friendUserID")));
        if (friend == null) {
            throw new Fail(10001, "The account is not registered");
        }
        JsonObject copy = device.deepCopy();
        copy.addProperty("bindedUniID", UUID.randomUUID().toString());
        friend.devices.put(device.get("macAddress").getAsString(), copy);
        return true;
    }

    private JsonObject checkFirmware(JsonObject module) {
        JsonObject latest = firmwares.get(intOf(module, "deviceType"));
        JsonObject info = new JsonObject();
        boolean newer = latest != null && latest.get("firmwareVerNum").getAsInt() > intOf(module, "firmwareVerNum");
        info.addProperty("hasNewVersion", newer);
        info.addProperty("status", newer ? 1 : 0);
        info.addProperty("firmwareVerNum_New", newer ? latest.get("firmwareVerNum").getAsInt() : intOf(module, "firmwareVerNum"));
        info.addProperty("content", newer ? latest.get("content").getAsString() : "");
        info.addProperty("timeoutSeconds", 180);
        return info;
    }

    private JsonObject genCheckCode(JsonObject module) {
        JsonObject latest = firmwares.get(intOf(module, "deviceType"));
        if (latest == null) {
            throw new Fail(10030, "No firmware for this device");
        }
        String firmware = latest.get("firmwareVerStr").getAsString();
        JsonObject code = new JsonObject();
        code.addProperty("uniID", UUID.randomUUID().toString());
        code.addProperty("checkCode", md5((str(module, "macAddress") + firmware).getBytes(StandardCharsets.UTF_8)).substring(0, 8).toUpperCase(Locale.ROOT));
        code.addProperty("firmwareVerStr_New", firmware);
        code.addProperty("moduleID_New", str(module, "moduleID"));
        JsonObject record = code.deepCopy();
        record.add("module", module);
        upgrades.put(code.get("uniID").getAsString(), record);
        return code;
    }

    private boolean finishUpgrade(String uniID, String error) {
        JsonObject record = uniID == null ? null : upgrades.get(uniID);
        if (record == null) {
            throw new Fail(10031, "No such upgrade");
        }
        record.addProperty("result", error == null ? "success" : error);
        return true;
    }

    private String sendRequest(Account account, JsonObject body) {
        String mac = device(account, str(body, "macAddress")).get("macAddress").getAsString();
        DeviceLink link = onlineLink(mac);
        String reply = link.request(mac, str(body, "hexData"), intOf(body, "responseCount"));
        if (reply == null) {
            throw new Fail(10012, "The device did not answer");
        }
        return reply;
    }

    private boolean sendBatch(Account account, JsonObject body) {
        for (JsonElement item : array(body, "dataCommandItems")) {
            JsonObject command = item.getAsJsonObject();
            String mac = device(account, str(command, "macAddress")).get("macAddress").getAsString();
            if (!onlineLink(mac).send(mac, str(command, "hexData"))) {
                throw new Fail(10011, "The device is offline");
            }
        }
        return true;
    }

    /** Switches every device of a group on or off (71 23 0F / 71 24 0F + checksum). */
    private JsonObject manipulateGroup(Account account, JsonObject body) {
        JsonObject group = group(account, str(body, "groupUniID"));
        String hex = body.has("manipulation") && body.get("manipulation").getAsBoolean() ? "71230FA3" : "71240FA4";
        JsonArray allow = new JsonArray();
        StringBuilder failed = new StringBuilder();
        DeviceLink link = deviceLink;
        for (JsonElement member : group.getAsJsonArray("userGroupDevices")) {
            String mac = member.getAsJsonObject().get("macAddress").getAsString();
            if (link != null && link.isOnline(mac) && link.send(mac, hex)) {
                allow.add(mac);
            } else {
                failed.append(failed.length() == 0 ? "Offline: " : ", ").append(mac);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("allow", allow);
        reply.addProperty("errorInfo", failed.toString());
        return reply;
    }

    /**
     * Runs a stored scene: each action goes to its device as the app would send it, power first
     * (71), then mode 2's colour (31 r g b 00 F0), mode 3's warm white percent (31 00 00 00 w 0F)
     * or mode 8's colour and white (31 r g b w 00). Other modes are not run.
     */
    private JsonObject runScene(Account account, JsonObject body) {
        JsonObject scene = scene(account, str(body, "sceneUniID"));
        JsonArray allow = new JsonArray();
        StringBuilder failed = new StringBuilder();
        DeviceLink link = deviceLink;
        for (JsonElement element : scene.getAsJsonArray("sceneItems")) {
            JsonObject action = element.getAsJsonObject();
            String mac = str(action, "targetUniId").toUpperCase(Locale.ROOT);
            int mode = intOf(action, "modeType");
            int[] v = {intOf(action, "value1"), intOf(action, "value2"), intOf(action, "value3"), intOf(action, "value4")};
            List<String> commands = new ArrayList<>();
            commands.add(hexWithSum(0x71, mode == 0 ? 0x24 : 0x23, 0x0F));
            if (mode == 2) {
                commands.add(hexWithSum(0x31, v[0], v[1], v[2], 0, 0xF0, 0x0F));
            } else if (mode == 3) {
                commands.add(hexWithSum(0x31, 0, 0, 0, v[0] * 255 / 100, 0x0F, 0x0F));
            } else if (mode == 8) {
                commands.add(hexWithSum(0x31, v[0], v[1], v[2], v[3], 0x00, 0x0F));
            }
            boolean sent = (mode <= 3 || mode == 8) && link != null && link.isOnline(mac);
            for (String command : commands) {
                sent = sent && link.send(mac, command);
            }
            if (!sent) {
                failed.append(failed.length() == 0 ? "Not run: " : ", ").append(mac);
            } else if (!allow.contains(new JsonPrimitive(mac))) {
                allow.add(mac);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("allow", allow);
        reply.addProperty("errorInfo", failed.toString());
        return reply;
    }

    private static String hexWithSum(int... bytes) {
        StringBuilder hex = new StringBuilder();
        int sum = 0;
        for (int b : bytes) {
            hex.append(String.format("%02X", b & 255));
            sum += b;
        }
        return hex.append(String.format("%02X", sum & 255)).toString();
    }

    private DeviceLink onlineLink(String mac) {
        DeviceLink link = deviceLink;
        if (link == null || !link.isOnline(mac)) {
            throw new Fail(10011, "The device is offline");
        }
        return link;
    }

    private JsonObject scene(Account account, String sceneUniId) {
        JsonObject scene = sceneUniId == null ? null : account.scenes.get(sceneUniId);
        if (scene == null) {
            throw new Fail(10040, "No such scene");
        }
        return scene;
    }

    private JsonObject saveScene(Account account, JsonObject body) {
        String id = str(body, "sceneUniId");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        JsonObject scene = account.scenes.get(id);
        if (scene == null) {
            scene = new JsonObject();
            scene.addProperty("sceneUniId", id);
            scene.addProperty("createDate", now());
            scene.addProperty("userUniId", account.uniID);
            scene.addProperty("sceneImgUrl", "");
            scene.add("sceneItems", new JsonArray());
            account.scenes.put(id, scene);
        }
        scene.addProperty("sceneName", str(body, "sceneName"));
        scene.addProperty("fileMd5", str(body, "fileMd5"));
        scene.addProperty("fileFormat", str(body, "fileFormat"));
        return scene;
    }

    private JsonObject saveSceneItems(JsonObject scene, JsonArray items, JsonArray deleted) {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonElement item : scene.getAsJsonArray("sceneItems")) {
            byId.put(item.getAsJsonObject().get("uniId").getAsString(), item.getAsJsonObject());
        }
        for (JsonElement id : deleted) {
            byId.remove(id.getAsString());
        }
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (str(item, "uniId").isEmpty()) {
                item.addProperty("uniId", UUID.randomUUID().toString());
            }
            item.addProperty("recDate", normalizeDate(item.get("recDate")));
            item.addProperty("lastUpdateDate", now());
            byId.put(item.get("uniId").getAsString(), item);
        }
        JsonArray list = new JsonArray();
        byId.values().forEach(list::add);
        scene.add("sceneItems", list);
        return scene;
    }

    private String deleteSceneItem(Account account, String itemUniId) {
        for (JsonObject scene : account.scenes.values()) {
            JsonArray items = scene.getAsJsonArray("sceneItems");
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getAsJsonObject().get("uniId").getAsString().equals(itemUniId)) {
                    items.remove(i);
                    return itemUniId;
                }
            }
        }
        throw new Fail(10041, "No such scene item");
    }

    private JsonObject uploadSceneImage(Account account, Request req) {
        JsonObject scene = scene(account, req.query.get("sceneUniId"));
        byte[] image = filePart(req);
        if (image == null || image.length == 0) {
            throw new Fail(10022, "No image uploaded");
        }
        account.sceneImages.put(scene.get("sceneUniId").getAsString(), image);
        scene.addProperty("fileMd5", md5(image));
        scene.addProperty("fileFormat", req.query.getOrDefault("fileFormat", "png"));
        scene.addProperty("sceneImgUrl", "downloadSceneImg/ZGBLE?sceneUniId=" + scene.get("sceneUniId").getAsString());
        return scene;
    }

    private JsonObject group(Account account, String groupUniID) {
        JsonObject group = groupUniID == null ? null : account.groups.get(groupUniID);
        if (group == null) {
            throw new Fail(10050, "No such group");
        }
        return group;
    }

    private void addGroupDevices(Account account, JsonObject group, JsonArray macs) {
        JsonArray members = group.getAsJsonArray("userGroupDevices");
        for (JsonElement element : macs) {
            String mac = element.getAsString().toUpperCase(Locale.ROOT);
            JsonObject member = new JsonObject();
            member.addProperty("uniID", UUID.randomUUID().toString());
            member.addProperty("groupUniID", group.get("uniID").getAsString());
            member.addProperty("macAddress", mac);
            member.addProperty("userID", account.uniID);
            member.addProperty("recDate", now());
            members.add(member);
        }
    }

    /** Merges the groups and scenes made before signing in and answers with the account's full set. */
    private JsonObject batchGroupScene(Account account, JsonObject body) {
        for (JsonElement element : array(body, "userGroupDTOS")) {
            JsonObject group = element.getAsJsonObject().deepCopy();
            if (str(group, "uniID").isEmpty()) {
                group.addProperty("uniID", UUID.randomUUID().toString());
            }
            group.addProperty("recDate", normalizeDate(group.get("recDate")));
            JsonArray members = new JsonArray();
            for (JsonElement member : array(group, "userGroupDevices")) {
                JsonObject copy = member.getAsJsonObject().deepCopy();
                copy.addProperty("groupUniID", group.get("uniID").getAsString());
                copy.addProperty("userID", account.uniID);
                copy.addProperty("recDate", normalizeDate(copy.get("recDate")));
                members.add(copy);
            }
            group.add("userGroupDevices", members);
            account.groups.put(group.get("uniID").getAsString(), group);
        }
        for (JsonElement element : array(body, "sceneDTOS")) {
            JsonObject scene = element.getAsJsonObject().deepCopy();
            if (str(scene, "sceneUniId").isEmpty()) {
                scene.addProperty("sceneUniId", UUID.randomUUID().toString());
            }
            scene.addProperty("userUniId", account.uniID);
            scene.addProperty("createDate", normalizeDate(scene.get("createDate")));
            JsonArray items = array(scene, "sceneItems");
            scene.add("sceneItems", new JsonArray());
            saveSceneItems(scene, items, new JsonArray());
            account.scenes.put(scene.get("sceneUniId").getAsString(), scene);
        }
        JsonObject reply = new JsonObject();
        reply.add("userGroupDTOS", gson.toJsonTree(account.groups.values()));
        reply.add("sceneDTOS", gson.toJsonTree(account.scenes.values()));
        return reply;
    }

    // ---- JSON helpers -------------------------------------------------------------------------

    private static String key(String userID) {
        return userID.trim().toLowerCase(Locale.ROOT);
    }

    private static String str(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static int intOf(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonArray() ? new JsonArray() : value.getAsJsonArray();
    }

    private static String now() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }

    /** A date the app sent (this format, Gson's default US text, or epoch millis) in this format. */
    private static String normalizeDate(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return now();
        }
        if (value.getAsJsonPrimitive().isNumber()) {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(value.getAsLong()));
        }
        String text = value.getAsString().replace('\u202f', ' ');
        for (String pattern : new String[]{DATE_FORMAT, "MMM d, yyyy, h:mm:ss a", "MMM d, yyyy h:mm:ss a"}) {
            try {
                return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new SimpleDateFormat(pattern, Locale.US).parse(text));
            } catch (ParseException ignored) {
            }
        }
        return now();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] squarePng(Color color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The bytes of the multipart part that carries a file. */
    private static byte[] filePart(Request req) {
        String type = req.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + 9).replace("\"", "");
        byte[] body = req.body;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                byte[] part = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, part, 0, part.length);
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- transport ----------------------------------------------------------------------------

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "cloud-stand-in-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One request per connection; the first byte tells a TLS handshake (0x16) from plain http. */
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            socket.setSoTimeout(30000);
            InputStream raw = socket.getInputStream();
            int first = raw.read();
            if (first < 0) {
                return;
            }
            InputStream in;
            OutputStream out;
            if (first == 0x16) {
                Socket tls = tlsFactory.createSocket(socket, new ByteArrayInputStream(new byte[]{(byte) first}), true);
                in = tls.getInputStream();
                out = tls.getOutputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(new byte[]{(byte) first}), raw);
                out = socket.getOutputStream();
            }
            Request req = readRequest(in);
            if (req != null) {
                respond(out, req);
            }
        } catch (Exception ignored) {
            // the client went away
        }
    }

    private static Request readRequest(InputStream in) throws IOException {
        String line = readLine(in);
        if (line == null || line.isEmpty()) {
            return null;
        }
        String[] parts = line.split(" ");
        Request req = new Request();
        req.method = parts[0];
        String target = parts[1];
        int q = target.indexOf('?');
        req.path = URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8");
        if (q >= 0) {
            for (String pair : target.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    req.query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                req.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        int length = Integer.parseInt(req.headers.getOrDefault("content-length", "0"));
        req.body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(req.body, read, length - read);
            if (n < 0) {
                throw new IOException("body cut short");
            }
            read += n;
        }
        return req;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c < 0 && line.size() == 0 ? null : line.toString("ISO-8859-1");
    }

    private void respond(OutputStream out, Request req) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        if (!req.path.startsWith("/app/")) {
            status = 404;
            body = envelope(404, "Not found", JsonNull.INSTANCE);
        } else {
            String name = req.path.substring(5);
            if (name.endsWith("/ZGBLE")) {
                name = name.substring(0, name.length() - 6);
            }
            try {
                Object data = handle(name, req);
                if (data instanceof byte[]) {
                    body = (byte[]) data;
                    type = "application/octet-stream";
                } else {
                    body = envelope(0, "", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
                }
            } catch (Fail fail) {
                body = envelope(fail.code, fail.getMessage(), JsonNull.INSTANCE);
            } catch (RuntimeException bad) {
                body = envelope(400, "Bad request: " + bad, JsonNull.INSTANCE);
            }
        }
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private byte[] envelope(int code, String msg, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    /** A key pair made with the JDK's keytool for 127.0.0.1, and a trust store holding its certificate. */
    private SSLSocketFactory makeTls() throws Exception {
        File dir = Files.createTempDirectory("cloud-stand-in").toFile();
        File keyStoreFile = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "30",
                "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("cloud", keyStore.getCertificate("cloud"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trust.store(out, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context.getSocketFactory();
    }
}
