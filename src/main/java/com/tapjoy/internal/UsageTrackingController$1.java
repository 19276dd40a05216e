/*
 * Observer that re-applies usage-tracking settings from the controller's config on every
 * notification. It sets tracking on or off from the "usage_tracking_enabled" flag, which defaults
 * to false, then searches the config sources in order for an exclusion list.
 */
package com.tapjoy.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

final class UsageTrackingController$1 implements Observer {
    final UsageTrackingController controller;

    UsageTrackingController$1(UsageTrackingController controller) {
        this.controller = controller;
    }

    @Override
    public final void update(Observable observable, Object data) {
        boolean enabled = this.controller.config.getBoolean("usage_tracking_enabled", false);
        UsageTracker.setEnabled(enabled);
        List<String> excludes = null;
        Iterator it = this.controller.config.sources.iterator();
        // The first source that provides an exclusion list wins
        while (it.hasNext()) {
            Object result = ((ConfigSet.Source) it.next()).get("usage_tracking_exclude");
            // Values that are not Lists are skipped; if no source has one, null is passed to
            // setExclusions.
            if (result != null && List.class.isInstance(result)) {
                excludes = List.class.cast(result);
                break;
            }
        }
        UsageTracker.setExclusions((Collection) excludes);
    }
}
