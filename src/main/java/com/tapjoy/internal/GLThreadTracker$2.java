package com.tapjoy.internal;

final class GLThreadTracker$2 implements Runnable {
    @Override
    public final void run() {
        Thread currentThread = Thread.currentThread();
        Object[] objArr = new Object[1];
        objArr[0] = currentThread;
        // Records whichever thread runs this task as the GL thread.
        GLThreadTracker.glThreadHolder().set(currentThread);
    }
}
