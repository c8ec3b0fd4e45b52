package com.torvirio.demoncore.chunk;

import com.torvirio.demoncore.DemonCore;
import com.torvirio.demoncore.config.DemonCoreConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3230;

/**
 * Async Chunk Loader
 *
 * Chunk ticket eklemeyi async'e çevirir:
 * - Main thread chunk yüklemeyi beklemez
 * - İstekler kuyrukta toplanır ve batch halinde işlenir
 */
public class AsyncChunkLoader {

    /**
     * Pool size is a quarter of the cores, clamped to 1..2: 4 cores give 1 thread, 12 cores give
     * 2.
     */
    private static volatile ExecutorService EXECUTOR = newExecutor();

    private static ExecutorService newExecutor() {
        return Executors.newFixedThreadPool(
        Math.max(1, Math.min(2, Runtime.getRuntime().availableProcessors() / 4)),
        r -> {
            Thread t = new Thread(r, "DemonCore-AsyncChunkLoader");
            // Daemon threads, so a waiting processor never keeps the JVM from exiting.
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        }
    );
    }

    // Bekleyen istekler (FIFO)
    private static final Queue<ChunkLoadRequest> PENDING_QUEUE = new ConcurrentLinkedQueue<>();

    // Batch processing için
    private static final Semaphore CHUNK_SEMAPHORE = new Semaphore(64, true);

    private static final AtomicLong totalQueued = new AtomicLong(0);
    private static final AtomicLong totalProcessed = new AtomicLong(0);
    private static final AtomicLong totalFailed = new AtomicLong(0);

    /**
     * Mirrors the length of PENDING_QUEUE so submitChunk can check the limit without
     * ConcurrentLinkedQueue.size(), which walks the whole queue. Every offer and poll must adjust
     * it.
     */
    private static final AtomicInteger currentQueueSize = new AtomicInteger(0);
    private static volatile boolean processorRunning = false;
    private static volatile Future<?> processorFuture = null;

    private static class ChunkLoadRequest implements Comparable<ChunkLoadRequest> {
        final class_3218 level;
        final class_1923 pos;
        final class_3230<class_1923> ticketType;
        final int radius;
        final int priority; // düşük = önemli
        final long submittedTick;

        ChunkLoadRequest(class_3218 level, class_1923 pos, class_3230<class_1923> ticketType,
                         int radius, int priority, long currentTick) {
            this.level = level;
            this.pos = pos;
            this.ticketType = ticketType;
            this.radius = radius;
            this.priority = priority;
            this.submittedTick = currentTick;
        }

        /**
         * Lower priority value comes first, then the older submit tick: priority 0 at tick 100
         * sorts before priority 1 at tick 50.
         */
        @Override
        public int compareTo(ChunkLoadRequest other) {
            // Önce priority'ye göre (düşük = önemli)
            int prioCmp = Integer.compare(this.priority, other.priority);
            if (prioCmp != 0) return prioCmp;
            // Aynı priority ise eski olan önce
            return Long.compare(this.submittedTick, other.submittedTick);
        }
    }

    /**
     * Chunk yüklemeyi async olarak kuyruğa ekler
     */
    public static void submitChunk(class_3218 level, class_1923 pos, class_3230<class_1923> ticketType,
                                   int radius, int priority, long currentTick) {
        // Kuyruk doluysa düşük öncelikli isteği at
        int queueSize = currentQueueSize.get();
        int maxQueue = DemonCoreConfig.getInt(DemonCoreConfig.MAX_QUEUED_TICKETS, 4096);

        // Only priority 2 and above is dropped. Priorities 0 and 1 are always queued, so the queue
        // can grow past maxQueue.
        if (queueSize >= maxQueue && priority >= 2) {
            if (DemonCoreConfig.isDebug()) {
                DemonCore.LOGGER.debug("Async queue full ({}/{}), dropping low-priority chunk at {}",
                    queueSize, maxQueue, pos);
            }
            return;
        }

        ChunkLoadRequest request = new ChunkLoadRequest(level, pos, ticketType, radius, priority, currentTick);
        PENDING_QUEUE.offer(request);
        currentQueueSize.incrementAndGet();
        totalQueued.incrementAndGet();

        // Processor başlat (lazy)
        ensureProcessorRunning();
    }

    /**
     * Processor çalışmıyorsa başlat
     */
    private static synchronized void ensureProcessorRunning() {
        // Starts a new task when the flag was cleared or the last task finished. Synchronized so
        // two concurrent submitters do not both submit one.
        if (!processorRunning || processorFuture == null || processorFuture.isDone()) {
            processorRunning = true;
            processorFuture = EXECUTOR.submit(AsyncChunkLoader::processQueue);
        }
    }

