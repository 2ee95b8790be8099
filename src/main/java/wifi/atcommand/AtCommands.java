/*
 * Static helpers that configure and query a Wi-Fi module over UDP using text AT commands, each
 * command ending in a carriage return. Each public operation builds its own UdpClient for the
 * given address and opens it. It then usually runs the enterCommandMode handshake, sends its
 * commands, and reads replies by checking for a "+ok" or "+ok=" prefix. Outcomes go into an
 * ApiResult as a value or an error code and message instead of being thrown. A finally block
 * normally calls exitCommandMode and closes the client, logging each step. No state is kept
 * between calls, and each call blocks through its sleeps and receive timeouts.
 */
package wifi.atcommand;

import android.util.Log;

import java.io.IOException;
import app.user.Logger2;
import common.ApiResult;
import zk.SsidMatcher;

/**
 * Holds only static methods and nested data types and is declared abstract, so callers use it
 * through the class name.
 */
public abstract class AtCommands {
    /**
     * Points the module's TCP client at a new remote by sending port, address and enable commands
     * in that order, stopping with FALSE at the first reply that does not start with "+ok". Any
     * exception, including a malformed newRemote, is reported as error -99.
     */
    public static ApiResult configureTcpRemote(String deviceIP, String newRemote) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            String rawResponse;
            // Field 0 of newRemote is ignored: "proto,8899,hostA" gives port "8899" and host
            // "hostA". With fewer than three fields the index access throws, and the outer catch
            // reports it as -99.
            String[] paramArr = newRemote.split(",");
            String port = paramArr[1];
            String host = paramArr[2];

            // The 8000 ms timeout applies to each of these three commands separately, so a device
            // that never answers can hold the call for about 24 seconds before the AT+Z loop.
            rawResponse = request.sendAndReceive("AT+TCPPTB=" + port + "\r", 8000);
            if (!rawResponse.startsWith("+ok")) {
                result.setResult(Boolean.FALSE);
                return result;
            }

            rawResponse = request.sendAndReceive("AT+TCPADDB=" + host + "\r", 8000);
            if (!rawResponse.startsWith("+ok")) {
                result.setResult(Boolean.FALSE);
                return result;
            }

            rawResponse = request.sendAndReceive("AT+TCPB=on\r", 8000);
            if (!rawResponse.startsWith("+ok")) {
                result.setResult(Boolean.FALSE);
                return result;
            }

