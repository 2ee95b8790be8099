/*
 * Mutable static endpoints: an HTTP API base and four relay entries, each a comma-separated
 * protocol, port and host.
 */
package com.welrerio.wifi;

public abstract class ServerUrls {
    public static String apiBaseUrl = "http://api.example/app/";
    public static String tcp8805Config = "TCP,8805,relay-a.example";
    public static String tcp8806Config = "TCP,8806,relay-b.example";
    public static String tcp8815Config = "TCP,8815,relay-c.example";
    public static String tcp8816Config = "TCP,8816,relay-d.example";
}
