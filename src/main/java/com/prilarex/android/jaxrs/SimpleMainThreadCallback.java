/*
 * A base for JAX-RS invocation callbacks that moves both outcomes onto Android's main thread.
 * completed and failed are final: each wraps the subclass hook in a Runnable that logs any
 * RuntimeException, then hands it to the Activity's runOnUiThread or to a main-looper Handler.
 * Subclasses implement completedImpl and may override failedImpl, which by default logs a warning.
 * call routes through completed.
 */
package com.prilarex.android.jaxrs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.prilarex.utils.Callback;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.client.InvocationCallback;

public abstract class SimpleMainThreadCallback<T> implements InvocationCallback<T>, Callback<T> {
    private static final Logger log = Logger.getLogger(SimpleMainThreadCallback.class.getName());

    private final Context context;

    public SimpleMainThreadCallback(Activity activity) {
        this.context = activity;
    }

    public SimpleMainThreadCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void completed(final T response) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // An exception from the subclass is logged here instead of escaping the task on
                // the main thread.
                try {
                    completedImpl(response);
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, "Unhandled RTE in callback.", e);
                }
            }
        };
        runOnUiThread(runnable);
    }

    private void runOnUiThread(Runnable runnable) {
        if (context instanceof Activity) {
            Activity a = (Activity) context;
            // The runnable is dropped for a destroyed Activity, so neither hook runs.
            if (a.isDestroyed())
                return;
            // Runs at once if already on the UI thread, so the hook can run inside completed or
            // failed; otherwise it is queued.
            a.runOnUiThread(runnable);
        } else {
            // A Handler post is always queued, even when the caller is already on the main thread.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    protected abstract void completedImpl(T result);

    @Override
    public final void failed(final Throwable throwable) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    failedImpl(throwable);
                } catch (RuntimeException e) {
                    log.log(Level.SEVERE, "Unhandled RTE in callback.", e);
                }
            }
        };
        runOnUiThread(r);
    }

    protected void failedImpl(Throwable throwable) {
        log.log(Level.WARNING, "REST call failed:", throwable);
    }

    @Override
    public void call(T value) {
        completed(value);
    }

    public Activity getActivity() {
        // Returns null when the callback was built from a non-Activity Context.
        return (context instanceof Activity) ? (Activity) context : null;
    }

}
