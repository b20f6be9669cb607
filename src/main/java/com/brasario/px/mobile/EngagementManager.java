/*
 * Decides when to show in-app engagements and shows them. App events are checked on a dedicated
 * handler thread against engagement definitions held in one shared JSON object, and a match is
 * handed to a controller on the UI thread. Applying settings, also on the handler thread, turns
 * the feature on and creates its storage folders. It also downloads and unzips a zipped renderer,
 * restores the saved engagements and view history, fetches from the network and starts a repeating
 * sync. Events that arrive before flushEventQueue runs, which the fetch does after a 200 response,
 * wait in a bounded queue and are replayed once. Display is throttled by a short, newest-first
 * list of view times that is seeded from the saved history and updated on each viewed event.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.brasario.px.mobile.Task.VoidTask;
import com.brasario.px.mobile.internal.PxUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin that also receives app events as an EventHandler and forwards engagement reports to the
 * injected reporter.
 */
class EngagementManager extends Plugin implements EventHandler {

    /**
     * Re-posted by syncEngagements every syncIntervalSec seconds, so syncing keeps repeating on
     * the handler thread once it has started.
     */
    private final Runnable syncTask;
    private final UIDelegate uiDelegate;
    private final EventHandler reporter;
    private final SessionProvider session;
    private final ExecutorService executor;
    private final Handler handler;
    private final BrasarioPX.EngagementCallback callback;
    /**
     * Root JSON with "metaData" (per engagement id, holding an "engagement" object), "triggers"
     * and "history". It is saved to disk as a whole and is the lock shared by evaluation, merges
     * and the pairing reset.
     */
    private final JSONObject engagementData;
    private final EngagementProcessor processor;
    private final NetworkClient client;
    private final Context context;
    private final String apiKey;
    private final String bridgeName;
    private final SharedPreferences prefs;
    /**
     * Holds at most 20 events while queuingEvents is true; the oldest is dropped first.
     */
    private final ConcurrentLinkedQueue<QueuedEvent> eventQueue;
    /**
     * The constructor appends the api key, so each key gets its own file; the name starts with the
     * platform path-separator character.
     */
    private String engagementFileName = File.pathSeparator + "engagementList_";
    private File filesDir = null;
    private File cacheDir = null;
    /**
     * Written only inside applySettings on the handler thread; isEnabled also requires the base
     * plugin to be enabled.
     */
    private boolean enabled = false;
    /**
     * Set true by the constructor and set false only in flushEventQueue, so queuing happens once,
     * before the first flush.
     */
    private boolean queuingEvents;
    /**
     * Delay that onShutdown waits before fetching engagements again.
     */
    private long delayAfterFlushMillis = 1000L;
    /**
     * Default of 300 seconds gives a sync every 300,000 ms.
     */
    private long syncIntervalSec = 300L;
    /**
     * Controller for the engagement shown most recently. Each display replaces it, and onMessage
     * clears it.
     */
    private EngagementController engagementController;
    /**
     * Render version read from preferences. It is set to null to force a fresh download when the
     * zip or the stored ETag is missing.
     */
    private String cachedRenderVersion;
    private String cachedRenderETag;
    /**
     * The render paths are set once, on the first transition to enabled, and are passed to every
     * controller display.
     */
    private File renderDir;
    private File zipRenderFile;
    private File indexFile;
    /**
     * related to trigger evaluation
     */
    private ArrayList<ViewRecord> recentViews = new ArrayList<>();
    /**
     * How many recent views the throttle counts; applySettings keeps it at 1 or more.
     */
    private int throttlingSize = 1;
    // Two days, until the throttlingTime setting replaces it.
    private long throttlingSec = 2 * 24 * 3600L;
    /**
     * Maps engagement id to session id to an array of view timestamps. The same object is stored
     * under "history" in engagementData so that it is saved with it.
     */
    private JSONObject history = null;

    /**
     * Stores its dependencies, turns on event queuing and applies the default settings. Because
     * applySettings only posts work to the handler, the settings take effect after construction
     * returns.
     */
    EngagementManager(Logger logger, ScreenStateManager screenState,
                      ProjectSettings defaultConfig, Context context,
                      SharedPreferences prefs, ExecutorService executor,
                      Handler handler, NetworkClient client,
                      EngagementProcessor processor, SessionProvider session,
                      EventHandler reporter, String apiKey, UIDelegate uiDelegate,
                      String bridgeName, BrasarioPX.EngagementCallback callback) {
        super(logger.subLog("engagement"), screenState);
        this.uiDelegate = uiDelegate;
        this.handler = handler;
        this.client = client;
        this.context = context;
        this.executor = executor;
        this.prefs = prefs;
        this.session = session;
        this.reporter = reporter;
        this.apiKey = apiKey;
        this.processor = processor;
        this.bridgeName = bridgeName;
        this.callback = callback;
        // Wraps syncEngagements so it can be posted and removed by identity on the handler.
        syncTask = new VoidTask(logger) {
            @Override
            protected String describe() {
                return "EngagementManager - Sync Engagements";
            }

            @Override
            protected void onResult() {
                syncEngagements();
            }
        };
        // For example, api key "abc" gives the platform path separator followed by
        // "engagementList_abc".
        engagementFileName = engagementFileName + apiKey;
        engagementData = new JSONObject();
        eventQueue = new ConcurrentLinkedQueue<>();
        queuingEvents = true;
        // pxi is passed as null; applySettings reads only the configuration.
        applySettings(defaultConfig, null);
    }

