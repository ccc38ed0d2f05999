/*
 * Shares tasks, thread and stopping between callers and the worker through this object's monitor:
 * every change happens under the lock and is followed by notifyAll, and the loop checks thread ==
 * self to learn whether it is still the current worker.
 */
package oracle.mobile.cloud.internal;

import java.util.LinkedList;

/**
 * Runs tasks one after another, in the order they were scheduled, on one daemon thread.
 * The thread starts with the first task; stop ends it once the queued tasks are done, and a
 * later schedule starts a new one.
 */
public class Scheduler {

    private final String threadName;
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Thread thread;
    private boolean stopping;

    public Scheduler(String threadName) {
        this.threadName = threadName;
    }

    public synchronized void schedule(Runnable task) {
        // A stopping thread is replaced rather than reused; once thread names the new one, the old
        // loop sees thread != self and exits.
        if (thread == null || stopping) {
            stopping = false;
            thread = new Thread(new Runnable() {
                public void run() {
                    loop();
                }
            }, threadName);
            thread.setDaemon(true);
            thread.start();
        }
        tasks.add(task);
        notifyAll();
    }

    public void stop(boolean wait) {
        Thread toJoin;
        synchronized (this) {
            toJoin = thread;
            if (toJoin == null) {
                return;
            }
            stopping = true;
            notifyAll();
        }
        // A task calling stop(true) would wait on its own thread forever, so that case returns at
        // once.
        if (wait && toJoin != Thread.currentThread()) {
            try {
                toJoin.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loop() {
        Thread self = Thread.currentThread();
        while (true) {
            Runnable task;
            synchronized (this) {
                // Sleeps only while the queue is empty, no stop is asked and this thread is still
                // current.
                while (tasks.isEmpty() && !stopping && thread == self) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // After a stop, remaining tasks still run; the field is cleared only by the thread
                // it names, so a newer thread is kept.
                if (tasks.isEmpty() || thread != self) {
                    if (thread == self) {
                        thread = null;
                    }
                    return;
                }
                task = tasks.removeFirst();
            }
            // Runs outside the lock, so schedule and stop can proceed meanwhile.
            task.run();
        }
    }
}
