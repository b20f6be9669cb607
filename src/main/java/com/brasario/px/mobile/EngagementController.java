/*
 * Shows one engagement in an editor web view over the current activity and passes messages between
 * that page and the app. display unpacks the render files once, then render loads the index page
 * with a RenderWebViewClient that carries the JSON from buildRenderObject. When the page reports
 * it has rendered, the view moves into the activity's content frame. Messages from the page drive
 * touch areas, links, DOM building, callbacks and tracking, and postCallback sends scroll, DOM and
 * scope updates back as script. Every failure path ends in dismiss, which stops the listeners and,
 * on the main handler, destroys the view and clears the previewing state.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import com.brasario.px.mobile.internal.PxUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to both the editor web view (set in the constructor) and the render web view client
 * (passed when loading), so page events, touches and back presses all arrive here.
 */
@SuppressWarnings("ConstantConditions")
class EngagementController implements EditorWebView.EditorListener, RenderWebViewClient.RenderListener {

    /**
     * Shared by every controller in the process. Once a prepare call finds the render folder
     * non-empty, this becomes true and later calls skip the folder check.
     */
    private static boolean renderReady;
    private final String renderVersion;

    /**
     * The factory gives this handler the main looper. It runs the delayed render, the script posts
     * and the posted half of dismiss.
     */
    private final Handler handler;
    /**
     * Handler on the scroll thread the factory creates; dismiss quits its looper.
     */
    private final Handler scrollHandler;
    /**
     * Engagement JSON. Its engagementPayload holds content, engagementId and engagementName, while
     * dismiss reads engagementId from the top level.
     */
    private final JSONObject engagement;
    private final EventHandler trackListener;
    private final UIDelegate uiDelegate;
    private final Logger logger;
    private final ScreenStateManager stateProvider;
    /**
     * One instance is kept because it must be removed from the same observer it was added to, in
     * detach and dismiss.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Used to turn page coordinates into pixels for touch areas; it is 0 when the factory had no
     * activity.
     */
    private final float density;
    private final EditorWebView webViewPresenter;
    /**
     * Stays false until the page sends its first TOUCH_AREA message, and until then every touch
     * during preview is accepted.
     */
    private boolean touchAreasEnabled;
    private List<Rect> touchAreas = new ArrayList<>();
    private final BrasarioPX.EngagementCallback engagementCallback;
    private final String bridgeType;

