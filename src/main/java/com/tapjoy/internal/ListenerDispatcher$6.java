/*
 * Runnable that passes a purchase request for the captured placement, with its captured request
 * object, to the dispatcher's listener.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$6 implements Runnable {
    final ActionRequest request;
    final String placement;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$6(ListenerDispatcher dispatcher, String placement, ActionRequest request) {
        this.dispatcher = dispatcher;
        this.placement = placement;
        this.request = request;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onPurchaseRequest(this.placement, this.request);
    }
}
