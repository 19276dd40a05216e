/*
 * Hosts the runtime request for one permission, whose name arrives as an extra. When the answer
 * for its request code comes back, it records each returned permission as already asked and
 * finishes. It then notifies the static Callback set by Permissions.requestPermission.
 */
package com.lorbeza.arcreation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Static: set by Permissions.requestPermission before this activity starts. A later request
     * replaces it, and null means no one is notified.
     */
    public static PermissionCallback Callback;

    public static final String EXTRA_PERMISSION = "[PERMISSION]";

    private static final int REQUEST_CODE = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        final String permissionId = intent.getStringExtra(EXTRA_PERMISSION);
        ActivityCompat.requestPermissions(this, new String[]{permissionId}, REQUEST_CODE);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Answers for other codes are dropped without finishing the activity.
        if (requestCode != REQUEST_CODE)
        {
            return;
        }

        // Marking each permission as asked lets getPermissionState tell a never-asked permission
        // from one that cannot be asked again.
        verifyPermissions(permissions, grantResults);

        finish();

        if (Callback != null)
        {
            Callback.onPermissionResultReceived();
        }
    }

    /**
     * Returns false when there are no grant results, for example after an interrupted request.
     * Otherwise it returns true only if every entry is PERMISSION_GRANTED.
     */
    private boolean verifyPermissions(String[] permissions, int[] grantResults)
	{
		if (grantResults.length < 1)
        {
            return false;
        }

        // iterate over possible different permission grant results
        boolean areAllPermissionsGranted = true;

        Context context = getApplicationContext();

        // grantResults is indexed with the same i, so the two arrays are treated as parallel.
        for (int i = 0; i < permissions.length; i++)
        {
            String permName = permissions[i];

            // mark permission as asked
            if (Permissions.isFirstTimeAskingPermission(context, permName))
            {
                Permissions.setFirstTimeAskingPermission(context, permName, false);
            }

            // if permission is not granted
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
            {
                areAllPermissionsGranted = false;
            }
        }

		return areAllPermissionsGranted;
	}
}
