/*
 * Mutable record of one scanned network for the list: the SSID kept as name, the BSSID as id,
 * signal level, and flags for preferred, currently connected, 5 GHz and open. The constructor
 * routes each argument through its setter. NetworkListAdapter reads every field when drawing a
 * row, and MainActivity flips the preferred flag when a row is tapped.
 */
package com.lanberex.wifiswitch;

public class NetworkInfo {
    /**
     * May be null or empty, in which case the adapter shows "(Empty)" in italics.
     */
    private String name;
    private String id;
    /**
     * The adapter shows this truncated to an int with a "dB" suffix and also maps it to a signal
     * icon.
     */
    private float level;
    private boolean preferred;
    private boolean current;
    private boolean is5g;
    private boolean open;

    public NetworkInfo(String ssid, String bssid, float level, boolean preferred, boolean current, boolean is5g, boolean open) {
        setName(ssid);
        setId(bssid);
        setLevel(level);
        setPreferred(preferred);
        setCurrent(current);
        set5g(is5g);
        setOpen(open);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public boolean isPreferred() {
        return preferred;
    }

    public void setPreferred(boolean preferred) {
        this.preferred = preferred;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public boolean is5g() {
        return is5g;
    }

    public void set5g(boolean is5g) {
        this.is5g = is5g;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }
}
