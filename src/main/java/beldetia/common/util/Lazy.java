package beldetia.common.util;

import java.util.function.Supplier;

/**
 * A value computed once, on the first get(), thread-safely.
 */
public final class Lazy<T> {

    /**
     * RETRY: a failure is thrown to the caller and the next get() computes again.
     */
    public enum OnFailure {
        RETRY
    }

    private final Supplier<T> supplier;
    private volatile T value;

    private Lazy(Supplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> Lazy<T> of(Supplier<T> supplier, OnFailure onFailure) {
        return new Lazy<>(supplier);
    }

    public T get() {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = supplier.get();
                }
            }
        }
        return value;
    }
}
