/*
 * Adapts an OutputStream to a ByteSink. write drains byteCount bytes from the front of a segmented
 * buffer, checking the timeout before each chunk and copying no more than the head segment holds.
 * Each chunk advances the segment's read position and lowers both the remaining count and the
 * buffer size, so the buffer stays consistent if a later write throws. Emptied segments are popped
 * and handed to the recycler.
 */
package com.tapjoy.internal;

import java.io.IOException;
import java.io.OutputStream;

final class IoStreams$1 implements ByteSink {
    final OutputStream out;
    final IoTimeout timeout;

    IoStreams$1(IoTimeout timeout, OutputStream out) {
        this.timeout = timeout;
        this.out = out;
    }

    public final void write(SegmentedBuffer source, long byteCount) throws IOException {
        // Rejects a byteCount larger than the buffer holds before any bytes are written.
        IoChecks.checkOffsetAndCount(source.size, 0, byteCount);
        while (byteCount > 0) {
            this.timeout.throwIfReached();
            BufferSegment segment = source.head;
            // With 10000 bytes to write and 8192 readable in the head, the first pass writes 8192
            // and pops that segment; the second writes the remaining 1808 from the next one.
            int toCopy = (int) Math.min(byteCount, segment.limit - segment.pos);
            this.out.write(segment.data, segment.pos, toCopy);
            segment.pos += toCopy;
            byteCount -= toCopy;
            source.size -= toCopy;
            // Release fully consumed segments
            if (segment.pos == segment.limit) {
                source.head = segment.pop();
                SegmentRecycler.recycle(segment);
            }
        }
    }

    public final void flush() throws IOException {
        this.out.flush();
    }

    public final void close() throws IOException {
        this.out.close();
    }

    @Override
    public final String toString() {
        return "sink(" + this.out + ")";
    }
}
