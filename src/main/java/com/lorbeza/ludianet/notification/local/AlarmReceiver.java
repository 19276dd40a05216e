/*
 * Turns a fired alarm broadcast into a visible notification and keeps the backup store in step
 * with it. onReceive rebuilds a NotificationData from the intent extras that AlarmScheduler wrote
 * and passes it to showNotification. It then either drops the alarm from the backup (one-shot) or
 * advances its fire time and saves it again (repeating). showNotification checks the user's
 * notification switch, resolves icons with fallbacks, and builds a tap intent that opens
 * GameActivity with the alarm id. It also merges the sound and vibration choices into the
 * notification defaults. The broadcast's context is kept in m_context so the helper can use it.
 */
package com.lorbeza.ludianet.notification.local;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lorbeza.ludianet.GameActivity;

public class AlarmReceiver extends BroadcastReceiver{
	
	/**
	 * Extra keys shared with AlarmScheduler, which writes them; both sides must use the same
	 * names, or the values read back as null, 0 or false.
	 */
	public static final String TITLE 			= "ALARM_TITLE";
	public static final String SUBTITLE			= "ALARM_SUBTITLE";
	public static final String TICKER_TEXT 		= "ALARM_TICKER";
	public static final String ALARM_ID			= "ALARM_ID";
	public static final String FIRE_TIME		= "ALARM_FIRE_TIME";
	public static final String REPEAT_INTERVAL	= "ALARM_REPEAT_INTERVAL";
	public static final String SOUND_ENABLED	= "ALARM_SOUND_ENABLED";
	public static final String SOUND_NAME		= "ALARM_SOUND_NAME";
	
	private Context m_context;    
	
    @Override    
    public void onReceive(Context context, Intent intent) {    
        // Stored before showNotification is called, because that method reads the field instead of
        // taking the context as a parameter.
        m_context 	 			= context;
        Bundle bundle			= intent.getExtras();
        NotificationData alarm	= new NotificationData();

        Log.d("NotificationDebug", "AlarmReceiver::onReceive");
        Log.d("NotificationDebug",  "AlarmReceiver::onReceive intent id: " + bundle.getInt(ALARM_ID));
        
        alarm.setTicker(bundle.getString(TICKER_TEXT));
        alarm.setTitle(bundle.getString(TITLE));
        alarm.setSubTitle(bundle.getString(SUBTITLE));
        // A missing extra reads as 0, which isRepeating treats as a one-shot alarm.
        alarm.setRepeatInterval(bundle.getLong(REPEAT_INTERVAL));
        alarm.setFireTime(bundle.getLong(FIRE_TIME));
        alarm.setAlarmId(bundle.getInt(ALARM_ID));
        alarm.setSoundEnabled(bundle.getBoolean(SOUND_ENABLED));
        alarm.setSoundfileName(bundle.getString(SOUND_NAME));
        
        Log.d("NotificationDebug",  "AlarmReceiver::onReceive notification id: " + alarm.getAlarmId());
        
        Log.d("AlarmReceiver", "Notification alarm fired:" + alarm.getAlarmId() + "Context : " + m_context);        
        showNotification(alarm);    
        
		// A one-shot alarm is finished once shown, so its backup entry is removed. A repeating one
		// keeps firing through AlarmManager, and its saved fire time is moved past now so a later
		// restore schedules the next repeat rather than a past time.
		if(!alarm.isRepeating()){
			NotificationBackupManager.unpersistNotification(context, alarm.getAlarmId());
		}
		else{
			alarm.updateFireTimeToNextRepeat();
			NotificationBackupManager.persistNotification(context, alarm);
		}
    }

    /**
     * Shows the notification for the given alarm if notifications are enabled.
     */
    private final void showNotification(NotificationData data) {
    	// The switch reads as true when it was never stored, so nothing is suppressed until it is
    	// turned off.
    	if(!NotificationSettings.isNotificationEnabled(m_context)){
			return;
		}   
    	
    	NotificationManager notificationManager = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        int resIdLarge 	= m_context.getResources().getIdentifier("ic_notif", "drawable", m_context.getPackageName());
        int resIdSmall	= m_context.getResources().getIdentifier("ic_notif_bar", "drawable", m_context.getPackageName());
        // getIdentifier returns 0 when no resource has that name, so an app without ic_notif or
        // ic_notif_bar falls back to the default drawables.
        resIdLarge		= (resIdLarge  == 0) ? m_context.getResources().getIdentifier("ic_notif_default",     "drawable", m_context.getPackageName()) : resIdLarge;
        resIdSmall		= (resIdSmall  == 0) ? m_context.getResources().getIdentifier("ic_notif_bar_default", "drawable", m_context.getPackageName()) : resIdSmall;
        
        // Set the info for the views that show in the notification panel.
        Intent intent = new Intent(m_context, GameActivity.class);
        intent.putExtra("ludianet_local_notif", "open_by_notification");
        intent.putExtra("alarmId", data.getAlarmId());
        
        Bundle extras = intent.getExtras();
        
        // The alarm id as request code gives each notification its own PendingIntent, so tapping
        // an older one still opens the game with that one's alarmId.
        PendingIntent contentIntent = PendingIntent.getActivity(m_context, data.getAlarmId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d("NotificationDebug",  "AlarmReceiver::showNotification notification id: " + data.getAlarmId());
        Log.d("NotificationDebug",  "AlarmReceiver::onReceive intent id: " + extras.getInt("alarmId"));
        
        long when 					= System.currentTimeMillis();
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_context, NotificationSettings.DEFAULT_CHANNEL_ID)
        		.setLargeIcon(BitmapFactory.decodeResource(m_context.getResources(), resIdLarge)) // also used by Android Wear devices 
        		.setSmallIcon(resIdSmall) // used by stock android launcher
                .setContentTitle(data.getTitle())
                .setContentText(data.getSubTitle())
                .setWhen(when)
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
        
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// notification style BigText only available in Android 4.1 and higher
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(data.getSubTitle()));
        }

        // Lights are always included; sound and vibration bits are added below.
        int defaults = NotificationCompat.DEFAULT_LIGHTS;
        
        final boolean soundEnabled = data.isSoundEnabled() && NotificationSettings.isSoundEnabled(m_context);     
        // Starts true only when sound is allowed both for this alarm and globally, and stays true
        // when no custom file applies. For example, a file name of null, "" or "default" ends in
        // DEFAULT_SOUND, while "chime" sets a raw-resource URI and clears the flag.
        boolean soundIsDefaultOrEmpty = soundEnabled;
        
        if(soundEnabled) {
        	// send sound
        	String filename = data.getSoundfileName();
        	if(filename != null && !filename.isEmpty() && !filename.equals("default")){
        		int resId = m_context.getResources().getIdentifier(filename, "raw", m_context.getPackageName());
	        	Uri soundUri = Uri.parse("android.resource://" + m_context.getPackageName() + "/" + resId);
	        	builder.setSound(soundUri);
	        	soundIsDefaultOrEmpty = false;
        	}
        }
        
        if(soundIsDefaultOrEmpty) {
        	defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        
        if(NotificationSettings.isVibrationEnabled(m_context)) {
        	defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        
        builder.setDefaults(defaults);
        
        // Alarm ids of 0 or below all share notification id 1, so those notifications replace each
        // other; each positive id gets its own slot.
        final int notificationId = data.getAlarmId() > 0 ? data.getAlarmId() : NOTIFICATION_ID;
        notificationManager.notify(notificationId, builder.build());
    }    
    
    private static final int NOTIFICATION_ID = 1;
}
