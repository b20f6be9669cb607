package com.brasario.px.mobile;

/**
 * The screen the app shows: its name and, optionally, its class.
 */
public class ScreenEventData extends ValueMap {

    public ScreenEventData(String screenName) {
        put("screenName", screenName);
    }

    public String screenName() {
        return getString("screenName");
    }

    /**
     * Null until putScreenClass is called.
     */
    public String screenClass() {
        return getString("screenClass");
    }

    public ScreenEventData putScreenClass(String screenClass) {
        put("screenClass", screenClass);
        // Returns this so calls chain, as in new
        // ScreenEventData("Home").putScreenClass("HomeScreen").
        return this;
    }
}
