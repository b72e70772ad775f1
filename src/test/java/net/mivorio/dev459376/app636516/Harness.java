package net.mivorio.dev459376.app636516;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Test harness that plays Android's part where Robolectric only records it: it creates and runs the
 * service named by each started or bound intent and keeps it alive while it is started or bound,
 * hands the binder to the connection, launches started activities of this app (and keeps the back
 * stack), gives MediaPlayer a media-info provider and idles the loopers.
 */
public final class Harness {

    /** Duration that the media-info provider gives every playable source, in ms. */
    public static final int MEDIA_DURATION = 60000;

    private static final class Running {
        ServiceController<? extends Service> controller;
        IBinder binder;
        boolean started;
        int lastStartId;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    private static Application application;
    private static Map<Field, Object> statics;
    private static List<Runnable> deferred;
    private static final Map<String, Running> services = new LinkedHashMap<>();
    private static final Map<ServiceConnection, String> bindings = new LinkedHashMap<>();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Activities started for other apps (a dialer, a browser...), oldest first. */
    public static final List<Intent> elsewhere = new ArrayList<>();

    private Harness() {
    }

    private static void check() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == application)
            return;
        application = app;
        services.clear();
        bindings.clear();
        stack.clear();
        elsewhere.clear();
        // As on a device, external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> playable(sourceOf(source))
                ? new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0) : null);
    }

    /** The path, uri or descriptor name a player was given (Robolectric keeps it in a private field). */
    private static String sourceOf(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new test is a new process: the app's static fields get back the values their classes first
     * had (Robolectric keeps the classes loaded from one test to the next).
     */
    static void freshStatics() {
        try {
            if (statics == null) {
                statics = new HashMap<>();
                String pkg = Harness.class.getPackage().getName();
                for (String file : new File("target/classes/" + pkg.replace('.', '/')).list()) {
                    if (!file.endsWith(".class") || file.equals("R.class") || file.startsWith("R$"))
                        continue;
                    Class<?> cls = Class.forName(pkg + "." + file.substring(0, file.length() - 6), true,
                            Harness.class.getClassLoader());
                    for (Field field : cls.getDeclaredFields())
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            field.setAccessible(true);
                            statics.put(field, field.get(null));
                        }
                }
            } else {
                for (Map.Entry<Field, Object> entry : statics.entrySet())
                    entry.getKey().set(null, entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a data source can be opened: a file that exists, a URL that answers, or a descriptor. */
    private static boolean playable(String source) {
        if (source.startsWith("http:") || source.startsWith("https:")) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(2000);
                return c.getResponseCode() < 400;
            } catch (IOException e) {
                return false;
            }
        }
        if (source.startsWith("/") || source.startsWith("file:"))
            return new File(source.replaceFirst("^file://", "")).exists();
        return true;
    }

    // ---- services

    private static Running running(Intent intent, boolean create) {
        check();
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(application.getPackageName()))
            return null;
        Running r = services.get(component.getClassName());
        if (r == null && create) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                r = new Running();
                r.controller = Robolectric.buildService(cls, intent).create();
                services.put(component.getClassName(), r);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("no such service " + component, e);
            }
        }
        return r;
    }

    static boolean startService(Intent intent) {
        final Running r = running(intent, true);
        if (r == null)
            return false;
        r.started = true;
        final int id = ++r.lastStartId;
        final Intent copy = new Intent(intent);
        post(() -> {
            if (services.containsValue(r))
                r.controller.get().onStartCommand(copy, 0, id);
        });
        return true;
    }

    static boolean stopService(Intent intent) {
        Running r = running(intent, false);
        if (r == null)
            return false;
        r.started = false;
        destroyIfUnused(r);
        return true;
    }

    static boolean bindService(Intent intent, final ServiceConnection connection) {
        final Running r = running(intent, true);
        if (r == null)
            return false;
        if (r.binder == null)
            r.binder = r.controller.get().onBind(intent);
        r.connections.add(connection);
        bindings.put(connection, intent.getComponent().getClassName());
        final ComponentName component = intent.getComponent();
        post(() -> {
            if (r.connections.contains(connection))
                connection.onServiceConnected(component, r.binder);
        });
        return true;
    }

    static void unbindService(ServiceConnection connection) {
        check();
        String name = bindings.remove(connection);
        if (name == null)
            throw new IllegalArgumentException("Service not registered: " + connection);
        Running r = services.get(name);
        if (r != null) {
            r.connections.remove(connection);
            destroyIfUnused(r);
        }
    }

    private static void destroyIfUnused(Running r) {
        if (r.started || !r.connections.isEmpty())
            return;
        services.values().remove(r);
        if (r.binder != null)
            r.controller.get().onUnbind(new Intent());
        r.controller.destroy();
    }

    /**
     * Ends the app's process, as the system does once the app is left: its services go without
     * onDestroy, with the receivers that were registered, and the next start is a new process.
     */
    public static void endProcess() {
        check();
        services.clear();
        bindings.clear();
        stack.clear();
        shadowOf(application).clearRegisteredReceivers();
        freshStatics();
    }

    /** The running instance of a service class, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        check();
        Running r = services.get(cls.getName());
        return r == null ? null : cls.cast(r.controller.get());
    }

    private static boolean stopSelfStopped() {
        boolean changed = false;
        for (Running r : new ArrayList<>(services.values())) {
            if (r.started && shadowOf(r.controller.get()).isStoppedBySelf()) {
                int id = shadowOf(r.controller.get()).getStopSelfId();
                if (id <= 0 || id >= r.lastStartId) {
                    r.started = false;
                    destroyIfUnused(r);
                    changed = true;
                }
            }
        }
        return changed;
    }

    // ---- activities

    /** Launches the app as the launcher does, and returns the first screen. */
    public static Activity start() {
        check();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return launch(launch);
    }

    /** Starts an activity of this app as startActivity would, and returns it once it runs. */
    public static Activity launch(Intent intent) {
        check();
        if (intent.getComponent() == null)
            intent.setClassName(application, application.getPackageName() + ".HomeActivity");
        dispatch(intent);
        idle();
        return top();
    }

    /** The activity on top of the back stack. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Presses Back on the top activity. */
    public static void back() {
        top().onBackPressed();
        idle();
    }

    private static void dispatch(Intent intent) {
        inOneMessage(() -> dispatchNow(intent));
    }

    @SuppressWarnings("unchecked")
    private static void dispatchNow(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(application.getPackageName())) {
            elsewhere.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        int launchMode;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityInfo info = application.getPackageManager().getActivityInfo(component, 0);
            launchMode = info.launchMode;
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("no such activity " + component, e);
        }
        boolean singleTop = launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int found = -1;
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().getClass() == cls) {
                found = i;
                break;
            }
        if (found >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            boolean covered = stack.size() > found + 1;
            while (stack.size() > found + 1)
                stack.remove(stack.size() - 1).pause().stop().destroy();
            if (singleTop) {
                ActivityController<? extends Activity> c = stack.get(found);
                if (covered)
                    c.restart();
                c.newIntent(intent);
                if (covered)
                    c.resume();
                return;
            }
            stack.remove(found).pause().stop().destroy();
        } else if (found == stack.size() - 1 && found >= 0 && singleTop) {
            stack.get(found).newIntent(intent);
            return;
        }
        // As Android does: the screen below pauses, the new one starts, then the one below stops.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null)
            below.pause();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (below != null)
            below.stop();
    }

    private static boolean dispatchActivities() {
        boolean changed = false;
        Intent next;
        while ((next = shadowOf(application).getNextStartedActivity()) != null) {
            dispatch(next);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                inOneMessage(() -> {
                    if (wasTop)
                        c.pause();
                    if (wasTop && !stack.isEmpty())
                        stack.get(stack.size() - 1).restart().resume();
                    c.stop().destroy();
                });
                changed = true;
            }
        }
        return changed;
    }

    // ---- loopers

    /**
     * Posts to the main thread. While a screen goes through its lifecycle, which Android runs as one
     * message and Robolectric idles within, posts wait until it is through.
     */
    private static void post(Runnable r) {
        if (deferred != null)
            deferred.add(r);
        else
            new android.os.Handler(Looper.getMainLooper()).post(r);
    }

    private static void inOneMessage(Runnable lifecycle) {
        List<Runnable> outer = deferred;
        deferred = new ArrayList<>();
        try {
            lifecycle.run();
        } finally {
            List<Runnable> posts = deferred;
            deferred = outer;
            for (Runnable r : posts)
                post(r);
        }
    }

    /** Runs everything that is due on the main and background loopers, and what that starts. */
    public static void idle() {
        check();
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            ShadowLooper.idleMainLooper();
            boolean changed = dispatchActivities();
            changed |= stopSelfStopped();
            if (!changed && shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
    }

    /** Idles until the condition holds, failing after the timeout. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles for a while of real time, so that background work and delayed messages run. */
    public static void advance(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    // ---- the screen

    /** The visible text of the top activity's window, one line a view. */
    public static String screenText() {
        StringBuilder sb = new StringBuilder();
        collect(top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Draws the top activity's window to a PNG file. */
    public static void screenshot(File file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
