/*
 * Keeps running totals of object-count samples and of per-key execution times. postSample and
 * postEntry wrap their values in messages. StatsHandler receives these on the background thread
 * and calls addSample or addEntry, which update the fields. stop quits that thread, after which
 * pending and new messages are not handled.
 */
package com.brasario.px.mobile;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects timing and object-count statistics. Writes to the counters and the map arrive through
 * the handler, so they run one at a time on the "Brasario-Stats" thread.
 */
class StatsRecorder {

    final HandlerThread thread;
    final StatsHandler handler;
    long sampleCount;
    long sampleTotal;
    long entryCount;
    long entryTotal;
    /**
     * Sum of the values per key across all entries.
     */
    Map<String, Long> entryTotals;

    StatsRecorder() {
        entryTotals = new HashMap<>();
        this.thread = new HandlerThread("Brasario-Stats", Process.THREAD_PRIORITY_BACKGROUND);
        this.thread.start();
        this.handler = new StatsHandler(this.thread.getLooper(), this);
    }

    void stop() {
        this.thread.quit();
    }

    void postSample(int objectCount) {
        // The count travels in arg1, so no object is allocated per sample.
        handler.sendMessage(handler.obtainMessage(REQUEST_SAVE_SAMPLE, objectCount, 0));
    }

    /**
     * For entries ("a", 5) then ("a", 7), entryCount becomes 2, entryTotal 12, and entryTotals
     * maps "a" to 12.
     */
    void addEntry(Pair<String, Long> pair) {
        entryCount++;
        entryTotal += pair.second;
        String key = pair.first;
        Long currentValue = entryTotals.get(key);
        if (currentValue == null) {
            entryTotals.put(key, pair.second);
        }
        else {
            entryTotals.put(key, currentValue + pair.second);
        }
    }

    void postEntry(String key, long execTimeNanos) {
        handler.sendMessage(handler.obtainMessage(REQUEST_SAVE_ENTRY, new Pair<>(key, execTimeNanos)));
    }

    void addSample(int objectCount) {
        sampleCount++;
        sampleTotal += objectCount;
    }
    private final static int REQUEST_SAVE_SAMPLE = 1;
    private final static int REQUEST_SAVE_ENTRY = 2;

    private static class StatsHandler extends android.os.Handler {

        private final StatsRecorder owner;

        StatsHandler(Looper looper, StatsRecorder owner) {
            super(looper);
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REQUEST_SAVE_SAMPLE:
                    owner.addSample(msg.arg1);
                    break;
                case REQUEST_SAVE_ENTRY:
                    @SuppressWarnings("unchecked") Pair<String, Long> pair = (Pair<String, Long>) msg.obj;
                    owner.addEntry(pair);
                    break;
                default:
                    // This class sends only the two request codes, so any other code fails loudly.
                    throw new AssertionError("Unknown Stats handler message: " + msg);
            }
        }
    }
}
