/*
 * Declares a receiver for plain string messages and for typed dispatches that carry an engagement
 * object, one EventType constant and a JSON payload.
 */
package com.brasario.px.mobile;

import org.json.JSONObject;

public interface EventHandler {

    void onMessage(String message);

    void dispatch(JSONObject engagement, EventType eventType, JSONObject payload);

    public enum EventType {
        TRACKSURVEY, ENGAGEMENTVIEWED, ENGAGEMENTCOMPLETED, CLOSEWEBVIEW,
        WEBVIEWDIDMOUNT, SLIDEVIEWED, STEPVIEWED, OPENEXTERNALLINK,
        ENGAGEMENTCALLBACK, ENGAGEMENTCTA, TOUCH_AREA, START_DOM_PARSER,
        STOP_DOM_PARSER, GET_NATIVE_ELEMENT_RECT, log;
    }
}
