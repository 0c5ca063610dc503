// Stand-in for the Bukkit server, not the real one: only what the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/** Sync tasks run on the thread that calls tick(), 20 times a second; async ones on a thread of their own. */
public class BukkitScheduler {
    private static class Task {
        Runnable run;
        long next, period;
    }

    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "async");
        t.setDaemon(true);
        return t;
    });
    private long now;

    public synchronized void scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable run, long delay, long period) {
        Task t = new Task();
        t.run = run;
        t.next = now + delay;
        t.period = period;
        tasks.add(t);
    }

    public void runTask(JavaPlugin plugin, Runnable run) {
        scheduleSyncRepeatingTask(plugin, run, 1, 0);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable run) {
        async.submit(run);
    }

    /** Waits until every async task given so far has run. */
    public void awaitAsync() throws InterruptedException, ExecutionException {
        async.submit(() -> { }).get();
    }

    public void tick() {
        List<Runnable> due = new ArrayList<>();
        synchronized (this) {
            now++;
            for (Iterator<Task> i = tasks.iterator(); i.hasNext();) {
                Task t = i.next();
                if (t.next <= now) {
                    due.add(t.run);
                    t.next += t.period;
                    if (t.period <= 0) i.remove();
                }
            }
        }
        due.forEach(Runnable::run);
    }
}
