/*
 * Owns the editor's web view and its highlight canvas for EditorManager. It attaches the view to
 * an activity's layout, loads the editor page, runs script calls in it and passes page messages
 * and touches back through EditorCallback. The web view and canvas are created together on the
 * first showEditor and dropped together by reset, so the next show builds fresh ones. Drawing and
 * script calls are posted to a main-looper handler, so they reach the views on the main thread
 * whatever thread calls them.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Set;

class EditorUICoordinator implements EditorWebView.EditorListener {

  private final Logger logger;
  private final Handler handler;
  /**
   * Overlay added inside the editor view; null before the first showEditor and after reset.
   */
  private HighlightView canvas;
  private EditorWebView editorView;
  private EditorCallback callback;

  private EditorUICoordinator(Logger logger) {
    this.logger = logger;
    this.handler = new Handler(Looper.getMainLooper());
  }

  /**
   * The first call builds the view and canvas and asks the callback to clear touch areas; later
   * calls pause the existing view before moving it to the given activity. The view is attached to
   * the content view, or to its nearest FrameLayout ancestor that is not a direct child of the
   * decor view. With no content view the callback gets an error, which ends the session.
   */
  void showEditor(final Activity activity) {
    if (activity == null) {
      return;
    }
    if (editorView == null) {
      editorView = new EditorWebView.EditorWebViewBuilder().
          build(activity, "gpxeditor", logger, EditorWebView.EditorListener.PresenterType.EDITOR);
      editorView.setListener(this);

      this.canvas = new HighlightView(activity);
      editorView.addView(canvas);
      callback.clearFrames();
    } else {
      pause();
    }

    editorView.setActivity(activity);
    ViewGroup windowDecorView = (ViewGroup) activity.getWindow().getDecorView();
    ViewGroup contentView = activity.findViewById(android.R.id.content);
    if (contentView != null && windowDecorView != null && contentView != windowDecorView) {
      ViewParent parent = contentView.getParent();
      // The walk stops below the decor view's direct child, so that child is never picked.
      while (parent != null && parent.getParent() != null && parent.getParent()
          != windowDecorView) {
        if (parent instanceof FrameLayout) {
          contentView = (ViewGroup) parent;
          break;
        } else {
          parent = parent.getParent();
        }
      }
    }

    if (contentView != null) {
      editorView.attachTo(contentView);
    } else {
      callback.showError("Unable to show editor");
    }
  }

  public void showToast(Activity activity, String message) {
    if (activity != null) {
      Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
  }

  void addFrame(final Rect frame, final String color, final int width, final boolean isDashed) {
    // canvas is read when the posted task runs, not when it is posted.
    handler.post(new Task.VoidTask(logger) {
      @Override
      public void onResult() {
        canvas.addHighlight(frame, color, width, isDashed);
      }

      @Override
      protected String describe() {
        return "EditorUICoordinator - Add frame";
      }
    });
  }

  void clearFrames() {

    handler.post(new Task.VoidTask(logger) {
      @Override
      protected String describe() {
        return "EditorUICoordinator - Clear Frames";
      }

      @Override
      public void onResult() {
        canvas.clearHighlights();
      }
    });
  }

  void setCallback(EditorCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onMessage(String message) {
    if (callback != null) {
      callback.handleMessage(message);
    }
  }

  /**
   * Old highlights are cleared before the new style is applied; nothing happens while no canvas
   * exists.
   */
  void prepareCanvas(final String color, final int width, final boolean isDashed) {
    if (canvas != null) {
      handler.post(new Task.VoidTask(logger) {
        @Override
        protected String describe() {
          return "EditorUICoordinator - prepare canvas";
        }

        @Override
        protected void onResult() {
          canvas.clearHighlights();
          canvas.setVisibility(View.VISIBLE);
          canvas.setStyle(color, width, isDashed);
        }
      });
    }
  }

  @Override
  public boolean onTouch(int actionType, float x, float y) {
    // Returns the callback's answer on whether the touch was consumed.
    return callback.onTouch(actionType, x, y);
  }

  @Override
  public void release() {
    if (editorView != null) {
      editorView.destroy();
      editorView = null;
    }
  }

  /**
   * Wraps the message as the argument of the page's window.gpxeditorCallBack. JSON object text is
   * also a JavaScript object literal, so {"action":"exit"} becomes
   * window.gpxeditorCallBack({"action":"exit"});. Nothing is sent while there is no view.
   */
  void evaluateJs(final String value) {
    if (editorView != null) {
      handler.post(new Task<String>(logger) {
        @Override
        protected String compute() {
          return "window.gpxeditorCallBack(" + value + ");";
        }

        @Override
        protected void consume(String result) {
          editorView.executeScript(result);
        }

        @Override
        protected String describe() {
          return "EditorUICoordinator - Evaluate Javascript";
        }
      });
    }
  }

  void reset() {
    release();
    if (canvas != null) {
      canvas = null;
    }
  }

  void loadUrl(String url) {
    if (editorView != null) {
      // A new client is set for each load, so load errors are matched against this URL.
      editorView.setWebViewClient(new EditorWebViewClient(url));
      editorView.loadUrl(url);
    }
  }

  void pause() {
    if (editorView != null) {
      editorView.onPause();
    }
  }

  /**
   * Returns an empty Rect when there is no view, so offsets taken from it are zero.
   */
  Rect getBounds() {
    if (editorView != null) {
      return editorView.getBounds();
    }
    return new Rect();
  }

  void hideCanvas() {
    if (canvas != null) {
      handler.post(new Task.VoidTask(logger) {
        @Override
        protected String describe() {
          return "EditorUICoordinator - hide canvas";
        }

        @Override
        public void onResult() {
          canvas.setVisibility(View.GONE);
          canvas.clearHighlights();
        }
      });
    }
  }

  interface EditorCallback {

    void handleMessage(String message);

    void clearFrames();

    boolean onTouch(int actionType, float x, float y);

    void showError(String error);
  }

  private class EditorWebViewClient extends WebViewClient {

    private final String editorUrl;

    EditorWebViewClient(String editorUrl) {
      this.editorUrl = editorUrl;
    }

    /**
     * True only if both URLs have the same number of query names and each name in the first has
     * the same value in the second; a null URL gives false.
     */
    private boolean hasSameQuery(String url1, String url2) {
      if (url1 != null && url2 != null) {
        Uri uri1 = Uri.parse(url1);
        Uri uri2 = Uri.parse(url2);
        Set<String> pNames1 = uri1.getQueryParameterNames();
        Set<String> pNames2 = uri2.getQueryParameterNames();

        if (pNames2.size() == pNames1.size()) {
          for (String pName : pNames1) {
            if (!uri1.getQueryParameter(pName).equals(uri2.getQueryParameter(pName))) {
              return false;
            }
          }
          return true;
        }
      }

      return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);

      if (hasSameQuery(editorUrl, failingUrl)) {
        callback.showError("Error loading Editor");
      }
    }
  }

  static class CoordinatorFactory {

    public EditorUICoordinator create(Logger logger) {
      return new EditorUICoordinator(logger.subLog("coordinator"));
    }
  }
}