    /**
     * Queue processor - kuyruk boş kalana kadar çalışır
     */
    private static void processQueue() {
        while (processorRunning && !Thread.currentThread().isInterrupted()) {
            try {
                // Emergency mode'da bekle
                if (EmergencyChunkProtection.isEmergencyHalt()) {
                    Thread.sleep(100);
                    continue;
                }

                // Batch boyutu - değişken
                int batchSize = Math.min(16, PENDING_QUEUE.size());
                if (batchSize == 0) {
                    Thread.sleep(10);
                    // Queue boşsa uzun süre bekle
                    int emptyCount = 0;
                    // After the first 10 ms nap, waits up to 100 more naps of 10 ms (about one
                    // second) for new work before stopping. The next submitChunk restarts it.
                    while (PENDING_QUEUE.isEmpty() && emptyCount < 100) {
                        Thread.sleep(10);
                        emptyCount++;
                    }
                    if (emptyCount >= 100) {
                        // 1 saniye boş - processor durdur, under the submitters' lock and only if
                        // nothing was queued meanwhile, so no request is left without a processor
                        synchronized (AsyncChunkLoader.class) {
                            if (PENDING_QUEUE.isEmpty()) {
                                processorRunning = false;
                                return;
                            }
                        }
                    }
                    continue;
                }

                // Batch işle
                for (int i = 0; i < batchSize; i++) {
                    ChunkLoadRequest request = PENDING_QUEUE.poll();
                    if (request == null) break;

                    currentQueueSize.decrementAndGet();

                    // Semaphore ile throttle (CPU kullanımını sınırla)
                    boolean acquired = CHUNK_SEMAPHORE.tryAcquire(50, TimeUnit.MILLISECONDS);
                    // A request that times out on a permit goes back to the tail, behind anything
                    // queued since.
                    if (!acquired) {
                        // Queue'ya geri koy
                        PENDING_QUEUE.offer(request);
                        currentQueueSize.incrementAndGet();
                        Thread.sleep(50);
                        continue;
                    }

                    // A failed request is counted and dropped, not retried. The finally block
                    // returns the permit either way, once the request is handed on.
                    try {
                        // Region ticket'ı chunk source'a ilet, on the server thread: the ticket
                        // manager is not thread-safe, so this pool never touches it
                        request.level.method_8503().execute(() -> {
                            try {
                                request.level.method_14178()
                                    .method_17297(request.ticketType, request.pos, request.radius, request.pos);
                                totalProcessed.incrementAndGet();
                            } catch (Exception e) {
                                totalFailed.incrementAndGet();
                                if (DemonCoreConfig.isDebug()) {
                                    DemonCore.LOGGER.warn("Async chunk load failed at {}: {}", request.pos, e.getMessage());
                                }
                            }
                        });
                    } finally {
                        CHUNK_SEMAPHORE.release();
                    }
                }

                // CPU'yu nefes aldır
                Thread.sleep(5);

            } catch (InterruptedException e) {
                // Restoring the interrupt flag also ends the while loop at its next check.
                Thread.currentThread().interrupt();
                processorRunning = false;
            } catch (Exception e) {
                // Any other error is logged, and the loop resumes after 50 ms.
                DemonCore.LOGGER.error("Async chunk processor error", e);
                try { Thread.sleep(50); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Cleared on every exit path, so ensureProcessorRunning starts a fresh task next time.
        processorRunning = false;
    }

    /**
     * İstatistikler
     */
    public static int getQueueSize() {
        return currentQueueSize.get();
    }

    /**
     * The 64 shown here must match the semaphore's permit count.
     */
    public static String getStats() {
        return String.format(
            "Async Loader: %d queued | %d processed | %d failed | Semaphore: %d/%d",
            currentQueueSize.get(),
            totalProcessed.get(),
            totalFailed.get(),
            CHUNK_SEMAPHORE.availablePermits(),
            64
        );
    }

    /**
     * Queue temizle
     */
    public static void clearQueue() {
        // Lifetime totals are kept; only pending requests are discarded. Each removal is counted
        // down, so the counter stays true while the worker or a submitter runs at the same time.
        while (PENDING_QUEUE.poll() != null) {
            currentQueueSize.decrementAndGet();
        }
    }

    /**
     * Shutdown
     */
    public static void shutdown() {
        processorRunning = false;
        if (processorFuture != null) {
            // cancel(true) interrupts the worker, waking it from any sleep so the loop exits.
            processorFuture.cancel(true);
        }
        clearQueue();
        // A shut-down pool rejects new tasks, so a fresh one replaces it below: a server started
        // again in the same game can still restart the processor through submitChunk.
        EXECUTOR.shutdown();
        try {
            if (!EXECUTOR.awaitTermination(5, TimeUnit.SECONDS)) {
                EXECUTOR.shutdownNow();
            }
        } catch (InterruptedException e) {
            EXECUTOR.shutdownNow();
            Thread.currentThread().interrupt();
        }
        EXECUTOR = newExecutor();
        DemonCore.LOGGER.info("Async chunk loader shutdown. Processed: {}, Failed: {}",
            totalProcessed.get(), totalFailed.get());
    }

    /**
     * Check if we should use async mode
     */
    public static boolean shouldUseAsync() {
        // Async mode is on when the setting is absent.
        return DemonCoreConfig.getBool(DemonCoreConfig.CHUNK_LOADING_ENABLED, true);
    }
}
