package com.amazon.firepowerstats;

/*
 * Types of resources this package tracks.
 */
public enum ResourceType {
    SCREEN_BRIGHTNESS(0),
    WAN(1);

    /**
     * Sent as "RES_TYPE" in notification messages, so values must stay stable.
     */
    private int mValue;

    private ResourceType(int value) {
       mValue = value;
    }

    public int getValue() {
       return mValue;
    }
}
