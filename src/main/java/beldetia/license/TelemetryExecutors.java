/*
 * Runs telemetry work on two kinds of executor: one scheduler for the periodic tasks, and a fresh
 * supplied executor for each one-off task. startScheduledExecutorService submits the user data
 * task for a single run and schedules the other tasks at fixed rates. It keeps the futures of the
 * two local collecting tasks so they can be cancelled later. runTask records each executor in a
 * shared set until its task ends, and the shutdown hook waits on that set, so work still running
 * at JVM exit gets a bounded time to finish.
 */
package beldetia.license;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs the telemetry tasks: the periodic ones on the scheduler, each collection on a fresh
 * executor that is shut down after its task, so no thread of it outlives the work.
 */
class TelemetryExecutors {
    /**
     * How long the shutdown hook waits for started work before the JVM exits.
     */
    static final long SHUTDOWN_WAIT_MS = 5000;
    private final ScheduledExecutorService schedulerExecutorService;
    /**
     * Called once per runTask. Each call must return an executor not used elsewhere, since runTask
     * shuts down whatever it gets right after submitting.
     */
    private final Supplier<ExecutorService> executorServiceSupplier;
    /**
     * Delays and periods go unchanged to scheduleAtFixedRate in milliseconds. A period of zero or
     * less, which is what an unset builder value gives, makes that call throw
     * IllegalArgumentException for a non-null task.
     */
    private final long licenseUsagePeriodMs;
    private final long licenseUsageInitialDelayMs;
    private final long localeUserDataPeriodMs;
    private final long localeUserDataInitialDelayMs;
    private final long localeLicenseUsagePeriodMs;
    private final long localeLicenseUsageInitialDelayMs;
    /**
     * Executors whose task has not finished yet.
     */
    private final Set<ExecutorService> running = ConcurrentHashMap.newKeySet();
    /**
     * Null until startScheduledExecutorService runs, or when the matching task was null; volatile
     * so a cancel from another thread sees the stored future.
     */
    private volatile ScheduledFuture<?> localUserDataFuture;
    private volatile ScheduledFuture<?> localLicenseUsageFuture;

    private TelemetryExecutors(TelemetryExecutorsBuilder builder) {
        this.schedulerExecutorService = builder.schedulerExecutorService;
        this.executorServiceSupplier = builder.executorServiceSupplier;
        this.licenseUsagePeriodMs = builder.licenseUsagePeriodMs;
        this.licenseUsageInitialDelayMs = builder.licenseUsageInitialDelayMs;
        this.localeUserDataPeriodMs = builder.localeUserDataPeriodMs;
        this.localeUserDataInitialDelayMs = builder.localeUserDataInitialDelayMs;
        this.localeLicenseUsagePeriodMs = builder.localeLicenseUsagePeriodMs;
        this.localeLicenseUsageInitialDelayMs = builder.localeLicenseUsageInitialDelayMs;
    }

    /**
     * Runs the user data task once now, and each other task that is not null at its period.
     */
    void startScheduledExecutorService(Runnable userData, Runnable licenseUsage, Runnable localeUserData,
                                       Runnable localeLicenseUsage) {
        // Submitted for one immediate run and never repeated.
        schedulerExecutorService.execute(userData);
        // The returned future is not kept, so this class offers no way to cancel the license usage
        // task.
        schedule(licenseUsage, licenseUsageInitialDelayMs, licenseUsagePeriodMs);
        localUserDataFuture = schedule(localeUserData, localeUserDataInitialDelayMs, localeUserDataPeriodMs);
        localLicenseUsageFuture = schedule(localeLicenseUsage, localeLicenseUsageInitialDelayMs,
            localeLicenseUsagePeriodMs);
    }

    /**
     * A null task is skipped and yields a null future, which cancel then ignores.
     */
    private ScheduledFuture<?> schedule(Runnable task, long initialDelayMs, long periodMs) {
        if (task == null) {
            return null;
        }
        return schedulerExecutorService.scheduleAtFixedRate(task, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
    }

    void cancelLocalUserDataCollecting() {
        cancel(localUserDataFuture);
    }

    void cancelLocalLicenseUsageCollecting() {
        cancel(localLicenseUsageFuture);
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null) {
            // false lets a run already in progress finish; only later runs are stopped.
            future.cancel(false);
        }
    }

