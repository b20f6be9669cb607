/*
 * Robolectric tests that run the SDK against a test server whose responses come from files under
 * data. They cover engagements fetched for an identified user, then saved and synced; the render
 * bundle checked by ETag; and a triggered engagement shown in a WebView. The tests drive the page
 * by posting messages to its "gpx" JavaScript interface and read private fields by reflection.
 * Because the helpers wait on polled conditions, most steps are awaited rather than asserted at
 * once.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.brasario.px.mobile.internal.PxUtils;
import com.dalvomex.app.MainActivity;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngagementsTest extends SdkTests {

    private ActivityController<MainActivity> activityController;

    /** Syncs every second, and throttles for the default time. */
    @BeforeClass
    public static void syncEverySecond() throws Exception {
        // replace matches the file's exact text, so different spacing would leave the interval at
        // 300 without any error. Removing the throttlingTime entry leaves the SDK's default
        // throttle in force.
        File settings = new File(data, KEY + "/settings.json");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("\"syncIntervalInSec\": 300", "\"syncIntervalInSec\": 1")
                .replace("\"throttlingTime\": 60,", ""));
    }

    /** Starts MainActivity, identifies a user and waits for the engagements fetched for them. */
    private BrasarioPX fetched() throws Exception {
        BrasarioPX px = px();
        awaitSettings(px);
        awaitRender(px);
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        px.identify("user-1");
        px.shutdown();
        EngagementManager manager = plugin(px, EngagementManager.class);
        // queuingEvents is read by reflection and polled until it is false, which the helper takes
        // to mean the engagements for user-1 have arrived.
        await("engagements fetched", () -> !(Boolean) field(manager, "queuingEvents"));
        return px;
    }

    private static EngagementController controller(BrasarioPX px) throws Exception {
        // null when no engagement is showing, which the later tests use to detect a dismissed
        // engagement.
        return (EngagementController) field(plugin(px, EngagementManager.class), "engagementController");
    }

    private static WebView webView(EngagementController controller) throws Exception {
        return (WebView) field(field(controller, "webViewPresenter"), "webView");
    }

    /** Tracks the event that triggers the purchase engagement and lets its page finish loading. */
    private static EngagementController display(BrasarioPX px) throws Exception {
        px.track("Purchase", null);
        // The test waits for both a controller and a loaded URL; the shadow WebView records the
        // URL but loads nothing.
        await("engagement loading", () -> controller(px) != null && shadowOf(webView(controller(px))).getLastLoadedUrl() != null);
        EngagementController controller = controller(px);
        WebView webView = webView(controller);
        // Because nothing loads, the test calls the WebView client's onPageFinished itself, after
        // which the engagement is expected to move to previewing.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        await("rendered", () -> px.screenState.getState().isPreviewing());
        return controller;
    }

    private static void send(EngagementController controller, String action, String properties) throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(webView(controller)).getJavascriptInterface("gpx");
        // properties is pasted in without quotes, so callers pass JSON text such as "{}".
        bridge.postMessage("{\"action\":\"" + action + "\",\"properties\":" + properties + "}");
        await(action, () -> true);
    }

    private static String lastScript(EngagementController controller) throws Exception {
        return shadowOf(webView(controller)).getLastEvaluatedJavascript();
    }

    @Test
    public void engagementsAreFetchedSavedSyncedAndReloaded() throws Exception {
        BrasarioPX px = fetched();
        JSONObject saved = new JSONObject(PxUtils.readFileToString(engagementFile()));
        assertTrue(saved.getJSONObject("metaData").has("eng-welcome"));
        // Triggers are keyed by type and name, so the Purchase custom event lists eng-purchase.
        assertEquals("eng-purchase", saved.getJSONObject("triggers").getJSONArray("custom:Purchase").getString(0));

        // The next start reloads the saved engagements and syncs them with the changed data.
        File engagements = new File(data, KEY + "/engagements.json");
        String original = Files.readString(engagements.toPath());
        try {
            JSONObject changed = new JSONObject(original);
            // Dropping the first engagement and bumping the one now first to version "4" should,
            // after a sync, remove eng-welcome and update eng-purchase.
            changed.getJSONArray("engagements").remove(0);
            changed.getJSONArray("engagements").getJSONObject(0).getJSONObject("engagementPayload").put("engagementVersion", "4");
            Files.writeString(engagements.toPath(), changed.toString());
            // A new instance starts the way the app would on its next launch.
            new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL);
            await("sync", () -> {
                JSONObject metaData;
                try {
                    metaData = new JSONObject(PxUtils.readFileToString(engagementFile())).getJSONObject("metaData");
                } catch (JSONException e) {
                    return false; // read while the SDK writes it
                }
                return !metaData.has("eng-welcome") && "4".equals(metaData.getJSONObject("eng-purchase")
                        .getJSONObject("engagement").getJSONObject("engagementPayload").getString("engagementVersion"));
            });
            assertTrue(server.requests().contains("POST /rte/v1/mobile/engagements/sync"));
        } finally {
            // The served file is restored even on failure, so later tests fetch the original
            // engagements.
            Files.writeString(engagements.toPath(), original);
        }
    }

    @Test
    public void renderBundleIsDownloadedAndCheckedByETag() throws Exception {
        BrasarioPX px = px();
        awaitRender(px);
        SharedPreferences prefs = PxUtils.getPreferences(RuntimeEnvironment.getApplication(), KEY);
        // The render bundle's version and ETag are kept in the preferences named by KEY.
        assertEquals("1.0.0", prefs.getString("brasario_render_version", null));
        String etag = prefs.getString("brasario_render_ETag", null);
        assertNotNull(etag);

        awaitSettings(new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL));
        // The second start raises the interval count to 1.
        await("counted start", () -> prefs.getInt("brasario_render_ETag_interval", 0) == 1);

        File index = new File(data, "render/index.html");
        String original = Files.readString(index.toPath());
        try {
            Files.writeString(index.toPath(), original + "<!-- changed -->");
            // With the count set to 5, the next start checks the ETag. The changed file no longer
            // matches, so the stored ETag is cleared and the count is reset to 0.
            prefs.edit().putInt("brasario_render_ETag_interval", 5).apply();
            new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL);
            await("ETag check", () -> prefs.getString("brasario_render_ETag", null) == null
                    && prefs.getInt("brasario_render_ETag_interval", -1) == 0);

            new BrasarioPX(RuntimeEnvironment.getApplication(), KEY, URL);
            // The start after that downloads the bundle again and stores a new ETag that differs
            // from the first.
            await("new download", () -> prefs.getString("brasario_render_ETag", null) != null);
            assertFalse(etag.equals(prefs.getString("brasario_render_ETag", null)));
        } finally {
            Files.writeString(index.toPath(), original);
        }
    }

    private static long scrollThreads() {
        // Counts live threads named scroll-handler, so a test can check that an engagement's
        // threads have quit.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("scroll-handler")).count();
    }

    /** A callback that notes the thread of each response. */
    private static <T> UIDelegate.Callback<T> threadsOf(List<Thread> threads) {
        return new UIDelegate.Callback<T>() {
            @Override
            public void onResponse(T response) {
                threads.add(Thread.currentThread());
            }

            @Override
            public void onError(Exception e) {
            }
        };
    }

    @Test
    @SuppressWarnings("unchecked")
    public void triggeredEngagementDisplaysOnceAndThrottlesTheNext() throws Exception {
        BrasarioPX px = fetched();
        Activity activity = activityController.get();
        // The baseline is taken before display, so threads left over from earlier tests are not
        // charged to this engagement.
        long threads = scrollThreads();

        EngagementController controller = display(px);

        assertTrue(lastScript(controller).startsWith("window.ui.render("));
        assertTrue(lastScript(controller).contains("Thank you"));
        assertSame(field(controller, "webViewPresenter"), activity.findViewById(R.id.gpx_web_view_container));
        // A proxy request whose every boolean method returns false, so isForMainFrame is false. A
        // failed sub-resource such as an image must leave the engagement showing.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        shadowOf(webView(controller)).getWebViewClient().onReceivedError(webView(controller), image, null);
        await("a failed image", () -> true);
        assertTrue(px.screenState.getState().isPreviewing());
        send(controller, "ENGAGEMENTVIEWED", "{\"trackingType\":\"view\"}");
        send(controller, "CLOSEWEBVIEW", "{}");
        await("dismissed", () -> !px.screenState.getState().isPreviewing() && controller(px) == null);
        assertNull(activity.findViewById(R.id.gpx_web_view_container));
        // Waits until the scroll-handler count falls back to the baseline.
        await("the engagement's threads quit", () -> scrollThreads() <= threads);

        px.screen(new ScreenEventData("Home"));
        // The sleep gives the evaluation of the Home event time to run, so a null controller
        // afterwards means the engagement was throttled rather than not yet evaluated.
        Thread.sleep(300);
        await("evaluation", () -> true);
        assertNull(controller(px));

        List<EngagementManager.ViewRecord> views = (List<EngagementManager.ViewRecord>) field(plugin(px, EngagementManager.class), "recentViews");
        // Backdates the recorded view to two days and one minute ago, that is now − 172,800,000 −
        // 60,000 ms. That is past a two-day throttle, so the next Home event displays the
        // engagement again.
        views.set(0, new EngagementManager.ViewRecord(views.get(0).engagementId, views.get(0).sessionId, System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2) - 60000));
        px.screen(new ScreenEventData("Home"));
        await("the default two days passed", () -> controller(px) != null);
    }

    @Test
    public void pageMessagesReachTheAppAndTheServer() throws Exception {
        BrasarioPX px = fetched();
        List<EngagementMetaData> callbacks = new ArrayList<>();
        px.setEngagementCallback(metaData -> callbacks.add(metaData));
        EngagementController controller = display(px);
        // Each touch point below adds the presenter's top edge, because the page's areas are
        // measured from that edge.
        int top = ((EditorWebView) field(controller, "webViewPresenter")).getBounds().top;

        send(controller, "TOUCH_AREA", "{\"areas\":[{\"x\":0,\"y\":0,\"width\":100,\"height\":50}]}");
        // A down at (10, top+10), inside the 100×50 area, is consumed; one at (200, top+300) falls
        // outside and is not.
        assertTrue(controller.onTouch(MotionEvent.ACTION_DOWN, 10, top + 10));
        assertFalse(controller.onTouch(MotionEvent.ACTION_DOWN, 200, top + 300));

        send(controller, "START_DOM_PARSER", "{}");
        // START_DOM_PARSER makes the SDK post the native view tree back to the page in a
        // CREATE_NATIVE_DOM script.
        await("native dom", () -> lastScript(controller).contains("CREATE_NATIVE_DOM"));
        send(controller, "STOP_DOM_PARSER", "{}");

        send(controller, "OPENEXTERNALLINK", "{\"link\":\"https://example.com/offer\"}");
        // OPENEXTERNALLINK starts an activity whose intent data is the link.
        Intent link = shadowOf(activityController.get()).getNextStartedActivity();
        assertEquals("https://example.com/offer", link.getDataString());

        send(controller, "ENGAGEMENTCALLBACK", "{\"engagementCallback\":{\"title\":\"Buy\",\"actionsType\":\"link\",\"screenName\":\"Cart\",\"params\":{\"plan\":\"gold\"}}}");
        assertEquals("eng-purchase", callbacks.get(0).getEngagementId());
        // ENGAGEMENTCALLBACK reaches the app's callback with the showing engagement's id and the
        // params map.
        assertEquals("gold", callbacks.get(0).getParameters().getString("plan"));

        send(controller, "ENGAGEMENTCOMPLETED", "{\"trackingType\":\"complete\"}");
        px.flush();
        // After flush and drain, the server must hold an ENGAGEMENT event with id
        // ENGAGEMENTCOMPLETED.
        drain(px);
        assertTrue(server.events(KEY).stream().anyMatch(e -> "ENGAGEMENT".equals(e.optString("type"))
                && "ENGAGEMENTCOMPLETED".equals(e.optString("id"))));
    }

    @Test
    public void scrollAndScreenChangesArePostedToThePage() throws Exception {
        BrasarioPX px = fetched();
        EngagementController controller = display(px);

        // dispatchOnScrollChanged is a hidden ViewTreeObserver method, so the test calls it by
        // reflection to fake a scroll.
        ReflectionHelpers.callInstanceMethod(activityController.get().getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        await("scroll", () -> lastScript(controller).contains("NATIVE_SCROLL_CHANGE_LISTENER"));
        px.screen(new ScreenEventData("Cart"));
        // A screen change is posted to the page as SCOPE_CHANGE with the new screen's name.
        await("scope", () -> lastScript(controller).contains("SCOPE_CHANGE") && lastScript(controller).contains("Cart"));
    }

    @Test
    public void theTreeIsBuiltOnTheMainThreadAndScrollsAreHeardFromTheCurrentActivityOnly() throws Exception {
        Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The delegate is used on its own, outside any engagement, and takes the current activity
        // from the SDK's screen state.
        NativeUIDelegate delegate = new NativeUIDelegate(px().screenState);
        List<Thread> builtOn = new ArrayList<>();
        List<Thread> scrolls = new ArrayList<>();
        delegate.startDomBuilder(threadsOf(builtOn));
        delegate.startScrollListener(threadsOf(scrolls));

        await("tree", () -> !builtOn.isEmpty());
        // The tree callback must run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), builtOn.get(0));
        Robolectric.buildActivity(MainActivity.class).setup();
        // The scroll comes from the first activity after a second one has started, so a listener
        // on the current activity must not hear it.
        ReflectionHelpers.callInstanceMethod(first.getWindow().getDecorView().getViewTreeObserver(), "dispatchOnScrollChanged");
        delegate.stopScrollListener();
        delegate.stopDomBuilder();

        assertTrue(scrolls.isEmpty());
    }

    @Test
    public void pauseDetachesResumeReattachesAndBackOrAnUnknownActionDismisses() throws Exception {
        BrasarioPX px = fetched();
        EngagementController controller = display(px);
        EditorWebView presenter = (EditorWebView) field(controller, "webViewPresenter");

        activityController.pause();
        // Pausing removes the presenter from its parent, and resuming adds it back.
        assertNull(presenter.getParent());
        activityController.resume();
        assertNotNull(presenter.getParent());

        // A back key up on the presenter dismisses the engagement.
        presenter.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await("back dismisses", () -> !px.screenState.getState().isPreviewing());

        EngagementController second = display(px);
        // The editor answers an unknown action with status false, but an unknown action from an
        // engagement page dismisses the engagement.
        send(second, "NOT_AN_ACTION", "{}");
        await("unknown action dismisses", () -> !px.screenState.getState().isPreviewing());
    }
}
