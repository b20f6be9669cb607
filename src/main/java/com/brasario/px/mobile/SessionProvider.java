package com.brasario.px.mobile;

import java.util.UUID;

/**
 * The current session's id and the identified user, null before identify.
 */
class SessionProvider {

    private final String sessionId = UUID.randomUUID().toString();
    private volatile String aptrinsicId;

    String getSessionId() {
        return sessionId;
    }

    String getAptrinsicId() {
        return aptrinsicId;
    }

    void setAptrinsicId(String aptrinsicId) {
        this.aptrinsicId = aptrinsicId;
    }
}
