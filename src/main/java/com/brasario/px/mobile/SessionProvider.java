package com.brasario.px.mobile;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The current session's id and the identified user, null before identify. The user is kept in the
 * SDK's preferences, so a later start knows whose engagements it saved.
 */
class SessionProvider {

    private static final String APTRINSIC_ID = "brasario_aptrinsic_id";

    /**
     * A new random id per instance, never stored, so every new provider starts a new session.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final SharedPreferences prefs;

    SessionProvider(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    String getSessionId() {
        return sessionId;
    }

    String getAptrinsicId() {
        // Null until setAptrinsicId has run.
        return prefs.getString(APTRINSIC_ID, null);
    }

    void setAptrinsicId(String aptrinsicId) {
        // apply() writes to disk in the background, but getAptrinsicId sees the new value at once.
        prefs.edit().putString(APTRINSIC_ID, aptrinsicId).apply();
    }
}
