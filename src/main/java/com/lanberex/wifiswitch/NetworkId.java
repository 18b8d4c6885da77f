/*
 * Mutable pair of a qssid and a bssid string; it defines no equals or hashCode, so instances
 * compare only by reference.
 */
package com.lanberex.wifiswitch;

public class NetworkId {
    private String qssid;
    private String bssid;

    public NetworkId(String qssid, String bssid) {
        setQssid(qssid);
        setBssid(bssid);
    }

    public String getQssid() {
        return qssid;
    }

    public void setQssid(String qssid) {
        this.qssid = qssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }
}
