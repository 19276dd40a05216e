package com.lorbeza.ludianet;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lorbeza.ludianet.callback.IActivityCallback;
import com.unity3d.player.UnityPlayerActivity;

/** 
 *GameActivity for this plugin
 */
public class GameActivity extends UnityPlayerActivity {
    
    // Regular expression for ARC device
    final private String ARC_DEVICE_PATTERN = ".+_cheets|cheets_.+";
    
    // Implements the onCreate method of the GameActivity as the base activity
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		// Call the super onCreate
        super.onCreate(savedInstanceState);
        
        //Get external app launch
        _url = getIntent().getDataString();
        Log.d("NotificationDebug", "GameActivity::onCreate intent data string: " + _url);
        CheckNotification(this.getIntent());
    }
    
    // Implements the onNewIntent method of the GameActivity as the base activity
	@Override
    protected void onNewIntent(Intent intent)
    {
        // Replace the stored intent so later getIntent() calls see this intent rather than the one
        // that launched the activity.
        setIntent(intent);
        _url = intent.getDataString();
        Log.d("NotificationDebug", "GameActivity::onNewIntent intent data string: " + _url);
        CheckNotification(intent);
        if(_callback != null)
        {
            _callback.onNewIntent();
        }        
		super.onNewIntent(intent);
    }
    
    // Reads the notification id from the intent extras
    private void CheckNotification(Intent intent) 
    {
        Bundle bundle = intent.getExtras();
        if (bundle != null)
        {
            Log.d("NotificationDebug","GameActivity::CheckNotification intent id: " + bundle.getInt("alarmId"));
        }
        // A missing "alarmId" extra or no extras at all both give 0, which callers read as "no
        // notification".
        _notificationId = (bundle != null ) ? bundle.getInt("alarmId", 0) : 0;
        Log.d("NotificationDebug", "GameActivity::CheckNotification _notificationId: " + _notificationId);
    }
    
    // Implements the onStart method of the GameActivity as the base activity
	@Override
    protected void onStart ()
    {
        super.onStart();        
        if(_callback != null)
        {
            _callback.onStart();
        }
    }
    
    // Implements the onResume method of the GameActivity as the base activity
	@Override
    protected void onResume ()
    {
        super.onResume();        
        if(_callback != null)
        {
            _callback.onResume();
        }
    }
    
    // Implements the onPause method of the GameActivity as the base activity
	@Override
    protected void onPause ()
    {        
        // The callback runs before super on pause and stop but after super on start and resume, so
        // it sees the activity still active on both sides.
        if(_callback != null)
        {
            _callback.onPause();
        }
        super.onPause();
    }
    
    // Implements the onStop method of the GameActivity as the base activity
	@Override
    protected void onStop ()
    {
        if(_callback != null)
        {
            _callback.onStop();
        }
        super.onStop();
    }

    // Returns the current url and set it to null
    public final String consumeUrl() 
    {
        // Each launch or new intent's URL is returned once; later calls return null until the next
        // intent arrives.
        String url = _url;
        _url = null;
        return url;
    }    
    
    // Returns the current notification and resets it
    public final int consumeNotification() 
    {
        // After one read this returns 0 until another intent carries an id.
        int notificationId = _notificationId;
        _notificationId = 0;
        return notificationId;
    }    
    
    // Are we running on an ARC device?
    public final boolean isArcDevice()
    {
        // matches() must cover the whole device name, so "x_cheets" and "cheets_x" match but a
        // bare "cheets" does not.
        return ((Build.DEVICE != null) && Build.DEVICE.matches(ARC_DEVICE_PATTERN));
    }    
    
    // Returns the ABIs supported by this device or the ABIs taken into account when determining which native binaries to install.
    public final String[] GetSupportedAbis()
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
        {
            return Build.SUPPORTED_ABIS;
        }
        else 
        {
            // Before Lollipop the array always has exactly two entries, primary first.
            return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
    }

    public void openSettings()
    {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
        this.startActivity(intent);
    }

    // Registers the callback to be called by the activity
    public final void setActivityCallback(IActivityCallback callback)
    {
        // Only one callback is kept; a new one replaces it, and null stops forwarding.
        _callback = callback;
    }
    
    
    private String _url;
    private int _notificationId = 0;
    private IActivityCallback _callback;

    public void simpleShare(final String text)
    {
        // Intent building and startActivity are posted to the UI thread, so this can be called
        // from any thread.
        runOnUiThread(new Runnable() {
            public void run()
            {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setType("text/plain");

                // A null title leaves the chooser with its default title.
                Intent chooserIntent = Intent.createChooser(shareIntent, null);

                GameActivity.this.startActivity(chooserIntent);
            }
        });
    }
}