    /**
     * Each manager built here gets its own started HandlerThread. Its looper runs all evaluation,
     * settings, queue-flush and sync tasks in order on one thread.
     */
    static Plugin.PluginFactory createFactory() {
        return new PluginFactory() {
            @Override
            public Plugin create(ProjectSettings configuration, BrasarioPX pxi, ScreenStateManager screenState) {
                String bridgeName = pxi.contextInfo.getValueMap("libraryInfo").getString("bridge");
                HandlerThread handlerThread = new HandlerThread("engagement-evaluation");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());
                // Uses the cached project settings when a cache exists and its map is not empty;
                // otherwise it uses the configuration that was passed in.
                configuration = pxi.projectSettingsCache != null && !PxUtils.isMapEmpty(pxi.projectSettingsCache.get())
                        ? pxi.projectSettingsCache.get() : configuration;
                // Each manager gets its own EngagementProcessor with its own Clock.
                return new EngagementManager(pxi.logger, screenState, configuration, pxi.application,
                        PxUtils.getPreferences(pxi.application, pxi.preferencesTag), pxi.executor, handler,
                        pxi.networkClient, new EngagementProcessor(new Clock()),
                        pxi.session, pxi.engagementReporter, pxi.apiKey, pxi.uiDelegate,
                        bridgeName, pxi.engagementCallback);
            }
        };
    }

    /**
     * Lets a displayed engagement react when the screen scope changes.
     */
    @Override
    void onScreen(ScreenEventData currentScope) {
        super.onScreen(currentScope);
        if (isEnabled() && engagementController != null)
            engagementController.notifyScopeChange();
    }

    /**
     * Runs on the caller's thread and only filters, queues or posts. Throwable is caught, so a
     * failure here is logged and never reaches the code that reported the event.
     */
    @Override
    public void handleEvent(final Event payload) {
        try {
            if (handler == null)
                return; // uninitialized

            if (processor == null || engagementData == null)
                return; // uninitialized

            // Suspended or blocked states drop the event entirely rather than queue it.
            if (sdkContext.getState().isSuspended())
                return;

            if (sdkContext.getState().isBlocked())
                return;

            // Taps and engagement events are never evaluated, so an engagement's own events cannot
            // trigger another engagement.
            if (payload == null || payload.getType() == Event.EventType.TAP
                    || payload.getType() == Event.EventType.ENGAGEMENT)
                return;
            logger.debug("Event from type " + payload.getType() + " happened");
            // Queued events keep their arrival time; evaluateEvent later rejects any that are 60
            // seconds old or more by the time they are replayed.
            if (queuingEvents && eventQueue != null) {
                // Locked so that the size check, removal and add happen as one step with respect
                // to the queue clearing in flushEventQueue's error path.
                synchronized (eventQueue) {
                    // With 20 events held, the 21st pushes out the head, so the newest 20 survive.
                    if (eventQueue.size() >= 20) {
                        eventQueue.remove();
                    }
                    eventQueue.add(new QueuedEvent(payload, System.currentTimeMillis()));
                    logger.debug("Event " + payload.getType() + " added to the queue");
                }
                return;
            }
            // Evaluation of a live event happens on the handler thread, in order with settings and
            // queue-flush tasks.
            handler.post(new Task<Event>(logger) {

                @Override
                protected Event compute() {
                    return payload;
                }

                @Override
                public void consume(Event result) {
                    // The timestamp is taken on the handler thread just before evaluation, so live
                    // events always pass the 60 second age check.
                    evaluateEvent(result, System.currentTimeMillis());
                }

                @Override
                protected String describe() {
                    return "Evaluate Payload";
                }
            });
        } catch (Throwable e) {
            if (payload != null)
                logger.debug("Event " + payload.getType() + " failed " + e.getMessage());
            else
                logger.debug("Null payload arrived");
        }
    }

    /**
     * Returns true only when a display was posted. flushEventQueue uses that to stop replaying
     * after the first engagement shown.
     */
    private boolean evaluateEvent(final Event payload, long timestamp) {
        if (payload == null) {
            logger.debug("Evaluate engagements on a null payload");
            return false;
        }
        logger.debug("Evaluate engagements for event: " + payload.getType());
        try {
            // Worked age check: an event stamped at t=0 and evaluated at t=60,000 ms gives
            // 0+60,000 <= 60,000 and is rejected, while at t=59,999 it passes.
            if (!isEnabled() || timestamp + 60 * 1000 <= System.currentTimeMillis() || sdkContext.getState().isSuspended()
                    || sdkContext.getState().isBlocked())
                return false;
            logger.debug("Evaluate timestamp is valid");
            // canDisplay is passed to the processor rather than used to return early, so trigger
            // evaluation still runs while display is throttled.
            boolean canDisplay = true;

            // Throttling: once 'throttlingSize' views are recorded, an engagement may only be displayed
            // when the oldest of them is older than 'throttlingSec' seconds
            if (recentViews.size() >= throttlingSize) {
                // recentViews is kept sorted newest first and trimmed to throttlingSize entries,
                // so index throttlingSize - 1 is the oldest view still counted. With
                // throttlingSize 3, this is the third most recent view. Display stays blocked
                // while that view is inside the window, which here is throttlingSec * 1000
                // milliseconds. Once it leaves the window, it is dropped and display is allowed.
                ViewRecord oldest = recentViews.get(throttlingSize - 1);
                // The comparison uses >=, so a view exactly throttlingSec seconds old still blocks
                // display; one millisecond later it is removed.
                if (oldest.timestamp + throttlingSec * 1000L >= System.currentTimeMillis())
                    canDisplay = false;
                else recentViews.remove(oldest);
            }

            String engagementId;
            // Same lock as the fetch and sync merges and the pairing reset, so the processor never
            // sees engagement data that is half merged or half cleared.
            synchronized (engagementData) {
                // The processor returns the id of the engagement to show, or null when nothing
                // fires.
                engagementId = processor.evaluate(logger, payload, engagementData, session.getSessionId(), canDisplay);
            }
            if (engagementId != null) {
                logger.debug("event triggered engagement id - " + engagementId);
                // The definition shown is the "engagement" object stored under metaData for the
                // returned id.
                JSONObject metaDataJSONObject = engagementData.optJSONObject("metaData").optJSONObject(engagementId);
                if (metaDataJSONObject != null) {
                    logger.debug("engagement is ready to display");
                    return displayEngagement(metaDataJSONObject.optJSONObject("engagement"));
                }
            }
        } catch (Throwable e) {
            logger.debug("Event evaluation failed " + e.getMessage());
            return false;
        }
        return false;
    }

    /**
     * The parameter shadows the engagementData field. It returns true as soon as the UI task is
     * posted, before the controller exists. The activity is checked again on the UI thread because
     * it may have gone away in between.
     */
    private boolean displayEngagement(final JSONObject engagementData) {
        if (!isEnabled() || engagementData == null) {
            return false;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        activity.runOnUiThread(new Task<JSONObject>(logger) {
            @Override
            protected JSONObject compute() {
                return engagementData;
            }

            @Override
            public void consume(JSONObject jsonObject) {
                if (getActivity() != null) {
                    // A new controller replaces the previous one, so lifecycle and scope
                    // notifications go only to the latest engagement.
                    engagementController = new EngagementController.EngagementControllerFactory()
                            .createController(EngagementManager.this, jsonObject, logger, uiDelegate,
                                    sdkContext, cachedRenderVersion, bridgeName, callback);
                    // Passes the unzipped render folder, the zip and its index.html, all set in
                    // applySettings.
                    engagementController.display(renderDir, zipRenderFile, indexFile);
                }
            }

            @Override
            protected String describe() {
                return "EngagementManager - displaying engagements";
            }
        });
        return true;
    }

    /**
     * Keeps a call counter in preferences and sends a HEAD request only once it has reached 5.
     * From 0, the first five calls raise it to 5, and the sixth call does the request.
     */
    private void fetchRenderETag(final String fileLocation) {
        int refreshInterval = prefs.getInt("brasario_render_ETag_interval", 0);
        // The counter is reset only after a 200 response, so a failed HEAD leaves it at 5 and the
        // next call tries again.
        if (refreshInterval >= 5) {
            executor.submit(new Task<String>(logger) {
                @Override
                protected String compute() {
                    return fileLocation;
                }

                @Override
                public void consume(String fileLocationString) {
                    NetworkClient.ApiResponse response = null;
                    try {
                        // Runs on the executor thread; only the headers are requested.
                        response = client.head(fileLocationString, NetworkClient.ApiResponse.RequestType.ENGAGEMENT_RENDER_JS);
                        if (response.connection.getResponseCode() == 200) {
                            String ETag = response.connection.getHeaderField("ETag");
                            cachedRenderETag = prefs.getString("brasario_render_ETag", null);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Clearing the stored ETag makes the next applySettings see it as
                            // null, reset cachedRenderVersion and download the render zip again.
                            if (ETag == null || !ETag.equals(cachedRenderETag)) {
                                //reset the Render version so next time it will enter the condition to get the latest version
                                editor.putString("brasario_render_ETag", null).apply();
                            }
                            editor.putInt("brasario_render_ETag_interval", 0).apply();
                            editor.apply();
                        } else {
                            logger.debug("Unable to fetch render ETag from network");
                        }
                    } catch (IOException e) {
                        logger.debug("Unable to fetch render ETag. %s", e);
                    } finally {
                        PxUtils.closeQuietly(response);
                    }
                }

                @Override
                protected String describe() {
                    return "EngagementManager - fetchRenderHeaders";
                }
            });
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            refreshInterval += 1;
            editor.putInt("brasario_render_ETag_interval", refreshInterval).apply();
        }
    }

    /**
     * Overwrites the per-key file in filesDir with the whole engagementData JSON text. A failed
     * permission change is only logged, the write is still tried, and I/O errors are swallowed.
     */
    private void persistEngagements() {
        ByteArrayInputStream is = null;
        try {
            if (!filesDir.canWrite() && !filesDir.setWritable(true)) {
                logger.debug("Unable to get write permission for engagements info");

            }
            File file = new File(filesDir, engagementFileName);
            is = new ByteArrayInputStream(engagementData.toString().getBytes());
            PxUtils.copyToFile(is, file);
        } catch (IOException ignored) {
        } finally {
            PxUtils.closeQuietly(is);
        }
    }

    /**
     * Needs the feature enabled and a session with a non-null id from getAptrinsicId. The request
     * and the merge run on the executor thread.
     */
    private void fetchEngagements() {
        if (isEnabled() && session != null && session.getAptrinsicId() != null) {
            executor.submit(new VoidTask(logger) {
                @Override
                protected String describe() {
                    return "EngagementManager - fetch Engagements";
                }

                @Override
                public void onResult() {
                    NetworkClient.ApiResponse response = null;
                    // The id is captured before the request so it can be compared when the
                    // response arrives.
                    String aptrinsicsId = session.getAptrinsicId();
                    // The query carries the api key, the captured id, the session id and a fixed
                    // schema version.
                    String params = "?p=" + apiKey + "&ai=" + aptrinsicsId + "&s=" + session.getSessionId() + "&msv=1.5.2";
                    try {
                        response = client.get("/rte/v1/mobile/engagements/fetch" + params, NetworkClient.ApiResponse.RequestType.FETCH_ENGAGEMENTS);
                        if (response.connection.getResponseCode() == 200) {
                            String responseString = PxUtils.readStreamToString(response.inputStream);
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray engagements = jsonObject.optJSONArray("engagements");
                            // Merging and saving happen only for a non-empty list, but the event
                            // queue is flushed on any 200 response, even one with no engagements.
                            if (engagements.length() > 0) {
                                synchronized (engagementData) {
                                    // Skips the merge if the id changed while the request was in
                                    // flight, so data fetched for the earlier id is not mixed into
                                    // the current one.
                                    if (aptrinsicsId.equals(session.getAptrinsicId())) {
                                        processor.mergeEngagements(logger, engagements, engagementData, null);
                                    }
                                }
                                // Writes the in-memory history back into the merged data before
                                // saving, so it is kept on disk.
                                engagementData.put("history", history);
                                persistEngagements();
                            }
                            // try to flush queued events
                            flushEventQueue();
                        }
                    } catch (JSONException | IOException e) {
                        logger.error(e, "error while fetching engagements");
                    } finally {
                        PxUtils.closeQuietly(response);
                    }
                }
            });
        }
    }

    /**
     * Sends the id and version of every known engagement. It then merges the "updated" entries and
     * applies the "removed" ids from the response. Whether or not there was anything to send, it
     * reschedules itself on the handler.
     */
    private void syncEngagements() {
        if (isEnabled() && session != null && session.getAptrinsicId() != null) {
            try {
                final JSONObject engagementsToSyncData = engagementData.optJSONObject("metaData");
                if (engagementsToSyncData != null && engagementsToSyncData.names() != null
                        && engagementsToSyncData.names().length() > 0) {
                    // The payload holds the api key, both session ids and the array of {id,
                    // version} entries.
                    final JSONObject requestPayload = new JSONObject();
                    final JSONArray toSyncArray = new JSONArray();
                    requestPayload.put("apiKey", apiKey);
                    requestPayload.put("aptrinsicId", session.getAptrinsicId());
                    requestPayload.put("sessionId", session.getSessionId());
                    // The array is attached before it is filled; the payload holds a reference to
                    // the same JSONArray, so the entries added below are sent.
                    requestPayload.put("engagements", toSyncArray);
                    // The ids are read under the data lock so a merge running at the same time
                    // cannot change metaData while it is walked.
                    synchronized (engagementData) {
                        Iterator<String> iterator = engagementsToSyncData.keys();
                        while (iterator.hasNext()) {
                            String engagementId = iterator.next();
                            JSONObject engagementToSyncData = engagementsToSyncData.optJSONObject(engagementId);
                            // optString returns an empty string when "engagementVersion" is
                            // missing, so such entries are sent with an empty version.
                            String version = engagementToSyncData.optJSONObject("engagement")
                                    .optJSONObject("engagementPayload").optString("engagementVersion");
                            JSONObject engagementToSync = new JSONObject();
                            engagementToSync.put("id", engagementId);
                            engagementToSync.put("version", version);
                            toSyncArray.put(engagementToSync);
                        }
                    }

                    // The payload is built on the handler thread, but the network round trip runs
                    // on the executor.
                    executor.submit(new VoidTask(logger) {
                        @Override
                        protected String describe() {
                            return "EngagementManager - Sync engagements";
                        }

                        @Override
                        public void onResult() {
                            NetworkClient.ApiResponse response = null;
                            try {
                                response = client.post("/rte/v1/mobile/engagements/sync", NetworkClient.ApiResponse.RequestType.SYNC_ENGAGEMENTS);
                                OutputStream outputStream = response.outputStream;
                                // The body is sent as UTF-8 JSON.
                                outputStream.write(requestPayload.toString().getBytes("UTF-8"));
                                outputStream.close();
                                response.close();
                                if (response.connection.getResponseCode() == 200) {
                                    String responseString = response.responseBody;
                                    JSONObject jsonResponse = new JSONObject(responseString);
                                    JSONArray removedEngagementsIds = jsonResponse.optJSONArray("removed");
                                    JSONArray engagementsArray = jsonResponse.optJSONArray("updated");
                                    // Nothing is merged or saved unless the server reports at
                                    // least one updated or removed engagement.
                                    if (engagementsArray.length() > 0 || removedEngagementsIds.length() > 0) {
                                        synchronized (engagementData) {
                                            // The id in the payload is the one current when the
                                            // request was built, so a response for an earlier id
                                            // is not merged.
                                            if (requestPayload.optString("aptrinsicId").equals(session.getAptrinsicId())) {
                                                processor.mergeEngagements(logger, engagementsArray, engagementData, removedEngagementsIds);
                                            }
                                        }
                                        persistEngagements();
                                    }
                                }
                            } catch (IOException | JSONException ignored) {
                            } finally {
                                PxUtils.closeQuietly(response);
                            }
                        }
                    });
                }
            } catch (JSONException ignored) {
            }
            // Removing before posting keeps only one pending sync, however often syncEngagements
            // is called. With the default of 300 s, the next run is 300,000 ms away.
            handler.removeCallbacks(syncTask);
            handler.postDelayed(syncTask, syncIntervalSec * 1000);
        }
    }

    /**
     * Applies a configuration on the handler thread, in order with event evaluation. It also does
     * the one-time setup the first time the feature becomes enabled.
     */
    @Override
    public void applySettings(ProjectSettings configuration, BrasarioPX pxi) {
        if (handler != null) {
            handler.post(new VoidTask(logger) {

                @Override
                protected String describe() {
                    return "EngagementManager - onConfigurationUpdated";
                }

                @Override
                public void onResult() {
                    // Remembering the previous state lets the restore, fetch and sync start below
                    // run only on an off-to-on transition.
                    boolean wasEnabled = enabled;
                    ValueMap engagementSettings = configuration == null ? null : configuration.getEngagement();
                    if (engagementSettings != null) {
                        // Needs both the project flag and the engagement flag. A configuration
                        // with no engagement section leaves the previous enabled value unchanged.
                        enabled = configuration.isEnabled() && engagementSettings.getBoolean("enabled", false);
                    }

                    if (isEnabled()) {
                        // Both folders are created once and reused: files hold the zip and saved
                        // data, and cache holds the unzipped render.
                        if (filesDir == null) {
                            filesDir = new File(context.getFilesDir(), "gpx_eng");
                            if (!filesDir.exists() && !filesDir.mkdir()) {
                                logger.debug("unable to create files dir");
                            }
                        }

                        if (cacheDir == null) {
                            cacheDir = new File(context.getCacheDir(), "gpx_eng");
                            if (!cacheDir.exists() && !cacheDir.mkdir()) {
                                logger.debug("unable to create cache dir");
                            }
                        }

                        if (engagementSettings != null) {
                            // Each setting falls back to its current value, so missing keys keep
                            // earlier settings or the field defaults.
                            syncIntervalSec = engagementSettings.getLong("syncIntervalInSec", syncIntervalSec);
                            delayAfterFlushMillis = engagementSettings.getLong("delayAfterFlushInMillis", delayAfterFlushMillis);
                            throttlingSec = engagementSettings.getLong("throttlingTime", throttlingSec);
                            throttlingSize = engagementSettings.getInt("throttlingSize", throttlingSize);
                            // Kept at 1 or more because evaluateEvent reads index throttlingSize -
                            // 1 of recentViews.
                            if (throttlingSize <= 0) {
                                throttlingSize = 1;
                            }
                            // The stored render version and ETag are re-read on every apply so
                            // changes written by the download or the ETag check are picked up.
                            cachedRenderVersion = prefs.getString("brasario_render_version", null);
                            cachedRenderETag = prefs.getString("brasario_render_ETag", null);
                            ValueMap engagementRenderMap = engagementSettings.getValueMap("render");
                            if (!PxUtils.isMapEmpty(engagementRenderMap)) {
                                final String fileLocation = engagementRenderMap.getString("fileLocation");
                                final String version = engagementRenderMap.getString("version");
                                File zipFile = new File(filesDir, "zipRender");
                                // A missing zip forces a download even when the stored version
                                // matches.
                                if (!zipFile.exists()) {
                                    logger.debug("render zipped file is missing - downloading it");
                                    cachedRenderVersion = null;
                                }
                                // A null ETag, which fetchRenderETag writes when the server ETag
                                // changed, also forces a download.
                                if (cachedRenderETag == null) {
                                    cachedRenderVersion = null;
                                    logger.debug("ETag in shared preferences is null, reset cachedVersion and fetch render");
                                }
                                // Example: config version "3", stored version "3", zip present and
                                // ETag stored means no download, only the periodic ETag check; any
                                // other case downloads.
                                if (!version.equals(cachedRenderVersion)) {
                                    executor.submit(new VoidTask(logger) {
                                        @Override
                                        protected String describe() {
                                            return "EngagementManager - Download Render version";
                                        }

                                        @Override
                                        public void onResult() {
                                            boolean fileDownloaded = false;
                                            int numberOfTries = 0;
                                            // numberOfTries starts at 0 and the loop runs while it
                                            // is at most 5, so there are up to 6 attempts. After
                                            // each of the first five failures the thread sleeps 5
                                            // seconds, about 25 seconds of waiting in all.
                                            while (!fileDownloaded && numberOfTries <= 5) {
                                                numberOfTries++;
                                                NetworkClient.ApiResponse response = null;
                                                try {
                                                    response = client.get(fileLocation, NetworkClient.ApiResponse.RequestType.ENGAGEMENT_RENDER_JS);
                                                    if (response.connection.getResponseCode() == 200) {
                                                        String newETag = response.connection.getHeaderField("ETag");
                                                        // Runs on the executor thread; the permission call
                                                        // failing is only logged.
                                                        if (!filesDir.setWritable(true)) {
                                                            logger.debug("Unable to get write permission on files dir");
                                                        }
                                                        File render = new File(filesDir, "zipRender");
                                                        PxUtils.copyToFile(response.inputStream, render);
                                                        logger.debug("zipped render file saved successfully");
                                                        // Unzips into cacheDir/render, the same folder that
                                                        // renderDir points to, whose index.html is shown.
                                                        PxUtils.unzip(String.valueOf(filesDir) + File.separator + "zipRender", String.valueOf(cacheDir) + File.separator + "render");
                                                        fileDownloaded = true;
                                                        // The version, ETag and counter are written together
                                                        // only after the download and unzip have both
                                                        // finished.
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putString("brasario_render_version", version);
                                                        editor.putString("brasario_render_ETag", newETag);
                                                        editor.putInt("brasario_render_ETag_interval", 0);
                                                        editor.apply();
                                                    } else {
                                                        logger.debug("Unable to fetch render file from network");
                                                    }
                                                } catch (IOException e) {
                                                    logger.debug("Unable to fetch render files. %s", e);
                                                } finally {
                                                    PxUtils.closeQuietly(response);
                                                }
                                                if (!fileDownloaded && numberOfTries <= 5) {
                                                    logger.debug("retrying to download render file");
                                                    try {
                                                        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                                                    } catch (InterruptedException ignored) {
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // With the version unchanged, only the counter-gated ETag
                                    // check runs.
                                    fetchRenderETag(fileLocation);
                                }
                            }
                        }

                        // One-time setup on the first transition to enabled: render paths,
                        // restoring saved data, fetching and starting the sync loop.
                        if (!wasEnabled) {
                            renderDir = new File(cacheDir, "render");
                            zipRenderFile = new File(filesDir, "zipRender");
                            indexFile = new File(renderDir, "index.html");
                            File engagementList = new File(filesDir, engagementFileName);
                            try {
                                // Each top-level key from the file is copied into the existing
                                // engagementData object, so references held elsewhere to that
                                // object stay valid.
                                String savedEngagementData = PxUtils.readFileToString(engagementList);
                                if (savedEngagementData != null && savedEngagementData.length() > 0) {
                                    JSONObject savedEngagementDataJSON = new JSONObject(savedEngagementData);
                                    Iterator<String> iterator = savedEngagementDataJSON.keys();
                                    while (iterator.hasNext()) {
                                        String next = iterator.next();
                                        engagementData.put(next, savedEngagementDataJSON.opt(next));
                                    }
                                } else {
                                    // With no saved data, empty "metaData" and "triggers" are
                                    // created so the processor and sync have containers to work
                                    // with.
                                    engagementData.put("metaData", new JSONObject());
                                    engagementData.put("triggers", new JSONObject());
                                }

                                // Runs only when the saved JSON parsed; a parse failure skips the
                                // fetch but still reaches the sync start below.
                                fetchEngagements();
                            } catch (JSONException ignored) {
                            }

                            // Starts the repeating sync: sync reschedules syncTask, and syncTask
                            // calls sync again.
                            syncEngagements();
                        }

                        // Runs once per manager to load history from the restored data, or to
                        // create it, and to seed recentViews from it.
                        if (history == null) {
                            history = engagementData.optJSONObject("history");
                            if (history == null) {
                                history = new JSONObject();
                                try {
                                    engagementData.put("history", history);
                                } catch (JSONException ignored) {
                                }
                            }
                            // Flattens engagement id, then session id, then timestamps into one
                            // record per view.
                            Iterator<String> engagementIds = history.keys();
                            while (engagementIds.hasNext()) {
                                String engagementId = engagementIds.next();
                                JSONObject sessions = history.optJSONObject(engagementId);
                                Iterator<String> sessionIds = sessions.keys();
                                while (sessionIds.hasNext()) {
                                    String sessionId = sessionIds.next();
                                    JSONArray views = sessions.optJSONArray(sessionId);
                                    for (int i = 0; i < views.length(); i++) {
                                        recentViews.add(new ViewRecord(engagementId, sessionId, views.optLong(i)));
                                    }
                                }
                            }
                            // List may have items in effectively random order; sort it to start with the newest ones
                            Collections.sort(recentViews);
                            // Keep only the 100 newest views and rebuild the stored history from them
                            if (recentViews.size() > 100) {
                                // For example, 130 records sorted newest first lose positions 100
                                // to 129, and history is rebuilt from the 100 that remain so the
                                // saved history stays bounded.
                                recentViews.subList(100, recentViews.size()).clear();
                                try {
                                    history = new JSONObject();
                                    for (ViewRecord view : recentViews) {
                                        JSONObject sessions = history.optJSONObject(view.engagementId);
                                        if (sessions == null) sessions = new JSONObject();
                                        JSONArray views = sessions.optJSONArray(view.sessionId);
                                        if (views == null) views = new JSONArray();
                                        views.put(view.timestamp);
                                        sessions.put(view.sessionId, views);
                                        history.put(view.engagementId, sessions);
                                    }
                                    engagementData.put("history", history);
                                } catch (JSONException ignored) {
                                }
                            }
                            // recentViews is then cut to throttlingSize entries, the only ones the
                            // throttle reads, while history keeps up to 100.
                            if (recentViews.size() > throttlingSize) {
                                recentViews.subList(throttlingSize, recentViews.size()).clear();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Keeps a shown engagement in step with the activity: it is detached on pause and attached
     * again on resume.
     */
    @Override
    void onActivityEvent(ActivityLifecycleEvent event, Activity activity, Bundle bundle) {
        super.onActivityEvent(event, activity, bundle);
        if (isEnabled() && engagementController != null) {
            switch (event) {
                case ActivityPaused:
                    engagementController.detachEngagement();
                    break;
                case ActivityResumed:
                    engagementController.attachEngagement();
                    break;
            }
        }
    }

    /**
     * Runs only when a non-null old value changes to a different new one, so the first pairing
     * keeps any restored data. It clears engagements, history and throttle state and deletes the
     * saved file.
     */
    @Override
    void onPair(String oldValue, String newValue) {
        if (oldValue != null && !oldValue.equals(newValue)) {
            // Locked so that evaluation and merges never see the data in the middle of being
            // cleared.
            synchronized (engagementData) {
                try {
                    // Keys are copied first so that no entries are removed while the object's own
                    // key iterator is walking them.
                    ArrayList<String> keys = new ArrayList<>();
                    Iterator<String> iterator = engagementData.keys();
                    while (iterator.hasNext()) {
                        keys.add(iterator.next());
                    }
                    for (String key : keys) {
                        engagementData.remove(key);
                    }
                    // Empty containers are put back so later evaluation and sync find the expected
                    // keys.
                    engagementData.put("metaData", new JSONObject());
                    engagementData.put("triggers", new JSONObject());
                } catch (JSONException ignored) {
                }
            }
            history = new JSONObject();
            recentViews = new ArrayList<>();
            // Any failure to delete is ignored; the next persistEngagements writes the file again.
            File engagementList = new File(filesDir, engagementFileName);
            //noinspection ResultOfMethodCallIgnored
            engagementList.delete();
        }
    }

    /**
     * Forwards every engagement event to the reporter. For viewed events it also records the view
     * for history and throttling, unless the state is suspended.
     */
    @Override
    public void dispatch(JSONObject jsonObject, EventType eventType, JSONObject options) {
        if (reporter != null) {
            logger.verbose("EngagementLog - %s - reportEngagementEvents: event: %s, engagement: %s, properties: %s", "r", eventType, jsonObject, options);
            reporter.dispatch(jsonObject, eventType, options);
        }

        if (EventType.ENGAGEMENTVIEWED == eventType && !sdkContext.getState().isSuspended()) {
            // The engagement id comes from "engagementPayload.engagementId" in the dispatched
            // JSON.
            String engagementId = jsonObject.optJSONObject("engagementPayload").optString("engagementId");
            ViewRecord view = new ViewRecord(engagementId, session.getSessionId(), System.currentTimeMillis());
            try {
                // The view is added under its engagement and session, and missing levels are
                // created on the way, the same shape the history rebuild in applySettings writes.
                JSONObject sessions = history.optJSONObject(view.engagementId);
                if (sessions == null) sessions = new JSONObject();
                JSONArray views = sessions.optJSONArray(view.sessionId);
                if (views == null) views = new JSONArray();
                views.put(view.timestamp);
                sessions.put(view.sessionId, views);
                history.put(view.engagementId, sessions);
            } catch (JSONException e) {
                logger.error(e, "failed to record engagement view event");
            }
            // The new view goes in, the list is sorted newest first and it is cut to
            // throttlingSize entries; with size 1, only this view remains.
            recentViews.add(view);
            Collections.sort(recentViews);
            if (recentViews.size() > throttlingSize) {
                recentViews.subList(throttlingSize, recentViews.size()).clear();
            }
            try {
                // Saves the updated history at once so the throttle state survives a restart.
                engagementData.put("history", history);
                persistEngagements();
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Shows the given engagement directly, skipping trigger evaluation and throttling.
     */
    @Override
    boolean handleJson(JSONObject jsonObject) {
        return displayEngagement(jsonObject);
    }

    /**
     * Engagements run only when both the base plugin and the engagement settings are enabled.
     */
    @Override
    boolean isEnabled() {
        return super.isEnabled() && enabled;
    }

    /**
     * Forwards the message, then drops the controller so lifecycle and scope calls stop reaching
     * it.
     */
    @Override
    public void onMessage(String jsonPayload) {
        if (reporter != null) reporter.onMessage(jsonPayload);
        engagementController = null;
    }

    /**
     * Queues a fresh fetch on the handler after delayAfterFlushMillis; the fetch itself then runs
     * on the executor.
     */
    @Override
    void onShutdown() {
        if (isEnabled() && handler != null) {
            handler.postDelayed(new VoidTask(logger) {
                @Override
                protected String describe() {
                    return "EngagementManager - fetch engagements";
                }

                @Override
                protected void onResult() {
                    fetchEngagements();
                }
            }, delayAfterFlushMillis);
        }
    }

    /**
     * Works only once: the flag is cleared before posting, so events that arrive later go straight
     * to the handler. Queued events are replayed oldest first on the handler thread.
     */
    void flushEventQueue() {
        if (queuingEvents && eventQueue != null) {
            queuingEvents = false;
            handler.post(new VoidTask(logger) {
                @Override
                protected void onError(Void r, Throwable throwable) {
                    super.onError(r, throwable);
                    logger.debug("Event queue execution failed " + throwable.getMessage());
                    synchronized (eventQueue) {
                        eventQueue.clear();
                    }
                }

                @Override
                protected String describe() {
                    return "Evaluate Event Queue events";
                }

                @Override
                public void onResult() {
                    if (!eventQueue.isEmpty()) {
                        logger.debug("Event queue execution started");
                        QueuedEvent event;
                        while ((event = eventQueue.poll()) != null) {
                            if (event.payload != null) {
                                // Replay stops at the first event that displays an engagement.
                                if (evaluateEvent(event.payload, event.timestamp))
                                    break;
                            }
                        }
                        // The rest of the queue is discarded: with 5 queued and the third
                        // displaying, the fourth and fifth are never evaluated.
                        eventQueue.clear();
                    }
                }
            });
        }
    }

    /**
     * One recorded engagement view. Its natural order is newest first, which the throttle trimming
     * relies on.
     */
    static final class ViewRecord implements Comparable<ViewRecord> {
        final String engagementId;
        final String sessionId;
        final long timestamp;

        ViewRecord(String engagementId, String sessionId, long timestamp) {
            this.engagementId = engagementId;
            this.sessionId = sessionId;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(ViewRecord viewRecord) {
            // The arguments are reversed: with timestamps 100 and 200, the record at 200 sorts
            // ahead of the one at 100.
            return Long.compare(viewRecord.timestamp, timestamp);
        }
    }

    /**
     * A queued event with its arrival time, which evaluateEvent uses for the 60 second age check.
     */
    static final class QueuedEvent {
        final Event payload;
        final long timestamp;

        QueuedEvent(Event payload, long timestamp) {
            this.payload = payload;
            this.timestamp = timestamp;
        }
    }
}
