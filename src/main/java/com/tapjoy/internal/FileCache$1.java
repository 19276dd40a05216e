/*
 * Runnable that evicts expired cache entries, doing nothing when the cache's storage handle is
 * null.
 */
package com.tapjoy.internal;

final class FileCache$1 implements Runnable {
    final FileCache cache;

    FileCache$1(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public final void run() {
        if (FileCache.getStorage(this.cache) != null) {
            FileCache.evictExpired(this.cache);
        }
    }
}
