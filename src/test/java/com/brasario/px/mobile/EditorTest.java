/*
 * Robolectric tests that open the editor overlay through a deep link carrying an encoded
 * editorurl, then drive it by posting JSON messages to the WebView's "gpxeditor" JavaScript
 * interface. Each test reads the outcome from the JavaScript the overlay last evaluated, from the
 * overlay's views and highlight list read by reflection, and from the SDK's editing state. The
 * helpers wait for settings before they start MainActivity.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvomex.app.MainActivity;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends SdkTests {

    private static final String EDITOR = "https://editor.example/app.html?mode=edit";

    private static Activity open(String link) throws Exception {
        awaitSettings(px());
        // The link goes in as an ACTION_VIEW intent, the way a tapped deep link starts the
        // activity, and setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
    }

    private static Activity openEditor() throws Exception {
        // Uri.encode escapes the editor URL's ? and =, so the editor's own query survives as a
        // single editorurl value.
        return open("dalvomex://gpxeditor?editorurl=" + Uri.encode(EDITOR));
    }

    private static EditorWebView overlay(Activity activity) {
        // Returns null once the overlay has been removed from the activity, which the exit checks
        // rely on.
        return activity.findViewById(R.id.gpx_web_view_container);
    }

    private static WebView webView(Activity activity) throws Exception {
        return (WebView) field(overlay(activity), "webView");
    }

    /**
     * The message goes straight to the bridge object registered under "gpxeditor", as the page's
     * script would call it.
     */
    private static void send(Activity activity, String message) throws Exception {
        ((JsBridge) shadowOf(webView(activity)).getJavascriptInterface("gpxeditor")).postMessage(message);
        await(message, () -> true);
    }

    private static String lastScript(Activity activity) throws Exception {
        return String.valueOf(shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void aDeepLinkOpensTheEditorWhichAnswersAndExits() throws Exception {
        Activity activity = openEditor();

        // The loaded address keeps the editor's host, path and own mode parameter, and gains
        // sdkVer, productKey, bridgeType and appVer.
        Uri loaded = Uri.parse(shadowOf(webView(activity)).getLastLoadedUrl());
        assertTrue(loaded.toString().startsWith("https://editor.example/app.html?"));
        assertEquals("edit", loaded.getQueryParameter("mode"));
        assertEquals("1.5.2", loaded.getQueryParameter("sdkVer"));
        assertEquals(KEY, loaded.getQueryParameter("productKey"));
        assertEquals("native", loaded.getQueryParameter("bridgeType"));
        assertEquals("5.3.0", loaded.getQueryParameter("appVer"));
        assertTrue(px().screenState.getState().isEditing());
        // While editing is on, the editor plugin refuses a tracked custom event.
        assertFalse(plugin(px(), EditorManager.class).accepts(new CustomEvent.CustomEventBuilder("Buy")
                .build("id", new Date(), null, null, null, null, false)));

        px().screen(new ScreenEventData("Home").putScreenClass("HomeScreen"));
        // editor_ready is answered through window.gpxeditorCallBack with a scope_changed message
        // that carries the screen reported just before it and the orientation.
        send(activity, "{\"action\":\"editor_ready\"}");
        assertTrue(lastScript(activity).startsWith("window.gpxeditorCallBack("));
        assertTrue(lastScript(activity).contains("\"action\":\"scope_changed\""));
        assertTrue(lastScript(activity).contains("\"screen_name\":\"Home\""));
        assertTrue(lastScript(activity).contains("\"orientation\":\"portrait\""));

        // exit both turns editing off and removes the overlay view.
        send(activity, "{\"action\":\"exit\"}");
        assertFalse(px().screenState.getState().isEditing());
        assertNull(overlay(activity));
    }

    @Test
    public void settingsThatSwitchTheEditorOffCloseItAlsoWithNoActivity() throws Exception {
        Activity activity = openEditor();
        // With no current activity, settings that switch the editor off must still close it; the
        // test awaits the removal instead of asserting it at once.
        px().screenState.setActivity(null);

        plugin(px(), EditorManager.class).applySettings(new ProjectSettings(Map.of("editor", Map.of("enabled", false))), px());

        await("editor closed", () -> overlay(activity) == null);
        assertFalse(px().screenState.getState().isEditing());
    }

    @Test
    public void whileRecordingATapIsMappedToTheViewsPathAndRect() throws Exception {
        Activity activity = openEditor();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int[] location = new int[2];
        root.getLocationOnScreen(location);

        send(activity, "{\"action\":\"editor_state_recording\"}");
        long time = SystemClock.uptimeMillis();
        // The tap goes to the overlay at 5 pixels inside the root view's top-left corner, as a
        // down followed by an up 50 ms later.
        overlay(activity).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, location[0] + 5, location[1] + 5, 0));
        overlay(activity).dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, location[0] + 5, location[1] + 5, 0));
        await("mapped", () -> lastScript(activity).contains("\"action\":\"mapped\""));

        String script = lastScript(activity);
        assertTrue(script.contains("\"className\":\"ReactRootView\""));
        float density = activity.getResources().getDisplayMetrics().density;
        // The reported rect is in density-independent units and truncated: a root at y 75 px with
        // density 2 is reported as 37.
        assertTrue(script.contains("\"y\":" + (int) (location[1] / density) + ","));
        assertTrue(script.contains("\"width\":" + (int) (root.getWidth() / density)));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void previewMapperDrawsFramesAndClearMapperHidesThem() throws Exception {
        Activity activity = openEditor();
        View canvas = overlay(activity).getChildAt(1);
        float scale = activity.getResources().getDisplayMetrics().density;

        send(activity, "{\"action\":\"preview_mapper\",\"params\":{\"highlight\":{\"color\":\"#FF0000\",\"width\":2},"
                + "\"rect\":[{\"x\":10,\"y\":20,\"width\":30,\"height\":40}]}}");

        List<HighlightView.HighlightRect> highlights = (List<HighlightView.HighlightRect>) field(canvas, "highlights");
        assertEquals(1, highlights.size());
        // The expected rect scales x, y, width and height separately before adding them. With
        // scale 1.5 that gives left 15, top 30, right 15 + 45 = 60 and bottom 30 + 60 = 90.
        assertEquals(new Rect((int) (10 * scale), (int) (20 * scale), (int) (10 * scale) + (int) (30 * scale),
                (int) (20 * scale) + (int) (40 * scale)), highlights.get(0).rect);
        assertEquals(View.VISIBLE, canvas.getVisibility());

        send(activity, "{\"action\":\"clear_mapper\"}");
        assertEquals(View.GONE, canvas.getVisibility());
        // highlights is the list read before clear_mapper, so an empty list here shows it was
        // cleared in place rather than replaced.
        assertTrue(highlights.isEmpty());
    }

    @Test
    public void aLinkToAnotherHostThanTheSettingsEditorUrlShowsTheToast() throws Exception {
        // The editor address here has a different host from the one the other tests open.
        open("dalvomex://gpxeditor?editorurl=" + Uri.encode("https://elsewhere.example/app.html"));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load Editor"));
        assertFalse(px().screenState.getState().isEditing());
    }

    @Test
    public void anUnknownActionIsAnsweredWithStatusFalse() throws Exception {
        Activity activity = openEditor();

        send(activity, "{\"action\":\"dance\"}");

        // An unknown action still gets an answer that echoes its name, with status false.
        assertTrue(lastScript(activity).contains("\"action\":\"dance\""));
        assertTrue(lastScript(activity).contains("\"status\":false"));
    }
}
