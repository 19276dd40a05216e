/*
 * Orders map entries by their values as Longs, ascending; an entry whose value is not a Long fails
 * with ClassCastException.
 */
package com.tapjoy.internal;

import java.util.Comparator;
import java.util.Map;

final class FileCache$3 implements Comparator {
    final FileCache cache;

    FileCache$3(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        Map.Entry e1 = (Map.Entry) obj1;
        Map.Entry e2 = (Map.Entry) obj2;
        return ((Long) e1.getValue()).compareTo((Long) e2.getValue());
    }
}
