/*
 * Robolectric tests for GameActivity. They cover reading a launch URL and notification id once
 * each, forwarding lifecycle calls to an IActivityCallback, the ABI list and the ARC device check,
 * and plain text sharing. Launch data comes from the intent that starts the activity or from a
 * later new intent, and each consume call empties its value.
 */
package com.lorbeza.ludianet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.lorbeza.ludianet.callback.IActivityCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest
{
    /**
     * Builds a VIEW intent with a URL and the "alarmId" extra that a notification's open intent
     * also carries.
     */
    private static Intent link(String url, int alarmId)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("alarmId", alarmId);
    }

    @Test
    public void launchDataIsReadOnceOnLaunchAndOnANewIntent()
    {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, link("story://invite/1", 4)).setup();
        GameActivity game = controller.get();
        assertEquals("story://invite/1", game.consumeUrl());
        // Reading a value clears it: the URL turns to null and the id turns to 0.
        assertNull(game.consumeUrl());
        assertEquals(4, game.consumeNotification());
        assertEquals(0, game.consumeNotification());

        // A new intent replaces the launch data, and it too can be read only once.
        controller.newIntent(link("story://chapter/3", 9));
        assertEquals("story://chapter/3", game.consumeUrl());
        assertEquals(9, game.consumeNotification());
        assertEquals(0, game.consumeNotification());

        // An intent with no URL and no id leaves nothing to read; earlier values are not brought
        // back.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertNull(game.consumeUrl());
        assertEquals(0, game.consumeNotification());
    }

    @Test
    public void theLifecycleReachesTheCallbackUntilItIsCleared()
    {
        List<String> calls = new ArrayList<>();
        // The proxy records each method name it is called with; the Boolean that add returns is
        // dropped because every callback method returns void.
        IActivityCallback callback = (IActivityCallback) Proxy.newProxyInstance(IActivityCallback.class.getClassLoader(),
                new Class<?>[]{IActivityCallback.class}, (proxy, method, args) -> calls.add(method.getName()));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Set after setup, so the start and resume from setup are not recorded.
        controller.get().setActivityCallback(callback);

        controller.pause().stop().restart().resume();
        controller.get().onNewIntent(new Intent());
        // restart() adds no entry of its own, since the interface has no restart method;
        // onNewIntent was called on the activity directly.
        assertEquals(Arrays.asList("onPause", "onStop", "onStart", "onResume", "onNewIntent"), calls);

        // A null callback turns forwarding off without failing, so the count stays at five.
        controller.get().setActivityCallback(null);
        controller.pause().stop();
        assertEquals(5, calls.size());
    }

    @Test
    public void arcDevicesAreNamedWithCheetsBeforeOrAfterAnUnderscore()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertArrayEquals(Build.SUPPORTED_ABIS, game.GetSupportedAbis());

        // Only "cheets" joined to another part by an underscore, before or after it, counts; the
        // bare word and other names do not.
        ShadowBuild.setDevice("x86_cheets");
        assertTrue(game.isArcDevice());
        ShadowBuild.setDevice("cheets_arm");
        assertTrue(game.isArcDevice());
        ShadowBuild.setDevice("cheets");
        assertFalse(game.isArcDevice());
        ShadowBuild.setDevice("pixel");
        assertFalse(game.isArcDevice());
    }

    @Test
    public void simpleShareOffersTheTextInAChooser()
    {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.simpleShare("Come read with me");
        // The share is posted to the main looper, so the looper has to run before the chooser
        // appears as started.
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Come read with me", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
