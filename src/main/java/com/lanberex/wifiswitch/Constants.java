package com.lanberex.wifiswitch;

public class Constants {

    /**
     * Each default lies inside its min/max pair, for example ping 10 within 1..60 and idle ping 65
     * within 5..600.
     */
    public static final int MIN_PING_INTERVAL = 1; // 1 second between 2 pings
    public static final int MAX_PING_INTERVAL = 60; // 60 seconds between 2 pings
    public static final int DEFAULT_PING_INTERVAL = 10; // Default 10 seconds between 2 pings
    public static final int MIN_IDLE_PING_INTERVAL = 5; // 5 seconds between 2 pings
    public static final int MAX_IDLE_PING_INTERVAL = 600; // 600 seconds between 2 pings
    public static final int DEFAULT_IDLE_PING_INTERVAL = 65; // Default 65 seconds between 2 pings
    public static final int PING_FREQUENCY = 1000;
    public static final int MAX_VISIBLE_NETWORKS = 6; // We only display up to that many visible networks
    /**
     * Old and new signal defaults (-65, -55) and the delta default 10 also sit inside their
     * bounds. Keep them there when changing either side.
     */
    public static final float MIN_SIGNAL_THRESHOLD = -90;
    public static final float MAX_SIGNAL_THRESHOLD = -30;
    public static final float DEFAULT_OLD_SIGNAL_THRESHOLD = -65;
    public static final float DEFAULT_NEW_SIGNAL_THRESHOLD = -55;
    public static final boolean DEFAULT_SWITCH_ENABLED = true;
    public static final boolean DEFAULT_SHOW_TOAST = true;
    public static final boolean DEFAULT_RECONNECT = false;
    public static final boolean DEFAULT_CONNECT_TO_SELECTED = true;
    public static final boolean DEFAULT_CONNECT_TO_5G = true;
    public static final boolean DEFAULT_CONNECT_TO_OPEN = false;
    public static final float MIN_DELTA_SIGNAL_THRESHOLD = 0;
    public static final float MAX_DELTA_SIGNAL_THRESHOLD = 90;
    public static final float DEFAULT_DELTA_SIGNAL_THRESHOLD = 10;
}
