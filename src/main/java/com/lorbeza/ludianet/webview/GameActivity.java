/*
 * Runs the Unity player without a title bar, records each incoming Intent as the current deep
 * link, and labels whether the app was opened from a local notification, telling a cold create
 * apart from a later resume.
 */
package com.lorbeza.ludianet.webview;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.lorbeza.ludianet.deeplink.DeepLink;
import com.unity3d.player.UnityPlayerActivity;

public class GameActivity extends UnityPlayerActivity
{
    private String _openTrackingInfo;
    
	@Override
	public void onCreate (Bundle savedInstanceState) {
		// Must come before super.onCreate, because window features can no longer be requested once
		// content is set.
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		super.onCreate (savedInstanceState);
		
		getWindow().setFormat (PixelFormat.RGBX_8888);

		// store deeplink
		DeepLink.set(getIntent());
		Log.d("GameActivity","onCreate called!");

        _openTrackingInfo = "";
        boolean onCreateOpen = getIntent().hasExtra("ludianet_local_notif");
        if (onCreateOpen)
            _openTrackingInfo = "OpenFromLocalNotificationCreate";
	}

    @Override
    protected void onResume()
    {
        super.onResume();

        boolean onResumeOpen = getIntent().hasExtra("ludianet_local_notif");
        // The empty check keeps a label set in onCreate, so the resume label applies only when
        // create saw no notification extra.
        if (onResumeOpen && _openTrackingInfo.isEmpty())
            _openTrackingInfo = "OpenFromLocalNotificationResume";
    }

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// store deeplink
		DeepLink.set(intent);
	}

	public String getOpenTrackingInfo()
    {
        return _openTrackingInfo;
    }
}
