/*
 * Records the thread it runs on in the GL thread holder.
 */
package com.tapjoy.internal;

final class GLThreadTracker$2 implements Runnable {
    @Override
    public final void run() {
        GLThreadTracker.glThreadHolder().set(Thread.currentThread());
    }
}
