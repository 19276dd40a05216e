/*
 * Iterates a queue by index through elementAt, checking size on every hasNext, so elements added
 * during iteration are also returned.
 */
package com.tapjoy.internal;

import java.util.Iterator;

final class ElementQueue$1 implements Iterator {
    private int index;
    final ElementQueue queue;

    ElementQueue$1(ElementQueue queue) {
        this.queue = queue;
        this.index = 0;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.queue.size();
    }

    @Override
    public final Object next() {
        return this.queue.elementAt(this.index++);
    }

    // Only the head element may be removed while iterating
    @Override
    public final void remove() {
        // Index 1 means next was called exactly once since the start or the last remove; resetting
        // to 0 makes the next call return the new head.
        if (this.index != 1) {
            throw new UnsupportedOperationException("For the first element only");
        }
        this.queue.removeFromHead(1);
        this.index = 0;
    }
}
