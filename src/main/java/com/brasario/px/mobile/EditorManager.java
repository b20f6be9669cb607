/*
 * Drives an in-app editor session: an intent carrying an editor address turns editing on, opens
 * the editor web page through EditorUICoordinator, and then exchanges JSON messages with that
 * page. Page messages arrive in handleMessage, which switches on their action to change the
 * recording state, draw highlight frames, collect touch areas or start view-tree capture. Replies
 * go out through sendMessage as JSON handed to the page's script. While recording, touches
 * reported by the coordinator are mapped to views through UIDelegate. The editing flag lives in
 * the shared ScreenStateManager, so other plugins see it; onReset clears it and tears the editor
 * view down.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.brasario.px.mobile.internal.PxUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the coordinator's callback for page messages, touches and errors, and as the
 * UIDelegate callback that receives the captured view tree.
 */
class EditorManager extends Plugin implements EditorUICoordinator.EditorCallback, UIDelegate.Callback<JSONObject> {

  private final JsonMatcher engagementPreviewer;
  private final EditorUICoordinator coordinator;
  private final String productKey, appVersion;
  /**
   * Display density from the factory; page coordinates are multiplied by it to get pixels, and
   * pixel frames are divided by it to get page units.
   */
  private final float scale;
  private final UIDelegate uiDelegate;
  private final String bridgeType;

  /**
   * Project setting only; isEnabled also requires the base plugin to be enabled.
   */
  private boolean enabled = false;
  private String editorUrl = null;
  /**
   * Both are set by the page's editor_state messages: recording makes onTouch map taps, and
   * highlighted also draws a live frame under a moving finger.
   */
  private boolean recording, highlighted;
  /**
   * Regions from the page's touch_area message; touches inside them are left to the editor page
   * instead of being mapped.
   */
  private List<Rect> touchAreas = new ArrayList<Rect>();
  /**
   * Last editor URL loaded, so a repeated intent with the same URL does not reload the page;
   * onReset clears it.
   */
  private String lastUrl = null;

  EditorManager(Logger logger,
      ScreenStateManager sdkContext,
      String productKey,
      JsonMatcher engagementPreviewer,
      String appVersion,
      float scale,
      EditorUICoordinator.CoordinatorFactory coordinatorFactory,
      UIDelegate uiDelegate,
      String bridgeType) {
    super(logger.subLog("editor"), sdkContext);
    this.productKey = productKey;
    this.engagementPreviewer = engagementPreviewer;
    this.appVersion = appVersion;
    this.scale = scale;
    // The callback is set at once because the coordinator's first showEditor calls back
    // clearFrames.
    coordinator = coordinatorFactory.create(this.logger);
    coordinator.setCallback(this);
    this.uiDelegate = uiDelegate;
    this.bridgeType = bridgeType;
  }

  private void showEditor(Activity activity) {
    coordinator.showEditor(activity);
  }

  /**
   * Logs the message and forwards it to the page; a null message is dropped without a reply.
   */
  private void sendMessage(JSONObject message) {
    if (message != null) {
      String msg = message.toString();
      logger.info("message: " + msg);
      coordinator.evaluateJs(msg);
    }
  }

  static PluginFactory factory() {
    return new PluginFactory() {
      @Override
      public Plugin create(ProjectSettings projectSettings, BrasarioPX px,
          ScreenStateManager sdkContext) {
        String bridgeType = px.contextInfo.getValueMap("libraryInfo").getString("bridge");

        Context app = px.getApplication();
        String appVersion = null;
        // If the package lookup fails, appVersion stays null and buildEditorUrl leaves out the
        // appVer parameter.
        try {
          PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
              PackageManager.GET_META_DATA);
          appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        EditorManager manager = new EditorManager(
            px.logger,
            sdkContext,
            px.apiKey,
            px.engagementMatcher,
            appVersion,
            metrics.density,
            new EditorUICoordinator.CoordinatorFactory(),
            px.uiDelegate,
            bridgeType);
        // Settings are applied before the plugin is returned, so enabled and editorUrl are in
        // place before any intent arrives.
        manager.applySettings(projectSettings, px);
        return manager;
      }
    };
  }

