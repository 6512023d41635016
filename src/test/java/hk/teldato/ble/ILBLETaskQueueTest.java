/*
 * Pins down how the task queue schedules jobs. submit runs a job at once only when nothing is
 * working, and each unlock starts the next queued job in submission order. abortJob drops the
 * queued jobs for a key and, if the running job has that key, releases it and starts the next job.
 */
package hk.teldato.ble;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ILBLETaskQueueTest {

    @Test
    public void runsOneAtATimeInOrderUntilUnlockOrAbort() {
        ILBLETaskQueue q = new ILBLETaskQueue();
        List<String> ran = new ArrayList<>();
        for (String t : new String[]{"A1", "B1", "A2", "B2"}) {
            q.submit(t.substring(0, 1), () -> ran.add(t));
        }
        // Only A1 runs; the rest wait for unlock.
        assertEquals(asList("A1"), ran);
        assertTrue(q.isWorking());
        q.unlock();
        assertEquals(asList("A1", "B1"), ran);

        // Aborting A while B1 runs drops A2 but leaves B1 working.
        q.abortJob("A");
        assertTrue(q.isWorking());
        assertEquals(asList("A1", "B1"), ran);
        q.unlock();
        assertEquals(asList("A1", "B1", "B2"), ran);

        q.submit("A", () -> ran.add("A3"));
        q.submit("B", () -> ran.add("B3"));
        // Aborting B drops the queued B3 and releases the running B2, so A3 starts.
        q.abortJob("B");
        assertEquals(asList("A1", "B1", "B2", "A3"), ran);
        assertTrue(q.isWorking());
        q.abortJob("A");
        // Aborting A releases A3, and with nothing left in the queue it stops working.
        assertFalse(q.isWorking());
        q.submit("C", () -> ran.add("C1"));
        // With the queue idle, C1 runs as soon as it is submitted.
        assertEquals("C1", ran.get(4));
    }
}
