/*
 * Stand-in Wi-Fi module with BLE provisioning (the peer com.example.blelibrary talks to) for
 * Robolectric tests; not shipped in the app. Same advert and GATT plumbing as StandInLight,
 * advertised under a provisioning manufacturer id; it
 * answers the library's JSON requests {"opCode","payload"} with {"code":0,"payload":...} under
 * the same command id: 1 router list, 3 join state, 4 configure router, 5 configure cloud,
 * 6 log, 7 network info, 9 network type; 2 and 8 (disconnect, reset) and others get no reply.
 * Before any configuration it reports state 3 (not joined). Joining a router it sees takes one
 * poll (state 2) and then reports state 1 (joined); a router it
 * does not see, or a wrong password, ends in state 5.
 */
package standin.ble;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInWifiModule extends StandInLight {
    /**
     * One of the two ids the app's provisioning list accepts.
     */
    private static final int PROVISIONING_MANUFACTURER = 23123;
    private static final Gson GSON = new Gson();

    private final Map<String, String> routers = new LinkedHashMap<>();
    private final long poweredUpAt = System.currentTimeMillis();
    private String joinedSsid = "";
    private String cloudServer = "";
    private int joinState = 3; // not joined yet: the app keeps polling on 2 and 3
    private int polls = 0;

    public StandInWifiModule(String btAddress, String name, byte[] mac, int productId, int firmwareVer, int ledVersion) {
        super(btAddress, name, mac, 5, productId, firmwareVer, ledVersion);
    }

    /**
     * A network the module can see, and the password that joins it.
     */
    public synchronized void addRouter(String ssid, String password) {
        routers.put(ssid, password);
    }

    public synchronized String getJoinedSsid() {
        return joinedSsid;
    }

    @Override
    protected int manufacturer() {
        return PROVISIONING_MANUFACTURER;
    }

    @Override
    protected void onMessage(UpperTransportLayer upper) {
        int opCode = upper.getCmdId() & 0xff;
        JsonObject request = GSON.fromJson(new String(upper.getPayload(), StandardCharsets.UTF_8), JsonObject.class);
        Object reply;
        synchronized (this) {
            switch (opCode) {
                case 1:
                    List<Map<String, Object>> list = new ArrayList<>();
                    for (String ssid : routers.keySet()) {
                        Map<String, Object> entry = new HashMap<>();
                        entry.put("s", ssid);
                        entry.put("b", "");
                        entry.put("a", routers.get(ssid).isEmpty() ? 0 : 3);
                        entry.put("r", -40);
                        list.add(entry);
                    }
                    reply = list;
                    break;
                case 3:
                    if (joinState == 2 && ++polls > 1) {
                        joinState = joinedSsid.isEmpty() ? 5 : 1;
                    }
                    reply = state(joinState);
                    break;
                case 4:
                    JsonObject param = request.getAsJsonObject("payload");
                    String ssid = param.get("ssid").getAsString();
                    String password = param.has("password") ? param.get("password").getAsString() : "";
                    joinedSsid = password.equals(routers.get(ssid)) ? ssid : "";
                    joinState = 2;
                    polls = 0;
                    reply = state(joinState);
                    break;
                case 5:
                    cloudServer = request.getAsJsonObject("payload").get("server").getAsString();
                    reply = "";
                    break;
                case 6:
                    Map<String, Object> log = new HashMap<>();
                    log.put("ssid", joinedSsid);
                    log.put("state", joinState);
                    reply = log;
                    break;
                case 7:
                    Map<String, Object> info = new HashMap<>();
                    info.put("MAC", getMacAddress());
                    info.put("MACID", getMacAddress());
                    info.put("MID", "AK001-ZJ2145");
                    info.put("ip", "");
                    info.put("LANcode", joinState == 1 ? 0 : 1);
                    info.put("WANcode", joinState == 1 ? 0 : 1); // on a router it reaches its cloud, configured or not
                    info.put("time", (System.currentTimeMillis() - poweredUpAt) / 1000);
                    reply = info;
                    break;
                case 9:
                    reply = joinState == 1 ? "STA" : "AP";
                    break;
                default:
                    return;
            }
        }
        Map<String, Object> response = new HashMap<>();
        response.put("code", 0);
        response.put("payload", reply);
        notifyMessage(opCode, GSON.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> state(int state) {
        Map<String, Object> s = new HashMap<>();
        s.put("state", state);
        return s;
    }
}
