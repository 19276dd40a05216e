/*
 * Runnable that passes a reward request to the dispatcher's listener, carrying the captured
 * placement, detail string and request object unchanged.
 */
package com.tapjoy.internal;

final class ListenerDispatcher$7 implements Runnable {
    final ActionRequest request;
    final String placement;
    final String detail;
    final ListenerDispatcher dispatcher;

    ListenerDispatcher$7(ListenerDispatcher dispatcher, String placement, String detail, ActionRequest request) {
        this.dispatcher = dispatcher;
        this.placement = placement;
        this.detail = detail;
        this.request = request;
    }

    @Override
    public final void run() {
        ListenerDispatcher.getListener(this.dispatcher).onRewardRequest(this.placement, this.detail, this.request);
    }
}
