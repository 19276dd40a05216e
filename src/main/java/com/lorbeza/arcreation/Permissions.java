/*
 * Static helpers for Unity code to query and request runtime permissions. getPermissionState
 * combines three inputs into one PermissionState value: the system check, a per-permission
 * first-time flag kept in the "permissions" shared preferences, and the rationale check.
 * requestPermission returns early when the permission is already granted; otherwise it launches
 * PermissionActivity, which clears the flag once the user answers. openSettings opens the app's
 * system details page, where permissions can be changed by hand.
 */
package com.lorbeza.arcreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class Permissions
{
    public static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Granted gives GRANTED. Never asked gives NOT_GRANTED. Asked with a rationale due, as after
     * one denial, also gives NOT_GRANTED. Asked without a rationale, as after the user chose not
     * to be asked again, gives DENIED.
     */
    public static int getPermissionState(String permissionId)
    {
        final Activity activity = UnityPlayer.currentActivity;
        final Context applicationContext = activity.getApplicationContext();

        if(ActivityCompat.checkSelfPermission(applicationContext, permissionId) == PackageManager.PERMISSION_GRANTED)
        {
            return PermissionState.GRANTED.getValue();
        }

        // The flag is needed because shouldShowRequestPermissionRationale is also false before the
        // first request. Without it, a never-asked permission would read as DENIED.
        if(isFirstTimeAskingPermission(applicationContext, permissionId))
        {
            return PermissionState.NOT_GRANTED.getValue();
        }

        else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionId))
        {
            return PermissionState.NOT_GRANTED.getValue();
        }

        return PermissionState.DENIED.getValue();
    }

    public static void requestPermission(String permissionId, PermissionCallback callback)
    {
        // When already granted, the callback runs synchronously and no activity is started.
        if (getPermissionState(permissionId) == PermissionState.GRANTED.getValue())
        {
            if (callback != null)
            {
                callback.onPermissionResultReceived();
            }
            return;
        }

        final Activity unityActivity = UnityPlayer.currentActivity;
        final Context application = unityActivity.getApplicationContext();

        // Stored statically so PermissionActivity can notify it once the answer arrives.
        PermissionActivity.Callback = callback;

        Intent permissionIntent = new Intent(application, PermissionActivity.class);
        permissionIntent.putExtra(PermissionActivity.EXTRA_PERMISSION, permissionId);

        unityActivity.startActivity(permissionIntent);
    }

    /**
     * The permission name is the key, so each permission keeps its own flag.
     */
    public static void setFirstTimeAskingPermission(Context context, String permName, boolean isFirstTime)
    {
        final SharedPreferences sharedPreference = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putBoolean(permName, isFirstTime).apply();
        editor.commit();
    }

    /**
     * A missing key defaults to true, so any permission never recorded counts as a first-time
     * request.
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permName)
    {
        final SharedPreferences sharedPreference = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        return sharedPreference.getBoolean(permName, true);
    }

    public static void openSettings()
    {
        final Activity activity = UnityPlayer.currentActivity;
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK starts the settings screen as its own task, separate from the Unity activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
