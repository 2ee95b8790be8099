/*
 * Holds a device's network status: MAC, IP, module and MAC identifiers, and a LAN and a WAN result
 * code. It turns those codes into readable text. getRouterErrorMessage looks the LAN code up in
 * RouterError, and getCloudErrorMessage looks the WAN code up in CloudError. Each scans its enum
 * in declaration order and returns null when no constant matches, for example code 0. The two
 * nested package-private enums only pair a code with a message.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.bean;

/**
 * 网络信息
 */
public class NetworkInfo {

    private String MAC;

    private String ip;

    private String MID;

    private String MACID;

    private int LANcode;

    private int WANcode;

    /**
     * Linear scan over the three cloud constants. WANcode 3 returns the DNS resolution failure
     * text, and any value outside 1 to 3 returns null.
     */
    public String getCloudErrorMessage() {

        for (CloudError cloudError : CloudError.values()) {

            if(CloudError.codeOf(cloudError) == this.WANcode) {
                return CloudError.messageOf(cloudError);
            }
        }

        return null;
    }

    public String getIp() {
        return ip;
    }

    public int getLANcode() {
        return LANcode;
    }

    public String getMAC() {
        return MAC;
    }

    public String getMACID() {
        return MACID;
    }

    public String getMID() {
        return MID;
    }

    /**
     * Same lookup over the sixteen router constants. LANcode 8 returns the handshake-timeout text,
     * and 17 or any negative value returns null.
     */
    public String getRouterErrorMessage() {

        for (RouterError routerError : RouterError.values()) {
            if(RouterError.codeOf(routerError) == this.LANcode) {
                return RouterError.messageOf(routerError);
            }
        }

        return null;
    }

    public int getWANcode() {
        return WANcode;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setLANcode(int LANcode) {
        this.LANcode = LANcode;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public void setMACID(String MACID) {
        this.MACID = MACID;
    }

    public void setMID(String MID) {
        this.MID = MID;
    }

    public void setWANcode(int WANcode) {
        this.WANcode = WANcode;
    }

    @Override
    public String toString() {
        // The integer codes are printed inside quotes just like the string fields.
        return "NetworkInfo{" +
                "MAC='" + MAC + '\'' +
                ", ip='" + ip + '\'' +
                ", MID='" + MID + '\'' +
                ", MACID='" + MACID + '\'' +
                ", LANcode='" + LANcode + '\'' +
                ", WANcode='" + WANcode + '\'' +
                '}';
    }

    /**
     * Router-side failure reasons, matched against LANcode; codes run 1 through 16 with no
     * duplicates.
     */
    enum RouterError {
        ERROR_CODE1(1,"ErrorCode:1 Send verification frame allocation failed"),
        ERROR_CODE2(2,"ErrorCode:2 Verification failed"),
        ERROR_CODE3(3,"ErrorCode:3 Authentication response but authentication algorithm failed"),
        ERROR_CODE4(4,"ErrorCode:4 Failed to send associated frame allocation"),
        ERROR_CODE5(5,"ErrorCode:5 Association error"),
        ERROR_CODE6(6,"ErrorCode:6 AP cancels verification, but the status is wrong"),
        ERROR_CODE7(7,"ErrorCode:7 Verification is cancelled by AP when connecting"),
        ERROR_CODE8(8,"ErrorCode:8 The password is wrong, the four-way handshake timed out"),
        ERROR_CODE9(9,"ErrorCode:9 The password is wrong, and the transmission of the cancel verification frame fails."),
        ERROR_CODE10(10,"ErrorCode:10 The password is wrong, and the sending and canceling verification frame distribution fails"),
        ERROR_CODE11(11,"ErrorCode:11 Transmission of authorization or associated frame failed"),
        ERROR_CODE12(12,"ErrorCode:12 SSID error, the bssid and channel cannot be scanned"),
        ERROR_CODE13(13,"ErrorCode:13 Failed to create channel context when joining the network"),
        ERROR_CODE14(14,"ErrorCode:14 Failed to join the network"),
        ERROR_CODE15(15,"ErrorCode:15 Failed to join sta mode"),
        ERROR_CODE16(16,"ErrorCode:16 Beacon lost");

        private int errorCode;

        private String errorMessage;

        RouterError(int code, String msg) {
            this.errorCode = code;
            this.errorMessage = msg;
        }

        /**
         * The outer class's lookups read the code and message through these static accessors.
         */
        static int codeOf(RouterError error) {
            return error.errorCode;
        }

        static String messageOf(RouterError error){
            return error.errorMessage;
        }

        /**
         * Returns this constant's own message whatever errorCode is passed in.
         */
        public String getErrorMessage(int errorCode) {
            return errorMessage;
        }
    }


    /**
     * Cloud-side failure reasons, matched against WANcode; codes run 1 through 3.
     */
    enum CloudError {
        ERROR_CODE1(1,"ErrorCode:1 It means that the remote is not configured"),
        ERROR_CODE2(2,"ErrorCode:2 The remote connection failed"),
        ERROR_CODE3(3,"ErrorCode:3 On behalf of DNS resolution failure");

        private int errorCode;

        private String errorMessage;

        CloudError(int code, String msg) {
            this.errorCode = code;
            this.errorMessage = msg;
        }

        static int codeOf(CloudError error){
            return error.errorCode;
        }

        static String messageOf(CloudError error){
            return error.errorMessage;
        }


        /**
         * Like RouterError, gives this constant's message regardless of the argument.
         */
        public String getErrorMessage(int errorCode) {
            return errorMessage;
        }
    }
}
