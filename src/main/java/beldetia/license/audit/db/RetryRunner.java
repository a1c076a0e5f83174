/*
 * Repeats a call while it throws a chosen exception type, pausing a random interval between
 * attempts. It gives up with TimeoutException once the attempt count runs out. Four overloads
 * cover Runnable, Consumer, Function and Supplier, so callers can retry actions with or without an
 * argument and a result. Each retry is a recursive call with the count reduced by one, so the
 * stack grows by one frame per failed attempt. An exception not of the target type is rethrown
 * immediately.
 */
package beldetia.license.audit.db;

import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

class RetryRunner {
    final static int DEFAULT_POLLING_INTERVAL = 50;
    /**
     * Matched with isInstance, so subclasses of this type are retried as well.
     */
    private final Class<? extends Exception> targetExceptionClass;

    RetryRunner(final Class<? extends Exception> targetExceptionClass) {
        this.targetExceptionClass = targetExceptionClass;
    }

    void run(Runnable fn, int count) throws TimeoutException {
        // Checked before each attempt, so count is the number of tries: count 3 gives at most
        // three calls and three sleeps before the TimeoutException.
        if (count == 0) {
            throw new TimeoutException();
        }

        try {
            fn.run();
        } catch (Exception e) {
            if (targetExceptionClass.isInstance(e)) {
                sleep();
                count--;
                run(fn, count);
            } else {
                // The functional interfaces declare no checked exceptions, so e can only be
                // unchecked, and this rethrow compiles without widening the throws clause.
                throw e;
            }
        }
    }

    <U> void run(Consumer<U> fn, U param, int count) throws TimeoutException {
        if (count == 0) {
            throw new TimeoutException();
        }

        try {
            fn.accept(param);
        } catch (Exception e) {
            if (targetExceptionClass.isInstance(e)) {
                sleep();
                count--;
                run(fn, param, count);
            } else {
                throw e;
            }
        }
    }

    <U, V> V run(Function<U, V> fn, U param, int count) throws TimeoutException {
        if (count == 0) {
            throw new TimeoutException();
        }

        try {
            return fn.apply(param);
        } catch (Exception e) {
            if (targetExceptionClass.isInstance(e)) {
                sleep();
                count--;
                return run(fn, param, count);
            } else {
                throw e;
            }
        }
    }

    <U> U run(Supplier<U> fn, int count) throws TimeoutException {
        if (count == 0) {
            throw new TimeoutException();
        }

        try {
            return fn.get();
        } catch (Exception e) {
            if (targetExceptionClass.isInstance(e)) {
                sleep();
                count--;
                return run(fn, count);
            } else {
                throw e;
            }
        }
    }

    private void sleep() {
        try {
            // randomized sleep time between retries
            Thread.sleep(DEFAULT_POLLING_INTERVAL + (int) (Math.random() * 500));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; the caller still goes on to the next attempt rather
            // than stopping.
            Thread.currentThread().interrupt();
        }
    }
}
