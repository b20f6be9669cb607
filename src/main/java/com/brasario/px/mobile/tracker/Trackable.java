/*
 * Receives touch, menu-selection and key events from a window, with getId used to deduplicate
 * listeners.
 */
package com.brasario.px.mobile.tracker;

import android.view.KeyEvent;
import android.view.MenuItem;

public interface Trackable {
    void onTouch(final TrackedView trackedView);

    void onMenuItemSelected(int featureId, MenuItem item);

    boolean onKeyEvent(KeyEvent event);

    String getId();
}
