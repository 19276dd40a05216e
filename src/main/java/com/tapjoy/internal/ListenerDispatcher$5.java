/*
 * Runnable that tells the dispatcher's listener that content was dismissed for the captured
 * placement.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$5 implements Runnable {
    final String placement;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$5(ListenerDispatcher dispatcher, String placement) {
        this.dispatcher = dispatcher;
        this.placement = placement;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onContentDismiss(this.placement);
    }
}
