/*
 * Checks the SDK's event path against the StubServer. Calls on BrasarioPX reach a RecordingPlugin
 * added to the live instance, then flush and the worker executor carry queued events to the
 * server, whose recorded uploads are read back by type. The server's record is shared by every
 * test in the class. Other tests stop the server or build fresh instances on the same application
 * to check the queue on disk, identity changes and a refused batch.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends SdkTests {


    /**
     * Flush hands the queue to the worker, and drain waits until that upload has run, so the
     * server's list is complete; the result holds every event of that type recorded for KEY, not
     * just this test's.
     */
    private static List<JSONObject> uploaded(BrasarioPX px, String type) throws Exception {
        px.flush();
        drain(px);
        return server.events(KEY).stream().filter(e -> type.equals(e.optString("type"))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void customEventReachesThePluginsAndTheServer() throws Exception {
        BrasarioPX px = px();
        RecordingPlugin plugin = RecordingPlugin.record(px);
        // Counted first because earlier tests may already have uploaded CUSTOM events; with two
        // already there, the new one is expected at index 2 and the size at 3.
        int before = uploaded(px, "CUSTOM").size();

        px.track("Purchase", new PropertyMap().putValue("sku", "A-1"));

        // Read with no drain, so this expects plugins to get the event while track runs.
        assertEquals("Purchase", ((CustomEvent) plugin.events.get(0)).getEventName());
        List<JSONObject> events = uploaded(px, "CUSTOM");
        assertEquals(before + 1, events.size());
        JSONObject content = events.get(before).getJSONObject("payload").getJSONObject("content");
        assertEquals("Purchase", content.getString("name"));
        assertEquals("A-1", content.getJSONObject("properties").getString("sku"));
        assertThrows(NullPointerException.class, () -> px.track(" ", null));
    }

    @Test
    public void screenSetsTheStateTellsThePluginsAndIsUploaded() throws Exception {
        BrasarioPX px = px();
        RecordingPlugin plugin = RecordingPlugin.record(px);
        ScreenEventData home = new ScreenEventData("Home").putScreenClass("HomeScreen");

        px.screen(home);

        assertSame(home, px.screenState.getState().getScreenEvent());
        assertSame(home, plugin.screens.get(0));
        JSONObject screen = uploaded(px, "SCREEN").get(0).getJSONObject("payload").getJSONObject("screenEventData");
        assertEquals("Home", screen.getString("screenName"));
        assertThrows(NullPointerException.class, () -> px.screen(new ScreenEventData(null)));
    }

    @Test
    public void identifyPairsAndOnlyAChangedIdentityClearsTheSavedEngagements() throws Exception {
        BrasarioPX px = px();
        awaitSettings(px);
        RecordingPlugin plugin = RecordingPlugin.record(px);
        File saved = engagementFile();
        // Writes a minimal saved engagement list so that its removal shows whether an identity
        // change cleared it.
        Files.write(saved.toPath(), "{\"metaData\":{},\"triggers\":{}}".getBytes());

        px.identify("user-1");
        assertTrue(saved.exists());
        px.identify("user-2");

        // The first pair reads null>user-1 because onPair concatenates a null old value as text.
        assertEquals(List.of("null>user-1", "user-1>user-2"), plugin.pairs);
        assertFalse(saved.exists());
    }

    @Test
    public void queuedEventsSurviveARestartAndAFailedPost() throws Exception {
        BrasarioPX px = px();
        awaitRender(px);
        server.stop();
        try {
            px.track("Offline", null);
            px.flush();
            drain(px);
        } finally {
            // In finally, so the following tests get a server even if the offline steps throw.
            restartServer();
        }
        // A post that cannot connect leaves the SDK unblocked, unlike the rejected batch below.
        assertFalse(px.screenState.getState().isBlocked());

        // A second instance on the same key and URL finds the event still queued and uploads it on
        // its first flush.
        BrasarioPX restarted = new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL);
        List<JSONObject> events = uploaded(restarted, "CUSTOM");

        assertEquals("Offline", events.get(events.size() - 1).getJSONObject("payload").getJSONObject("content").getString("name"));
    }

    @Test
    public void aGzipBodyIsFinishedWhenTheResponseIsClosed() throws Exception {
        NetworkClient.ApiResponse response = px().networkClient.post("/rte/v1/mobile/events?apiKey=" + KEY,
                NetworkClient.ApiResponse.RequestType.UPLOAD_EVENTS);
        response.outputStream.write("{\"events\": [{\"type\": \"CUSTOM\", \"id\": \"closed\"}]}".getBytes("UTF-8"));
        // Closing the response must finish and send the body; the test then expects this event
        // last on the server.
        response.close();

        assertEquals("closed", server.events(KEY).get(server.events(KEY).size() - 1).getString("id"));
    }

    @Test
    public void aRejectedBatchBlocksTheSdkAndLeavesTheQueue() throws Exception {
        BrasarioPX px = new BrasarioPX(RuntimeEnvironment.getApplication(), "AP-UNKNOWN", URL);
        px.track("Refused", null);
        px.flush();
        drain(px);

        assertTrue(px.screenState.getState().isBlocked());
        BrasarioPX restarted = new BrasarioPX(RuntimeEnvironment.getApplication(), "AP-UNKNOWN", URL);
        drain(restarted);
        // The restarted instance's private queue is read by reflection; reaching zero shows the
        // refused event does not stay queued after the restart.
        await("empty queue", () -> ((ByteQueue) field(restarted, "queue")).size() == 0);
    }
}
