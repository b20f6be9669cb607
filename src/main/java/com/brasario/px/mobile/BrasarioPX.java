/*
 * Runs the SDK's core. The constructor wires a session store, a network client, a screen state
 * shared with the UI delegates, a settings loader and two plugins, then submits a settings fetch
 * to the single worker executor. Public calls such as track, screen and identify build events
 * stamped with the session, the API key and the current user id. Track hands each event to the
 * plugins at once and, when tracking is enabled, appends its JSON bytes to a byte queue on the
 * worker, where upload also drains the queue in batches. Activity lifecycle callbacks keep the
 * foreground state and click tracking in step and forward each lifecycle event to the plugins.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.brasario.px.mobile.internal.PxUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry. It starts the plugins with the cached settings, fetches the project settings
 * for its API key and hands them on, follows the app's activities, and sends every tracked event
 * to the plugins and to the upload queue. Network and queue work runs on one worker thread.
 */
public class BrasarioPX {

    /**
     * Formatted with the API key as its single argument before each post.
     */
    private static final String UPLOAD_PATH = "/rte/v1/mobile/events?apiKey=%s";
    /**
     * Upper bound on events per POST body; upload loops until the queue is empty, so 250 queued
     * events go out as batches of 100, 100 and 50.
     */
    private static final int MAX_BATCH = 100;

    final Application application;
    final Logger logger = new Logger("BrasarioPX");
    final String apiKey;
    /**
     * Equal to apiKey; it names the preferences store the session is read from, so each key keeps
     * its own session and user id.
     */
    final String preferencesTag;
    final ValueMap contextInfo;
    /**
     * Settings fetches, queue writes and uploads are all submitted here, so the queue is only
     * touched from this one worker.
     */
    final ExecutorService executor = new PxUtils.SingleWorkerExecutor();
    final NetworkClient networkClient;
    final SessionProvider session;
    /**
     * Shared with the UI delegates and the plugins; the rejection listener, updateSettings and the
     * lifecycle callbacks all write to it.
     */
    final ScreenStateManager screenState = new ScreenStateManager();
    final CompositeUIDelegate uiDelegate = new CompositeUIDelegate(screenState);
    final ProjectSettings.ProjectSettingsLoader projectSettingsCache;
    final JsonMatcher engagementMatcher;
    final EventHandler engagementReporter;
    final EngagementCallback engagementCallback;
    /**
     * Filled in the constructor after the first settings are applied; every later loop over the
     * plugins runs against these.
     */
    final List<Plugin> plugins = new ArrayList<>();
    private final StatsRecorder stats = new StatsRecorder();
    private final ByteQueue queue;
    /**
     * Volatile because the worker replaces it in fetchSettings while the main thread reads it in
     * track and onActivityResumed.
     */
    private volatile ProjectSettings settings;
    /**
     * Volatile so a callback set on one thread is seen by engagementCallback when it runs on
     * another.
     */
    private volatile EngagementCallback appCallback;
    /**
     * Count of started but not yet stopped activities; the app counts as foreground while it is
     * above zero. Only the lifecycle callbacks change it.
     */
    private int startedActivities;

