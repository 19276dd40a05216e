/*
 * Robolectric tests for runtime permissions: Permissions.requestPermission starts a
 * PermissionActivity from the running game, the test builds that activity and feeds it permission
 * results, and then reads the state that Permissions.getPermissionState reports. The tests cover a
 * grant, a cancelled request, a denial with and without a rationale, and the two ways of opening
 * the system settings. The callback takes no argument, so it only counts how often it was called
 * in m_results.
 */
package com.lorbeza.arcreation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import com.lorbeza.ludianet.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest
{
    private static final String CAMERA = Manifest.permission.CAMERA;
    private int m_results;

    /**
     * The intent that requestPermission started is built into a PermissionActivity, then the
     * game's queue of started intents is cleared so that a later check for "nothing started" sees
     * only new starts.
     */
    private PermissionActivity request(GameActivity game)
    {
        Permissions.requestPermission(CAMERA, () -> m_results++);
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(game).clearNextStartedActivities();
        return asking;
    }

    @Test
    public void aRequestAsksThroughPermissionActivityAndCallsBack()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Expects the SDK level the tests run under, which is 35.
        assertEquals(35, Permissions.getAndroidVersion());
        assertEquals(PermissionState.NOT_GRANTED.getValue(), Permissions.getPermissionState(CAMERA));

        PermissionActivity asking = request(game);
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        // The grant is made on the application shadow before the result is delivered, so that the
        // permission check made afterwards finds it granted.
        shadowOf(game.getApplication()).grantPermissions(CAMERA);
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The callback ran once, and the asking activity closes itself after any result.
        assertEquals(1, m_results);
        assertTrue(asking.isFinishing());
        assertEquals(PermissionState.GRANTED.getValue(), Permissions.getPermissionState(CAMERA));

        // Already granted: the callback comes at once and nothing starts.
        Permissions.requestPermission(CAMERA, () -> m_results++);
        assertEquals(2, m_results);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void aRefusalIsDeniedOnlyWithoutRationaleAndACancelledRequestStaysNeverAsked()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        PermissionActivity asking = request(game);
        ShadowActivity.PermissionsRequest asked = shadowOf(asking).getLastRequestedPermission();

        // Empty arrays are what a cancelled request delivers; the callback still runs, but the
        // permission still reads as never asked.
        asking.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(1, m_results);
        assertEquals(PermissionState.NOT_GRANTED.getValue(), Permissions.getPermissionState(CAMERA));

        // A real denial with no rationale to show reads as DENIED.
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(PermissionState.DENIED.getValue(), Permissions.getPermissionState(CAMERA));

        // Once the system would show a rationale, the same denial reads as NOT_GRANTED again, so
        // DENIED is only reported while no rationale is offered.
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertEquals(PermissionState.NOT_GRANTED.getValue(), Permissions.getPermissionState(CAMERA));
    }

    @Test
    public void settingsOpenOnThisAppsPageAndOnTheApplicationList()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        Permissions.openSettings();
        Intent details = shadowOf(game).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.lorbeza.story"), details.getData());
        // Compared with equals, so the intent carries FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, details.getFlags());

        // The game activity's own openSettings goes to the list of all applications rather than
        // this app's page.
        game.openSettings();
        assertEquals(Settings.ACTION_APPLICATION_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
    }
}
