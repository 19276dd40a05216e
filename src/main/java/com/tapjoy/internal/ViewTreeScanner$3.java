/*
 * Posts the scan task now and the repeat task 200 ms later; without a handler it does nothing.
 */
package com.tapjoy.internal;

final class ViewTreeScanner$3 implements Runnable {
    @Override
    public final void run() {
        if (ViewTreeScanner.getHandler() != null) {
            ViewTreeScanner.getHandler().post(ViewTreeScanner.getScanTask());
            ViewTreeScanner.getHandler().postDelayed(ViewTreeScanner.getRepeatTask(), 200);
        }
    }
}