    /**
     * Runs the task on a fresh executor, which is shut down so its thread ends with the task.
     */
    void runTask(Runnable task) {
        ExecutorService executor = executorServiceSupplier.get();
        // Added before execute so the shutdown hook cannot miss an executor whose task is already
        // running.
        running.add(executor);
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                // In finally so that a task that throws still leaves the set and is not awaited at
                // shutdown.
                running.remove(executor);
            }
        });
        // shutdown lets the already submitted task finish but accepts no more, so the executor's
        // threads end once the task does.
        executor.shutdown();
    }

    /**
     * At JVM shutdown runs the task, then waits at most {@link #SHUTDOWN_WAIT_MS} for the work
     * started by {@link #runTask}.
     */
    void addShutDownHookTask(Runnable task) {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            task.run();
            // One deadline covers all executors. With three of them, if the first takes 4000 ms,
            // the second may wait 1000 ms and the third not at all.
            long deadline = System.currentTimeMillis() + SHUTDOWN_WAIT_MS;
            try {
                for (ExecutorService executor : running) {
                    // Math.max keeps the timeout non-negative once the deadline has passed. The
                    // concurrent set's iterator allows tasks to remove themselves during the loop.
                    executor.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()),
                        TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; executors not yet awaited are then left without
                // waiting.
                Thread.currentThread().interrupt();
            }
        }, "telemetry-shutdown"));
    }

    /**
     * Setters return the builder for chaining. Unset periods and delays stay 0, unset references
     * stay null, and build checks none of them.
     */
    static class TelemetryExecutorsBuilder {
        private ScheduledExecutorService schedulerExecutorService;
        private Supplier<ExecutorService> executorServiceSupplier;
        private long licenseUsagePeriodMs;
        private long licenseUsageInitialDelayMs;
        private long localeUserDataPeriodMs;
        private long localeUserDataInitialDelayMs;
        private long localeLicenseUsagePeriodMs;
        private long localeLicenseUsageInitialDelayMs;

        TelemetryExecutorsBuilder setSchedulerExecutorService(ScheduledExecutorService schedulerExecutorService) {
            this.schedulerExecutorService = schedulerExecutorService;
            return this;
        }

        TelemetryExecutorsBuilder setExecutorServiceSupplier(Supplier<ExecutorService> executorServiceSupplier) {
            this.executorServiceSupplier = executorServiceSupplier;
            return this;
        }

        TelemetryExecutorsBuilder setLicenseUsagePeriodMs(long licenseUsagePeriodMs) {
            this.licenseUsagePeriodMs = licenseUsagePeriodMs;
            return this;
        }

        TelemetryExecutorsBuilder setLicenseUsageInitialDelayMs(long licenseUsageInitialDelayMs) {
            this.licenseUsageInitialDelayMs = licenseUsageInitialDelayMs;
            return this;
        }

        TelemetryExecutorsBuilder setLocaleUserDataPeriodMs(long localeUserDataPeriodMs) {
            this.localeUserDataPeriodMs = localeUserDataPeriodMs;
            return this;
        }

        TelemetryExecutorsBuilder setLocaleUserDataInitialDelayMs(long localeUserDataInitialDelayMs) {
            this.localeUserDataInitialDelayMs = localeUserDataInitialDelayMs;
            return this;
        }

        TelemetryExecutorsBuilder setLocaleLicenseUsagePeriodMs(long localeLicenseUsagePeriodMs) {
            this.localeLicenseUsagePeriodMs = localeLicenseUsagePeriodMs;
            return this;
        }

        TelemetryExecutorsBuilder setLocaleLicenseUsageInitialDelayMs(long localeLicenseUsageInitialDelayMs) {
            this.localeLicenseUsageInitialDelayMs = localeLicenseUsageInitialDelayMs;
            return this;
        }

        TelemetryExecutors build() {
            return new TelemetryExecutors(this);
        }
    }
}
