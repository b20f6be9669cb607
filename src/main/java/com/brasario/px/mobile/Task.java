/*
 * A Runnable that runs compute and then consume, and passes any Throwable to onError together with
 * whatever result compute produced. If onError itself throws, that error is caught and logged, and
 * describe supplies the task's label for log lines.
 */
package com.brasario.px.mobile;

public abstract class Task<T> implements Runnable {

    private Logger logger = null;

    Task(Logger logger) {
        this.logger = logger;
    }

    protected T compute() {
        return null;
    }

    protected abstract void consume(T result);

    protected void onError(T result, Throwable t) {
        if (logger != null) {
            logger.info("%s, failed with exception %s", describe(), t);
        }
    }

    @Override
    public final void run() {
        // Still null in onError when compute threw; it holds compute's value when consume threw.
        T result = null;
        try {
            result = compute();
            consume(result);
        } catch (Throwable e) {
            // The default onError logs the throwable; one that onError throws is logged here.
            try {
                onError(result, e);
            } catch (Throwable e2) {
                String msg = null;
                try {
                    // describe may throw as well, in which case the message is logged as null.
                    msg = describe();
                } catch (Throwable e3) {}
                try {
                    if (logger != null) {
                        logger.info("%s, failed with exception %s", msg, e2);
                    }
                } catch (Throwable e4) {}
            }
        }
    }

    protected abstract String describe();

    public abstract static class VoidTask extends Task<Void> {

        VoidTask(Logger logger) {
            super(logger);
        }

        @Override
        protected Void compute() {
            return null;
        }

        @Override
        protected final void consume(Void result) {
            // Final, so subclasses react through onResult, which runs after compute returns null.
            onResult();
        }

        protected abstract void onResult();
    }
}
