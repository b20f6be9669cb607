/*
 * Represents a custom event whose payload carries an optional name and an optional property map.
 * CustomEventBuilder checks the name and keeps a frozen copy of the properties, then build passes
 * both to the constructor. The constructor creates a payload only when the name is not blank or
 * the properties are not empty, so getEventName returns null when neither is present.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.PxUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class CustomEvent extends Event {

    CustomEvent(String id, Date timestamp, Map<String,Object> context, String sessionId, String accountId,
                String userId, String validatedEventName, Map<String, Object> validatedProperties, boolean autoTrack) {
        super(EventType.CUSTOM, id, timestamp, context, sessionId, accountId, userId, autoTrack);
        // The builder is created lazily: a blank name together with empty properties leaves the
        // event with no payload at all.
        EventPayload.EventPayloadBuilder payloadBuilder = null;
        if (!PxUtils.isBlank(validatedEventName)) {
            payloadBuilder = new EventPayload.EventPayloadBuilder();
            payloadBuilder.putName(validatedEventName);
        }
        if (!PxUtils.isMapEmpty(validatedProperties)) {
            // Properties can arrive with a name or on their own; both paths share a single
            // builder, so name and properties end up in the same payload.
            if (payloadBuilder == null) {
                payloadBuilder = new EventPayload.EventPayloadBuilder();
            }
            payloadBuilder.putProperties(validatedProperties);
        }
        if (payloadBuilder != null) {
            EventPayload payload = new EventPayload();
            payload.setContent(payloadBuilder);
            setPayload(payload);
        }
    }

    public String getEventName() {
        // A missing payload gives null; a payload that does exist always has content here, because
        // the constructor sets content before it attaches the payload.
        return getPayload() == null ? null : getPayload().getContent().name();
    }

    @Override
    public String toString() {
        return "CustomPayload{" +
                "event=\"" + getEventName() + "\"" +
                '}';
    }

    public static class CustomEventBuilder extends EventBuilder<CustomEvent, CustomEventBuilder> {

        private String eventName;
        private Map<String, Object> properties;

        public CustomEventBuilder(String eventName) {
            // An empty name fails at construction, close to the caller, and build checks the
            // stored field a second time.
            this.eventName = PxUtils.requireNotEmpty(eventName, "event");
        }

        @Override
        CustomEventBuilder self() {
            return this;
        }

        @Override
        protected CustomEvent build(String id, Date timestamp, Map<String, Object> context, String sessionId, String accountId, String userId, boolean autoTrack) {
            PxUtils.requireNotEmpty(eventName, "event");
            return new CustomEvent(id, timestamp, context, sessionId, accountId, userId, eventName, properties, autoTrack);
        }

        public CustomEventBuilder properties(Map<String, ?> properties) {
            PxUtils.requireNonNull(properties, "properties");
            // The LinkedHashMap copy keeps insertion order and is detached from later changes to
            // the caller's map, and the wrapper blocks changes made through this reference.
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
            return this;
        }
    }
}
