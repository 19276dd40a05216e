/*
 * Stores the latest launch Intent statically so callers can read its data URI.
 */
package com.lorbeza.ludianet.deeplink;

import android.content.Intent;

public class DeepLink
{
    private static Intent deepLink = new Intent();

    /**
     * After this, getUrl returns null since a fresh Intent carries no data.
     */
    public static void reset()
    {
        set(new Intent());
    }

    public static void set(Intent intent)
    {
        deepLink = intent;
    }

    public static String getUrl()
    {
        return deepLink.getDataString();
    }
}