            // Sends AT+Z up to three times with a 100 ms pause before each try, stopping at the
            // first reply starting with "+ok". Exceptions from a single try are swallowed so the
            // loop keeps going.
            int i = 0;
            while (i < 3) {
                Thread.sleep(100);
                try {
                    rawResponse = request.sendAndReceive("AT+Z\r", 8000);
                } catch (Exception e) {
                    /* ignore */
                }
                if (rawResponse.startsWith("+ok"))
                    break;
                i++;
            }
            // TRUE is set however the AT+Z loop ended, so it reflects only the three configuration
            // acknowledgements.
            result.setResult(Boolean.TRUE);
            return result;
        } catch (Exception e2) {
            // -99 marks any exception thrown after the client was created, such as a timeout or a
            // failed handshake.
            result.setError(-99, e2.getMessage());
            return result;
        } finally {
            // Exit and close sit in separate try blocks so that a failure while leaving command
            // mode still lets the client be closed, and each outcome is logged.
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Sends AT+RELD after the handshake without waiting for a reply. TRUE means only that the send
     * did not throw, not that the module acted on it.
     */
    public static ApiResult reloadModule(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            // Uses send rather than sendAndReceive, so no reply is read and no timeout applies.
            request.send("AT+RELD\r");
            result.setResult(Boolean.TRUE);
            return result;
        } catch (Exception e) {
            result.setError(-99, e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Same shape as reloadModule but sends AT+Z, the command the other write operations also send
     * at their end.
     */
    public static ApiResult restartModule(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            request.send("AT+Z\r");
            result.setResult(Boolean.TRUE);
            return result;
        } catch (Exception e) {
            result.setError(-99, e.getMessage());
            return result;
        } finally {
            // Unlike most methods here, exit and close share one try block, and the single log
            // line reads OK after both.
            try {
                exitCommandMode(request, deviceIP);
                request.close();
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
        }
    }

    /**
     * Turns the TCP client off with AT+TCPB=off. It returns FALSE if that is not acknowledged,
     * then follows the same AT+Z retry loop as configureTcpRemote.
     */
    public static ApiResult disableTcp(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            // The reply must start with "+ok". A timeout or an exception goes to the outer catch
            // as -99 instead of giving FALSE.
            String rawResponse = request.sendAndReceive("AT+TCPB=off\r", 8000);
            if (!rawResponse.startsWith("+ok")) {
                result.setResult(Boolean.FALSE);
                return result;
            }

            // Up to three AT+Z tries, each after a 100 ms pause. The outcome of this loop does not
            // change the TRUE set below.
            int i = 0;
            while (i < 3) {
                Thread.sleep(100);
                try {
                    rawResponse = request.sendAndReceive("AT+Z\r", 8000);
                } catch (Exception e) {
                    /* ignore */
                }
                if (rawResponse.startsWith("+ok"))
                    break;
                i++;
            }
            result.setResult(Boolean.TRUE);
            return result;
        } catch (Exception e) {
            result.setError(-99, e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Sets the socket B service to NONE. The result reflects only whether that one command was
     * acknowledged, and AT+Z is then sent three times regardless.
     */
    public static ApiResult disableSocket(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            // A reply starting with "+ok" gives TRUE, anything else gives FALSE. Either way the
            // method continues to the AT+Z sends.
            String rawResponse = request.sendAndReceive("AT+SOCKB=NONE\r", 8000);
            if (rawResponse.startsWith("+ok"))
                result.setResult(Boolean.TRUE);
            else
                result.setResult(Boolean.FALSE);
            // Three fire-and-forget AT+Z sends, 800 ms apart, add about 2.4 seconds. An
            // IOException here turns an already-set TRUE or FALSE into error -99.
            int i = 0;
            while (i < 3) {
                request.send("AT+Z\r");
                Thread.sleep(800);
                i++;
            }
            return result;
        } catch (Exception e) {
            result.setError(-99, e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Writes socket B with a given service value. With enterModeIfNeeded false it skips both the
     * handshake and the AT+Q exit, so command mode is neither entered nor left by this call.
     */
    public static ApiResult setSocketB(String deviceIP, String service, boolean enterModeIfNeeded) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            }
            String rawResponse = "";
            // The enter here and the exit in the finally block are guarded by the same flag, so
            // they always happen as a pair.
            if (enterModeIfNeeded)
                enterCommandMode(request, deviceIP);
            int i;
            // Up to three attempts at 3000 ms each, so the worst case is about 9 seconds. The loop
            // ends at the first non-null reply, and a thrown attempt just moves on to the next.
            for (i = 0; i < 3; ++i) {
                try {
                    rawResponse = request.sendAndReceive("AT+SOCKB=" + service + "\r", 3000);
                    if (rawResponse != null)
                        break;
                } catch (Exception e) {
                    /* ignore */
                }
            }
            // rawResponse starts as "", so if every attempt threw, the result is FALSE rather than
            // an error.
            if (rawResponse.startsWith("+ok"))
                result.setResult(Boolean.TRUE);
            else
                result.setResult(Boolean.FALSE);
            // i is reused as the counter for three AT+Z sends 800 ms apart. These run whatever the
            // SOCKB outcome was.
            i = 0;
            while (i < 3) {
                request.send("AT+Z\r");
                Thread.sleep(800);
                i++;
            }
            return result;
        } catch (Exception e) {
            result.setError(-99, e.getMessage());
            return result;
        } finally {
            try {
                // Leaves command mode only when this call entered it, keeping the pairing with the
                // enter above.
                if (enterModeIfNeeded)
                    exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Switches the module to station mode with a given SSID and key, then sends AT+Z three times.
     * The replies to the three setup commands are read but never checked. Success is Integer 0. A
     * failure carries a progress code telling which stage threw.
     */
    public static ApiResult setStaAndRestart(String deviceIP, String ssid, String authMode, String encryption, String secret) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            // Stays 11 if opening or the handshake throws. For example, a failed enterCommandMode
            // yields error 11 with message "enterCMDModeTry failed".
            int code = 11;
            try {
                boolean open = request.open();
                if (!open) {
                    result.setErrorMessage("open udp error!");
                    return result;
                } else {
                    enterCommandMode(request, deviceIP);
                }

                // From here, an exception in AT+WSSSID or AT+WSKEY is reported as code 1.
                code = 1;
                request.sendAndReceive("AT+WSSSID=" + ssid + "\r", 8000);

                Thread.sleep(100);

                request.sendAndReceive("AT+WSKEY=" + authMode + "," + encryption + "," + secret + "\r", 8000);
                // Set only after the key command returns, so a failure in AT+WMODE=STA reports
                // code 2.
                code = 2;

                Thread.sleep(100);

                request.sendAndReceive("AT+WMODE=STA\r", 8000);

                // Inside the AT+Z loop, both the send and the sleep are in a swallowing try, so
                // this stage never reaches the outer catch.
                code = 0;
                int i = 0;
                while (i < 3) {
                    try {
                        request.send("AT+Z\r");
                        Thread.sleep(800);
                    } catch (Exception e) {
                        /* ignore */
                    }
                    i++;
                }
                // Success is reported as Integer 0, not the Boolean used by most other methods,
                // and callers must expect that type.
                result.setResult(Integer.valueOf(0));
                return result;
            } catch (Exception ex) {
                result.setError(code, ex.getMessage());
                return result;
            }
        } finally {
            // The OK log lines after each try run whether or not that try threw, so the log shows
            // both an error and OK when exit or close fails.
            try {
                exitCommandMode(request, deviceIP);
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
            try {
                request.close();
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
        }
    }

    /**
     * Same sequence as setStaAndRestart, plus an optional AT+SOCKB write before the AT+Z sends.
     * The progress codes run from 11 through 3.
     */
    public static ApiResult saveStaInfoAndRestart(String deviceIP, String ssid, String authMode, String encryption, String secret, String socketB) {
        // Logs the socket B value at debug level under the given tag before any network work
        // starts.
        Log.d("ATCommandService", "AppFlagForRemoteTCP saveSTAInfoAndOpenRemoteThenRestartForNewAXKModelAnsy svcSockb=" + socketB);
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            int code = 11;
            try {
                boolean open = request.open();
                if (!open) {
                    result.setErrorMessage("open udp error!");
                    return result;
                } else {
                    enterCommandMode(request, deviceIP);
                }
                code = 1;
                request.sendAndReceive("AT+WSSSID=" + ssid + "\r", 8000);

                Thread.sleep(100);

                request.sendAndReceive("AT+WSKEY=" + authMode + "," + encryption + "," + secret + "\r", 8000);
                code = 2;
                Thread.sleep(100);

                request.sendAndReceive("AT+WMODE=STA\r", 8000);
                // After AT+WMODE returns, a failure while writing socket B reports code 3.
                code = 3;

                // A null or empty socketB skips the command and its 100 ms pause entirely.
                if (socketB != null && !socketB.isEmpty()) {
                    Thread.sleep(100);
                    request.sendAndReceive("AT+SOCKB=" + socketB + "\r", 8000);
                }
                int i = 0;
                while (i < 3) {
                    try {
                        request.send("AT+Z\r");
                        Thread.sleep(800);
                    } catch (Exception e) {
                        /* ignore */
                    }
                    i++;
                }
                // Set only after the AT+Z loop, which swallows its own exceptions, so it does not
                // change any reported error code.
                code = 0;
                result.setResult(Integer.valueOf(0));
                return result;
            } catch (Exception ex) {
                result.setError(code, ex.getMessage());
                return result;
            }
        } finally {
            try {
                exitCommandMode(request, deviceIP);
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
            try {
                request.close();
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
        }
    }

    /**
     * Same sequence as saveStaInfoAndRestart, except the key is escaped before sending. A null
     * secret makes replace throw before code changes, so it is reported as error 11.
     */
    public static ApiResult setupStaConnection(String deviceIP, String ssid, String authMode, String encryption, String secret, String socketB) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            int code = 11;
            try {
                boolean open = request.open();
                if (!open) {
                    result.setErrorMessage("open udp error!");
                    return result;
                }
                // The escape below runs only after the handshake succeeds, so a failed handshake
                // never touches secret.
                enterCommandMode(request, deviceIP);
                // escape '=' and ',' inside the key for the AT command
                String sec = secret.replace("=", "\\\\3D").replace(",", "\\\\2C");
                code = 1;
                request.sendAndReceive("AT+WSSSID=" + ssid + "\r", 8000);
                Thread.sleep(100);
                // Sends sec, not secret. For example, "a=b,c" is sent as a\\3Db\\2Cc, since each
                // doubled backslash in the Java literal yields one backslash character. No raw
                // comma or '=' remains to be confused with the separators between auth mode,
                // encryption and key. The ssid is sent unescaped.
                request.sendAndReceive("AT+WSKEY=" + authMode + "," + encryption + "," + sec + "\r", 8000);

                code = 2;
                Thread.sleep(100);
                request.sendAndReceive("AT+WMODE=STA\r", 8000);
                // From here an exception while writing socket B is reported as code 3, as in
                // saveStaInfoAndRestart.
                code = 3;

                if (socketB != null && !socketB.isEmpty()) {
                    Thread.sleep(100);
                    request.sendAndReceive("AT+SOCKB=" + socketB + "\r", 8000);
                }
                int i = 0;
                while (i < 3) {
                    try {
                        request.send("AT+Z\r");
                        Thread.sleep(800);
                    } catch (Exception e) {
                        /* ignore */
                    }
                    i++;
                }
                code = 0;
                result.setResult(Integer.valueOf(0));
                return result;
            } catch (Exception ex) {
                result.setError(code, ex.getMessage());
                return result;
            }
        } finally {
            try {
                exitCommandMode(request, deviceIP);
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
            try {
                request.close();
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            Logger2.log("existCMDModeTry  OK");
        }
    }

    /**
     * Snapshot filled by getWifiConfig and getStaWifiConfig. Any field whose query gets no "+ok="
     * reply keeps the default shown here.
     */
    public static class WifiStatus {
        /**
         * Set from the AT+WMODE reply. The two query methods use different tests to set it.
         */
        public boolean staMode = false;
        /**
         * 1 = disconnected, 2 = linked (response contains "("), 3 = RF off.
         */
        public int linkState = 1;
        /**
         * Station SSID, taken as the text after "+ok=" in the AT+WSSSID reply.
         */
        public String ssid = "";
        /**
         * These three fields hold the first three comma-separated fields of the AT+WSKEY reply. A
         * two-field reply leaves staKey empty.
         */
        public String staAuth = "";
        public String staEncryption = "";
        public String staKey = "";

        /**
         * Second comma field of the AT+WAP reply, filled only when that reply has at least three
         * fields.
         */
        public String apSsid = "";
        /**
         * These three fields come from AT+WAKEY, split the same way as the station key fields.
         */
        public String apAuth = "";
        public String apEncryption = "";
        public String apKey = "";
        public String apChannel = "";

        /**
         * Queried only when getWifiConfig is called with checkExtra true. Otherwise it stays
         * false.
         */
        public boolean verifyEnabled = false;
    }

    /**
     * Reads the full Wi-Fi configuration by sending queries in a fixed order: mode, link only in
     * station mode, SSID, station key, AP, AP key, and optionally AT+FVEW. Each query uses the
     * client's default receive timeout. Any exception discards the partial status and returns only
     * its message.
     */
    public static ApiResult getWifiConfig(String deviceIP, boolean checkExtra) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            WifiStatus status = new WifiStatus();
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            String rawResponse;
            rawResponse = request.sendAndReceive("AT+WMODE\r");
            // Any reply beginning with "+ok=" sets staMode here, whatever mode name follows.
            // getStaWifiConfig instead requires exactly "+ok=STA".
            if (rawResponse.startsWith("+ok=")) {
                status.staMode = true;
                // check sta linked or not
                rawResponse = request.sendAndReceive("AT+WSLK\r");
                // The first two checks compare the whole reply, ignoring case. A reply with "("
                // after its first character, such as "Home(-50)", means linked. A "(" at index 0,
                // or any other reply, leaves the default 1.
                if (rawResponse.equalsIgnoreCase("Disconnected")) {
                    status.linkState = 1;
                } else if (rawResponse.equalsIgnoreCase("RF Off")) {
                    status.linkState = 3;
                } else if (rawResponse.indexOf("(") > 0) {
                    status.linkState = 2;
                }
            } else {
                status.staMode = false;
            }

            rawResponse = request.sendAndReceive("AT+WSSSID\r");
            if (rawResponse.startsWith("+ok=")) {
                // The startsWith check guarantees indexOf is 0, so this keeps the text after the
                // 4-character prefix: "+ok=Home" gives "Home".
                status.ssid = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
            }

            rawResponse = request.sendAndReceive("AT+WSKEY\r");
            if (rawResponse.startsWith("+ok=")) {
                String keys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                // "+ok=WPA2PSK,AES,pw1" gives auth WPA2PSK, encryption AES and key pw1, while
                // "+ok=OPEN,NONE" leaves the key empty. A key that contains a comma keeps only its
                // part before that comma.
                String[] arrKeys = keys.split(",");
                if (arrKeys.length >= 3) {
                    status.staAuth = arrKeys[0];
                    status.staEncryption = arrKeys[1];
                    status.staKey = arrKeys[2];
                } else if (arrKeys.length >= 2) {
                    status.staAuth = arrKeys[0];
                    status.staEncryption = arrKeys[1];
                }
            }

            rawResponse = request.sendAndReceive("AT+WAP\r");
            if (rawResponse.startsWith("+ok=")) {
                // The same layout that configureSoftAp writes: "+ok=11BGN,MyAP,Auto" gives apSsid
                // "MyAP". Fewer than three fields leaves it empty.
                String[] arrKeys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4).split(",");
                if (arrKeys.length >= 3) {
                    status.apSsid = arrKeys[1];
                }
            }

            rawResponse = request.sendAndReceive("AT+WAKEY\r");
            if (rawResponse.startsWith("+ok=")) {
                // Parsed like the station key. configureSoftAp writes either WPA2PSK,AES,password
                // or OPEN,NONE, which fill three or two fields.
                String keys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                String[] arrKeys = keys.split(",");
                if (arrKeys.length >= 3) {
                    status.apAuth = arrKeys[0];
                    status.apEncryption = arrKeys[1];
                    status.apKey = arrKeys[2];
                } else if (arrKeys.length >= 2) {
                    status.apAuth = arrKeys[0];
                    status.apEncryption = arrKeys[1];
                }
            }
            // Only a reply starting with "+ok=Enable" sets true. Any other reply sets false
            // explicitly.
            if (checkExtra) {
                rawResponse = request.sendAndReceive("AT+FVEW\r");
                if (rawResponse.startsWith("+ok=Enable"))
                    status.verifyEnabled = true;
                else
                    status.verifyEnabled = false;
            }

            // On success, control falls through the finally block to the return at the end of the
            // method.
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Same query sequence as getWifiConfig without the AT+FVEW check. It opens the client through
     * open(0) instead of open(), and it counts station mode only on an exact "+ok=STA" reply,
     * ignoring case.
     */
    public static ApiResult getStaWifiConfig(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            WifiStatus status = new WifiStatus();
            boolean open = request.open(0);
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            String rawResponse;
            rawResponse = request.sendAndReceive("AT+WMODE\r");
            // Compares the whole reply, so "+ok=AP" or a reply with extra text after STA leaves
            // staMode false and skips the link query.
            if (rawResponse.equalsIgnoreCase("+ok=STA")) {
                status.staMode = true;
                // check sta linked or not
                rawResponse = request.sendAndReceive("AT+WSLK\r");
                if (rawResponse.equalsIgnoreCase("Disconnected")) {
                    status.linkState = 1;
                } else if (rawResponse.equalsIgnoreCase("RF Off")) {
                    status.linkState = 3;
                } else if (rawResponse.indexOf("(") > 0) {
                    status.linkState = 2;
                }
            } else {
                status.staMode = false;
            }

            rawResponse = request.sendAndReceive("AT+WSSSID\r");
            if (rawResponse.startsWith("+ok=")) {
                String ssid = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                status.ssid = ssid;
            }

            rawResponse = request.sendAndReceive("AT+WSKEY\r");
            if (rawResponse.startsWith("+ok=")) {
                String keys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                String[] arrKeys = keys.split(",");
                if (arrKeys.length >= 3) {
                    status.staAuth = arrKeys[0];
                    status.staEncryption = arrKeys[1];
                    status.staKey = arrKeys[2];
                } else if (arrKeys.length >= 2) {
                    status.staAuth = arrKeys[0];
                    status.staEncryption = arrKeys[1];
                }
            }

            rawResponse = request.sendAndReceive("AT+WAP\r");
            if (rawResponse.startsWith("+ok=")) {
                String[] arrKeys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4).split(",");
                if (arrKeys.length >= 3) {
                    status.apSsid = arrKeys[1];
                }
            }

            rawResponse = request.sendAndReceive("AT+WAKEY\r");
            if (rawResponse.startsWith("+ok=")) {
                String keys = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                String[] arrKeys = keys.split(",");
                if (arrKeys.length >= 3) {
                    status.apAuth = arrKeys[0];
                    status.apEncryption = arrKeys[1];
                    status.apKey = arrKeys[2];
                } else if (arrKeys.length >= 2) {
                    status.apAuth = arrKeys[0];
                    status.apEncryption = arrKeys[1];
                }
            }
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Result of the TCP and socket queries. What tcpEnabled means depends on the method: the
     * AT+TCPB state in getTcpStatus and getTcpStatusWithMac, and a socket B match in
     * checkSocketConnected and getSocketInfoWithMac.
     */
    public static class TcpStatus {
        /**
         * Left false unless the relevant query or match succeeds.
         */
        public boolean tcpEnabled = false;
        public boolean linkKeepAlive = false;
        /**
         * Filled only by the two methods that send AT+MACID.
         */
        public String macId = "";
        /**
         * Filled only by the two methods that query AT+SOCKB. A bare "+ok" reply stores "".
         */
        public String socketB = "";
    }

    /**
     * Reads whether the TCP client is on, and only then whether its link keep-alive is on. Both
     * tests are prefix checks for "+ok=on".
     */
    public static ApiResult getTcpStatus(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            TcpStatus status = new TcpStatus();
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            String rawResponse;
            rawResponse = request.sendAndReceive("AT+TCPB\r");
            if (rawResponse.startsWith("+ok=on")) {
                status.tcpEnabled = true;
            } else {
                status.tcpEnabled = false;
            }

            // When TCP is off, AT+TCPLKB is never sent and linkKeepAlive stays false.
            if (status.tcpEnabled) {
                rawResponse = request.sendAndReceive("AT+TCPLKB\r");
                if (rawResponse.startsWith("+ok=on")) {
                    status.linkKeepAlive = true;
                } else {
                    status.linkKeepAlive = false;
                }
            }
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Same as getTcpStatus, plus an AT+MACID query that runs whether or not TCP is enabled.
     */
    public static ApiResult getTcpStatusWithMac(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            TcpStatus status = new TcpStatus();
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, deviceIP);
            }

            String rawResponse;
            rawResponse = request.sendAndReceive("AT+TCPB\r");
            if (rawResponse.startsWith("+ok=on")) {
                status.tcpEnabled = true;
            } else {
                status.tcpEnabled = false;
            }

            // A reply without "+ok=" leaves macId empty instead of failing the call.
            rawResponse = request.sendAndReceive("AT+MACID\r");
            if (rawResponse.startsWith("+ok="))
                status.macId = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);

            if (status.tcpEnabled) {
                rawResponse = request.sendAndReceive("AT+TCPLKB\r");
                if (rawResponse.startsWith("+ok=on")) {
                    status.linkKeepAlive = true;
                } else {
                    status.linkKeepAlive = false;
                }
            }
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Reports whether socket B points at the local host. It reads AT+SOCKB with up to three 2000
     * ms attempts, then matches the value against a pattern and a name. Only when it matches does
     * it read the keep-alive flag. A reply that is neither "+ok=" nor "+ok" fails the call with a
     * time-out message.
     */
    public static ApiResult checkSocketConnected(String deviceIP, String localHostSsidPattern, String localHostSsid, boolean enterModeIfNeeded) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            TcpStatus status = new TcpStatus();
            boolean open = request.open(0);
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                if (enterModeIfNeeded)
                    enterCommandMode(request, deviceIP);
            }

            int i;
            String rawResponse = null;
            // The loop ends at the first non-null reply. A thrown attempt just moves on to the
            // next, so three failures take about 6 seconds.
            for (i = 0; i < 3; ++i) {
                try {
                    rawResponse = request.sendAndReceive("AT+SOCKB\r", 2000);
                    if (rawResponse != null)
                        break;
                } catch (Exception e) {
                    /* try again */
                }
            }

            // "+ok=" must be tested before "+ok", because the shorter prefix also matches replies
            // that carry a value.
            if (rawResponse.startsWith("+ok=")) {
                String socketb = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                status.socketB = socketb;
            } else if (rawResponse.startsWith("+ok")) {
                status.socketB = "";
            } else
                throw new Exception("AT+SOCKB time out");

            // Enabled when SsidMatcher accepts socketB for the pattern, or when it equals
            // localHostSsid ignoring case. For example, "Home" against a localHostSsid of "home"
            // is enabled through the second test.
            if(SsidMatcher.matches(status.socketB,localHostSsidPattern))
                status.tcpEnabled = true;
            else if(status.socketB.equalsIgnoreCase(localHostSsid))
                status.tcpEnabled = true;
            else
                status.tcpEnabled = false;

            // The keep-alive query runs only on a match. Otherwise linkKeepAlive stays false and
            // no further command is sent.
            if (status.tcpEnabled) {
                for (i = 0; i < 3; ++i) {
                    try {
                        rawResponse = request.sendAndReceive("AT+TCPLKB\r", 2000);
                        if (rawResponse != null)
                            break;
                    } catch (Exception e) {
                        /* try again */
                    }
                }

                if (rawResponse.startsWith("+ok=")) {
                    String onoff = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                    // The text after "+ok=" must equal "on", ignoring case. getTcpStatus instead
                    // accepts any reply starting with "+ok=on".
                    if (onoff.equalsIgnoreCase("on"))
                        status.linkKeepAlive = true;
                    else
                        status.linkKeepAlive = false;
                } else
                    throw new Exception("AT+TCPLKB time out");
            }
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                if (enterModeIfNeeded)
                    exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Like checkSocketConnected, with an AT+MACID query between the socket B match and the
     * keep-alive check. Unlike getTcpStatusWithMac, a MAC reply without "+ok=" fails the whole
     * call.
     */
    public static ApiResult getSocketInfoWithMac(String deviceIP, String localHostSsidPattern, String localHostSsid, boolean enterModeIfNeeded) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            TcpStatus status = new TcpStatus();
            boolean open = request.open(0);
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                if (enterModeIfNeeded)
                    enterCommandMode(request, deviceIP);
            }

            int i;

            String rawResponse = null;
            for (i = 0; i < 3; ++i) {
                try {
                    rawResponse = request.sendAndReceive("AT+SOCKB\r", 2000);
                    if (rawResponse != null)
                        break;
                } catch (Exception e) {
                    /* try again */
                }
            }

            if (rawResponse.startsWith("+ok=")) {
                String socketB = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                status.socketB = socketB;
            } else if (rawResponse.startsWith("+ok")) {
                status.socketB = "";
            } else
                throw new Exception("AT+SOCKB time out");

            if(SsidMatcher.matches(status.socketB,localHostSsidPattern))
                status.tcpEnabled = true;
            else if(status.socketB.equalsIgnoreCase(localHostSsid))
                status.tcpEnabled = true;
            else
                status.tcpEnabled = false;

            // A reply starting with "+ok=TCP" is treated like no reply, and the request is
            // repeated up to the three-attempt limit.
            for (i = 0; i < 3; ++i) {
                try {
                    rawResponse = request.sendAndReceive("AT+MACID\r", 2000);
                    if (rawResponse != null && !rawResponse.startsWith("+ok=TCP"))
                        break;
                } catch (Exception e) {
                    /* try again */
                }
            }

            // Without a "+ok=" reply here the method throws, and the partial status is discarded
            // in favour of the error message.
            if (rawResponse.startsWith("+ok=")) {
                String macId = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                status.macId = macId;
            } else
                throw new Exception("AT+SOCKB time out");

            if (status.tcpEnabled) {
                for (i = 0; i < 3; ++i) {
                    try {
                        rawResponse = request.sendAndReceive("AT+TCPLKB\r", 2000);
                        if (rawResponse != null)
                            break;
                    } catch (Exception e) {
                        /* try again */
                    }
                }

                if (rawResponse.startsWith("+ok=")) {
                    String onoff = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                    if (onoff.equalsIgnoreCase("on"))
                        status.linkKeepAlive = true;
                    else
                        status.linkKeepAlive = false;
                } else
                    throw new Exception("AT+TCPLKB time out");
            }
            result.setResult(status);
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                if (enterModeIfNeeded)
                    exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Filled by getModuleMacAndVersion. Either field stays "" when its query never returned
     * "+ok=".
     */
    public static class ModuleInfo {
        public String mac = "";
        public String firmwareVersion = "";
    }

    /**
     * Reads the MAC address and then the firmware version after the handshake. The version is best
     * effort, but an exception while reading the MAC fails the whole call.
     */
    public static ApiResult getModuleMacAndVersion(String deviceIP) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {

            ModuleInfo moduleInfo = new ModuleInfo();
            boolean open = request.open(0);
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request,deviceIP);
            }

            int i;
            String rawResponse;
            // Up to three tries using the default timeout. A non-"+ok=" reply retries, but a
            // thrown exception is not caught inside the loop and goes to the outer catch.
            for (i = 0; i < 3; ++i) {
                rawResponse = request.sendAndReceive( "AT+MACID\r");
                if (!rawResponse.startsWith("+ok="))
                    continue;
                moduleInfo.mac = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                break;
            }

            // At most two version tries at 2000 ms each. The first exception ends the loop and
            // keeps the MAC already read, so the result succeeds with an empty version.
            for (i = 0; i < 2; ++i) {
                try {
                    rawResponse = request.sendAndReceive("AT+LVER\r", 2000);
                    if (rawResponse.startsWith("+ok=")) {
                        moduleInfo.firmwareVersion = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                        break;
                    }
                } catch (Exception e) {
                    /* give up on the version */
                    break;
                }
            }

            result.setResult(moduleInfo);
            return result;
        } catch (Exception e) {
            result.setErrorMessage(e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, deviceIP);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Identifies the module through a SocketClient with no address or command-mode handshake. It
     * sends the handshake string directly, up to three times, until Module.parse returns non-null.
     * An IOException ends the call at once with -88. Any other failure sends AT+Q and counts as a
     * used try.
     */
    public static ApiResult getModuleInfo() {
        ApiResult result = new ApiResult();
        SocketClient request = new SocketClient();
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            }
            int i = 0;

            // Stays null until a reply parses. A null here after the loop selects the "response
            // empty or time out" message.
            welrerio.wifi.library.model.Module moduleInfo = null;
            while (i < 3) {
                try {
                    String rawResponse = request.sendAndReceive("HF-A11ASSISTHREAD", 2000);
                    // An empty reply is thrown on purpose so that it reaches the generic catch,
                    // which sends AT+Q and uses up one try.
                    if (rawResponse == null || rawResponse.equalsIgnoreCase(""))
                        throw new Exception("Response empty");
                    moduleInfo = welrerio.wifi.library.model.Module.parse(rawResponse);
                    if (moduleInfo != null)
                        break;
                    i++;
                } catch (IOException e) {
                    // This catch must come before the general Exception one, because IOException
                    // is its subclass. Transport errors stop retrying immediately and are reported
                    // as -88.
                    Thread.sleep(100);
                    result.setError(-88, e.getMessage());
                    return result;
                } catch (Exception e) {
                    // Covers the empty-reply throw and any non-IO failure. It sends AT+Q and waits
                    // 100 ms before the next try.
                    request.send("AT+Q\r");
                    Thread.sleep(100);
                    i++;
                }
            }

            if (moduleInfo != null) {
                result.setResult(moduleInfo);
                return result;
            } else {
                result.setErrorMessage("getModuleInfo response empty or time out");
                return result;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            result.setErrorMessage(e2.getMessage());
            return result;
        } finally {
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }

    }


    /**
     * Returns the firmware version string from AT+LVER. With enterModeIfNeeded false, the
     * handshake and AT+Q exit are both skipped, as in setSocketB.
     */
    public static ApiResult getFirmwareVersion(String deviceIP, boolean enterModeIfNeeded) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(deviceIP);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            }
            if (enterModeIfNeeded)
                enterCommandMode(request, deviceIP);

            String rawResponse = "";
            // Up to three 2000 ms tries, ending at the first non-null reply. rawResponse starts as
            // "", so if every try throws, the check below fails with "AT+LVER time out".
            for(int i=0;i<3;i++) {
                try {
                    rawResponse = request.sendAndReceive("AT+LVER\r", 2000);
                    if(rawResponse!=null)
                        break;
                }catch (Exception e){
                    /* try again */
                }
            }

            // "+ok=" followed by the version text is the only success path. The result value is
            // the text after the prefix.
            if (rawResponse.startsWith("+ok=")) {
                String Version = rawResponse.substring(rawResponse.indexOf("+ok=") + 4);
                result.setResult(Version);
                return result;
            } else

                throw new Exception("AT+LVER time out");
        } catch (Exception e2) {
            result.setErrorMessage(e2.getMessage());
            return result;
        } finally {
            try {
                // Exit and close share one try block here, and the exit only runs when this call
                // performed the handshake.
                if (enterModeIfNeeded)
                    exitCommandMode(request, deviceIP);
                request.close();
                Logger2.log("existCMDModeTry and Close  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
        }
    }

    /**
     * Configures the module's own access point with fixed mode "11BGN" and channel field "Auto".
     * With appLinkWez true it uses WPA2PSK/AES and the given password, otherwise an open network.
     * For example, "MyAP" with "pass1234" sends "AT+WAP=11BGN,MyAP,Auto" and then
     * "AT+WAKEY=WPA2PSK,AES,pass1234". Replies are not checked, and any exception is error 11.
     */
    public static ApiResult configureSoftAp(String hostAddress, String localHostSsid, boolean appLinkWez, String localHostPwd) {
        ApiResult result = new ApiResult();
        UdpClient request = new UdpClient(hostAddress);
        try {
            boolean open = request.open();
            if (!open) {
                result.setErrorMessage("open udp error!");
                return result;
            } else {
                enterCommandMode(request, hostAddress);
            }
            // The SSID is inserted unescaped, so a comma inside it would split into an extra field
            // of the command.
            request.sendAndReceive("AT+WAP=11BGN," + localHostSsid + ",Auto\r", 5000);

            if (appLinkWez) {
                request.sendAndReceive("AT+WAKEY=WPA2PSK,AES," + localHostPwd + "\r", 5000);
            } else
                request.sendAndReceive("AT+WAKEY=OPEN,NONE\r", 5000);
            result.setResult(Boolean.TRUE);
            return result;
        } catch (Exception e) {
            result.setError(11, e.getMessage());
            return result;
        } finally {
            try {
                exitCommandMode(request, hostAddress);
                Logger2.log("existCMDModeTry  OK");
            } catch (Exception e) {
                Logger2.log("existCMDModeTry  error:" + e.getMessage());
            }
            try {
                request.close();
                Logger2.log("request.close()  OK");
            } catch (Exception e) {
                Logger2.log("request.close()  error:" + e.getMessage());
            }
        }
    }

    /**
     * Sends AT+Q twice without reading a reply. An IOException on the first send skips the second
     * and reaches the caller, and every caller wraps this call in its own try.
     */
    private static void exitCommandMode(UdpClient request, String deviceIP) throws IOException {
        int i = 0;
        while (i < 2) {
            request.send("AT+Q\r");
            ++i;
        }
    }

    /**
     * Runs the command-mode handshake. It pauses 100 ms, sends the handshake string and reads a
     * reply, trying at most twice. A non-empty reply is answered with "+ok". A null or empty reply
     * throws, which makes the calling operation fail.
     */
    public static void enterCommandMode(UdpClient request, String deviceIP) throws Exception {
        String rawResponse = "";
        int i = 0;
        // retry only when the request itself fails
        while (i < 2) {
            Thread.sleep(100);
            try {
                rawResponse = request.sendAndReceive("HF-A11ASSISTHREAD");
                break;
            } catch (Exception e) {
                e.printStackTrace();
                ++i;
            }
        }

        // If both attempts threw, rawResponse is still "", so it is rejected here the same way as
        // a genuinely empty reply.
        if (rawResponse == null || rawResponse.equalsIgnoreCase(""))
            throw new Exception("enterCMDModeTry failed");
        else {
            // The acknowledgement is sent without the trailing carriage return used on AT
            // commands, and no reply to it is read.
            request.send("+ok");
            Logger2.log("enterCMDModeTry  OK");
        }
    }
}
