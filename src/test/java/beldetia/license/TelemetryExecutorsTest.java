/*
 * Tests TelemetryExecutors through its builder. One test supplies a single-thread executor whose
 * factory records each thread, and checks that the worker is gone after runTask. The other drives
 * the scheduled user-data task at a short period and checks that cancelling it stops further runs.
 */
package beldetia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TelemetryExecutorsTest {

    @Test
    void runTaskLeavesNoLiveThreadOfItsExecutor() throws Exception {
        // Copy-on-write list, because the factory may add a thread from another thread while the
        // test thread reads the list.
        List<Thread> threads = new CopyOnWriteArrayList<>();
        TelemetryExecutors executors = new TelemetryExecutors.TelemetryExecutorsBuilder()
            .setExecutorServiceSupplier(() -> Executors.newSingleThreadExecutor(r -> {
                Thread thread = new Thread(r);
                threads.add(thread);
                return thread;
            }))
            .build();
        CountDownLatch done = new CountDownLatch(1);

        executors.runTask(done::countDown);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, threads.size());
        // The join waits up to five seconds, so the worker dies only if the executor was shut down
        // after the task. A single-thread pool left running keeps its worker alive and fails the
        // next assertion.
        threads.get(0).join(5000);
        assertFalse(threads.get(0).isAlive());
    }

    @Test
    void cancelStopsScheduledTask() throws Exception {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            TelemetryExecutors executors = new TelemetryExecutors.TelemetryExecutorsBuilder()
                .setSchedulerExecutorService(scheduler)
                .setLocaleUserDataPeriodMs(10)
                .build();
            AtomicInteger runs = new AtomicInteger();
            CountDownLatch twice = new CountDownLatch(2);
            // The third argument is the task repeated at the 10 ms period set above. Waiting for
            // two runs shows it repeats before it is cancelled.
            executors.startScheduledExecutorService(() -> { }, null, () -> {
                runs.incrementAndGet();
                twice.countDown();
            }, null);
            assertTrue(twice.await(5, TimeUnit.SECONDS));

            executors.cancelLocalUserDataCollecting();
            int afterCancel = runs.get();
            // The pause spans ten 10 ms periods, so a schedule still active would raise the count.
            Thread.sleep(100);

            assertEquals(afterCancel, runs.get());
        } finally {
            // shutdownNow ends the externally created scheduler's thread even when an assertion
            // fails.
            scheduler.shutdownNow();
        }
    }
}
