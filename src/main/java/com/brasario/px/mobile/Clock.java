/*
 * Returns the current system time in milliseconds since the Unix epoch.
 */
package com.brasario.px.mobile;

class Clock {
    long now() {
        return System.currentTimeMillis();
    }
}
