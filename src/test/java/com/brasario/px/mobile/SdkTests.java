package com.brasario.px.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvomex.app.MainApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * What the SDK's tests share: the stand-in server on a copy of its data, started before the app
 * is created, and waiting for the SDK's threads.
 */
abstract class SdkTests {

    /**
     * Tests read server.events(KEY) for uploads from the SDK that MainApplication started, so this
     * must be the key that instance uses.
     */
    static final String KEY = "AP-DALVOMEX-2";
    /**
     * The port must match the one the server is started on in startServer and restartServer.
     */
    static final String URL = "http://127.0.0.1:8780";

    static File data;
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Each class gets a fresh copy of stubs/server/data, so what one class's server stores
        // does not carry into the next.
        data = copyData();
        server = new StubServer(data, 8780).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static void restartServer() throws IOException {
        // Reuses the same data directory, so events recorded before the stop are still there.
        server = new StubServer(data, 8780).start();
    }

    private static File copyData() throws IOException {
        Path source = new File("stubs/server/data").toPath();
        Path target = Files.createTempDirectory("px-data");
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk lists a directory before its contents, so each directory exists before
            // files are copied into it. The root maps to target itself, which createTempDirectory
            // already made; REPLACE_EXISTING lets that copy go through.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return target.toFile();
    }

    /** The SDK as MainApplication started it. */
    static BrasarioPX px() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getBrasarioPX();
    }

    /**
     * Runs the main looper and moves the clock on until the condition holds, for up to ten
     * seconds; delayed work on any looper waits for the clock.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        // The ten seconds are wall-clock time. The looper clock is moved separately, by 20 ms each
        // round.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // A real sleep gives the SDK's background threads time as well, since idleFor moves
            // only the looper clock.
            Thread.sleep(20);
        }
        // Runs whatever main-looper work the condition's last change posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the SDK's worker has run everything submitted so far. */
    static void drain(BrasarioPX px) throws Exception {
        px.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    static <T extends Plugin> T plugin(BrasarioPX px, Class<T> type) {
        for (Plugin plugin : px.plugins) {
            if (type.isInstance(plugin)) {
                return type.cast(plugin);
            }
        }
        // Returns null when no plugin has that type, and the caller's next call then throws
        // NullPointerException.
        return null;
    }

    /** Waits until the plugins took the settings; the editor takes its URL after its switch. */
    static void awaitSettings(BrasarioPX px) throws Exception {
        await("settings", () -> plugin(px, EngagementManager.class).isEnabled() && plugin(px, EditorManager.class).isEnabled()
                && field(plugin(px, EditorManager.class), "editorUrl") != null);
    }

    /** Waits until the render bundle is downloaded and unpacked. */
    static void awaitRender(BrasarioPX px) throws Exception {
        await("render bundle", () -> new File(RuntimeEnvironment.getApplication().getCacheDir(), "gpx_eng/render/index.html").exists());
        drain(px);
    }

    static File engagementFile() {
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "gpx_eng"), File.pathSeparator + "engagementList_" + KEY);
    }

    static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /** A plugin that records what the SDK tells its plugins. */
    static class RecordingPlugin extends Plugin {
        final List<Event> events = new ArrayList<>();
        final List<ScreenEventData> screens = new ArrayList<>();
        final List<String> pairs = new ArrayList<>();

        private RecordingPlugin(BrasarioPX px) {
            super(px.logger, px.screenState);
        }

        /**
         * Adds the plugin once the SDK's worker has handed the fetched settings to the plugins, so
         * the list is not changed while the worker walks it.
         */
        static RecordingPlugin record(BrasarioPX px) throws Exception {
            drain(px);
            RecordingPlugin plugin = new RecordingPlugin(px);
            px.plugins.add(plugin);
            return plugin;
        }

        @Override
        void applySettings(ProjectSettings settings, BrasarioPX instance) {
        }

        @Override
        void handleEvent(Event event) {
            events.add(event);
        }

        @Override
        void onScreen(ScreenEventData screenEvent) {
            screens.add(screenEvent);
        }

        @Override
        void onPair(String oldValue, String newValue) {
            pairs.add(oldValue + ">" + newValue);
        }
    }
}
