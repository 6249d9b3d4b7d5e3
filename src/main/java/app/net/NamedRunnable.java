/*
 * Wraps a task so that the running thread carries a formatted name only while execute runs.
 * Subclasses put their work in execute, and run stays final so the rename and restore always
 * happen.
 */
package app.net;

import okhttp3.internal.Util;

/**
 * Runnable which names the current thread while it runs
 */
public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(String format, Object... args) {
        this.name = Util.format(format, args);
    }

    @Override
    public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            execute();
        } finally {
            // The restore sits in finally so a pooled thread gets its old name back even when
            // execute throws.
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void execute();
}
