/*
 * Adapts an InputStream to a ByteSource. Each read makes at most one call to the stream, appending
 * into the buffer's writable tail segment, so it may return fewer bytes than requested. A negative
 * count is rejected, zero returns 0 without touching the stream, and end of stream returns -1 with
 * the buffer unchanged. AssertionErrors that IoStreams.isIoFailure classes as I/O failures surface
 * as IOException; others are rethrown.
 */
package com.tapjoy.internal;

import java.io.IOException;
import java.io.InputStream;

final class IoStreams$2 implements ByteSource {
    final InputStream in;
    final IoTimeout timeout;

    IoStreams$2(IoTimeout timeout, InputStream in) {
        this.timeout = timeout;
        this.in = in;
    }

    public final long read(SegmentedBuffer sink, long byteCount) throws IOException {
        if (byteCount < 0) {
            throw new IllegalArgumentException("byteCount < 0: " + byteCount);
        } else if (byteCount == 0) {
            return 0;
        } else {
            try {
                this.timeout.throwIfReached();
                BufferSegment seg = sink.writableSegment(1);
                // Reads only up to offset 8192 of the segment: with limit at 8000 and 500
                // requested, at most 192 bytes are read.
                int maxToCopy = (int) Math.min(byteCount, 8192 - seg.limit);
                int bytesRead = this.in.read(seg.data, seg.limit, maxToCopy);
                if (bytesRead == -1) {
                    return -1;
                }
                seg.limit += bytesRead;
                sink.size += bytesRead;
                return bytesRead;
            } catch (AssertionError e) {
                if (IoStreams.isIoFailure(e)) {
                    throw new IOException(e);
                }
                throw e;
            }
        }
    }

    public final void close() throws IOException {
        this.in.close();
    }

    @Override
    public final String toString() {
        return "source(" + this.in + ")";
    }
}
