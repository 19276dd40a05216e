/*
 * Runnable that tells the dispatcher's listener a request succeeded for the captured placement.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$2 implements Runnable {
    final String placement;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$2(ListenerDispatcher dispatcher, String placement) {
        this.dispatcher = dispatcher;
        this.placement = placement;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onRequestSuccess(this.placement);
    }
}
