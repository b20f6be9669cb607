package com.brasario.px.mobile;

import java.util.Map;

/**
 * The screen the app shows: its name and, optionally, its class.
 */
public class ScreenEventData extends ValueMap {

    public ScreenEventData(String screenName) {
        put("screenName", screenName);
    }

    ScreenEventData(Map<String, Object> content) {
        super(content);
    }

    public String screenName() {
        return getString("screenName");
    }

    public String screenClass() {
        return getString("screenClass");
    }

    public ScreenEventData putScreenClass(String screenClass) {
        put("screenClass", screenClass);
        return this;
    }
}
