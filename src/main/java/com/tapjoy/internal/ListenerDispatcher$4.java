/*
 * Runnable that tells the dispatcher's listener that content is being shown for the captured
 * placement.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$4 implements Runnable {
    final String placement;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$4(ListenerDispatcher dispatcher, String placement) {
        this.dispatcher = dispatcher;
        this.placement = placement;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onContentShow(this.placement);
    }
}
