/*
 * Keeps every scheduled alarm in a private SharedPreferences file, one entry per alarm. Each key
 * is the alarm id as a string and each value is the NotificationData JSON, so
 * restoreNotificationsFromBackup can rebuild alarms that AlarmManager no longer holds. Writes use
 * commit, so they finish before returning and report success.
 */
package com.lorbeza.ludianet.notification.local;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

public final class NotificationBackupManager {
	
	public static final boolean persistNotification(final Context context, NotificationData alarm){		
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		// Saving the same id again overwrites the earlier entry.
		editor.putString(Integer.toString(alarm.getAlarmId()), alarm.toJsonString());
		return editor.commit();
	}
	
	public static final boolean unpersistNotification(final Context context, int alarmId){		
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.remove(Integer.toString(alarmId));
		return editor.commit();
	}
	
	public static final boolean unpersistAllNotifications(final Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}
	
	public static final void restoreNotificationsFromBackup(final Context context) {		
		final SharedPreferences prefs = getSharedPreferences(context);		
		Map<String, ?> alarmMap = prefs.getAll();
		
		// A new scheduler is made for each entry; it only needs the context.
		for(String id : alarmMap.keySet()){	
			AlarmScheduler scheduler = new AlarmScheduler(context);
			
			String alarmJson = prefs.getString(id, "");
			NotificationData alarm = new NotificationData();
		
			if(alarm.initializeWithJson(alarmJson)) {
				// Past one-shot alarms are dropped. Expired repeating ones are rescheduled as
				// stored, and scheduleNotification persists them again. Entries whose JSON fails
				// to parse are skipped and left in place.
				if(alarm.isExpired() && !alarm.isRepeating()){
					unpersistNotification(context, alarm.getAlarmId());
					continue;
				}
				
				scheduler.scheduleNotification(alarm);		
			}
		}
	}	
	
	public static final NotificationData getNotificationFromBackup(final Context context, final String alarmId){
		try {
			final SharedPreferences prefs = getSharedPreferences(context);
			NotificationData data = new NotificationData();
			// An unknown id reads as "", which fails to parse, so the result is null just as for
			// malformed JSON.
			return data.initializeWithJson(prefs.getString(alarmId, ""))? data : null;
		}
		catch (Exception e) {}
		return null;
	}
	
	
	public static final Set<String> getAlarmIdsInBackup(final Context context) {
		final SharedPreferences prefs = getSharedPreferences(context);
		return prefs.getAll().keySet();			
	}
	
	private static final SharedPreferences getSharedPreferences(final Context context) {
		return context.getSharedPreferences(BACKUP_FILE, Context.MODE_PRIVATE);		
	}
	
	private NotificationBackupManager(){}
	private static final String BACKUP_FILE = "NOTIF_BACKUP";	
}
