/*
 * Runnable that tells the scanner's callback that a scan has completed.
 */
package com.tapjoy.internal;

public final class ViewTreeScanner$1 implements Runnable {
    final ViewTreeScanner scanner;

    public ViewTreeScanner$1(ViewTreeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        ViewTreeScanner.getCallback(this.scanner).onScanComplete();
    }
}
