/*
 * Gives the rest of the app one place to schedule and cancel local notifications and to change
 * their settings. The constructor fetches the system NotificationManager, creates an
 * AlarmScheduler, and on API 26 and above the default channel. scheduleNotification converts
 * seconds into a NotificationData for the scheduler, cancel methods go through the scheduler and
 * the backup store, and the setters write into NotificationSettings. Scheduled alarms and
 * notifications already shown are handled apart: cancelling stops future alarms, while
 * clearAllNotifications removes what is on screen.
 */
package com.lorbeza.ludianet.notification.local;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Set;

/**
 * Entry point for scheduling and cancelling local notifications. The context passed in must be an
 * Activity, because the constructor casts it.
 */
public class LocalNotificationManager
{
    public static final int NOTIFICATION_ID = 1;

//  Ctor
//-----------------------------------------------------------------------------
    public LocalNotificationManager(Context activityContext)
    {
		Log.d("NotificationManager", "AndroidLocalNotificationManager.<ctor>()");

		_activityContext = activityContext;
		Activity activity = (Activity) _activityContext;

		NotificationManager notificationManager =
			(NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

		// Fails at construction so later calls on m_notificationManager never meet null.
		if (null == notificationManager)
			throw new NullPointerException();

		m_alarmScheduler 	 = new AlarmScheduler(activity);

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){ // for android api level >= 26 we need to setup a default channel
			NotificationSettings.setupDefaultNotificationChannel(activity);
		}

		m_notificationManager = notificationManager;

		// Resource id of the app's label, used as the fallback title in scheduleNotification.
		m_labelID = activity.getApplicationInfo().labelRes;
    }
    
//  getter
    //-----------------------------------------------------------------------------
    public final boolean areNotificationsEnabled(){
    	return NotificationManagerCompat.from(_activityContext).areNotificationsEnabled();
    }
    
//  Cancel the specified notifications
//-----------------------------------------------------------------------------
    public final void cancelAllNotifications(int flag)
    {
        switch(flag)
        {
            case CANCEL_ALL:
            {
            	Log.d("NotificationDebug", "Canceling all notifications.");
                // Cancels every alarm that has a backup entry; alarms without one are not reached.
                m_alarmScheduler.unscheduleAllAlarms();
                break;
            }
            
            case CANCEL_ALL_REPEAT:{

				// Only repeating alarms are cancelled here; one-shot entries stay scheduled.
				Set<String> alarmIds = NotificationBackupManager.getAlarmIdsInBackup(_activityContext);
				for(final String id : alarmIds){

					NotificationData data = NotificationBackupManager.getNotificationFromBackup(_activityContext, id);
					if(data.isRepeating()){
						cancelNotification(Integer.parseInt(id));
					}
				}

				break;
            }
            
            // Any other value, including CANCEL_ALL_EXCEPT_FIRST, is only logged.
            default:
            {
            	Log.d("NotificationDebug", "Cancel notification flag not supported: " + flag);
            }
        }
    }

    public final void cancelNotification(int alarmId)
    {
        Log.d("NotificationDebug", "Canceling notification with id: " + alarmId);
        m_alarmScheduler.unscheduleAlarm(alarmId);
    }

    public final void clearAllNotifications()
    {
    	Log.d("NotificationDebug", "Clearing all notifications");
        // Removes notifications this app has already posted; scheduled alarms keep firing.
        m_notificationManager.cancelAll();
    }

    public final void scheduleNotification(String title, String subTitle, String ticker, int alarmId, boolean enableSound, String soundFileName, long delay_sec, long repeat_interval_sec)
    {
		NotificationData data = new NotificationData();

		// set title if specified, otherwise app name is set
		if(!title.isEmpty()){
			data.setTitle(title);
		}
		else if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			data.setTitle(_activityContext.getString(this.m_labelID));
		}

		// set data
		data.setSubTitle(subTitle);
		data.setTicker(ticker);
		data.setAlarmId(alarmId);
		// For example, delay_sec 60 gives a fire time one minute from now, and delay_sec 0 fires
		// at once.
		data.setFireTime(System.currentTimeMillis() + (delay_sec*1000)); // sec to millis
		// A repeat_interval_sec of 0 or less makes the alarm one-shot, since isRepeating needs a
		// positive interval.
		data.setRepeatInterval((repeat_interval_sec*1000)); // sec to millis

		// set sound data
		data.setSoundEnabled(enableSound);
		data.setSoundfileName(soundFileName);

        Log.d("NotificationDebug", "Schedule notification with id: " + data.getAlarmId());
		// schedule
		m_alarmScheduler.scheduleNotification(data);
    }

    /**
     * These switches are read when each notification is shown, so they also affect alarms already
     * scheduled.
     */
    public final void setSoundEnabled(boolean isEnabled){
    	NotificationSettings.setSoundEnabled(_activityContext, isEnabled);
    }

    public final void setVibrationEnabled(boolean isEnabled){
    	NotificationSettings.setVibrationEnabled(_activityContext, isEnabled);
    }
    public final void setNotificationEnabled(boolean isEnabled){
    	NotificationSettings.setNoficationEnabled(_activityContext, isEnabled);
    }
    private final static int CANCEL_ALL 				= 0;
    private final static int CANCEL_ALL_EXCEPT_FIRST = 1;
    private final static int CANCEL_ALL_REPEAT 		= 2;

    private final AlarmScheduler 	m_alarmScheduler;
    private final NotificationManager m_notificationManager;

    private Context 	  _activityContext;
    private final int m_labelID;
}
