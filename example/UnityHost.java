// The start: plays the rest of the host's part for the plug-ins, under Robolectric, which is
// Android here. It reads a script of calls, as the game's C# scripts make them through JNI, and
// what a person does on the phone, and after each line prints what Android saw. Run it with
//   mvn -B test -Dtest=UnityHost -Dscript=example/share.calls
// The script's forms are listed in the README.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The whole script runs inside this single test method, so one Application, its shadows and the
 * fields below persist from line to line, and each line sees what earlier lines left behind.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    /** One activity that Android runs, and where it stands in its lifecycle; each step starts from there, as on a phone. */
    private static class Screen
    {
        /**
         * There is no created state, because start builds every activity with setup(), which
         * carries it all the way to resumed.
         */
        enum State { RESUMED, PAUSED, STOPPED }

        final ActivityController<? extends Activity> controller;
        State state = State.RESUMED;

        Screen(ActivityController<? extends Activity> controller)
        {
            this.controller = controller;
        }

        /**
         * This only acts from RESUMED, so pausing an already paused or stopped screen changes
         * nothing.
         */
        void pause()
        {
            if (state == State.RESUMED)
            {
                controller.pause();
                state = State.PAUSED;
            }
        }

        /**
         * Pausing first means a stop from RESUMED runs onPause before onStop, in the order Android
         * uses.
         */
        void stop()
        {
            pause();
            if (state == State.PAUSED)
            {
                controller.stop();
                state = State.STOPPED;
            }
        }

        /**
         * A STOPPED screen is restarted before it is resumed, while a PAUSED one only needs
         * resume; a RESUMED screen is left alone.
         */
        void resume()
        {
            if (state == State.STOPPED)
            {
                controller.restart();
            }
            if (state != State.RESUMED)
            {
                controller.resume();
                state = State.RESUMED;
            }
        }
    }

    /** What a void method or a host form gives back: nothing to print. */
    private static final Object NOTHING = new Object();

    /**
     * This is the back stack of activities; the last element is the one on top, and report pops it
     * when that activity finishes.
     */
    private final List<Screen> m_screens = new ArrayList<>();
    /**
     * This holds the objects bound by a "name = Class args" line, looked up later when a line
     * starts with that name.
     */
    private final Map<String, Object> m_objects = new HashMap<>();
    private Application m_application;
    /**
     * This is the last started intent that pointed outside this app's package; "answer share"
     * returns a result for it.
     */
    private Intent m_lastOutsideIntent;
    /**
     * This is the last dialog that report printed; "answer dialog" clicks its buttons, and
     * comparing against it keeps a dialog from being printed twice.
     */
    private AlertDialog m_lastDialog;
    /**
     * This and m_logsSeen are positions in Robolectric's growing lists, so report prints only the
     * entries added since the previous line.
     */
    private int m_broadcastsSeen;
    private int m_logsSeen;
    /**
     * This is the scheduled-alarm list from the previous report; the next report diffs against it
     * to print alarms that were set or have gone.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> m_alarmsSeen = new ArrayList<>();
    /**
     * Keys are compared by identity, so only a new Notification object is printed; reposting the
     * same object under the same id does not print it again.
     */
    private final Map<Notification, Boolean> m_notificationsSeen = new IdentityHashMap<>();

    /**
     * What the phone that runs the game has: mounted external storage, one H.264 encoder and one
     * AAC encoder.
     */
    public static void setUpPhone()
    {
        // Storage is reported as mounted, so code that checks the external storage state before
        // writing finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        MediaFormat video = new MediaFormat();
        video.setString(MediaFormat.KEY_MIME, "video/avc");
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileBaseline;
        level.level = CodecProfileLevel.AVCLevel51;
        // This registers the encoder in the codec list, with baseline profile at level 5.1 and the
        // planar and semi-planar YUV420 colour formats, so a codec lookup finds it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.h264.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(video).setIsEncoder(true)
                        .setProfileLevels(new CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Its input buffers hold a YUV420 frame of up to 1280x720; it passes its input through.
        int frameBytes = 1280 * 720 * 3 / 2;
        // For 1280x720 the Y plane takes 921600 bytes and the two chroma planes 460800, which
        // gives 1382400; this serves as both the input and the output buffer size.
        ShadowMediaCodec.addEncoder("phone.h264.encoder", new ShadowMediaCodec.CodecConfig(frameBytes, frameBytes, (in, out) -> out.put(in)));

        MediaFormat audio = new MediaFormat();
        audio.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // The AAC encoder is only listed with its MIME type; no profile levels or colour formats
        // are given.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("phone.aac.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(audio).setIsEncoder(true).build())
                .build());
    }

    @Test
    public void run() throws Exception
    {
        // The script path comes from the -Dscript system property; when it is absent the test
        // prints a hint and passes without doing anything.
        String script = System.getProperty("script");
        if (script == null)
        {
            System.out.println("UnityHost: give a script, e.g. -Dscript=example/share.calls");
            return;
        }
        // The phone is set up before the first line, so any codec or storage query the plug-ins
        // make already sees it.
        setUpPhone();
        m_application = RuntimeEnvironment.getApplication();
        // Logs written while the test started up are skipped, because counting begins at the
        // current size.
        m_logsSeen = ShadowLog.getLogs().size();

        // For each line, blank and comment-only lines are skipped, the rest is echoed, performed
        // and its result printed, and then what Android did is reported.
        for (String line : Files.readAllLines(Paths.get(script)))
        {
            List<String> words = split(line);
            if (words.isEmpty())
            {
                continue;
            }
            System.out.println("> " + line.trim());
            try
            {
                Object result = perform(words);
                if (result != NOTHING)
                {
                    // Arrays are printed element by element; any other result uses its toString,
                    // and a null result prints "null".
                    System.out.println("  = " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
                }
            }
            catch (Exception e)
            {
                printFailure(e);
            }
            // report runs in its own try block even after perform has failed, so side effects made
            // before the exception are still shown, and a failing report does not end the script.
            try
            {
                report();
            }
            catch (Exception e)
            {
                printFailure(e);
            }
        }
    }

    private static void printFailure(Exception e)
    {
        // Reflective calls wrap what the called code threw in an InvocationTargetException, so its
        // cause is printed instead.
        System.out.println("  ! " + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
    }

    private static List<String> split(String line)
    {
        List<String> words = new ArrayList<>();
        // The three alternatives are a quoted word (quotes removed, spaces kept, possibly empty),
        // a # comment that ends the line, or a run of non-space characters. A # only starts a
        // comment at the start of a token, so for `x = a "b c" d#e # note` the result is [x, =, a,
        // b c, d#e].
        Matcher m = Pattern.compile("\"([^\"]*)\"|(#.*)|(\\S+)").matcher(line);
        while (m.find() && m.group(2) == null)
        {
            words.add(m.group(1) != null ? m.group(1) : m.group(3));
        }
        return words;
    }

    private Activity current()
    {
        // This returns null before any launch, so forms such as show or activity fail with an
        // exception that run prints.
        return m_screens.isEmpty() ? null : m_screens.get(m_screens.size() - 1).controller.get();
    }

    private Object perform(List<String> words) throws Exception
    {
        // $files, $cache and $external stand for this app's folders, which Android picks.
        List<String> w = new ArrayList<>();
        // Every word has the placeholders replaced, including words inside quotes, before the form
        // is chosen.
        for (String word : words)
        {
            w.add(word.replace("$files", m_application.getFilesDir().getPath())
                    .replace("$cache", m_application.getCacheDir().getPath())
                    .replace("$external", m_application.getExternalCacheDir().getPath()));
        }
        String first = w.get(0);
        List<String> rest = w.subList(1, w.size());
        switch (first)
        {
            case "launch":
                // The second word is a class in this app; an optional third word becomes the
                // launch intent's data URI.
                Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(m_application, w.get(1));
                if (w.size() > 2)
                {
                    launch.setData(Uri.parse(w.get(2)));
                }
                start(launch);
                return NOTHING;
            case "open":
                // A VIEW intent goes to the top activity through onNewIntent, as happens when a
                // link reaches an activity that is already running.
                screen().controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(w.get(1))));
                return NOTHING;
            case "answer":
                answer(w.get(1), w.get(2));
                return NOTHING;
            case "alarms":
                fireAlarms();
                return NOTHING;
            case "tap":
                tap(Integer.parseInt(w.get(1)));
                return NOTHING;
            case "pause":
                screen().pause();
                return NOTHING;
            case "stop":
                screen().stop();
                return NOTHING;
            case "resume":
                screen().resume();
                return NOTHING;
            case "device":
                ShadowBuild.setDevice(w.get(1));
                return NOTHING;
            case "sleep":
                // Real time and the main looper's clock both advance in 10 ms steps, so messages
                // posted with a delay run as time passes; "sleep 25" runs three steps, 30 ms in
                // all, because the loop rounds up.
                for (long left = Long.parseLong(w.get(1)); left > 0; left -= 10)
                {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                }
                return NOTHING;
            case "show":
                show(current().findViewById(android.R.id.content), "  ");
                return NOTHING;
            case "write":
                // The game writes a file, as its script does before it shares or saves one.
                Files.write(Paths.get(w.get(1)), w.get(2).getBytes());
                return NOTHING;
            case "file":
                File file = new File(w.get(1));
                return file.exists() ? "exists, " + file.length() + " bytes" : "no such file";
            case "activity":
                // The activity form calls a method on the top activity, with the method name and
                // its arguments taken from the words after it.
                return call(current().getClass(), current(), rest.get(0), rest.subList(1, rest.size()));
            default:
                // For `enc = com.x.Foo 5` the class is com.x.Foo and the arguments are [5]; the
                // constructor is chosen by argument count alone, and the new object is stored
                // under "enc".
                if (w.size() > 2 && w.get(1).equals("="))
                {
                    Class<?> type = Class.forName(w.get(3));
                    List<String> args = w.subList(4, w.size());
                    Constructor<?> constructor = (Constructor<?>) find(type.getDeclaredConstructors(), "<init>", args.size());
                    m_objects.put(first, constructor.newInstance(convert(constructor, args)));
                    return NOTHING;
                }
                // A first word that is not a bound name is read as a class name, and the call
                // becomes a static call with a null target.
                Object target = m_objects.get(first);
                if (target != null)
                {
                    return call(target.getClass(), target, rest.get(0), rest.subList(1, rest.size()));
                }
                return call(Class.forName(first), null, rest.get(0), rest.subList(1, rest.size()));
        }
    }

    private Screen screen()
    {
        return m_screens.get(m_screens.size() - 1);
    }

    /** Finds a method by its name and number of arguments, private ones too, as JNI does. */
    private Object call(Class<?> type, Object target, String name, List<String> args) throws Exception
    {
        // The search walks up through the superclasses, so inherited private methods are found as
        // well; the first class that declares a match wins.
        for (Class<?> c = type; c != null; c = c.getSuperclass())
        {
            Executable found = find(c.getDeclaredMethods(), name, args.size());
            if (found != null)
            {
                Method method = (Method) found;
                Object result = method.invoke(target, convert(method, args));
                // Void methods return NOTHING, so nothing is printed for them, while a non-void
                // method that returns null prints "null".
                return method.getReturnType() == void.class ? NOTHING : result;
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Executable find(Executable[] candidates, String name, int count)
    {
        for (Executable e : candidates)
        {
            // Only the name and the parameter count are compared, and constructors match on count
            // alone; with overloads of the same count, whichever comes first in the declared array
            // is used.
            if ((e instanceof Constructor || e.getName().equals(name)) && e.getParameterCount() == count)
            {
                // Making the member accessible is what allows private methods and constructors to
                // be called.
                e.setAccessible(true);
                return e;
            }
        }
        return null;
    }

    private Object[] convert(Executable e, List<String> args)
    {
        Class<?>[] types = e.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++)
        {
            // Each word is converted according to the declared type at its position; find has
            // already ensured that the number of words equals the parameter count.
            values[i] = convert(args.get(i), types[i]);
        }
        return values;
    }

    private Object convert(String word, Class<?> type)
    {
        // The word "null" becomes null for any reference type, so a String parameter cannot
        // receive the literal text "null".
        if (word.equals("null") && !type.isPrimitive())
        {
            return null;
        }
        if (type == String.class)
        {
            return word;
        }
        if (type == int.class)
        {
            return Integer.parseInt(word);
        }
        if (type == long.class)
        {
            return Long.parseLong(word);
        }
        if (type == boolean.class)
        {
            // Boolean.parseBoolean returns true only for "true" in any letter case; every other
            // word becomes false.
            return Boolean.parseBoolean(word);
        }
        if (type == float[].class)
        {
            // A comma-separated list such as "0.5,1,2" becomes {0.5f, 1f, 2f}.
            String[] parts = word.split(",");
            float[] values = new float[parts.length];
            for (int i = 0; i < parts.length; i++)
            {
                values[i] = Float.parseFloat(parts[i]);
            }
            return values;
        }
        // The word "activity" passes the top activity wherever a Context or a subtype of it is
        // expected.
        if (word.equals("activity") && Context.class.isAssignableFrom(type))
        {
            return current();
        }
        if (word.equals("callback") && type.isInterface())
        {
            // Prints each call it receives, as an AndroidJavaProxy in the game would get it.
            Object identity = new Object();
            // The methods Object declares, such as equals, hashCode and toString, are forwarded to
            // a private plain object, so the proxy can be hashed or printed without producing a
            // callback line.
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class)
                {
                    return method.invoke(identity, args);
                }
                System.out.println("  callback " + type.getSimpleName() + "." + method.getName()
                        + (args == null ? "()" : Arrays.toString(args).replace('[', '(').replace(']', ')')));
                return null;
            });
        }
        throw new IllegalArgumentException("can't pass \"" + word + "\" as " + type.getSimpleName());
    }

    /** Android starts one of this app's activities on top of the current one. */
    private void start(Intent intent) throws ClassNotFoundException
    {
        // The intent must name a component; launch always sets one, and report only passes intents
        // whose component is in this app.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!m_screens.isEmpty())
        {
            // The activity below is paused but not stopped before the new one is set up, so a
            // later finish only has to resume it.
            screen().pause();
        }
        m_screens.add(new Screen(Robolectric.buildActivity(type, intent).setup()));
    }

    private void answer(String what, String choice) throws Exception
    {
        ShadowActivity top = shadowOf(current());
        switch (what)
        {
            case "permission":
                ShadowActivity.PermissionsRequest request = top.getLastRequestedPermission();
                // A new int array is all zeros, which equals PERMISSION_GRANTED, so a grant leaves
                // it unchanged and a denial fills it with PERMISSION_DENIED.
                int[] results = new int[request.requestedPermissions.length];
                if (choice.equals("grant"))
                {
                    shadowOf(m_application).grantPermissions(request.requestedPermissions);
                }
                else
                {
                    shadowOf(m_application).denyPermissions(request.requestedPermissions);
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // The result is delivered straight to the top activity, using the request code and
                // permissions of its last request.
                current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "share":
                // The result goes to the activity that started the outside intent, under that
                // intent's request code; any choice other than "ok" counts as cancelled.
                top.receiveResult(m_lastOutsideIntent, choice.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            case "dialog":
                // Any choice other than "positive" or "neutral" clicks the negative button.
                int button = choice.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : choice.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE;
                m_lastDialog.getButton(button).performClick();
                break;
            default:
                throw new IllegalArgumentException("nothing to answer: " + what);
        }
    }

    /** Time passes until each scheduled alarm is due, and each fires once. */
    private void fireAlarms()
    {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) m_application.getSystemService(Context.ALARM_SERVICE));
        // The list is copied because firing can change the scheduled list while the loop runs;
        // sort(null) orders it by ScheduledAlarm's natural ordering.
        List<ShadowAlarmManager.ScheduledAlarm> due = new ArrayList<>(alarms.getScheduledAlarms());
        due.sort(null);
        for (ShadowAlarmManager.ScheduledAlarm alarm : due)
        {
            // The wait is measured against the current time; an alarm that is already due fires
            // without waiting.
            long wait = alarm.triggerAtTime - System.currentTimeMillis();
            if (wait > 0)
            {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
            }
            alarms.fireAlarm(alarm);
            // Idling after each alarm lets whatever the alarm posted run before the next one
            // fires.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void tap(int id) throws Exception
    {
        NotificationManager manager = (NotificationManager) m_application.getSystemService(Context.NOTIFICATION_SERVICE);
        // An id with no posted notification makes this null, and the exception that follows is
        // printed by run.
        Notification notification = shadowOf(manager).getNotification(id);
        notification.contentIntent.send();
        // Auto-cancel is handled here by cancelling the notification after its intent is sent, as
        // a tap would.
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        {
            manager.cancel(id);
        }
    }

    private static void show(View view, String indent)
    {
        String line = indent + view.getClass().getSimpleName() + " "
                + (view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible");
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Margins print as left,top,right,bottom, for example "FrameLayout visible margins
            // 0,0,0,0".
            line += " margins " + p.leftMargin + "," + p.topMargin + "," + p.rightMargin + "," + p.bottomMargin;
        }
        if (view instanceof WebView)
        {
            line += " url " + shadowOf((WebView) view).getLastLoadedUrl();
        }
        System.out.println(line);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                // Each deeper level of the view tree is indented by two more spaces.
                show(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** Runs the main looper and prints what Android saw since the line before. */
    private void report() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        // Starting or finishing an activity can post more work, which can start or finish another,
        // so the loop repeats until one full pass changes nothing.
        while (changed)
        {
            changed = false;
            Intent started;
            while ((started = shadowOf(m_application).getNextStartedActivity()) != null)
            {
                System.out.println("  activity started: " + describe(started));
                // An intent with no component, or with one in another package, is only remembered
                // so that "answer share" can reply to it.
                if (started.getComponent() == null || !started.getComponent().getPackageName().equals(m_application.getPackageName()))
                {
                    m_lastOutsideIntent = started;
                }
                else if (current() != null && current().getClass().getName().equals(started.getComponent().getClassName()))
                {
                    // A start aimed at the class already on top goes to that activity through
                    // onNewIntent, and no new screen is pushed.
                    screen().controller.newIntent(started);
                }
                else
                {
                    start(started);
                }
                changed = true;
            }
            // Only the top activity is checked for finishing, once per pass; the loop then handles
            // whatever appears next.
            if (current() != null && current().isFinishing())
            {
                System.out.println("  activity finished: " + current().getClass().getName());
                screen().stop();
                screen().controller.destroy();
                // After the finished screen is popped, the one below it is resumed, and restarted
                // first if it had been stopped.
                m_screens.remove(m_screens.size() - 1);
                if (!m_screens.isEmpty())
                {
                    screen().resume();
                }
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        List<Intent> broadcasts = shadowOf(m_application).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(m_broadcastsSeen, broadcasts.size()))
        {
            System.out.println("  broadcast: " + describe(broadcast));
        }
        m_broadcastsSeen = broadcasts.size();

        NotificationManager manager = (NotificationManager) m_application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : manager.getActiveNotifications())
        {
            Notification n = posted.getNotification();
            // put returns null only for a notification object not recorded before.
            if (m_notificationsSeen.put(n, true) == null)
            {
                boolean defaultSound = (n.defaults & Notification.DEFAULT_SOUND) != 0;
                System.out.println("  notification " + posted.getId() + ": \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" sound "
                        + (defaultSound ? "default" : n.sound != null ? n.sound.toString() : "off")
                        + ", vibration " + ((n.defaults & Notification.DEFAULT_VIBRATE) != 0 ? "on" : "off"));
            }
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != m_lastDialog)
        {
            m_lastDialog = dialog;
            StringBuilder line = new StringBuilder("  dialog: \"" + shadowOf(dialog).getMessage() + "\"");
            for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE})
            {
                if (dialog.getButton(button) != null && dialog.getButton(button).getVisibility() == View.VISIBLE)
                {
                    line.append(" [").append(dialog.getButton(button).getText()).append("]");
                }
            }
            System.out.println(line);
        }

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) m_application.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : m_alarmsSeen)
        {
            if (!alarms.contains(alarm))
            {
                System.out.println("  alarm gone: " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms)
        {
            if (!m_alarmsSeen.contains(alarm))
            {
                // An alarm due 65400 ms from now prints "in 65 s", because integer division
                // truncates; an interval of 3600000 prints "every 3600 s".
                System.out.println("  alarm set: in " + (alarm.triggerAtTime - System.currentTimeMillis()) / 1000 + " s"
                        + (alarm.interval > 0 ? ", every " + alarm.interval / 1000 + " s" : "") + ": "
                        + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        m_alarmsSeen = new ArrayList<>(alarms);

        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem log : logs.subList(m_logsSeen, logs.size()))
        {
            // Only entries of priority ERROR or above are printed; lower ones are counted as seen
            // all the same.
            if (log.type >= android.util.Log.ERROR)
            {
                System.out.println("  log " + log.tag + ": " + log.msg);
            }
        }
        m_logsSeen = logs.size();
    }

    private static String describe(Intent intent)
    {
        StringBuilder text = new StringBuilder();
        if (intent.getAction() != null)
        {
            text.append(intent.getAction());
        }
        if (intent.getComponent() != null)
        {
            text.append(" ").append(intent.getComponent().getClassName());
        }
        if (intent.getData() != null)
        {
            text.append(" ").append(intent.getData());
        }
        if (intent.getType() != null)
        {
            text.append(" type ").append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            text.append(" {");
            for (String key : extras.keySet())
            {
                Object value = extras.get(key);
                // An extra that is itself an Intent is described recursively inside brackets, and
                // array extras are printed element by element.
                text.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]"
                        : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
            text.append(" }");
        }
        // The trim removes the leading space that is left when the intent has no action.
        return text.toString().trim();
    }
}
