/*
 * Represents one tracked event as a ValueMap whose entries are the upload fields. The constructor
 * writes the type, id, formatted timestamp, context, session, account, user and auto-track flag,
 * and EventBuilder subclasses receive these same values from the SDK when building.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.PxUtils;

import java.util.Date;
import java.util.Map;

/**
 * One tracked event; its entries are what the upload sends as JSON.
 */
class Event extends ValueMap {

    enum EventType {
        CUSTOM, ENGAGEMENT, SCREEN, TAP
    }

    private final EventType type;

    Event(EventType type, String id, Date timestamp, Map<String, Object> context, String sessionId,
          String accountId, String userId, boolean autoTrack) {
        this.type = type;
        // The type is stored twice: as its enum name in the map for the JSON, and in the field for
        // getType.
        put("type", type.name());
        put("id", id);
        put("timestamp", PxUtils.formatDate(timestamp));
        put("context", context);
        put("sessionId", sessionId);
        put("accountId", accountId);
        put("userId", userId);
        put("autoTrack", autoTrack);
    }

    EventType getType() {
        return type;
    }

    EventPayload getPayload() {
        return getValueMap("payload", EventPayload.class);
    }

    void setPayload(EventPayload payload) {
        put("payload", payload);
    }

    /**
     * Builds an event of type E once the SDK supplies the values every event carries.
     */
    abstract static class EventBuilder<E extends Event, B extends EventBuilder<E, B>> {

        /**
         * Returns the builder as its own subclass type B, so chained setters in subclasses keep
         * that type.
         */
        abstract B self();

        protected abstract E build(String id, Date timestamp, Map<String, Object> context,
                                   String sessionId, String accountId, String userId,
                                   boolean autoTrack);
    }
}
