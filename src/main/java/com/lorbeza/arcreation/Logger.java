package com.lorbeza.arcreation;

import android.util.Log;

/**
 * Writes the plug-in's errors to Android's log.
 */
public class Logger
{
    private static final String LOG_TAG = "Unity-Native";

    public static void LogError(String message)
    {
        Log.e(LOG_TAG, message);
    }
}
