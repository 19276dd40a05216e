/*
 * Runnable that tells the dispatcher's listener that content is ready for the captured placement.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$3 implements Runnable {
    final String placement;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$3(ListenerDispatcher dispatcher, String placement) {
        this.dispatcher = dispatcher;
        this.placement = placement;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onContentReady(this.placement);
    }
}
