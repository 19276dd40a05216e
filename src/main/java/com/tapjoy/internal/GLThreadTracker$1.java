/*
 * Queue that hands commands to the held GLSurfaceView's GL thread via queueEvent, returning false
 * when the holder yields no view.
 */
package com.tapjoy.internal;

import android.opengl.GLSurfaceView;

final class GLThreadTracker$1 implements RunnableQueue {
    public final boolean enqueue(Runnable command) {
        GLSurfaceView view = (GLSurfaceView) GLThreadTracker.surfaceViewHolder().get();
        if (view != null) {
            view.queueEvent(command);
            return true;
        }
        return false;
    }
}
