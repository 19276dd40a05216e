/*
 * Saves a downloaded stream into the cache for a URL. The data is first copied into a temporary
 * file prefixed "tj_" in the cache directory, so a failed copy never touches the cached file: on a
 * copy error the temp file is closed and deleted. Only after a complete copy is it renamed onto
 * the URL's cache file under the cache's lock, and the expiry time is stored in the cache
 * preferences only when that rename succeeds.
 */
package com.tapjoy.internal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

final class FileCache$2 implements Runnable {
    final URL url;
    final InputStream in;
    final long maxAgeSeconds;
    final FileCache cache;

    FileCache$2(FileCache cache, URL url, InputStream in, long maxAgeSeconds) {
        this.cache = cache;
        this.url = url;
        this.in = in;
        this.maxAgeSeconds = maxAgeSeconds;
    }

    @Override
    public final void run() {
        File tmpFile;
        FileOutputStream os;
        try {
            tmpFile = File.createTempFile("tj_", null, this.cache.getDirectory());
            if (tmpFile == null) {
                return;
            }
            os = new FileOutputStream(tmpFile);
        } catch (FileNotFoundException e) {
            return;
        } catch (IOException e) {
            return;
        }
        try {
            StreamUtil.copy(this.in, os);
            os.close();
        } catch (IOException e) {
            try {
                os.close();
            } catch (IOException ignored) {
            }
            tmpFile.delete();
            return;
        }
        // Entries are kept for at most one week
        long maxAge = this.maxAgeSeconds > 604800 ? 604800 : this.maxAgeSeconds;
        // For maxAgeSeconds 86400 the entry expires 86,400,000 ms from now; for 1,000,000 the cap
        // gives 604,800,000 ms.
        long expireTime = Clock.currentTimeMillis() + (maxAge * 1000);
        // Locking the cache keeps the rename and the preference write together against other code
        // synchronized on the same cache.
        synchronized (this.cache) {
            String key = this.cache.keyFor(this.url);
            File cacheFile = this.cache.fileFor(key);
            if (tmpFile.renameTo(cacheFile)) {
                FileCache.getPrefs(this.cache).edit().putLong(key, expireTime).commit();
            }
        }
    }
}
