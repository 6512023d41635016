/*
 * Each submitted Job pairs a device address with a task; runNext takes the head only while the
 * queue is unlocked, then locks it and records the address. unlock, and abortJob for the running
 * address, release the lock and start the next Job, so tasks run strictly in submission order, one
 * at a time.
 */
package hk.teldato.ble;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Runs one GATT operation at a time. A task runs when the queue is free, and the queue stays
 * locked until unlock() is called, usually from the GATT callback that ends the operation.
 */
public class ILBLETaskQueue {

    private static final ILBLETaskQueue defaultQueue = new ILBLETaskQueue();

    private final LinkedList<Job> jobs = new LinkedList<>();
    private boolean locked = false;
    /**
     * Lets abortJob tell whether the task holding the lock belongs to the address being aborted.
     */
    private String runningAddress;

    public static ILBLETaskQueue getDefaultQueue() {
        return defaultQueue;
    }

    public void submit(String ad, Runnable task) {
        synchronized (this) {
            jobs.add(new Job(ad, task));
        }
        runNext();
    }

    public void unlock() {
        synchronized (this) {
            locked = false;
            runningAddress = null;
        }
        runNext();
    }

    /**
     * Drops the waiting tasks of the address, and frees the queue if the running task is its own.
     */
    public void abortJob(String ad) {
        boolean wasRunning;
        synchronized (this) {
            Iterator<Job> iterator = jobs.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().address.equals(ad)) {
                    iterator.remove();
                }
            }
            // Decided inside the monitor, but unlock is called after leaving it, so the next task
            // also runs outside the monitor.
            wasRunning = locked && ad.equals(runningAddress);
        }
        if (wasRunning) {
            unlock();
        }
    }

    public synchronized boolean isWorking() {
        return locked;
    }

    /**
     * The task runs on the caller's thread, outside the monitor, so it may call unlock() itself.
     */
    private void runNext() {
        Job job;
        synchronized (this) {
            if (locked || jobs.isEmpty()) {
                return;
            }
            job = jobs.poll();
            locked = true;
            runningAddress = job.address;
        }
        // Until something calls unlock, or abortJob for this address, locked stays true and every
        // later submit only queues its Job.
        job.task.run();
    }

    private static class Job {
        final String address;
        final Runnable task;

        Job(String address, Runnable task) {
            this.address = address;
            this.task = task;
        }
    }
}
