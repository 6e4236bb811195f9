// Stand-in for the Google Play services Tasks API's Task: a piece of work that ends once, with a result or an
// exception. The code doing the work ends it with setResult / setException (from any thread); the listeners are
// then called on the main looper, so tasks report in the order their work finished. A listener added after the
// end is still called (posted).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final List<OnSuccessListener<? super TResult>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean ended;      // setResult or setException was called
    private boolean delivered;  // the listeners added so far have been called
    private TResult result;
    private Exception exception;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        synchronized (this) {
            if (!delivered) {
                successListeners.add(listener);
                return this;
            }
        }
        if (exception == null) {
            mainHandler.post(() -> listener.onSuccess(result));
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        synchronized (this) {
            if (!delivered) {
                failureListeners.add(listener);
                return this;
            }
        }
        if (exception != null) {
            mainHandler.post(() -> listener.onFailure(exception));
        }
        return this;
    }

    public void setResult(TResult result) {
        end(result, null);
    }

    public void setException(Exception exception) {
        end(null, exception);
    }

    private void end(TResult result, Exception exception) {
        synchronized (this) {
            if (ended) {
                throw new IllegalStateException("Task is already complete");
            }
            ended = true;
            this.result = result;
            this.exception = exception;
        }
        mainHandler.post(this::deliver);
    }

    private void deliver() {
        List<OnSuccessListener<? super TResult>> successes;
        List<OnFailureListener> failures;
        synchronized (this) {
            delivered = true;
            successes = new ArrayList<>(successListeners);
            failures = new ArrayList<>(failureListeners);
            successListeners.clear();
            failureListeners.clear();
        }
        if (exception == null) {
            for (OnSuccessListener<? super TResult> l : successes) {
                l.onSuccess(result);
            }
        } else {
            for (OnFailureListener l : failures) {
                l.onFailure(exception);
            }
        }
    }
}
