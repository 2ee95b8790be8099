/*
 * Models the login reply as public string fields, all of them null until filled.
 */
package com.welrerio.wifi.WebService.Models;

/**
 * Reply of login/ZGBLE, kept in AppSettings while the account is signed in. webApi is the REST
 * host and path (App.applyServerUrls makes "http://" + webApi + "/" of it); the four tcpServer*
 * entries are relay configs "protocol,port,host"; token goes with every later request.
 */
public class LoginResponse {
    public String userUniID;
    public String userName;
    public String userEmail;
    /**
     * serverCode and serverName are the same pair of fields that Nation carries for a server
     * region.
     */
    public String serverCode;
    public String serverName;
    public String webApi;
    /**
     * webPathOta is kept as its own field beside webApi and is not derived from it.
     */
    public String webPathOta;
    public String tcpServerBulb;
    public String tcpServerController;
    public String tcpServerBulbOld;
    public String tcpServerControllerOld;
    public String token;
}
