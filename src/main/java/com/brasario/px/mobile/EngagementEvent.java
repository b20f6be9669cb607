/*
 * Turns an engagement JSON object plus caller-supplied attributes into an ENGAGEMENT event whose
 * payload carries the collected values. The builder gathers the attributes in its constructor, and
 * build receives the common event fields and hands the attributes to the private constructor,
 * which wraps them in an EventPayload. Engagement fields are put after the additional attributes,
 * so they overwrite any entry with the same key.
 */
package com.brasario.px.mobile;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class EngagementEvent extends Event {
    private EngagementEvent(String type, Date timestamp, Map<String, Object> context, String sessionId, String accountId, String userId, ValueMap engagementEntries, boolean autoTrack) {
        super(EventType.ENGAGEMENT, type, timestamp, context, sessionId, accountId, userId, autoTrack);
        // A null map leaves the event without a payload; the builder always passes its own
        // non-null map, so events made through it get one.
        if (engagementEntries != null) {
            EventPayload payload = new EventPayload();
            payload.setValues(engagementEntries);
            setPayload(payload);
        }
    }

    static class EngagementEventBuilder extends EventBuilder<EngagementEvent, EngagementEventBuilder> {
        private final ValueMap attributes = new ValueMap();

        EngagementEventBuilder(JSONObject engagement, Map<String, Object> additionalAttributes) {
            try {
                if (additionalAttributes != null) {
                    attributes.putAll(additionalAttributes);
                }
                if (engagement != null) {
                    // optLong yields 0 and optString an empty string for a missing key, so these
                    // three entries are added even when the engagement lacks them.
                    attributes.put("executionDate", engagement.optLong("executionTimestamp"));
                    attributes.put("executionId", engagement.optString("executionId"));
                    attributes.put("contentLocale", engagement.optString("contentLocale"));
                    // accountId is copied only when the key exists, so an absent account never
                    // becomes an empty-string entry that would overwrite a caller-supplied value.
                    if (engagement.has("accountId")) {
                        attributes.put("accountId", engagement.optString("accountId"));
                    }
                    JSONObject engagementPayload = engagement.optJSONObject("engagementPayload");
                    if (engagementPayload != null) {
                        attributes.put("engagementId", engagementPayload.optString("engagementId"));
                        attributes.put("contentId", engagementPayload.optJSONObject("content").optString("id"));
                        JSONObject content = engagementPayload.optJSONObject("content");
                        if (content != null) {
                            String type = content.optString("contentType");
                            if (type != null) {
                                attributes.put("contentType", type);
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Attributes are best effort; keep whatever was collected so far.
            }
        }

        @Override
        EngagementEventBuilder self() {
            return this;
        }

        @Override
        protected EngagementEvent build(String type, Date timestamp, Map<String, Object> context, String sessionId, String accountId, String userId, boolean autoTrack) {
            // The context passed in becomes the event's context; this builder's attributes become
            // the payload.
            return new EngagementEvent(type, timestamp, context, sessionId, accountId, userId, attributes, autoTrack);
        }
    }
}
