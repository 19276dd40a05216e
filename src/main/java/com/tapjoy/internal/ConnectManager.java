/*
 * Manages one SDK connection: a first attempt from connect(), then a background task that retries
 * with growing delays until a result arrives. connect() queues the caller's listener and acts on
 * the current state: it starts an attempt from IDLE, reports success at once when CONNECTED, or
 * hands newer parameters to an attempt already running. Each attempt calls the subclass's
 * doConnect and learns its outcome from the SdkEvents.connectResult observable, not from
 * doConnect's return. One ReentrantLock guards state, parameters, listeners and backoff, and its
 * condition lets connectivity changes, cancellation or new parameters cut a retry wait short.
 */
package com.tapjoy.internal;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapjoy.TJConnectListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ConnectManager {
    /**
     * Reentrant because connect and waitForRetry call setState and wakeRetry while already holding
     * it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition wakeCondition = this.lock.newCondition();
    ConnectParams currentParams;
    /**
     * Set by connect while an attempt is running or waiting; getParams moves it into currentParams
     * at the start of the next attempt.
     */
    private ConnectParams pendingParams;
    ConnectTask task;
    /**
     * Volatile so onFinish and the task can read it without the lock; every write goes through
     * setState.
     */
    volatile int state = State.IDLE;
    /**
     * Listeners waiting for the next outcome; notifyListeners empties it, so each is called at
     * most once.
     */
    private final LinkedList pendingListeners = new LinkedList();
    /**
     * Next retry wait in ms; quadrupled after each failed retry and reset to 1000 by wakeRetry.
     */
    long retryDelay = 1000;

    final class ConnectParams {
        public final Context context;
        public final String sdkKey;
        public final Hashtable connectFlags;

        /**
         * Prefers the application context; falls back to the given context when
         * getApplicationContext returns null, and a null context stays null.
         */
        public ConnectParams(Context context, String sdkKey, Hashtable connectFlags) {
            Context appContext = null;
            if (context != null) {
                if (context instanceof Application) {
                    appContext = context;
                } else {
                    appContext = context.getApplicationContext();
                }
            }
            if (appContext == null) {
                appContext = context;
            }
            this.context = appContext;
            this.sdkKey = sdkKey;
            this.connectFlags = connectFlags;
        }
    }

    /**
     * Returns false when no attempt could be started; callers here then wait for the outcome on
     * SdkEvents.connectResult.
     */
    public abstract boolean doConnect(Context context, String sdkKey, Hashtable connectFlags, TJConnectListener connectListener);

    final class ConnectTask extends ManagedTask {
        private Context context;
        private boolean cancelled;
        private boolean connected;
        private BroadcastReceiver receiver;

        private ConnectTask() {
            this.cancelled = false;
            // Any connectivity-change broadcast ends a pending retry wait and resets the backoff,
            // so the next attempt starts at once.
            this.receiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    ConnectManager.this.wakeRetry();
                }
            };
        }

        @Override
        protected final void onCancel() {
            // Setting the flag alone would not stop a loop parked in waitForRetry; the wake makes
            // it return and see the flag at the loop head.
            this.cancelled = true;
            ConnectManager.this.wakeRetry();
        }

        @Override
        protected final void onSuspend() {
            ConnectManager.this.setState(State.RETRYING);
        }

        @Override
        protected final void onFinish() {
            // Clears the manager's task only if it still points at this task, leaving a different
            // stored task in place.
            if (ConnectManager.this.task == this) {
                ConnectManager.this.task = null;
            }
            if (ConnectManager.this.state == State.RETRYING) {
                ConnectManager.this.setState(State.IDLE);
            }
        }

        @Override
        protected final void runConnectLoop() {
            // Kept in a field so the finally block unregisters from the same context even if the
            // params change during the loop.
            this.context = ConnectManager.this.getParams().context;
            this.context.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            try {
                while (!this.cancelled) {
                    // A fresh latch and one-shot observer for each round, registered before
                    // doConnect so a result published during the call is caught.
                    final CountDownLatch latch = new CountDownLatch(1);
                    final Observer observer = new Observer() {
                        @Override
                        public final void update(Observable observable, Object data) {
                            SdkEvents.connectResult.deleteObserver(this);
                            ConnectTask.this.connected = Boolean.TRUE.equals(data);
                            latch.countDown();
                        }
                    };
                    SdkEvents.connectResult.addObserver(observer);
                    ConnectParams params = ConnectManager.this.getParams();
                    if (ConnectManager.this.doConnect(params.context, params.sdkKey, params.connectFlags, null)) {
                        try {
                            // Blocks until the observer reports; an interrupt ends the wait early
                            // and the loop goes on with whatever connected holds.
                            latch.await();
                        } catch (InterruptedException e) {
                        }
                        long initialDelay;
                        if (this.connected) {
                            ConnectManager.this.setState(State.CONNECTED);
                            ConnectManager.this.notifyListeners(true);
                            break;
                        }
                        ConnectManager.this.notifyListeners(false);
                        // Exponential backoff, capped at one hour
                        initialDelay = Math.max(ConnectManager.this.retryDelay, 1000);
                        ConnectManager.this.retryDelay = Math.min(initialDelay << 2, 3600000);
                        ConnectManager.this.waitForRetry(initialDelay);
                    } else {
                        // No attempt started, so the unused observer is removed, queued listeners
                        // hear of failure and the task ends without retrying.
                        SdkEvents.connectResult.deleteObserver(observer);
                        ConnectManager.this.notifyListeners(false);
                        return;
                    }
                }
            } finally {
                this.context.unregisterReceiver(this.receiver);
            }
        }
    }

    static final class State {
        public static final int IDLE = 1;
        public static final int CONNECTING = 2;
        public static final int RETRYING = 3;
        public static final int RETRY_WAIT = 4;
        public static final int CONNECTED = 5;
        private static final int[] values = new int[]{1, 2, 3, 4, 5};

        protected State() {
        }

        public static int[] getValues() {
            return values.clone();
        }
    }

    public final boolean connect(Context context, String sdkKey, Hashtable connectFlags, TJConnectListener connectListener) {
        this.lock.lock();
        try {
            // Queued before the state switch, so the CONNECTED branch reports to it at once and
            // later outcomes reach it through notifyListeners.
            if (connectListener != null) {
                this.pendingListeners.addLast(ListenerProxy.wrap(connectListener, TJConnectListener.class));
            }
            ConnectParams params = new ConnectParams(context, sdkKey, connectFlags);
            switch (this.state) {
                case State.CONNECTED:
                    notifyListeners(true);
                    return true;
                case State.IDLE:
                    this.currentParams = params;
                    // One-shot observer for this first attempt: it removes itself, then moves to
                    // CONNECTED or back to IDLE and reports to all queued listeners.
                    final Observer observer = new Observer() {
                        @Override
                        public final void update(Observable observable, Object data) {
                            SdkEvents.connectResult.deleteObserver(this);
                            if (Boolean.TRUE.equals(data)) {
                                setState(State.CONNECTED);
                                notifyListeners(true);
                            } else {
                                setState(State.IDLE);
                                notifyListeners(false);
                            }
                        }
                    };
                    SdkEvents.connectResult.addObserver(observer);
                    // Set before doConnect, so a result published during the call has the last word.
                    setState(State.CONNECTING);
                    // The listener passed here does nothing; the outcome comes from connectResult
                    // instead.
                    if (doConnect(params.context, params.sdkKey, params.connectFlags, new TJConnectListener() {
                        @Override
                        public final void onConnectSuccess() {
                        }

                        @Override
                        public final void onConnectFailure() {
                        }
                    })) {
                        return true;
                    }
                    // No attempt started: the observer and state are undone and queued listeners
                    // dropped uncalled, so the false return is the only report.
                    SdkEvents.connectResult.deleteObserver(observer);
                    setState(State.IDLE);
                    this.pendingListeners.clear();
                    return false;
                case State.CONNECTING:
                case State.RETRYING:
                    // The running attempt picks these params up through getParams on its next
                    // round.
                    this.pendingParams = params;
                    return true;
                case State.RETRY_WAIT:
                    this.pendingParams = params;
                    // Also ends the current backoff wait and resets the delay, so the new params
                    // are tried at once.
                    wakeRetry();
                    return true;
                default:
                    setState(State.IDLE);
                    return false;
            }
        } finally {
            this.lock.unlock();
        }
    }

    final void setState(int state) {
        this.lock.lock();
        try {
            this.state = state;
        } finally {
            this.lock.unlock();
        }
    }

    final ConnectParams getParams() {
        this.lock.lock();
        try {
            if (this.pendingParams != null) {
                this.currentParams = this.pendingParams;
                this.pendingParams = null;
            }
            return this.currentParams;
        } finally {
            this.lock.unlock();
        }
    }

    public final void notifyListeners(boolean success) {
        this.lock.lock();
        ArrayList arrayList;
        try {
            if (this.pendingListeners.size() == 0) {
                return;
            }
            // Copied and cleared under the lock but called after releasing it, so a slow or
            // re-entrant listener does not block other threads waiting on the lock.
            arrayList = new ArrayList(this.pendingListeners);
            this.pendingListeners.clear();
        } finally {
            this.lock.unlock();
        }
        for (Object item : arrayList) {
            TJConnectListener listener = (TJConnectListener) item;
            if (success) {
                listener.onConnectSuccess();
            } else {
                listener.onConnectFailure();
            }
        }
    }

    final void wakeRetry() {
        this.lock.lock();
        try {
            this.retryDelay = 1000;
            this.wakeCondition.signal();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Waits up to waitTime ms in RETRY_WAIT. A signal before the timeout resets the backoff, and
     * the state returns to RETRYING on every exit.
     */
    final boolean waitForRetry(long waitTime) {
        this.lock.lock();
        try {
            setState(State.RETRY_WAIT);
            // await returns true only when signalled before the timeout; a timeout keeps the
            // quadrupled retryDelay for the next round.
            if (this.wakeCondition.await(waitTime, TimeUnit.MILLISECONDS)) {
                this.retryDelay = 1000;
            }
        } catch (InterruptedException e) {
            return false;
        } finally {
            // Runs on every exit, including an interrupt, while the lock is still held.
            setState(State.RETRYING);
            this.lock.unlock();
        }
        return false;
    }
}
