/*
 * Reads a JSON object into an android Point, taking integer "x" and "y" members and skipping all
 * others. A missing member leaves that coordinate at 0, so {"x":3,"z":1} gives Point(3, 0).
 */
package com.tapjoy.internal;

import android.graphics.Point;

final class ValueReaders$1 implements ValueReader {
    public final Object read(JsonStreamReader reader) {
        Point point = new Point();
        reader.beginObject();
        while (reader.hasNext()) {
            String nextName = reader.nextName();
            if ("x".equals(nextName)) {
                point.x = reader.nextInt();
            } else if ("y".equals(nextName)) {
                point.y = reader.nextInt();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return point;
    }
}
