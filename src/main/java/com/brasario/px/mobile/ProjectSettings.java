/*
 * Wraps settings maps as read-only ValueMaps with typed accessors for nested sections; a boolean
 * flag that is missing defaults to true. Enabled flags cascade downward: getTracking copies the
 * client enabled flag into TrackingSettings, and getAutoTrack copies tracking's result into
 * AutoTrackSettings, so a disabled parent makes every child isEnabled check false.
 * ProjectSettingsLoader loads and stores these settings through a ValueMap.Cache whose key
 * includes the tag.
 */
package com.brasario.px.mobile;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

class ProjectSettings extends ValueMap {

    ProjectSettings(Map<String, Object> content) {
        // unmodifiableMap wraps without copying, so changes made to content through other
        // references still show.
        super(Collections.unmodifiableMap(content));
    }

    static ProjectSettings create(Map<String, Object> settings) {
        // Puts a value into the caller's map before wrapping it, so the map passed in must be
        // mutable; getTimestamp later reports this creation time.
        settings.put("timestamp", System.currentTimeMillis());
        return new ProjectSettings(settings);
    }

    public ValueMap getClient() {
        return getNestedMap(this, "client", true);
    }

    public ValueMap getConnection() {
        return getNestedMap(this, "connection", true);
    }

    public boolean isEnabled() {
        return getClient().getBoolean("enabled", true);
    }

    public ValueMap getEngagement() {
        return getNestedMap(this, "engagement", true);
    }

    public ValueMap getSession() {
        return getNestedMap(this, "session", true);
    }

    long getTimestamp() {
        // Returns 0 when the key is absent, as with settings built by the loader's create, unless
        // the stored content already had a timestamp.
        return getLong("timestamp", 0L);
    }

    public TrackingSettings getTracking() {
        TrackingSettings settings = getNestedMapAs(this, "tracking", true, TrackingSettings.class);
        // With client enabled set to false, tracking, autoTrack and each isXTracked method all
        // report false, whatever their own enabled flags say.
        settings.parentEnabled = isEnabled();
        return settings;
    }

    public static class AutoTrackSettings extends ValueMap {

        /**
         * Defaults to true and is set only by getAutoTrack, so an instance created any other way
         * ignores the parent's state.
         */
        private boolean parentEnabled = true;

        AutoTrackSettings(Map<String, Object> content) {
            super(Collections.unmodifiableMap(content));
        }


        public boolean isAppTracked() {
            return isEnabled() && getBoolean("app", true);
        }

        public boolean isClicksTracked() {
            return isEnabled() && getBoolean("clicks", true);
        }

        public boolean isEnabled() {
            return parentEnabled && getBoolean("enabled", true);
        }

        public boolean isPagesTracked() {
            return isEnabled() && getBoolean("pages", true);
        }
    }

    public static class TrackingSettings extends ValueMap {

        private boolean parentEnabled = true;

        TrackingSettings(Map<String, Object> content) {
            super(Collections.unmodifiableMap(content));
        }

        public AutoTrackSettings getAutoTrack() {
            AutoTrackSettings settings = getNestedMapAs(this, "autoTrack", true, AutoTrackSettings.class);
            settings.parentEnabled = isEnabled();
            return settings;
        }

        public boolean isEnabled() {
            return parentEnabled && getBoolean("enabled", true);
        }

        public ValueMap getFlush() {
            return getNestedMap(this, "flush", true);
        }
    }

    static class ProjectSettingsLoader extends ValueMap.Cache<ProjectSettings> {
        ProjectSettingsLoader(Context context, JsonConverter jsonConverter, String tag) {
            // The cache key includes the tag, keeping separate stored settings per tag.
            super(context, jsonConverter, "project-settings-plan-" + tag, tag, ProjectSettings.class);
        }

        @Override
        public ProjectSettings create(Map<String, Object> content) {
            return new ProjectSettings(content);
        }
    }
}
