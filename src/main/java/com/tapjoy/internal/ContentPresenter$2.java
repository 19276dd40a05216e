/*
 * Handles the result of resolving a user action on presented content. On resolution it records a
 * click on fullscreen content that has an event tracker, reports the action with its click data,
 * then opens a browser URL or, failing that, a deep link. It then forwards a purchase request with
 * no request object to the dispatcher and dismisses the presenter if the resolution asks;
 * cancellation only dismisses.
 */
package com.tapjoy.internal;

import android.app.Activity;

final class ContentPresenter$2 implements ActionResolver.Callback {
    final Activity activity;
    final ListenerDispatcher dispatcher;
    final ContentPresenter presenter;

    ContentPresenter$2(ContentPresenter presenter, Activity activity, ListenerDispatcher dispatcher) {
        this.presenter = presenter;
        this.activity = activity;
        this.dispatcher = dispatcher;
    }

    @Override
    public final void onResolved(ActionResolution resolution) {
        if ((Object) this.presenter.content instanceof FullscreenContent) {
            FullscreenContent fullscreenAd = (FullscreenContent) (Object) this.presenter.content;
            if (!(fullscreenAd == null || fullscreenAd.eventTracker == null)) {
                fullscreenAd.eventTracker.recordClick();
            }
        }
        ContentPresenter.tracker(this.presenter).trackAction(this.presenter.contentInfo.contentId, resolution.clickData);
        // A non-empty browser URL takes precedence; the deep link is launched only when the URL is
        // empty.
        if (!StringUtil.isEmpty(resolution.browserUrl)) {
            this.presenter.browser.open(this.activity, resolution.browserUrl, StringUtil.normalize(resolution.browserOptions));
            this.presenter.opened = true;
        } else if (!StringUtil.isEmpty(resolution.deepLink)) {
            UriLauncher.launch(this.activity, resolution.deepLink);
        }
        // Sent on every resolution, whether or not anything was opened.
        this.dispatcher.onPurchaseRequest(this.presenter.placement, null);
        if (resolution.dismiss) {
            ContentPresenter.dismiss(this.presenter);
        }
    }

    @Override
    public final void onCancelled() {
        ContentPresenter.dismiss(this.presenter);
    }
}
