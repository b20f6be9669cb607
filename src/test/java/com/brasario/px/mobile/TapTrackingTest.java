/*
 * Drives MainActivity under Robolectric with touch and key events sent to the decor view, and
 * checks that the SDK turns a finished touch into exactly one TAP event carrying the view path,
 * while other input still reaches the activity. A RecordingPlugin added to the app's instance
 * collects the events. The last test uses NativeUIDelegate directly to find a view by screen point
 * and then find it again from the path that lookup built.
 */
package com.brasario.px.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalvomex.app.MainActivity;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TapTrackingTest extends SdkTests {

    /**
     * The first child of the content frame, which AppStartTest shows is the React root view.
     */
    private static View rootView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * A point 10 px right of and below the view's top-left corner on screen, such as (10, 34) for
     * a view at (0, 24); it assumes the view is larger than 10 px each way.
     */
    private static Point inside(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0] + 10, location[1] + 10);
    }

    private static List<Event> taps(RecordingPlugin plugin) {
        return plugin.events.stream().filter(e -> e.getType() == Event.EventType.TAP).collect(Collectors.toList());
    }

    /**
     * The up event's time is 50 ms after the down, a short press; idling the main looper then runs
     * whatever the SDK posted for it.
     */
    private static void tap(Activity activity, Point point) {
        long time = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTapBecomesATapEventWithTheViewsPathAndKeysStillReachTheActivity() throws Exception {
        BrasarioPX px = px();
        RecordingPlugin plugin = RecordingPlugin.record(px);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        tap(activity, inside(rootView(activity)));

        // The path runs outermost first: the decor view at index 0, the tapped root view last.
        List<ValueMap> path = (List<ValueMap>) taps(plugin).get(0).getPayload().get("viewElements");
        assertEquals("DecorView", path.get(0).getString("className"));
        assertEquals("ReactRootView", path.get(path.size() - 1).getString("className"));
        View decor = activity.getWindow().getDecorView();
        // Back key down and up go through the same decor view; finishing the activity shows the
        // SDK's handling does not swallow keys.
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLongPressThatTheDetectorReportsLaterIsATap() throws Exception {
        RecordingPlugin plugin = RecordingPlugin.record(px());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Point point = inside(rootView(activity));
        long time = SystemClock.uptimeMillis();
        View decor = activity.getWindow().getDecorView();

        decor.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        // Moves the main looper clock 1 s between down and up, so delayed long-press work runs
        // before the up arrives; the tap must still be counted once, not dropped or doubled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, point.x, point.y, 0));

        assertEquals(1, taps(plugin).size());
    }

    @Test
    public void aSecondRegistrationAddsNoDispatcherOrListener() throws Exception {
        BrasarioPX px = px();
        RecordingPlugin plugin = RecordingPlugin.record(px);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Window.Callback dispatcher = controller.get().getWindow().getCallback();

        // Pause and resume register the SDK on the activity again; the unchanged window callback
        // and a single tap show no second wrapper or listener was added.
        controller.pause().resume();
        tap(controller.get(), inside(rootView(controller.get())));

        assertSame(dispatcher, controller.get().getWindow().getCallback());
        assertEquals(1, taps(plugin).size());
    }

    @Test
    public void aViewFoundAtAPointIsFoundAgainByItsPathUntilTheLayoutChanges() throws Exception {
        BrasarioPX px = px();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeUIDelegate delegate = new NativeUIDelegate(px.screenState);
        AtomicReference<UIDelegate.TreeBuilder> found = new AtomicReference<>();
        AtomicReference<Rect> position = new AtomicReference<>();
        UIDelegate.Callback<Rect> positionCallback = new UIDelegate.Callback<Rect>() {
            @Override
            public void onResponse(Rect response) {
                position.set(response);
            }

            // Left empty, so an error leaves the earlier position in place; the assertNull below
            // therefore passes only on a null response, not on an error.
            @Override
            public void onError(Exception e) {
            }
        };

        delegate.getViewAtPosition(inside(rootView(activity)), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
            @Override
            public void onResponse(UIDelegate.TreeBuilder response) {
                found.set(response);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // Results are read right after each call, so this expects the callbacks to run before the
        // calls return.
        assertEquals(rootView(activity).getClass().getName(), found.get().getTopViewClass());
        JSONArray path = new JSONArray(found.get().build());
        delegate.getViewPosition(new JSONObject().put("type", "hierarchy").put("viewElements", path), positionCallback);
        assertNotNull(position.get());
        assertEquals(found.get().getFrame(), position.get());

        // Renaming the innermost element's class makes the stored path match nothing.
        path.getJSONObject(path.length() - 1).put("className", "TextView");
        delegate.getViewPosition(new JSONObject().put("type", "hierarchy").put("viewElements", path), positionCallback);
        assertNull(position.get());
    }
}