  /**
   * Tells the page which screen is current. Nothing is sent when no screen event has been recorded
   * yet; orientation is left out when there is no activity, and anything other than landscape is
   * reported as portrait.
   */
  private void sendScopeChanged() {
    ScreenEventData screenEventData = sdkContext.getState().getScreenEvent();
    if (screenEventData != null) {
      try {
        JSONObject message = new JSONObject();
        message.put("action", "scope_changed");
        message.put("status", true);
        JSONObject params = new JSONObject();
        params.put("screen_name", screenEventData.screenName());
        params.put("screen_class", screenEventData.screenClass());

        Activity activity = getActivity();
        if (activity != null) {
          int screenOrientation = activity.getResources().getConfiguration().orientation;
          params.put("orientation",
              screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
        }
        message.put("params", params);

        sendMessage(message);
      } catch (JSONException ignore) {
      }
    }
  }

  /**
   * The coordinator calls this when it builds a fresh editor view, so touch areas from an earlier
   * page stop taking touches.
   */
  @Override
  public void clearFrames() {
    touchAreas.clear();
  }

  @Override
  void handleEvent(Event event) {
    // no-op
  }

  /**
   * Only event type 2 during editing produces a preview_completed message carrying the engagement
   * id; other types are ignored.
   */
  @Override
  void onEvent(int eventType, String engagementId) {
    if (sdkContext.getState().isEditing()) {
      if (eventType == 2) {
        try {
          JSONObject message = new JSONObject();
          message.put("action", "preview_completed");
          message.put("status", true);
          JSONObject params = new JSONObject();
          params.put("engagement_id", engagementId);
          message.put("params", params);
          sendMessage(message);
        } catch (JSONException ignore) {
        }
      }
    }
  }

  /**
   * enabled keeps its earlier value when the editor map lacks the key, and editorUrl changes only
   * when that key is present. Going from enabled to disabled ends any running session through
   * onReset.
   */
  @Override
  void applySettings(ProjectSettings projectSettings, BrasarioPX px) {
    if (projectSettings != null) {
      ValueMap editor = ValueMap.getNestedMap(projectSettings, "editor", true);
      boolean wasEnabled = enabled;
      enabled = editor.getBoolean("enabled", wasEnabled);
      if (editor.containsKey("editorUrl")) {
        editorUrl = editor.getString("editorUrl");
      }
      if (wasEnabled && !enabled) {
        onReset();
      }
    }
  }

  /**
   * Each intent with a usable editor URL starts a session: editing is set and recording cleared;
   * when an activity is available, the old view is reset before a new one is shown and loaded.
   */
  @Override
  void onIntent(Intent intent) {
    super.onIntent(intent);
    if (isEnabled()) {
      String url = buildEditorUrl(intent);
      if (url != null) {
        // Same URL as the running session, so the page is left as it is.
        if (url.equals(lastUrl)) {
          return;
        }
        lastUrl = url;
        sdkContext.setEditing(true);
        recording = false;
        Activity activity = getActivity();
        if (activity != null) {
          coordinator.reset();
          showEditor(activity);
          coordinator.loadUrl(url);
        }
      } else {
        // No URL passed buildEditorUrl, so the user is told and any session is ended.
        coordinator.showToast(getActivity(),
            "Unable to load Editor. Please make sure you are using a valid and up-to-date QR code");
        onReset();
      }
    }
  }

  /**
   * Screen changes reach the page only during an enabled editing session.
   */
  @Override
  void onScreen(ScreenEventData eventData) {
    super.onScreen(eventData);
    if (isEnabled() && sdkContext.getState().isEditing()) {
      sendScopeChanged();
    }
  }

  /**
   * While editing, a resume reattaches the editor to the resumed activity and a pause pauses the
   * web view. A created activity whose extras flag a restart for an engagement sends the current
   * screen again.
   */
  @Override
  void onActivityEvent(ActivityLifecycleEvent event, Activity activity, Bundle savedInstance) {
    super.onActivityEvent(event, activity, savedInstance);
    if (sdkContext.getState().isEditing() && activity != null) {
      if (event == ActivityLifecycleEvent.ActivityResumed) {
        showEditor(activity);
      } else if (event == ActivityLifecycleEvent.ActivityPaused) {
        coordinator.pause();
      } else if (event == ActivityLifecycleEvent.ActivityCreated) {
        if (activity.getIntent().getExtras() != null && activity.getIntent().getExtras()
            .getBoolean("com.brasario.px.mobile.isEngagementFromRestart")) {
          sendScopeChanged();
        }
      }
    }
  }

  @Override
  public void onError(Exception e) {
  }

  /**
   * Parses a page message and acts on its action. handled records whether the message was
   * understood; any message left unhandled, such as an unknown action or a failed preview match,
   * is sent back unchanged except for status set to false. Text that is not JSON fails both
   * parses, so nothing is sent back.
   */
  @Override
  public void handleMessage(String message) {
    boolean handled = false;
    try {
      JSONObject jsonObject = new JSONObject(message);
      jsonObject.optBoolean("status", true);
      String action = PxUtils.optStringOr(jsonObject, "action", null);
      String displayMessage = PxUtils.optStringOr(jsonObject, "message", null);
      JSONObject params = jsonObject.optJSONObject("params");
      if (action != null) {
        logger.debug("action: " + action);
        switch (action) {
          // The page is ready, so it is told the current screen right away.
          case "editor_ready":
            sendScopeChanged();
            handled = true;
            break;
          case "editor_state_default":
            recording = false;
            highlighted = false;
            handled = true;
            break;
          // Recording starts. With a highlight style, the canvas is cleared, shown and styled, and
          // highlighted turns on so onTouch draws frames while the finger moves.
          case "editor_state_recording":
            recording = true;
            highlighted = false;
            if (params != null) {
              JSONObject highlight = params.optJSONObject("highlight");
              if (highlight != null) {
                coordinator.prepareCanvas(
                    highlight.optString("color"),
                    highlight.optInt("width"),
                    highlight.optBoolean("isDashed", false)
                );
                highlighted = true;
              }
            }
            handled = true;
            break;
          case "touch_area":
            touchAreas.clear();
            // The parsed list replaces the old one; PxUtils.parseAreas gets the params, the
            // editor's top bound and the density.
            touchAreas = PxUtils.parseAreas(params, coordinator.getBounds().top, scale);
            handled = true;
            break;
          // Draws preview frames. The canvas is reset with the given style; each rule is then
          // resolved to a view position asynchronously, and each rect is scaled and framed at
          // once. Items without their own highlight get a frame with no color, zero width and
          // dashed set.
          case "preview_mapper":
            final JSONObject highlight = params.optJSONObject("highlight");
            coordinator.prepareCanvas(
                highlight.optString("color"),
                highlight.optInt("width"),
                highlight.optBoolean("isDashed", false)
            );
            JSONArray rects = params.optJSONArray("rect");
            JSONArray rules = params.optJSONArray("rules");
            if (rules != null && rules.length() > 0) {
              for (int x = 0; x < rules.length(); x++) {
                final JSONObject rule = rules.optJSONObject(x);
                // Rules whose view is not found, or whose lookup fails, add no frame.
                uiDelegate.getViewPosition(rule, new UIDelegate.Callback<Rect>() {
                  @Override
                  public void onResponse(Rect response) {
                    if (response != null) {
                      JSONObject highlight = rule.optJSONObject("highlight");
                      if (highlight != null) {
                        coordinator.addFrame(
                            response,
                            highlight.optString("color"),
                            highlight.optInt("width"),
                            highlight.optBoolean("isDashed", false)
                        );
                      } else {
                        coordinator.addFrame(response, null, 0, true);
                      }
                    }
                  }

                  @Override
                  public void onError(Exception e) {

                  }
                });
              }
            }
            if (rects != null && rects.length() > 0) {
              for (int x = 0; x < rects.length(); x++) {
                JSONObject rectObj = rects.optJSONObject(x);
                // The Rect is built as left=x, top=y, right=width, bottom=height, and is turned
                // into pixel edges below.
                final Rect rect = new Rect(
                    rectObj.optInt("x"),
                    rectObj.optInt("y"),
                    rectObj.optInt("width"),
                    rectObj.optInt("height")
                );
                if (rect.left >= 0 || rect.top >= 0 || rect.width() >= 0 || rect.height() >= 0) {
                  // Top and left are scaled first because bottom and right add the scaled values.
                  // For example, with scale 2 and x=10, y=20, width=100, height=50, top becomes
                  // 40, left 20, bottom 100+40=140 and right 200+20=220.
                  rect.top = (int) (rect.top * scale);
                  rect.left = (int) (rect.left * scale);
                  rect.bottom = (int) (rect.bottom * scale) + rect.top;
                  rect.right = (int) (rect.right * scale) + rect.left;
                }
                JSONObject rectHighlight = rectObj.optJSONObject("highlight");
                if (rectHighlight != null) {
                  coordinator.addFrame(
                      rect,
                      rectHighlight.optString("color"),
                      rectHighlight.optInt("width"),
                      rectHighlight.optBoolean("isDashed", false)
                  );
                } else {
                  coordinator.addFrame(rect, null, 0, true);
                }
              }
            }
            handled = true;
            break;
          // Hides and empties the canvas.
          case "clear_mapper":
            handled = true;
            coordinator.hideCanvas();
            break;
          // The page asked to close, so the session ends just as on reset.
          case "exit":
            onReset();
            handled = true;
            break;
          case "start_dom_parser":
            // The captured tree comes back through onResponse, which forwards it as
            // create_native_dom.
            uiDelegate.startDomBuilder(this);
            handled = true;
            break;
          case "stop_dom_parser":
            uiDelegate.stopDomBuilder();
            handled = true;
            break;
          case "preview_engagement":
            if (params != null) {
              // Counts as handled only if the engagement matcher accepts the params; otherwise the
              // message comes back with status false.
              handled = engagementPreviewer.matches(params);
            }
            break;
        }
      }
      // Any message text is shown as a toast, whether or not an action came with it; text alone
      // marks the message handled.
      if (displayMessage != null) {
        coordinator.showToast(getActivity(), displayMessage);
        if (action == null) {
          handled = true;
        }
      }
    } catch (JSONException e) {
    }
    if (!handled) {
      try {
        JSONObject jsonObject = new JSONObject(message);
        jsonObject.put("status", false);
        sendMessage(jsonObject);
      } catch (JSONException ignore) {
      }
    }
  }

  /**
   * Returns whether the touch is consumed: true while recording outside every touch area,
   * otherwise true only inside one. Before the area test, x is made relative to the editor's left
   * edge, while y is used as is.
   */
  @Override
  public boolean onTouch(int actionType, float x, float y) {
    // Touches inside a touch area, or when an area has only negative bounds, are not mapped
    boolean inTouchArea = false;
    for (Rect area : touchAreas) {
      if (!(area.left >= 0 || area.top >= 0 || area.right >= 0 || area.bottom >= 0)
          || area.contains((int) x - coordinator.getBounds().left, (int) y)) {
        inTouchArea = true;
        break;
      }
    }
    if (!inTouchArea && recording) {
      // On finger up, the view under the point is captured, its frame is converted back to page
      // units, earlier frames are cleared and a mapped message is sent.
      if (actionType == MotionEvent.ACTION_UP) {
        uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
          @Override
          public void onResponse(UIDelegate.TreeBuilder response) {
            if (response != null) {
              try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("action", "mapped");
                jsonObject.put("status", true);
                ValueMap params = new ValueMap();
                params.put("viewElements", response.build());
                JSONObject jsonParams = new JSONObject(new JsonConverter().toJson(params));
                final Rect frame = response.getFrame();
                if (frame != null) {
                  JSONObject jsonRect = new JSONObject();
                  // Pixels are divided by density: with scale 2, a frame from 300 to 500
                  // horizontally becomes x 150 and width 100.
                  jsonRect.put("x", (int) (frame.left / scale));
                  jsonRect.put("y", (int) (frame.top / scale));
                  jsonRect.put("width", (int) ((frame.right - frame.left) / scale));
                  jsonRect.put("height", (int) ((frame.bottom - frame.top) / scale));
                  jsonParams.put("rect", jsonRect);
                }
                jsonObject.put("params", jsonParams);
                coordinator.clearFrames();
                sendMessage(jsonObject);
              } catch (JSONException ignore) {
              }
            }
          }

          @Override
          public void onError(Exception e) {

          }
        });
      } else if (highlighted && actionType != MotionEvent.ACTION_CANCEL) {
        uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
          @Override
          public void onResponse(UIDelegate.TreeBuilder response) {
            coordinator.clearFrames();
            if (response != null) {
              coordinator.addFrame(response.getFrame(), null, 0, true);
            }
          }

          @Override
          public void onError(Exception error) {
            coordinator.clearFrames();
          }
        });
      }
      return true;
    }
    return inTouchArea;
  }

  @Override
  boolean isEnabled() {
    return super.isEnabled() && enabled;
  }

  @Override
  boolean accepts(Event event) {
    // During an enabled editing session every event is refused; otherwise the base rule decides.
    return !(isEnabled() && sdkContext.getState().isEditing()) && super.accepts(event);
  }

  /**
   * Only a running session is torn down. Editing is cleared and lastUrl forgotten, so the same URL
   * can start a session again; the view reset is posted to the main looper, where Android view
   * work has to run.
   */
  @Override
  void onReset() {
    super.onReset();
    if (sdkContext.getState().isEditing()) {
      sdkContext.setEditing(false);
      lastUrl = null;
      new Handler(Looper.getMainLooper()).post(new Task.VoidTask(logger) {
        @Override
        protected String describe() {
          return "EditorManager - destroy view";
        }

        @Override
        public void onResult() {
          coordinator.reset();
        }
      });
    }
  }

  /**
   * Returns null when there is no intent or data, when neither the data's editorurl parameter nor
   * the settings give an address, or when the page's scheme or authority differ from editorUrl's,
   * which always happens when editorUrl is null. Otherwise the page URL gets every other query
   * parameter of the intent data, then the SDK version, the product key and, when known, the
   * bridge type and app version.
   */
  String buildEditorUrl(Intent intent) {
    if (intent != null) {
      Uri dataUrl = intent.getData();
      if (dataUrl != null) {
        String url = dataUrl.getQueryParameter("editorurl");
        // An empty editorurl parameter falls back to the settings URL.
        url = TextUtils.isEmpty(url) ? editorUrl : url;
        // The page gets the native bridge and the product key, so it must come from the scheme
        // and host of the editor URL that the settings give.
        Uri page = TextUtils.isEmpty(url) ? null : Uri.parse(Uri.decode(url));
        Uri trusted = editorUrl == null ? null : Uri.parse(editorUrl);
        if (page != null && trusted != null && TextUtils.equals(page.getScheme(), trusted.getScheme())
            && TextUtils.equals(page.getEncodedAuthority(), trusted.getEncodedAuthority())) {
          Uri.Builder builder = page.buildUpon();
          // The editorurl parameter itself is not copied; the others are copied with their decoded
          // values, and the builder encodes them again.
          for (String parameterName : dataUrl.getQueryParameterNames()) {
            if (!"editorurl".equals(parameterName)) {
              builder.appendQueryParameter(parameterName, dataUrl.getQueryParameter(parameterName));
            }
          }
          builder.appendQueryParameter("sdkVer", "1.5.2")
              .appendQueryParameter("productKey", productKey);
          if (bridgeType != null) {
            builder.appendQueryParameter("bridgeType", bridgeType);
          }
          if (!TextUtils.isEmpty(appVersion)) {
            builder.appendQueryParameter("appVer", appVersion);
          }
          return builder.build().toString();
        }
      }
    }
    return null;
  }

  /**
   * Any coordinator error ends the session; a toast is shown only when there is text.
   */
  @Override
  public void showError(String error) {
    if (!TextUtils.isEmpty(error)) {
      coordinator.showToast(getActivity(), error);
    }
    onReset();
  }

  /**
   * Receives the view tree started by start_dom_parser and sends it to the page as
   * create_native_dom, with the response nested under params.
   */
  @Override
  public void onResponse(JSONObject response) {
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("action", "create_native_dom");
      jsonObject.put("status", true);
      jsonObject.put("params", response);
      sendMessage(jsonObject);
    } catch (JSONException ignore) {
    }
  }
}
