/*
 * Hands notifications to the system AlarmManager and records them in the backup store.
 * scheduleNotification packs every NotificationData field into a broadcast intent for
 * AlarmReceiver, registers it as a one-shot or repeating RTC alarm, and persists the data.
 * unscheduleAlarm rebuilds a matching intent to cancel that alarm and removes its backup entry.
 */
package com.lorbeza.ludianet.notification.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Set;

public class AlarmScheduler{
	
	public AlarmScheduler(Context context){
		m_context = context;
	}
	
    public final void scheduleNotification(NotificationData data) {    	

    	PendingIntent pendingIntent = createIntentForNotification(data);

    	// RTC uses wall-clock time and does not wake a sleeping device; repeats use the stored
    	// interval in milliseconds.
    	if(data.isRepeating()) {
    		Log.d("AlarmScheduler", "schedule repeating notification with id: " + data.getAlarmId());
    		getAlarmManager().setRepeating(AlarmManager.RTC, data.getFireTime(), data.getRepeatInterval(), pendingIntent);
    	} else {
    		Log.d("AlarmScheduler", "schedule single notification with id: " + data.getAlarmId());
    		getAlarmManager().set(AlarmManager.RTC, data.getFireTime(), pendingIntent);
    	}
		
		NotificationBackupManager.persistNotification(m_context, data);
    }
    
    private final PendingIntent createIntentForNotification(NotificationData data){

    	// this intent is performed by the AlarmManager and then received
    	// by the AlarmReceiver
        Intent intent = new Intent(m_context, AlarmReceiver.class);        
        // The action carries the id, so intents for different alarms never match each other even
        // though every PendingIntent uses request code 0. FLAG_UPDATE_CURRENT makes rescheduling
        // an existing id replace its extras.
        intent.setAction(Integer.toString(data.getAlarmId()));
        intent.putExtra(AlarmReceiver.TITLE, data.getTitle());
        intent.putExtra(AlarmReceiver.SUBTITLE, data.getSubTitle());
        intent.putExtra(AlarmReceiver.TICKER_TEXT, data.getTicker());
        intent.putExtra(AlarmReceiver.ALARM_ID, data.getAlarmId());
        intent.putExtra(AlarmReceiver.FIRE_TIME, data.getFireTime());
        intent.putExtra(AlarmReceiver.REPEAT_INTERVAL, data.getRepeatInterval());
        intent.putExtra(AlarmReceiver.SOUND_ENABLED, data.isSoundEnabled());
        intent.putExtra(AlarmReceiver.SOUND_NAME, data.getSoundfileName());
        
		// constructs a PendingIntent for this notification to be
		// performed by the alarm manager at its time
		return PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public boolean unscheduleAlarm(int id) {
    	
        Intent intent = new Intent(m_context, AlarmReceiver.class);        
        // Only the component and action need to match the scheduled intent, since extras are
        // ignored when PendingIntents are compared.
        intent.setAction(Integer.toString(id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The backup entry is removed before the cancel, so it is already gone if cancel throws
		// and false is returned.
		NotificationBackupManager.unpersistNotification(m_context, id);
		
		try{
			getAlarmManager().cancel(pendingIntent);
		} catch(Exception e) {
			return false;
		}
		
		return true;
    }
    
    public boolean unscheduleAllAlarms() {
    	Set<String> ids = NotificationBackupManager.getAlarmIdsInBackup(m_context);
    	
    	boolean success = true;
    	
    	for(String id : ids){
    		// The non-short-circuit & keeps calling unscheduleAlarm for every id after a failure;
    		// the result is true only if all calls succeeded.
    		success = success & unscheduleAlarm(Integer.parseInt(id));
    	}
    	
    	return success;
    }
    
    private AlarmManager getAlarmManager() {
    	return (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
    }
    
    private final Context m_context;
}
