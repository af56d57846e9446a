/*
 * Stand-in for GeckoView (a browser engine that can't be had here): a result that completes once
 * and runs its listeners, on the completing thread, when it does.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface OnValueListener<T, U> { GeckoResult<U> onValue(T value) throws Throwable; }
    public interface OnExceptionListener<U> { GeckoResult<U> onException(Throwable exception) throws Throwable; }
    public interface Consumer<T> { void accept(T value); }

    private boolean done;
    private T value;
    private Throwable error;
    private final List<Runnable> listeners = new ArrayList<>();

    public GeckoResult() {}

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public synchronized boolean isDone() { return done; }
    /**
     * Returns null after an exceptional completion; GeckoView's poll throws the result's exception
     * instead.
     */
    public synchronized T poll() { return value; }

    public void complete(T value) { finish(value, null); }

    public void completeExceptionally(Throwable error) { finish(null, error); }

    private void finish(T value, Throwable error) {
        List<Runnable> run;
        synchronized (this) {
            if (done) throw new IllegalStateException("already completed");
            done = true;
            this.value = value;
            this.error = error;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable listener : run) listener.run();
    }

    private void whenDone(Runnable listener) {
        synchronized (this) {
            if (!done) { listeners.add(listener); return; }
        }
        listener.run();
    }

    public <U> GeckoResult<U> then(OnValueListener<T, U> onValue) { return then(onValue, null); }

    public <U> GeckoResult<U> then(OnValueListener<T, U> onValue, OnExceptionListener<U> onException) {
        GeckoResult<U> next = new GeckoResult<>();
        whenDone(() -> {
            try {
                GeckoResult<U> chained;
                if (error == null) chained = onValue == null ? null : onValue.onValue(value);
                else if (onException != null) chained = onException.onException(error);
                else { next.completeExceptionally(error); return; }
                if (chained == null) next.complete(null);
                else chained.whenDone(() -> {
                    if (chained.error == null) next.complete(chained.value);
                    else next.completeExceptionally(chained.error);
                });
            } catch (Throwable thrown) {
                next.completeExceptionally(thrown);
            }
        });
        return next;
    }

    public <U> GeckoResult<U> exceptionally(OnExceptionListener<U> onException) { return then(null, onException); }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer) { return accept(valueConsumer, null); }

    public GeckoResult<Void> accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        return then(value -> {
            if (valueConsumer != null) valueConsumer.accept(value);
            return null;
        }, error -> {
            if (exceptionConsumer != null) exceptionConsumer.accept(error);
            return null;
        });
    }
}
