/*
 * Runnable that dismisses the captured presenter through the static ContentPresenter.dismiss when
 * run.
 */
package com.tapjoy.internal;

final class ContentPresenter$3 implements Runnable {
    final ContentPresenter presenter;

    ContentPresenter$3(ContentPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        ContentPresenter.dismiss(this.presenter);
    }
}