    /**
     * Registers itself as the web view's listener and starts the scroll listener at once, so
     * scroll states go to the page from construction until dismiss.
     */
    EngagementController(float density, EventHandler trackListener, JSONObject engagement, Logger logger, UIDelegate uiDelegate, Handler uiHandler, Handler scrollHandler, EditorWebView webViewPresenter, ScreenStateManager stateProvider, String renderVersion, String bridgeType, BrasarioPX.EngagementCallback engagementCallback) {
        this.renderVersion = renderVersion;
        this.stateProvider = stateProvider;
        this.webViewPresenter = webViewPresenter;
        this.webViewPresenter.setListener(this);
        this.logger = logger;
        this.engagement = engagement;
        this.trackListener = trackListener;
        this.uiDelegate = uiDelegate;
        this.handler = uiHandler;
        this.scrollHandler = scrollHandler;
        this.density = density;
        this.bridgeType = bridgeType;
        this.engagementCallback = engagementCallback;
        // Keeps the engagement view on top of its siblings whenever the layout changes
        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (webViewPresenter != null && webViewPresenter.getView() != null) {
                    ViewParent parent = webViewPresenter.getView().getParent();
                    if (parent instanceof ViewGroup) {
                        ViewGroup parentGroup = (ViewGroup) parent;
                        // The last child is drawn on top. Moving the view there lays the parent
                        // out once more, but then this check fails and the cycle ends.
                        if (parentGroup.getChildAt(parentGroup.getChildCount() - 1) != webViewPresenter.getView()) {
                            webViewPresenter.getView().bringToFront();
                        }
                    }
                }
            }
        };
        setScrollListener(true);
        logger.debug("EngagementController initialised");
    }
    /**
     * Loads the index page only if the file exists, the activity is alive and the render object
     * could be built; each failure dismisses. The load is posted to the decor view so it runs on
     * the UI thread.
     */
    private void render(final File indexFile) {
        logger.debug("Render - started");
        final Activity activity = stateProvider.getState().getActivity();
        boolean renderIsNotReady;
        // The existence check reads the disk, so StrictMode is relaxed only for it and the
        // caller's policy is restored right after.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        renderIsNotReady = indexFile == null || !indexFile.exists();
        StrictMode.setThreadPolicy(oldPolicy);
        if (renderIsNotReady) {
            logger.debug("Render - failed because indexFile not exist");
            dismiss();
        } else if (activity == null || activity.isFinishing()) {
            logger.debug("Render - failed because activity is not valid");
            dismiss();
        } else {
            final JSONObject renderObject = buildRenderObject();
            if (renderObject == null) {
                logger.debug("Render - failed because renderObject is null");
                dismiss();
            } else {
                logger.debug("Render - renderObject and activity is valid");
                activity.getWindow().getDecorView().post(new Task.VoidTask(logger) {
                    @Override
                    protected String describe() {
                        return "EngagementController - loading render";
                    }

                    @Override
                    public void onResult() {
                        logger.debug("Render - root view is now displaying");
                        // The client gets the render object and this controller as its listener,
                        // so its onRendered and onRenderFailed callbacks land here.
                        webViewPresenter.setWebViewClient(new RenderWebViewClient(renderObject, EngagementController.this));
                        webViewPresenter.loadUrl("file:///" + indexFile);
                        logger.debug("Render - web-view started to load url");
                    }
                });
            }
        }
    }
    /**
     * Makes sure the render folder holds unpacked files, unzipping sourceFile into baseFolder when
     * the folder is empty, and returns whether files are present. Double-checked locking on the
     * class lets only one controller unzip at a time.
     */
    private boolean prepare(File baseFolder, File sourceFile) {
        logger.debug("Prepare - started");
        if (!renderReady) {
            logger.debug("Prepare - render files not ready");
            synchronized (EngagementController.class) {
                if (!renderReady) {
                    // A missing folder that cannot be created ends here with false, since
                    // renderReady is still false at this point.
                    if (!baseFolder.exists() && !baseFolder.mkdir()) {
                        logger.debug("Prepare - render dir not exist");
                        return renderReady;
                    }
                    String[] files = baseFolder.list();
                    // A null listing is treated like an empty folder and triggers the unzip.
                    if (files == null || files.length == 0) {
                        logger.debug("Prepare - render dir exist but files didn't unzipped yet");
                        String sourcePath = sourceFile.getAbsolutePath();
                        String basePath = baseFolder.getAbsolutePath();
                        try {
                            PxUtils.unzip(sourcePath, basePath);
                        } catch (IOException e) {
                            logger.debug("Prepare - unzip failed. %s", e);
                            return false;
                        }
                        files = baseFolder.list();
                        logger.debug(
                                files == null || files.length <= 0 ?
                                        "Prepare - unzip failed" :
                                        "Prepare - files unzipped successfully and render files ready"
                        );
                        // After a fresh unzip the result comes from listing the folder again.
                        // renderReady is left unset, so the next call lists the folder again and
                        // sets it then.
                        return files != null && files.length > 0;
                    }
                    // Reached only when the folder already held files.
                    renderReady = true;
                }
                logger.debug("Prepare - render files ready");
                return renderReady;
            }
        }
        logger.debug("Prepare - render files ready");
        return renderReady;
    }
    /**
     * Builds {content, params}. content is engagementPayload.content unchanged. params carries
     * platform, notch heights, orientation, editing flag, bridge type, optional screen info and
     * versions. Returns null when the activity, engagement, payload or content is missing, or when
     * a JSON put fails.
     */
    private JSONObject buildRenderObject() {
        logger.debug("RenderObject - generate started");
        Activity activity = stateProvider.getState().getActivity();

        if (activity == null) {
            logger.debug("RenderObject - failed because activity is null");
            return null;
        }
        if (engagement == null) {
            logger.debug("RenderObject - failed because engagement is null");
            return null;
        }
        if (engagement.optJSONObject("engagementPayload") == null) {
            logger.debug("RenderObject - failed because engagementPayload is null");
            return null;
        }
        if (engagement.optJSONObject("engagementPayload").optJSONObject("content") == null) {
            logger.debug("RenderObject - failed because content is null");
            return null;
        }
        logger.debug("RenderObject - engagement content is valid");
        try {
            JSONObject content = engagement.optJSONObject("engagementPayload").optJSONObject("content");
            JSONObject result = new JSONObject();
            int portraitNotchHeight = 0;
            int landscapeNotchHeight = 0;
            // Any orientation other than landscape, including undefined, counts as portrait.
            boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            // Notch heights are measured only on API 27 and later; older devices send 0 for both.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                int flags = activity.getWindow().getAttributes().flags;
                boolean fullScreen = (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                Resources resources = activity.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();
                float density = metrics.density;
                Rect regularArea = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(regularArea);
                // Insets are measured in the current orientation, so they swap roles in landscape
                if (portrait) {
                    // Each height is the smaller edge coordinate of the visible frame, in dp. A
                    // portrait frame with top 72 px and bottom 2340 px at density 3 gives min(72,
                    // 2340) / 3 = 24. Left 0 and right 1080 give a landscape height of 0.
                    portraitNotchHeight = (int) (Math.min(regularArea.top, regularArea.bottom) / density);
                    landscapeNotchHeight = (int) (Math.min(regularArea.left, regularArea.right) / density);
                } else {
                    landscapeNotchHeight = (int) (Math.min(regularArea.top, regularArea.bottom) / density);
                    portraitNotchHeight = (int) (Math.min(regularArea.left, regularArea.right) / density);
                }
                if (fullScreen) {
                    // In full screen, the landscape notch height is forced to 0.
                    landscapeNotchHeight = 0;
                }
            }
            JSONObject params = new JSONObject();
            JSONObject versions = new JSONObject();
            params.put("platform", "ANDROID");
            params.put("portraitNotchHeight", portraitNotchHeight);
            params.put("landscapeNotchHeight", landscapeNotchHeight);
            params.put("isInitialOrientationPortrait", portrait);
            params.put("isEditing", stateProvider.getState().isEditing());
            params.put("bridgeType", bridgeType);

            // Screen info is added only when a screen event is known.
            ScreenEventData screenEventData = stateProvider.getState().getScreenEvent();
            if (screenEventData != null) {
                JSONObject screenData = new JSONObject();
                screenData.put("screenName", screenEventData.screenName());
                screenData.put("screenClass", screenEventData.screenClass());
                params.put("screenInfo", screenData);
            }
            // If the package lookup fails, no version is added, and params still gets the empty
            // versions object.
            try {
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versions.put("sdk", "1.5.2");
                versions.put("render", renderVersion);
                versions.put("app", info.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                logger.debug("RenderObject - failed to get PackageName");
            }
            params.put("versions", versions);
            result.put("content", content);
            result.put("params", params);

            return result;
        } catch (JSONException e) {
            logger.debug("RenderObject - failed to generate RenderObject. %s", e);
            return null;
        }
    }
    /**
     * Marks the engagement as previewing, then detaches and reattaches the view so it sits in the
     * activity's content frame. Detaching first keeps the layout listener from being registered
     * twice.
     */
    @Override
    public void onRendered() {
        stateProvider.setPreviewing(true);
        logger.debug("OnViewReady - state provider set engagement display to true");

        detachEngagement();
        attachEngagement();
    }
    /**
     * Refuses by dismissing when an engagement is already previewing. Otherwise it prepares the
     * render files and renders now, or after one second if the activity is gone or finishing. The
     * delayed attempt is not repeated; render itself dismisses if the activity is still unusable.
     */
    void display(final File baseFolder, final File sourceFile, final File indexFile) {
        logger.debug("Display - started");
        // A call while previewing dismisses the current engagement rather than showing a second
        // one.
        if (stateProvider.getState().isPreviewing()) {
            logger.debug("Display - failed engagement is already displaying");
            dismiss();
            return;
        }
        boolean prepared;
        // prepare reads the disk on the calling thread, so disk reads are allowed for that call
        // only.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        prepared = prepare(baseFolder, sourceFile);
        StrictMode.setThreadPolicy(oldPolicy);
        if (prepared) {
            logger.debug("Display - render code is ready and no engagement is displaying");
            Activity activity = stateProvider.getState().getActivity();
            if (activity == null || activity.isFinishing()) {
                logger.debug("Display - activity is not valid wait for delay to start render");
                handler.postDelayed(new Task.VoidTask(logger) {
                    @Override
                    protected String describe() {
                        return "EngagementController - Starting render";
                    }

                    @Override
                    public void onResult() {
                        logger.debug("Display - start render after delay");
                        render(indexFile);
                    }
                }, 1000);
            } else {
                logger.debug("Display - activity is valid start render");
                render(indexFile);
            }
        } else {
            logger.debug("Display - failed render code not ready");
            dismiss();
        }
    }
    /**
     * Handles a JSON message from the page. action names an EventHandler.EventType in any letter
     * case, and properties holds its data; for example {"action":"touch_area","properties":{...}}
     * becomes TOUCH_AREA. Unknown actions, malformed JSON and any exception while handling all end
     * in dismiss.
     */
    @Override
    public void onMessage(String message) {
        logger.debug("HandleJSMessage - started");
        try {
            JSONObject object = new JSONObject(message);
            String strAction = object.optString("action");
            if (strAction == null) {
                throw new Exception("Could not find action on payload");
            }
            EventHandler.EventType eventType;
            try {
                // Locale.US keeps the upper-casing independent of the device language.
                eventType = EventHandler.EventType.valueOf(strAction.toUpperCase(Locale.US));
            }
            catch (IllegalArgumentException ex) {
                logger.debug("HandleJSMessage - action value is unknown: %s", strAction);
                throw ex;
            }
            JSONObject payload = object.optJSONObject("properties");
            // CLOSEWEBVIEW works without properties. Every other event is ignored when properties
            // is missing.
            if (eventType == EventHandler.EventType.CLOSEWEBVIEW) {
                logger.debug("HandleJSMessage - dismiss engagement from web-view command");
                dismiss();
            } else if (payload != null) {
                switch (eventType) {
                    case OPENEXTERNALLINK: {
                        if (webViewPresenter != null && webViewPresenter.getView() != null) {
                            PxUtils.openLink(payload, webViewPresenter.getView().getContext());
                        }
                        logger.debug("HandleJSMessage - OPEN_EXTERNAL_LINK event handled");
                    }
                    break;
                    case TOUCH_AREA: {
                        touchAreasEnabled = true;
                        onTouchAreasChange(payload);
                        logger.debug("HandleJSMessage - TOUCH_AREA event handled");
                    }
                    break;
                    case START_DOM_PARSER: {
                        setDomBuilder(true);
                        logger.debug("HandleJSMessage - START_DOM_PARSER event handled");
                    }
                    break;
                    case STOP_DOM_PARSER: {
                        setDomBuilder(false);
                        logger.debug("HandleJSMessage - STOP_DOM_PARSER event handled");
                    }
                    break;
                    case ENGAGEMENTCALLBACK: {
                        sendEngagementCallback(payload);
                    }
                    break;
                }
                // Tracking is separate from the switch: any event type, handled above or not, is
                // dispatched when properties has a non-empty trackingType.
                String trackingType = payload.optString("trackingType");
                if (trackingType != null && !trackingType.isEmpty()) {
                    trackListener.dispatch(engagement, eventType, payload);
                    logger.debug("HandleJSMessage - trackListener notified on event");
                }
            }
        } catch (Exception e) {
            logger.debug("HandleJSMessage - failed to handle message. %s", e);
            dismiss();
        }
    }
    /**
     * Replaces the touch areas with those parsed from the page, offset by the view's top bound and
     * scaled by density. A null areas object leaves the old list in place.
     */
    void onTouchAreasChange(JSONObject areas) {
        logger.debug("OnTouchAreasChange - started");
        if (webViewPresenter != null && areas != null) {
            touchAreas.clear();
            touchAreas = PxUtils.parseAreas(areas, webViewPresenter.getBounds().top, density);
            logger.debug("OnTouchAreasChange - touch area created successfully");
        }
    }
    /**
     * Tells the page that a scroll started or finished through postCallback, for example
     * {"action":"NATIVE_SCROLL_CHANGE_LISTENER","params":{"scrollState":"STARTED"}}.
     */
    void postScrollChange(boolean isScrolling) {
        try {
            logger.debug("PostScrollChange - started");
            JSONObject callParams = new JSONObject();
            JSONObject payload = new JSONObject();
            String value = isScrolling ? "STARTED" : "FINISHED";
            callParams.put("scrollState", value);
            logger.debug("PostScrollChange - scroll state is - " + value);
            payload.put("action", "NATIVE_SCROLL_CHANGE_LISTENER");
            payload.put("params", callParams);
            postCallback(payload.toString());
            logger.debug("PostScrollChange - object post successfully");
        } catch (JSONException e) {
            logger.debug("PostScrollChange - failed to create object. %s", e);
        }
    }
    /**
     * Decides whether a touch belongs to the engagement. A touch while not previewing dismisses
     * and returns false. Before any TOUCH_AREA message the result is true. After that it is true
     * when any area is the full-screen marker or contains the point, and false for an empty list.
     */
    @Override
    public boolean onTouch(int eventType, float x, float y) {
        if (!stateProvider.getState().isPreviewing()) {
            logger.debug("ShouldIntercept - there was touch on engagement container and engagement is not displaying");
            dismiss();
            return false;
        }
        if (!touchAreasEnabled) {
            logger.debug("ShouldIntercept - render version not support touch area return true");
            return true;
        }
        boolean isValid = false;
        for (Rect area : touchAreas) {
            // An area with all-negative bounds stands for the whole screen
            if (area.left < 0 && area.top < 0 && area.right < 0 && area.bottom < 0) {
                logger.debug("ShouldIntercept - touch area is full screen return true");
                isValid = true;
                continue;
            }
            // Coordinates are cut to int before the test. With an area of left 0, top 100, right
            // 500, bottom 400, a touch at (250.7, 150.2) checks (250, 150) and is inside. Once one
            // area matches, the result stays true.
            isValid = isValid || area.contains((int) x, (int) y);
            logger.debug("ShouldIntercept - touch is " + (isValid ? "inside" : "outside") + "touch area");
        }
        return isValid;
    }
    @Override
    public void release() {
        logger.debug("OnDismiss - engagement dismissed from back button");
        dismiss();
    }
    /**
     * Sends a JSON string to the page by running window.ui.pxGuidePostCallback(<json>); on the
     * main handler. With no web view presenter it dismisses instead, and a null string runs no
     * script.
     */
    void postCallback(String composition) {
        logger.debug("PostCallback - started");
        if (webViewPresenter != null) {
            handler.post(new Task<String>(logger) {
                @Override
                protected String compute() {
                    return composition;
                }
                @Override
                public void consume(String param) {
                    if (null != param && webViewPresenter != null) {
                        param = "window.ui.pxGuidePostCallback(" + param + ");";
                        webViewPresenter.executeScript(param);
                        logger.debug("PostCallback - callback post successfully");
                    }
                }
                @Override
                protected String describe() {
                    return "EngagementController - post Callback";
                }
            });
        } else {
            logger.debug("PostCallback - failed post callback webViewPresenter is null");
            dismiss();
        }
    }
    /**
     * Turns the page's engagementCallback properties into EngagementMetaData and passes it to the
     * app's callback. It returns quietly when there is no app callback or no engagementCallback
     * object. Any throwable, whether from building the data or from the app's callback, dismisses
     * the engagement.
     */
    void sendEngagementCallback(JSONObject properties) {
        EngagementMetaData engagementMetaData = null;
        try {
            logger.debug("SendEngagementCallback - started");
            if (engagementCallback == null) {
                logger.debug("SendEngagementCallback - no engagement callback handler");
                return;
            }
            JSONObject callback = properties.optJSONObject("engagementCallback");
            if (callback == null) {
                logger.debug("SendEngagementCallback - no engagementCallback in properties");
                return;
            }
            String engagementId = engagement.optJSONObject("engagementPayload").optString("engagementId");
            String engagementName = engagement.optJSONObject("engagementPayload").optString("engagementName");
            String title = callback.optString("title");
            String rawString = callback.optString("rawString");
            String actionsType = callback.optString("actionsType");
            String screen = callback.optString("screenName");
            String screenClass = callback.optString("screenClass");
            ScreenEventData screenEventData = new ScreenEventData(screen).putScreenClass(screenClass);
            JSONObject params = callback.optJSONObject("params");
            ValueMap parameters = new ValueMap();
            if (params != null) {
                // Every key of params is copied unchanged into the value map; a missing params
                // object leaves the map empty.
                for (Iterator<String> iter = params.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    parameters.put(key, params.opt(key));
                }
            }
            engagementMetaData = new EngagementMetaData(engagementName, engagementId, screenEventData, title, rawString, actionsType, parameters);
            try {
                if (engagementCallback.onCallback(engagementMetaData)) {
                    logger.debug("SendEngagementCallback - engagement callback handled.");
                } else {
                    logger.debug("SendEngagementCallback - engagement callback did not handled.");
                }
            } catch (Throwable ee) {
                logger.debug("SendEngagementCallback - engagement callback sent well but failed while handled. %s", ee);
                dismiss();
            }
            // Still reached after the app's callback threw, since that error is caught inside.
            logger.debug("SendEngagementCallback - callback sent with. %s", engagementMetaData.toString());
        } catch (Throwable ex) {
            logger.debug("SendEngagementCallback - failed to send engagement callback. %s", ex);
            dismiss();
        }
    }
    /**
     * Starts or stops the UI delegate's DOM builder. Each non-null response is wrapped as a
     * CREATE_NATIVE_DOM action with the response as params and sent to the page. Does nothing
     * without a delegate.
     */
    void setDomBuilder(boolean add) {
        if (uiDelegate != null) {
            if (add) {
                uiDelegate.startDomBuilder(new UIDelegate.Callback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        logger.debug("OnDomBuilderResponse - started");
                        if (response != null) {
                            try {
                                JSONObject container = new JSONObject();
                                container.put("action", "CREATE_NATIVE_DOM");
                                container.put("params", response);
                                postCallback(container.toString());
                                logger.debug("OnDomBuilderResponse - object post successfully");
                            } catch (JSONException e) {
                                logger.debug("OnDomBuilderResponse - failed failed to generate object. %s", e);
                            }
                        } else {
                            logger.debug("OnDomBuilderResponse - failed to post callback response is null");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
                logger.debug("SetDomBuilder - dom builder started");
            } else {
                uiDelegate.stopDomBuilder();
                logger.debug("SetDomBuilder - dom builder stopped");
            }
        }
    }
    @Override
    public void onRenderFailed() {
        logger.debug("OnReceivedError - received error from web-view");
        dismiss();
    }
    /**
     * Starts or stops the delegate's scroll listener; every reported state goes to
     * postScrollChange. Does nothing without a delegate.
     */
    void setScrollListener(boolean add) {
        if (uiDelegate != null) {
            if (add) {
                uiDelegate.startScrollListener(new UIDelegate.Callback<Boolean>() {
                    @Override
                    public void onResponse(Boolean isScrolling) {
                        postScrollChange(isScrolling);
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
                logger.debug("SetScrollListener - scroll listener added");
            } else {
                uiDelegate.stopScrollListener();
                logger.debug("SetScrollListener - scroll listener removed");
            }
        }
    }
    /**
     * Attaches the web view to a container in the current activity and registers the layout
     * listener there. A missing presenter, activity or container dismisses.
     */
    void attachEngagement() {
        logger.debug("AttachEngagement - started");
        Activity activity = stateProvider.getState().getActivity();
        boolean couldNotAttach = webViewPresenter == null || activity == null;
        if (couldNotAttach) {
            logger.debug("AttachEngagement - failed to attach engagement");
        } else {
            webViewPresenter.setActivity(activity);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            ViewGroup contentFrameLayout = activity.findViewById(android.R.id.content);
            // Prefer the nearest FrameLayout ancestor of the content view below the decor view
            if (contentFrameLayout != null && decorView != null && contentFrameLayout != decorView) {
                ViewParent parent = contentFrameLayout.getParent();
                // Walks up from the content view's parent and takes the first FrameLayout found,
                // stopping before the decor view's direct child. If none is found, the content
                // view itself stays the target.
                while (parent != null && parent.getParent() != null && parent.getParent() != decorView) {
                    if (parent instanceof FrameLayout) {
                        contentFrameLayout = (ViewGroup) parent;
                        break;
                    }
                    parent = parent.getParent();
                }
            }
            if (contentFrameLayout != null) {
                webViewPresenter.attachTo(contentFrameLayout);
                contentFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                logger.debug("AttachEngagement - attached engagement successfully");
            } else {
                couldNotAttach = true;
                logger.debug("AttachEngagement - failed to attach engagement root view is null");
            }
        }
        if (couldNotAttach) {
            dismiss();
        }
    }
    /**
     * Removes the layout listener from the view's current parent and detaches the view; with no
     * view it dismisses.
     */
    void detachEngagement() {
        boolean couldNotDetach = false;
        logger.debug("DetachEngagement - started");

        if (webViewPresenter == null || webViewPresenter.getView() == null) {
            couldNotDetach = true;
            logger.debug("DetachEngagement - failed to detach engagement");
        } else {
            ViewParent parent = webViewPresenter.getView().getParent();
            // removeOnGlobalLayoutListener exists only from API 16, hence the version check.
            if (parent instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((ViewGroup) parent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            webViewPresenter.detach();
            logger.debug("DetachEngagement - detach engagement successfully");
        }
        if (couldNotDetach) {
            dismiss();
        }
    }
    /**
     * Tears the engagement down. Many paths call it, so it can run more than once for one
     * controller.
     */
    void dismiss() {
        logger.debug("Dismiss - started");
        // The DOM builder, the scroll listener and the scroll thread stop right away, on the calling
        // thread. Destroying the web view and resetting state are posted to the handler.
        setDomBuilder(false);
        setScrollListener(false);
        scrollHandler.getLooper().quit();

        handler.post(new Task.VoidTask(logger) {
            @Override
            protected String describe() {
                return "EngagementController - Dismiss Engagement";
            }

            @Override
            public void onResult() {
                // On the main thread the layout listener is removed from the view's own observer
                // and the view is destroyed. Then the track listener receives the top-level
                // engagementId, or null.
                if (webViewPresenter != null) {
                    webViewPresenter.getView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                    webViewPresenter.destroy();
                    logger.debug("Dismiss - web-view presenter destroyed");
                }
                if (trackListener != null) {
                    trackListener.onMessage(engagement.optString("engagementId", null));
                    logger.debug("Dismiss - track listener notified on dismiss");

                }
                // Until this posted task runs, isPreviewing still reports true, so a display call
                // in between is refused.
                stateProvider.setPreviewing(false);
                logger.debug("Dismiss - state provider set engagement display to false");
            }
        });
    }
    /**
     * Sends the current screen name and class to the page as a SCOPE_CHANGE action. Nothing is
     * sent without screen data, and a JSON failure is dropped.
     */
    void notifyScopeChange() {
        ScreenEventData data = stateProvider.getState().getScreenEvent();
        if (data != null) {
            try {
                JSONObject container = new JSONObject();
                container.put("action", "SCOPE_CHANGE");
                JSONObject params = new JSONObject();
                params.put("screenName", data.screenName());
                params.put("screenClass", data.screenClass());
                container.put("params", params);
                postCallback(container.toString());
            } catch (JSONException ignore) {
            }
        }
    }

    /**
     * Creates a controller with a main-looper UI handler, a handler on a new scroll thread and a
     * new engagement web view built for the current activity.
     */
    static class EngagementControllerFactory {

        EngagementController createController(EventHandler trackListener, JSONObject engagement, final Logger logger, UIDelegate uiDelegate, ScreenStateManager stateProvider, String renderVersion, String bridgeType, BrasarioPX.EngagementCallback engagementCallback) {
            // This thread is started and its handler passed in; dismiss quits it.
            HandlerThread scrollThread = new HandlerThread("scroll-handler");
            scrollThread.start();
            // Density stays 0 when there is no activity; the keyboard is hidden only when there is
            // one.
            float density = 0;
            Activity activity = stateProvider.getState().getActivity();
            if (activity != null) {
                PxUtils.hideKeyboard(activity);
                density = activity.getResources().getDisplayMetrics().density;
            }
            return new EngagementController(density, trackListener, engagement, logger, uiDelegate, new Handler(Looper.getMainLooper()), new Handler(scrollThread.getLooper()), new EditorWebView.EditorWebViewBuilder().build(activity, "gpx", logger, EditorWebView.EditorListener.PresenterType.ENGAGEMENT), stateProvider, renderVersion, bridgeType, engagementCallback);
        }


    }


}
