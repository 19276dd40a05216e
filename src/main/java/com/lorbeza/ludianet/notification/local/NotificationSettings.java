/*
 * Stores three user switches, for notifications, sound and vibration, as booleans in a private
 * SharedPreferences file keyed by the option number as a string. It also creates the app's default
 * notification channel. Each switch reads as true until it has been set, and AlarmReceiver checks
 * them when a notification is shown.
 */
package com.lorbeza.ludianet.notification.local;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class NotificationSettings {
	
	public static final void setNoficationEnabled(Context context, boolean enabled){
		setOption(context, OPTION_NOTIF_ENABLED, enabled);
	}
	
	public static final void setSoundEnabled(Context context, boolean enabled){
		setOption(context, OPTION_SOUND_ENABLED, enabled);
	}
	
	public static final void setVibrationEnabled(Context context, boolean enabled){
		setOption(context, OPTION_VIBRATION_ENABLED, enabled);
	}
	
	public static final boolean isNotificationEnabled(Context context){
		return getOption(context, OPTION_NOTIF_ENABLED);
	}
	
	public static final boolean isSoundEnabled(Context context){
		return getOption(context, OPTION_SOUND_ENABLED);
	}
	
	public static final boolean isVibrationEnabled(Context context){
		return getOption(context, OPTION_VIBRATION_ENABLED);
	}

	/**
	 * Creating a channel that already exists with this id does not add a second one, so this can
	 * run on each LocalNotificationManager construction.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static final void setupDefaultNotificationChannel(Context context){
		final NotificationManager notificationMngr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		final NotificationChannel channel = new NotificationChannel(
				DEFAULT_CHANNEL_ID,
				"Notifications",
				NotificationManager.IMPORTANCE_DEFAULT);

		channel.setDescription("General notifications");
		channel.enableLights(true);
        channel.enableVibration(true);
        
        notificationMngr.createNotificationChannel(channel);
	}
	
	private static final void setOption(Context context, int option, boolean enabled){
		final SharedPreferences prefs = getSharedPreferences(context);		
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(Integer.toString(option), enabled);
		editor.commit();
	}
	
	private static final boolean getOption(Context context, int option){
		final SharedPreferences prefs = getSharedPreferences(context);
		// True is the default for an option never written, so a fresh install shows notifications
		// with sound and vibration.
		return prefs.getBoolean(Integer.toString(option), true);	
	}
	
	private static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
	}
	
	private static final int OPTION_NOTIF_ENABLED     = 0;
	private static final int OPTION_SOUND_ENABLED     = 1;
	private static final int OPTION_VIBRATION_ENABLED = 2;
	private static final String SETTINGS_FILE         = "NOTIF_SETTINGS";
	/**
	 * Used both when creating the channel and when building each notification, so the two must
	 * stay the same.
	 */
	public static final String DEFAULT_CHANNEL_ID 	  = "default_channel";
}
