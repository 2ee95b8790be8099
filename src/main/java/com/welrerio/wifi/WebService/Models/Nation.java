/*
 * Models one server region with its recommendation list. recommend and its nationCodes array both
 * start non-null and empty, so they can be iterated unless something later replaces them with
 * null.
 */
package com.welrerio.wifi.WebService.Models;

import java.io.Serializable;

/**
 * A server region from loadNation/ZGBLE. recommend.nationCodes lists the locale country codes for
 * which this region is proposed. Passed between screens as the "nation" extra.
 */
public class Nation implements Serializable {
    public String serverCode;
    public String serverName;
    public String description;
    public Recommend recommend = new Recommend();

    /**
     * Also Serializable, so a whole Nation, nested object included, can be passed as one extra.
     */
    public static class Recommend implements Serializable {
        public String[] nationCodes = new String[0];
    }
}