    public BrasarioPX(Application application, String apiKey, String serverUrl) {
        this.application = application;
        this.apiKey = apiKey;
        this.preferencesTag = apiKey;
        session = new SessionProvider(PxUtils.getPreferences(application, preferencesTag));
        contextInfo = new ValueMap().putValue("libraryInfo", new ValueMap()
                .putValue("name", "brasario-px-android")
                .putValue("version", "1.5.2")
                .putValue("bridge", "native"));
        // Both timeouts are 15000 ms: 15 seconds to connect and 15 seconds to read.
        networkClient = new NetworkClient(new ConfigConnection(apiKey).setBaseUrl(serverUrl)
                .setConnectTimeout(15000).setReadTimeout(15000));
        networkClient.setListener(new NetworkClient.RejectionListener() {
            @Override
            public void onRejected(NetworkClient.ApiResponse.RequestType type, String response) {
                logger.info("%s rejected by the server: %s", type, response);
                // Once the server rejects a request the screen state is marked blocked; nothing in
                // this class sets it back to false.
                screenState.setBlocked(true);
            }
        });
        uiDelegate.addDelegate(new NativeUIDelegate(screenState));
        projectSettingsCache = new ProjectSettings.ProjectSettingsLoader(application, new JsonConverter(), apiKey);
        // Claims a JSON object for the first plugin that handles it; later plugins are not asked
        // once one returns true.
        engagementMatcher = new JsonMatcher() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                for (Plugin plugin : plugins) {
                    if (plugin.handleJson(jsonObject)) {
                        return true;
                    }
                }
                return false;
            }
        };
        engagementReporter = new EventHandler() {
            @Override
            public void onMessage(String engagementId) {
                for (Plugin plugin : plugins) {
                    plugin.onEvent(2, engagementId);
                }
            }

            @Override
            public void dispatch(JSONObject engagement, EventType eventType, JSONObject payload) {
                // A null payload leaves the attributes null rather than empty; otherwise
                // JsonConverter turns it into nested maps and lists.
                Map<String, Object> attributes = payload == null ? null : new JsonConverter().toMap(payload);
                // The event type's enum name is passed to build as the event id, unlike track and
                // screen, which use a random UUID.
                track(build(new EngagementEvent.EngagementEventBuilder(engagement, attributes), eventType.name()));
            }
        };
        // Plugins keep this callback; it hands on to whichever one the app sets.
        engagementCallback = new EngagementCallback() {
            @Override
            public boolean onCallback(EngagementMetaData engagementMetaData) {
                // Read once into a local so a concurrent setEngagementCallback cannot change it
                // between the null check and the call; with no app callback set the engagement
                // counts as not handled.
                EngagementCallback callback = appCallback;
                return callback != null && callback.onCallback(engagementMetaData);
            }
        };
        // Opened before any event can be tracked, since track's worker task writes to it.
        queue = openQueue();

        // Settings are applied before the plugins are created, so the factories see the cached
        // copy, or settings built from an empty map when nothing is cached; fetched settings reach
        // them later through applySettings.
        ProjectSettings cached = projectSettingsCache.get();
        updateSettings(cached != null ? cached : new ProjectSettings(new HashMap<String, Object>()));
        plugins.add(EngagementManager.createFactory().create(settings, this, screenState));
        plugins.add(EditorManager.factory().create(settings, this, screenState));
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        // The fetch runs on the worker, so the constructor never waits on the network.
        executor.submit(new Task.VoidTask(logger) {
            @Override
            protected String describe() {
                return "BrasarioPX - fetch settings";
            }

            @Override
            protected void onResult() {
                fetchSettings();
            }
        });
    }

    public Application getApplication() {
        return application;
    }

    public void setEngagementCallback(EngagementCallback callback) {
        this.appCallback = callback;
    }

    /**
     * Tracks a custom event; a blank name is refused.
     */
    public void track(String eventName, Map<String, ?> properties) {
        CustomEvent.CustomEventBuilder builder = new CustomEvent.CustomEventBuilder(eventName);
        // Null properties leave the builder as constructed.
        if (properties != null) {
            builder.properties(properties);
        }
        track(build(builder, UUID.randomUUID().toString()));
    }

    /**
     * Tracks the screen the app now shows; a screen without a name is refused.
     */
    public void screen(ScreenEventData screenEventData) {
        ScreenPayload event = build(new ScreenPayload.ScreenPayloadBuilder().setScreenEventData(screenEventData),
                UUID.randomUUID().toString());
        // The screen state and the plugins learn of the new screen before the event is tracked, so
        // a plugin handling the SCREEN event already sees it as current.
        screenState.setScreenEvent(screenEventData);
        for (Plugin plugin : plugins) {
            plugin.onScreen(screenEventData);
        }
        track(event);
    }

    /**
     * Sets the identified user; the plugins are told when the identity changes.
     */
    public void identify(String userId) {
        String previous = session.getAptrinsicId();
        // The new id is stored before the plugins are told, so any event built during onPair
        // already carries it.
        session.setAptrinsicId(userId);
        // Null counts as a value: previous "a" and new "a" tell no plugin, previous null and new
        // "b" calls onPair(null, "b"), and null to null is no change.
        if (previous == null ? userId != null : !previous.equals(userId)) {
            for (Plugin plugin : plugins) {
                plugin.onPair(previous, userId);
            }
        }
    }

    /**
     * Sends the queued events now.
     */
    public void flush() {
        // The upload only runs later on the worker; the plugins get the Flush command right away,
        // before it finishes.
        executor.submit(new Task.VoidTask(logger) {
            @Override
            protected String describe() {
                return "BrasarioPX - flush";
            }

            @Override
            protected void onResult() {
                upload();
            }
        });
        command(Plugin.PluginCommand.Flush);
    }

    public void reset() {
        // Plugins get the Reset command first and then onReset; the session and the queue are not
        // touched here.
        command(Plugin.PluginCommand.Reset);
        for (Plugin plugin : plugins) {
            plugin.onReset();
        }
    }

    /**
     * Sends the queued events and lets the plugins finish their work.
     */
    public void shutdown() {
        // flush only submits the upload, so the Shutdown command and onShutdown reach the plugins
        // without waiting for it.
        flush();
        command(Plugin.PluginCommand.Shutdown);
        for (Plugin plugin : plugins) {
            plugin.onShutdown();
        }
    }

    private void command(Plugin.PluginCommand command) {
        for (Plugin plugin : plugins) {
            plugin.onCommand(command);
        }
    }

    /**
     * Stamps each SDK-built event with the current time, the library context, the current session
     * id, the API key as account id and the current user id, and marks it as not auto-tracked.
     */
    private <E extends Event> E build(Event.EventBuilder<E, ?> builder, String id) {
        return builder.build(id, new Date(), contextInfo, session.getSessionId(), apiKey,
                session.getAptrinsicId(), false);
    }

    /**
     * Hands the event to each plugin that accepts it and queues it for upload.
     */
    void track(final Event event) {
        // Plugins see every event, tracked or not, because the enabled check comes after this
        // loop.
        for (Plugin plugin : plugins) {
            if (plugin.accepts(event)) {
                plugin.handleEvent(event);
            }
        }
        // With tracking off the event is only kept from the upload queue; the check reads whatever
        // settings were applied last.
        if (!settings.getTracking().isEnabled()) {
            return;
        }
        executor.submit(new Task.VoidTask(logger) {
            @Override
            protected String describe() {
                return "BrasarioPX - queue event";
            }

            @Override
            protected void onResult() {
                try {
                    // Each event becomes one queue element of UTF-8 JSON text; a failed write is
                    // logged and that event is lost, but the size check below still runs.
                    queue.add(PxUtils.toJsonObject(event).toString().getBytes("UTF-8"));
                } catch (IOException e) {
                    logger.error(e, "Unable to queue event %s", event.getType());
                }
                // The threshold comes from the flush settings and defaults to 20; with that
                // default, the 20th queued event starts an upload inside this same worker task.
                if (queue.size() >= settings.getTracking().getFlush().getInt("queueSize", 20)) {
                    upload();
                }
            }
        });
    }

    /**
     * Posts the queue in batches, oldest first. A batch leaves the queue once the server takes it
     * or refuses it as a client error; any other failure keeps it for the next flush.
     */
    private void upload() {
        // Each pass reads up to MAX_BATCH elements from the head without removing them; they leave
        // the queue only after a successful post or a client-error rejection.
        while (queue.size() > 0) {
            final JSONArray batch = new JSONArray();
            NetworkClient.ApiResponse response = null;
            try {
                queue.forEachElement(new ByteQueue.ElementReader() {
                    @Override
                    public boolean read(InputStream in, int length) throws IOException {
                        try {
                            batch.put(new JSONObject(PxUtils.readStreamToString(in)));
                        } catch (JSONException e) {
                            throw new IOException(e);
                        }
                        // Returning false stops the read once the batch holds MAX_BATCH events; an
                        // element that is not valid JSON ends the whole upload as an IOException.
                        return batch.length() < MAX_BATCH;
                    }
                });
                response = networkClient.post(String.format(UPLOAD_PATH, apiKey),
                        NetworkClient.ApiResponse.RequestType.UPLOAD_EVENTS);
                // The body is {"events": [...]} with the batch in queue order.
                response.outputStream.write(new JSONObject().put("events", batch).toString().getBytes("UTF-8"));
                response.outputStream.close();
                response.close();
                // Removing the batch count from the head drops exactly the elements just sent,
                // since only this worker adds or removes elements.
                queue.remove(batch.length());
                stats.postSample(batch.length());
                logger.debug("Uploaded %d events", batch.length());
            } catch (NetworkClient.HttpStatusException e) {
                logger.debug("Upload failed. %s", e);
                // On a client error the batch is dropped so it is not resent, and the network
                // client's listener is notified; any other status keeps the batch in the queue.
                if (e.isClientError()) {
                    networkClient.notifyListener(response);
                    removeQuietly(batch.length());
                }
                // Any failure ends the loop, so the remaining events wait for the next flush or
                // queue-size trigger.
                return;
            } catch (IOException | JSONException e) {
                logger.debug("Upload failed. %s", e);
                if (response != null) {
                    // Only the connection is dropped here; the batch stays at the head of the
                    // queue.
                    response.connection.disconnect();
                }
                return;
            }
        }
    }

    /**
     * Used on the failure path, where an IOException must not escape upload; it is logged instead.
     */
    private void removeQuietly(int n) {
        try {
            queue.remove(n);
        } catch (IOException e) {
            logger.error(e, "Unable to remove rejected events");
        }
    }

    private ByteQueue openQueue() {
        try {
            // One file per API key in the app's files directory; if it cannot be opened, events go
            // to a MemoryByteQueue instead.
            return new ByteQueue.FileByteQueue(new QueueFile(new File(application.getFilesDir(), "brasario-events-" + apiKey)));
        } catch (IOException e) {
            logger.error(e, "Unable to open the event queue file, events are kept in memory");
            return new ByteQueue.MemoryByteQueue();
        }
    }

    /**
     * Runs on the worker. Fetched settings are cached first, then made current, then handed to
     * each plugin; a network or parse failure leaves the cached and current settings as they were.
     */
    private void fetchSettings() {
        NetworkClient.ApiResponse response = null;
        try {
            response = networkClient.get(String.format(ConfigConnection.CONFIG_PATH, apiKey),
                    NetworkClient.ApiResponse.RequestType.SETTINGS);
            ProjectSettings fetched = ProjectSettings.create(
                    new JsonConverter().fromJson(PxUtils.readStreamToString(response.inputStream)));
            projectSettingsCache.set(fetched);
            updateSettings(fetched);
            for (Plugin plugin : plugins) {
                plugin.applySettings(fetched, this);
            }
            logger.debug("Settings fetched and applied");
        } catch (IOException | JSONException e) {
            logger.debug("Unable to fetch settings, keeping the current ones. %s", e);
        } finally {
            PxUtils.closeQuietly(response);
        }
    }

    private void updateSettings(ProjectSettings settings) {
        this.settings = settings;
        // The screen state's active flag follows the project's enabled switch on every settings
        // change, cached or fetched.
        screenState.setActive(settings.isEnabled());
    }

    private void onActivityEvent(Plugin.ActivityLifecycleEvent event, Activity activity, Bundle bundle) {
        for (Plugin plugin : plugins) {
            plugin.onActivityEvent(event, activity, bundle);
        }
    }

    /**
     * Turns a tap reported by the ui delegate into a TAP event holding the view's path.
     */
    private final UIDelegate.InteractionReport interactionReport = new UIDelegate.InteractionReport() {
        @Override
        public void onInteractionHappened(String type, UIDelegate.TreeBuilder nav, int nodeUsed) {
            // Unlike build, this marks the event as auto-tracked (last argument true) and puts the
            // view path in its payload under viewElements.
            Event event = new Event(Event.EventType.TAP, UUID.randomUUID().toString(), new Date(), contextInfo,
                    session.getSessionId(), apiKey, session.getAptrinsicId(), true);
            EventPayload payload = new EventPayload();
            payload.put("viewElements", nav.build());
            event.setPayload(payload);
            track(event);
        }
    };

    /**
     * Android calls these on the main thread, so startedActivities needs no lock. The created,
     * started, resumed and stopped callbacks update the screen state before forwarding, so plugins
     * already see the new activity or foreground state.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            screenState.setActivity(activity);
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityCreated, activity, savedInstanceState);
            // Only a link the activity was opened with can carry the editor's address.
            if (activity.getIntent() != null && activity.getIntent().getData() != null) {
                for (Plugin plugin : plugins) {
                    plugin.onIntent(activity.getIntent());
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Counting keeps the app in the foreground when one activity opens another: B starts
            // (count 2) before A stops (count 1).
            startedActivities++;
            screenState.setForeground(true);
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityStarted, activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            screenState.setActivity(activity);
            // Checked on every resume, so a change to the click-tracking setting takes effect at
            // the next resume.
            if (settings.getTracking().getAutoTrack().isClicksTracked()) {
                uiDelegate.startTrackingUserInteractions(interactionReport, activity);
            }
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityResumed, activity, null);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityPaused, activity, null);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivities--;
            // With one activity left, stopping it takes the count from 1 to 0 and marks the app as
            // in the background.
            screenState.setForeground(startedActivities > 0);
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityStopped, activity, null);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivitySaveInstanceState, activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            onActivityEvent(Plugin.ActivityLifecycleEvent.ActivityDestroyed, activity, null);
        }
    }

    /**
     * The host app's handler for engagements that call back; true when it handled the call.
     */
    public interface EngagementCallback {
        boolean onCallback(EngagementMetaData engagementMetaData);
    }
}
