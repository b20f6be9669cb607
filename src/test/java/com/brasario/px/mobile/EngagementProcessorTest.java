/*
 * Unit tests of EngagementProcessor over hand-built JSON. Engagements are merged into an empty
 * data object, and events are then evaluated against it with a clock whose time each test sets
 * through the now field.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngagementProcessorTest {

    private final Logger logger = new Logger("test");
    private long now;
    /**
     * The processor reads time only from this clock, so setting now moves its time between checks.
     */
    private final EngagementProcessor processor = new EngagementProcessor(new Clock() {
        @Override
        long now() {
            return now;
        }
    });

    private static JSONObject engagement(String id, String trigger) throws Exception {
        return new JSONObject().put("engagementPayload", new JSONObject().put("engagementId", id))
                .put("trigger", new JSONObject(trigger));
    }

    private static Event custom(String name) {
        return new CustomEvent.CustomEventBuilder(name).build("id", new Date(), null, "session-1", null, null, false);
    }

    private JSONObject data(JSONObject... engagements) throws Exception {
        JSONObject data = new JSONObject();
        // A null removal list merges the given engagements without dropping any.
        processor.mergeEngagements(logger, new JSONArray(java.util.Arrays.asList(engagements)), data, null);
        return data;
    }

    @Test
    public void triggerMeetsOnlyInsideItsTimeWindow() throws Exception {
        JSONObject data = data(engagement("sale", "{\"type\":\"custom\",\"name\":\"Buy\",\"startTime\":1000,\"endTime\":2000}"));

        // With a window from 1000 to 2000, times 500 and 2500 give null and 1500 gives the
        // engagement id. Inside the window, an event whose name no trigger lists gives null.
        now = 500;
        assertNull(processor.evaluate(logger, custom("Buy"), data, "session-1", true));
        now = 1500;
        assertEquals("sale", processor.evaluate(logger, custom("Buy"), data, "session-1", true));
        assertNull(processor.evaluate(logger, custom("Browse"), data, "session-1", true));
        now = 2500;
        assertNull(processor.evaluate(logger, custom("Buy"), data, "session-1", true));
    }

    @Test
    public void anEngagementViewedInThisSessionOrAHeldBackDisplayIsSkipped() throws Exception {
        JSONObject data = data(engagement("tour", "{\"type\":\"screen\",\"name\":\"Home\"}"));
        // History maps engagement id to session id to a list of view times; here tour has one view
        // in session-1.
        data.put("history", new JSONObject().put("tour", new JSONObject().put("session-1", new JSONArray().put(1L))));
        Event home = new ScreenPayload.ScreenPayloadBuilder().setScreenEventData(new ScreenEventData("Home"))
                .build("id", new Date(), null, null, null, null, false);

        // The same event is skipped in the session that already viewed the engagement and shown in
        // another session. In that other session it is skipped again when the last argument is
        // false.
        assertNull(processor.evaluate(logger, home, data, "session-1", true));
        assertEquals("tour", processor.evaluate(logger, home, data, "session-2", true));
        assertNull(processor.evaluate(logger, home, data, "session-2", false));
    }

    @Test
    public void mergeDropsRemovedIdsAndTheirTriggers() throws Exception {
        JSONObject data = data(engagement("a", "{\"type\":\"custom\",\"name\":\"X\"}"),
                engagement("b", "{\"type\":\"screen\",\"name\":\"Y\"}"));

        // Removing id a takes out its metaData entry and its trigger key custom:X, which is built
        // from type and name. Engagement b and its screen:Y trigger stay.
        processor.mergeEngagements(logger, new JSONArray(), data, new JSONArray().put("a"));

        assertFalse(data.getJSONObject("metaData").has("a"));
        assertTrue(data.getJSONObject("metaData").getJSONObject("b").has("engagement"));
        assertFalse(data.getJSONObject("triggers").has("custom:X"));
        assertEquals("b", data.getJSONObject("triggers").getJSONArray("screen:Y").getString(0));
    }
}
