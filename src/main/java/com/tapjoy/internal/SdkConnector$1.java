/*
 * Connection manager whose doConnect delegates to SdkConnector.connectInternal with the owning
 * connector, passing every argument through and returning its result unchanged.
 */
package com.tapjoy.internal;

import android.content.Context;

import com.tapjoy.TJConnectListener;

import java.util.Hashtable;

final class SdkConnector$1 extends SdkConnectManager {
    final SdkConnector connector;

    SdkConnector$1(SdkConnector connector) {
        this.connector = connector;
    }

    public final boolean doConnect(Context context, String sdkKey, Hashtable connectFlags, TJConnectListener connectListener) {
        return SdkConnector.connectInternal(this.connector, context, sdkKey, connectFlags, connectListener);
    }
}
