/*
 * Tests three producer/consumer queues. SingleBufferQueue and DoubleBufferQueue hold MemoryFile
 * frames from a FaceResourceManager, and DoubleFaceQueue holds objects from any
 * IResourceAllocator. A frame's life is dequeue (producer gets a buffer), queue or enqueue,
 * acquire (consumer reads), then release. `quit` wakes a blocked consumer and makes every later
 * call throw FaceIllegalStateException, and `destroy` frees the buffers. A single-thread executor
 * runs the call expected to block while the test thread acts on the queue.
 */
package com.pelnelio.fr.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;

import com.pelnelio.fr.FaceIllegalStateException;
import com.pelnelio.fr.FaceResourceManager;
import com.pelnelio.fr.allocator.IResourceAllocator;
import com.pelnelio.server.fr.FaceResource;
import com.pelnelio.utils.MemoryFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class QueuesTest {
    private final FaceResourceManager mResource = new FaceResourceManager(new FaceResource(),
            RuntimeEnvironment.getApplication());
    /**
     * Holds the one background thread used for blocking calls; tearDown's shutdownNow interrupts
     * any call still blocked there.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        mExecutor.shutdownNow();
    }

    /**
     * Unlike Runnable, this lets method references that throw checked exceptions be passed in.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * Only FaceIllegalStateException is caught; any other exception escapes and fails the test.
     */
    private static void assertThrowsQuit(Call call) throws Exception {
        try {
            call.run();
            fail("no FaceIllegalStateException");
        } catch (FaceIllegalStateException expected) {
        }
    }

    /** quit() wakes the waiting call, which then throws. */
    private void assertQuitWakes(Callable<?> waiting, Call quit) throws Exception {
        Future<?> waiter = mExecutor.submit(waiting);
        // The 100 ms pause lets the call block; if it is already done, it did not wait.
        Thread.sleep(100);
        assertTrue(!waiter.isDone());
        quit.run();
        try {
            // The 5 s bound turns a quit that fails to wake the call into a TimeoutException
            // rather than a hung test.
            waiter.get(5, TimeUnit.SECONDS);
            fail("no FaceIllegalStateException");
        } catch (java.util.concurrent.ExecutionException e) {
            assertTrue(e.getCause() instanceof FaceIllegalStateException);
        }
    }

    private static void write(MemoryFile m, int value) throws Exception {
        m.writeBytes(new byte[]{(byte) value}, 0, 0, 1);
    }

    private static int read(BufferQueue q) throws Exception {
        byte[] b = new byte[1];
        q.getAcquiredMemoryFile().readBytes(b, 0, 0, 1);
        return b[0];
    }

    /** Both image queues, with a producer that does not wait. */
    private void checkFrames(BufferQueue q) throws Exception {
        // Advancing the clock first means the timestamp checked below is a real, nonzero time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1234));
        write(q.dequeueBuffer(4, 2, 4), 7);
        q.queueBuffer();
        long queuedAt = SystemClock.elapsedRealtime();
        assertNull(q.dequeueBuffer(4, 2, 4));                  // the frame is unread
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        BufferQueue.FaceBuffer frame = q.acquireBuffer();
        // The clock moved 10 ms after queueing, so equality shows `when` is stamped when the frame
        // is queued, not when it is acquired.
        assertEquals(queuedAt, frame.when);
        assertEquals(7, read(q));
        assertEquals(4, q.getBufferWidth());
        assertEquals(2, q.getBufferHeight());
        q.releaseBuffer();
        // After release the consumer holds no frame.
        assertNull(q.getAcquiredMemoryFile());

        MemoryFile bigger = q.dequeueBuffer(6, 4, 6);           // a new size reallocates
        // The new 6x4 size yields 6 * 4 * 3 = 72 bytes, three per pixel.
        assertEquals(6 * 4 * 3, bigger.length());
        write(bigger, 9);
        q.queueBuffer();
        // The clock has not moved since queueing, so the stamp equals the current time.
        assertEquals(SystemClock.elapsedRealtime(), q.acquireBuffer().when);
        assertEquals(6, q.getBufferWidth());
        assertEquals(4, q.getBufferHeight());
        assertEquals(9, read(q));
        q.releaseBuffer();

        // The last frame was released, so acquire has nothing to return and blocks until quit.
        assertQuitWakes(q::acquireBuffer, q::quit);            // nothing queued: it waits
        // After quit every call, on either side, throws.
        assertThrowsQuit(() -> q.dequeueBuffer(4, 2, 4));
        assertThrowsQuit(q::queueBuffer);
        assertThrowsQuit(q::acquireBuffer);
        assertThrowsQuit(q::releaseBuffer);
        assertThrowsQuit(q::getBufferWidth);
        q.destroy();
    }

    @Test
    public void singleBufferQueue() throws Exception {
        checkFrames(new SingleBufferQueue(mResource, false));
    }

    @Test
    public void doubleBufferQueue() throws Exception {
        checkFrames(new DoubleBufferQueue(mResource));
    }

    @Test
    public void doubleFaceQueue() throws Exception {
        final List<int[]> released = new ArrayList<>();
        // The allocator hands out one-element arrays and records each release, so the test can
        // count what destroy frees.
        DoubleFaceQueue<int[], IResourceAllocator<int[]>> q = new DoubleFaceQueue<>(new IResourceAllocator<int[]>() {
            @Override
            public int[] allocate() {
                return new int[1];
            }

            @Override
            public void release(int[] resource) {
                released.add(resource);
            }
        });
        int[] first = q.dequeueBuffer();
        first[0] = 1;
        q.enqueueBuffer();
        // Unlike the image queues, this producer blocks instead of returning null while the first
        // buffer is unread.
        Future<int[]> producer = mExecutor.submit(q::dequeueBuffer);   // waits while 1 is unread
        Thread.sleep(100);
        assertTrue(!producer.isDone());
        // The consumer gets the very array the producer filled, not a copy.
        assertSame(first, q.acquireBuffer());
        // Acquiring the first buffer frees the producer, which gets the other buffer.
        int[] second = producer.get(5, TimeUnit.SECONDS);
        assertTrue(second != first);
        second[0] = 2;
        q.enqueueBuffer();
        assertArrayEquals(new int[]{2}, q.acquireBuffer());

        assertQuitWakes(q::acquireBuffer, q::quit);            // nothing queued: it waits
        assertThrowsQuit(q::dequeueBuffer);
        assertThrowsQuit(q::enqueueBuffer);
        assertThrowsQuit(q::acquireBuffer);
        q.destroy();
        // Two buffers were allocated in total, and destroy released both.
        assertEquals(2, released.size());
    }
}
