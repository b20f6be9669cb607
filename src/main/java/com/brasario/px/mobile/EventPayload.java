/*
 * Holds an event's payload as a ValueMap: setContent nests a name-and-properties map under
 * "content", while setValues adds a map's entries at the top level.
 */
package com.brasario.px.mobile;

import java.util.Map;

/**
 * The payload of an event: a named content with properties, or plain values.
 */
class EventPayload extends ValueMap {

    void setContent(EventPayloadBuilder content) {
        put("content", content);
    }

    EventPayloadBuilder getContent() {
        return getValueMap("content", EventPayloadBuilder.class);
    }

    void setValues(ValueMap values) {
        putAll(values);
    }

    /**
     * Is itself a ValueMap, so the content nests directly under "content".
     */
    static class EventPayloadBuilder extends ValueMap {

        EventPayloadBuilder putName(String name) {
            put("name", name);
            return this;
        }

        EventPayloadBuilder putProperties(Map<String, Object> properties) {
            put("properties", properties);
            return this;
        }

        String name() {
            return getString("name");
        }
    }
}
