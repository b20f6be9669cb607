/*
 * Checks how the SDK gets project settings at start: fetched from the StubServer and cached, read
 * from the cache when the server is down, and left unset for a key the server does not serve.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SdkTests {


    @Test
    public void startFetchesCachesAndAppliesTheSettings() throws Exception {
        BrasarioPX px = px();
        awaitSettings(px);

        assertTrue(px.screenState.getState().isActive());
        // The default 0 makes a missing throttlingTime fail rather than match.
        assertEquals(60L, px.projectSettingsCache.get().getEngagement().getLong("throttlingTime", 0));
        assertTrue(server.requests().contains("GET " + String.format(ConfigConnection.CONFIG_PATH, KEY)));
    }

    @Test
    public void withTheServerDownALaterStartUsesTheCache() throws Exception {
        awaitSettings(px());
        server.stop();
        try {
            // Built only after the app's instance has cached the settings, so becoming active here
            // can come only from that cache.
            BrasarioPX later = new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL);

            awaitSettings(later);
            assertTrue(later.screenState.getState().isActive());
        } finally {
            restartServer();
        }
    }

    @Test
    public void anUnknownKeyKeepsTheDefaults() throws Exception {
        BrasarioPX px = new BrasarioPX(RuntimeEnvironment.getApplication(), "AP-UNKNOWN", URL);
        // Waiting on the worker is enough here because nothing is expected to be applied.
        drain(px);

        assertNull(px.projectSettingsCache.get());
        assertFalse(plugin(px, EngagementManager.class).isEnabled());
        assertFalse(plugin(px, EditorManager.class).isEnabled());
    }
}
