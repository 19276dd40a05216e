/*
 * Runs a scan on the shared ViewTreeScanner instance.
 */
package com.tapjoy.internal;

final class ViewTreeScanner$2 implements Runnable {
    @Override
    public final void run() {
        ViewTreeScanner.scan(ViewTreeScanner.getInstance());
    }
}
