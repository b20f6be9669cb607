package com.brasario.px.mobile;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Matches events against the engagements' triggers and merges fetched engagements into the
 * engagement data: metaData holds {id: {"engagement": ...}}, triggers holds {key: [ids]}, history
 * holds {id: {sessionId: [view times]}}. A trigger is {"type": "custom" or "screen", "name": ...,
 * "startTime": ..., "endTime": ...}, times in epoch milliseconds and optional.
 */
class EngagementProcessor {

    private final Clock clock;

    EngagementProcessor(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns the id of the first engagement whose trigger the event meets, inside the trigger's
     * time window and not yet viewed in this session; null when none does or display is held
     * back.
     */
    String evaluate(Logger logger, Event event, JSONObject engagementData, String sessionId, boolean canDisplay) {
        // The throttle is checked first, so no trigger lookup happens while display is held back.
        if (!canDisplay) {
            logger.debug("Evaluate - display is throttled");
            return null;
        }
        JSONObject triggers = engagementData.optJSONObject("triggers");
        JSONObject metaData = engagementData.optJSONObject("metaData");
        // Same type:name form that mergeEngagements builds; a custom event "purchase" gives
        // "custom:purchase".
        String key = triggerKey(event);
        // A missing triggers object, an event type with no key, or a key without ids all end in
        // null.
        JSONArray ids = triggers == null || key == null ? null : triggers.optJSONArray(key);
        if (ids == null || metaData == null) {
            return null;
        }
        JSONObject history = engagementData.optJSONObject("history");
        long now = clock.now();
        for (int i = 0; i < ids.length(); i++) {
            // Ids are tried in the order mergeEngagements stored them under the key.
            String id = ids.optString(i);
            JSONObject entry = metaData.optJSONObject(id);
            JSONObject engagement = entry == null ? null : entry.optJSONObject("engagement");
            if (engagement == null) {
                continue;
            }
            JSONObject trigger = engagement.optJSONObject("trigger");
            // A missing startTime or endTime leaves that side open. Both bounds are inclusive, so
            // now equal to endTime still matches.
            if (now < trigger.optLong("startTime", Long.MIN_VALUE) || now > trigger.optLong("endTime", Long.MAX_VALUE)) {
                logger.debug("Evaluate - engagement %s is outside its time window", id);
                continue;
            }
            JSONObject sessions = history == null ? null : history.optJSONObject(id);
            // Any entry for this session counts as viewed, whatever view times it holds.
            if (sessions != null && sessions.has(sessionId)) {
                logger.debug("Evaluate - engagement %s was already viewed in this session", id);
                continue;
            }
            return id;
        }
        return null;
    }

    /**
     * Removes the removed ids, stores each engagement under its id, and rebuilds the triggers from
     * the engagements kept.
     */
    void mergeEngagements(Logger logger, JSONArray engagements, JSONObject engagementData, JSONArray removedIds) throws JSONException {
        JSONObject metaData = engagementData.optJSONObject("metaData");
        if (metaData == null) {
            metaData = new JSONObject();
            engagementData.put("metaData", metaData);
        }
        // Removals come before additions, so an id that is both removed and fetched ends up kept
        // with its new content.
        if (removedIds != null) {
            for (int i = 0; i < removedIds.length(); i++) {
                metaData.remove(removedIds.optString(i));
            }
        }
        if (engagements != null) {
            for (int i = 0; i < engagements.length(); i++) {
                JSONObject engagement = engagements.getJSONObject(i);
                String id = engagement.getJSONObject("engagementPayload").getString("engagementId");
                // The whole entry for the id is replaced by the fetched engagement.
                metaData.put(id, new JSONObject().put("engagement", engagement));
            }
        }
        // Triggers are rebuilt from scratch, so ids removed above vanish from every key.
        JSONObject triggers = new JSONObject();
        Iterator<String> ids = metaData.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject trigger = metaData.getJSONObject(id).getJSONObject("engagement").optJSONObject("trigger");
            if (trigger != null) {
                // optString gives "" for a missing field, so {"type": "screen"} with no name files
                // under "screen:".
                String key = trigger.optString("type") + ":" + trigger.optString("name");
                JSONArray keyIds = triggers.optJSONArray(key);
                triggers.put(key, (keyIds == null ? new JSONArray() : keyIds).put(id));
            }
        }
        engagementData.put("triggers", triggers);
        logger.debug("Merge - %d engagements, %d triggers", metaData.length(), triggers.length());
    }

    private static String triggerKey(Event event) {
        switch (event.getType()) {
            case CUSTOM:
                return "custom:" + ((CustomEvent) event).getEventName();
            case SCREEN:
                return "screen:" + ((ScreenEventData) ((ScreenPayload) event).getScreenEventData()).screenName();
            default:
                return null;
        }
    }
}
