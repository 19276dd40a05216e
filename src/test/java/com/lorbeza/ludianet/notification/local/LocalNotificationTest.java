/*
 * Robolectric tests for local notifications. LocalNotificationManager schedules alarms with
 * AlarmManager and keeps each one in NotificationBackupManager. A fired alarm reaches
 * AlarmReceiver, which shows the notification and, for a repeating alarm, moves its time in the
 * backup past now. The tests check showing, repeating, restoring lost alarms, the cancel flags,
 * the on and off switches, sound and vibration on platforms without channels, and the
 * NotificationData JSON. Every test works on a fresh game activity with the alarm and notification
 * services read from it.
 */
package com.lorbeza.ludianet.notification.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
    private GameActivity m_game;
    private LocalNotificationManager m_notifications;
    private ShadowAlarmManager m_alarms;
    private NotificationManager m_shown;

    @Before
    public void startTheGame()
    {
        m_game = Robolectric.buildActivity(GameActivity.class).setup().get();
        m_notifications = new LocalNotificationManager(m_game);
        m_alarms = shadowOf((AlarmManager) m_game.getSystemService(Context.ALARM_SERVICE));
        m_shown = (NotificationManager) m_game.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Schedules with a 60 second delay; repeatSeconds is in seconds and becomes milliseconds in
     * the backup, so 600 is stored as 600000.
     */
    private void schedule(int id, String sound, long repeatSeconds)
    {
        m_notifications.scheduleNotification("Title " + id, "Text " + id, "ticker", id, true, sound, 60, repeatSeconds);
    }

    /** AlarmManager hands each alarm that is due to AlarmReceiver. */
    private void fireAll()
    {
        // Fires every scheduled alarm, then runs the main looper so that work posted by the
        // receiver finishes.
        for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms())
        {
            m_alarms.fireAlarm(alarm);
        }
        ShadowLooper.idleMainLooper();
    }

    private List<Integer> scheduledIds()
    {
        // Each alarm's PendingIntent carries its alarm id as the intent action; the ids are sorted
        // so that scheduling order does not matter.
        Integer[] ids = m_alarms.getScheduledAlarms().stream()
                .map(alarm -> Integer.parseInt(shadowOf(alarm.operation).getSavedIntent().getAction())).sorted().toArray(Integer[]::new);
        return Arrays.asList(ids);
    }

    @Test
    public void aDueNotificationIsShownAndOpensTheGameWithItsId()
    {
        long before = System.currentTimeMillis();
        schedule(5, "default", 0);
        schedule(6, "default", 0);
        ShadowAlarmManager.ScheduledAlarm alarm = m_alarms.getScheduledAlarms().get(0);
        // A 60 second delay puts the trigger 60000 ms after the moment of scheduling, so it must
        // fall between before + 60000 and now + 60000.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        fireAll();

        Notification five = shadowOf(m_shown).getNotification(5);
        assertEquals("Title 5", five.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 5", five.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(five.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), open.getComponent().getClassName());
        // Opening the notification starts GameActivity with the alarm id in "alarmId", the extra
        // that consumeNotification reads.
        assertEquals(5, open.getIntExtra("alarmId", 0));
        // One-shot alarms leave the backup once they have fired.
        assertTrue(NotificationBackupManager.getAlarmIdsInBackup(m_game).isEmpty());

        m_notifications.clearAllNotifications();
        assertEquals(0, shadowOf(m_shown).size());
    }

    @Test
    public void aRepeatingAlarmStaysInTheBackupWithItsTimeMovedPastNow() throws InterruptedException
    {
        // No delay and a repeat of 3600 seconds, so the stored time is already due.
        m_notifications.scheduleNotification("Daily", "Bonus", "ticker", 7, true, "default", 0, 3600);
        NotificationData stored = NotificationBackupManager.getNotificationFromBackup(m_game, "7");
        // The sleep makes sure the stored time is in the past when the alarm fires, so it has to
        // be moved forward.
        Thread.sleep(5);
        fireAll();

        NotificationData next = NotificationBackupManager.getNotificationFromBackup(m_game, "7");
        assertTrue(next.getFireTime() > System.currentTimeMillis());
        assertTrue(next.getFireTime() <= System.currentTimeMillis() + 3600000);
        // Moves are made in whole intervals: stored at T and fired at T + 5 ms, the next time
        // becomes T + 3600000.
        assertEquals(0, (next.getFireTime() - stored.getFireTime()) % 3600000);
    }

    @Test
    public void theBackupIsScheduledAgainAfterTheAlarmsAreLostButAMissedOneShotIsDropped() throws InterruptedException
    {
        schedule(1, "default", 0);
        schedule(2, "default", 600);
        // Alarm 3 has no delay and no repeat, so its time passes during the sleep below.
        m_notifications.scheduleNotification("Missed", "Its time passed", "ticker", 3, true, "default", 0, 0);
        // Cancels only in AlarmManager and leaves the backup alone, as when the system drops every
        // alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarms.getScheduledAlarms())
        {
            ((AlarmManager) m_game.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        assertTrue(scheduledIds().isEmpty());
        Thread.sleep(5);

        NotificationBackupManager.restoreNotificationsFromBackup(m_game);
        // Restoring schedules the future one-shot and the repeating alarm again.
        assertEquals(Arrays.asList(1, 2), scheduledIds());
        // The one-shot alarm whose time passed is dropped from the backup instead of being
        // scheduled.
        assertNull(NotificationBackupManager.getNotificationFromBackup(m_game, "3"));
        assertEquals(600000, NotificationBackupManager.getNotificationFromBackup(m_game, "2").getRepeatInterval());
    }

    @Test
    public void cancelFlagsCancelRepeatingOnlyAllOrNothing()
    {
        schedule(1, "default", 0);
        schedule(2, "default", 600);
        schedule(3, "default", 0);

        // Flag 2 removes only the repeating alarm 2.
        m_notifications.cancelAllNotifications(2);
        assertEquals(Arrays.asList(1, 3), scheduledIds());
        // Flag 1 leaves the two remaining one-shot alarms in place.
        m_notifications.cancelAllNotifications(1);
        assertEquals(Arrays.asList(1, 3), scheduledIds());
        m_notifications.cancelNotification(3);
        assertEquals(Arrays.asList(1), scheduledIds());
        // cancelNotification removes alarm 3 from both AlarmManager and the backup.
        assertEquals(new HashSet<>(Arrays.asList("1")), NotificationBackupManager.getAlarmIdsInBackup(m_game));
        // Flag 0 clears every alarm and empties the backup.
        m_notifications.cancelAllNotifications(0);
        assertTrue(scheduledIds().isEmpty());
        assertTrue(NotificationBackupManager.getAlarmIdsInBackup(m_game).isEmpty());
    }

    @Test
    public void switchedOffNotificationsShowNone()
    {
        // This follows the system's switch for the app's notifications.
        assertTrue(m_notifications.areNotificationsEnabled());
        shadowOf(m_shown).setNotificationsEnabled(false);
        assertFalse(m_notifications.areNotificationsEnabled());

        m_notifications.setNotificationEnabled(false);
        schedule(4, "default", 0);
        fireAll();
        // With both the system switch and the manager's own switch off, a fired alarm shows
        // nothing.
        assertEquals(0, shadowOf(m_shown).size());
    }

    @Test
    public void soundAndVibrationFollowTheSettingsBeforeChannels()
    {
        // From Android 8 the channel decides; before it, the notification carries them.
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to run on SDK 25, so sound and vibration are set on each notification; the
        // finally block restores the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try
        {
            schedule(1, "default", 0);
            schedule(2, "chime", 0);
            fireAll();
            int soundAndVibration = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            // The sound name "default" sets both the default sound bit and the default vibration
            // bit.
            assertEquals(soundAndVibration, shadowOf(m_shown).getNotification(1).defaults & soundAndVibration);
            Notification named = shadowOf(m_shown).getNotification(2);
            assertEquals(Notification.DEFAULT_VIBRATE, named.defaults & soundAndVibration);
            // A named sound keeps only the vibration bit and is given as an android.resource URI
            // in the app's package.
            assertEquals(Uri.parse("android.resource://com.lorbeza.story/0"), named.sound);

            m_notifications.setSoundEnabled(false);
            m_notifications.setVibrationEnabled(false);
            schedule(3, "chime", 0);
            fireAll();
            Notification quiet = shadowOf(m_shown).getNotification(3);
            // With sound and vibration switched off, neither bit is set and no sound URI is given.
            assertEquals(0, quiet.defaults & soundAndVibration);
            assertNull(quiet.sound);
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notificationDataSurvivesItsJsonRoundTrip()
    {
        NotificationData data = new NotificationData();
        data.setTitle("Title");
        data.setSubTitle("Text");
        data.setTicker("ticker");
        data.setAlarmId(12);
        data.setFireTime(1234567890123L);
        data.setRepeatInterval(60000);
        data.setSoundEnabled(true);
        data.setSoundfileName("chime");

        NotificationData read = new NotificationData();
        assertTrue(read.initializeWithJson(data.toJsonString()));
        // Comparing the two JSON strings checks every field that was set at once.
        assertEquals(data.toJsonString(), read.toJsonString());
        // Text that is not JSON makes initialization return false.
        assertFalse(read.initializeWithJson("not json"));
    }
}
