/*
 * Runs the Android framework's side of the app under Robolectric and keeps its own back stack of
 * ActivityControllers, with pause, stop and resume in the order the framework uses. install()
 * registers binders for the service bindings and widens content notifications, and launch() and
 * open() build the stack. step() is the turn every caller repeats: it drains the main looper, then
 * the service and activity starts that Robolectric only records, then closes finishing screens.
 * The stack, the stopped set and the created services are shared by these methods, and
 * getRunningTasks and getRunningServices are rebuilt from them. install() must come first; launch,
 * broadcast and network call it.
 */
package com.sytetix.voalteme;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.library.comunication.IComunicationService;
import com.sytetix.library.events.ISytetixEventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric, and no more: starts the replacement server (stubs/server) on
 * 127.0.0.1, creates the app's services when the app binds or starts them, launches the activities the app starts
 * (with their results and CLEAR_TOP), and prints what each screen shows. The README's start command runs
 * {@link #start()}; the job tests use the same host. The app itself is created by Robolectric from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Used only when the "link" system property is unset; its host is the address server() listens
     * on.
     */
    public static final String LINK = "sytetixme://127.0.0.1/demo";
    /**
     * One server for every host and test in the JVM, created lazily by server() and replaced only
     * by freshServer(); both are synchronized on the class.
     */
    private static StubServer server;

    /**
     * Created services keyed by class, so a service that is started and bound several times is
     * created once. runningServices() also builds its answer from these keys.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * The back stack, bottom first; top() is the last entry. Only open() adds to it and only
     * close() removes from it.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * For a screen started for a result, holds its requester, starting intent and request code.
     * close() takes the entry out and delivers the result to the requester.
     */
    private final Map<Activity, Object[]> requests = new HashMap<>();
    /** Screens that are stopped: covered by another screen, or left with the whole app for the launcher. */
    private final Set<Activity> stopped = new HashSet<>();
    /** The launcher's task, which Android reports on top while no screen of the app is shown. */
    private static final ComponentName LAUNCHER = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    /** Intents the app started that no activity of its own handles (a call, a browser link). */
    public final List<Intent> outside = new ArrayList<>();
    /** The intents the app started its services with, in order. */
    public final List<Intent> startedServices = new ArrayList<>();
    /**
     * Start id counted across all services of this host. The first start request gets 1, the next
     * 2, and so on.
     */
    private int startId;
    /**
     * Set by realTime() and never cleared; while it is false, step() leaves Robolectric's clock
     * where it is.
     */
    private boolean realTime;
    /**
     * Null until install(); every method that reaches the framework runs after install().
     */
    private Application app;

    /** The README's start: the app opened from a link naming the replacement server. */
    @Test
    public void start() throws Exception {
        // The server starts first, so the link's host already answers when the first screen reads
        // the link.
        server();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", LINK)));
        launch(link);
        String shown = "";
        // Runs for "seconds" of wall-clock time, 15 by default; 15 gives end = now + 15000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 15);
        // The second argument turns on autoflush, so the file is current while the run lasts. The
        // "screens" property overrides the path.
        try (PrintStream screens = new PrintStream(new FileOutputStream(System.getProperty("screens", "target/app-screens.txt")), true)) {
            while (System.currentTimeMillis() < end) {
                step();
                String screen = screen();
                // Only changes are written. Each step sleeps 20 ms, so an unchanged screen would
                // otherwise be logged many times a second.
                if (!screen.equals(shown)) {
                    screens.println(screen);
                    System.out.println(screen);
                    shown = screen;
                }
            }
        }
    }

    /** The replacement server: autoconfig on 443, XMPP and REST on free ports. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            // The two zero arguments leave the XMPP and REST ports to be picked at start. The data
            // comes from the server's default set.
            server = new StubServer(StubServer.DEFAULT_DATA).start(StubServer.AUTOCONFIG_PORT, 0, 0);
        }
        return server;
    }

    /** A new replacement server with fresh data and ports, so that an app of an earlier test can't reach it. */
    public static synchronized StubServer freshServer() throws Exception {
        if (server != null) {
            // The old server is stopped before a new one is made, which frees the fixed autoconfig
            // port for the next server() call to bind.
            server.stop();
            server = null;
        }
        return server();
    }

    /**
     * Before the app exists, registers the binders Android would hand to its two bindings of SytetixService; the
     * service itself is created on the first call through either, as Android creates a service on binding.
     */
    public Application install() throws Exception {
        // The guard makes install() idempotent, since launch, broadcast and network each call it
        // every time.
        if (app == null) {
            String pkg = "com.sytetix.voalteme";
            ComponentName service = new ComponentName(pkg, "com.sytetix.service.SytetixService");
            Object instrumentation = instrumentation();
            // The registration method is fetched with getDeclaredMethod and made accessible, so it
            // is called by reflection rather than directly.
            Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class);
            register.setAccessible(true);
            for (Class<?> api : new Class<?>[] {IComunicationService.class, ISytetixEventService.class}) {
                // One registration per interface: the intent's action is the interface's fully
                // qualified name, and its component is the service.
                Intent bind = new Intent(api.getName()).setComponent(service);
                // ServiceBinder puts off creating the service until a client queries the binder.
                register.invoke(instrumentation, bind, service, new ServiceBinder(bind));
            }
            // Robolectric has already created the Application from the manifest; here it is only
            // fetched.
            app = RuntimeEnvironment.getApplication();
            // Both calls come after app is set, because they use its package manager and content
            // resolver.
            notifyDescendants();
            phoneApp();
        }
        return app;
    }

    /**
     * Android's ContentService also tells the observers of a notified URI's descendants (an observer of
     * content://a/users/5 hears a change of content://a/users); Robolectric tells only the URI's own and its
     * ancestors' observers. One observer on each provider of the app hands a change on to the descendants' ones.
     */
    private void notifyDescendants() throws Exception {
        // Robolectric's static list of registered observers, read by reflection with a null owner.
        // Each entry holds a uri and an observer field.
        List<?> entries = field(null, ShadowContentResolver.class, "contentObservers");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            // Registered at each provider's root with notifyForDescendants set to true, so a
            // change anywhere under the authority reaches this observer.
            app.getContentResolver().registerContentObserver(Uri.parse("content://" + provider.authority + "/"), true, new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    for (Object entry : entries) {
                        try {
                            Uri at = field(entry, "uri");
                            ContentObserver observer = field(entry, "observer");
                            if (observer != this && uri != null && uri.getAuthority().equals(at.getAuthority())
                                    && at.getPath() != null && at.getPath().startsWith(uri.getPath() + "/")) {
                                observer.dispatchChange(selfChange, uri);
                            }
                        } catch (Exception e) {
                            // Wrapped unchecked because onChange can't throw checked exceptions.
                            throw new IllegalStateException(e);
                        }
                    }
                }
            });
        }
    }

    /** The device's phone app, which handles ACTION_CALL for tel: numbers. */
    private void phoneApp() throws Exception {
        // Gives intent resolution a target outside the app for ACTION_CALL with tel: data. open()
        // then records such a call in outside, with the phone's component set.
        ComponentName phone = new ComponentName("com.android.server.telecom", "com.android.server.telecom.components.UserCallActivity");
        IntentFilter call = new IntentFilter(Intent.ACTION_CALL);
        call.addCategory(Intent.CATEGORY_DEFAULT);
        call.addDataScheme("tel");
        // The activity entry is added first, because the filter is attached to an existing
        // activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(phone);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(phone, call);
    }

    /** Opens the manifest's launcher activity with the given intent's action and data. */
    public Activity launch(Intent intent) throws Exception {
        install();
        // Only the launcher's component is copied onto the caller's intent, so its action, data
        // and categories stay as given.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setComponent(launcher.getComponent());
        // There is no requester, and the request code is -1, so nothing is recorded for a result.
        open(intent, null, -1);
        // One step runs the first screen's looper work, and any activity it starts straight away,
        // before the top is returned.
        step();
        return top();
    }

    public Activity top() {
        // Null when the app shows no screen, for example after the last one has closed.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the host's part until the condition holds; false on timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        // Uses the wall clock, not Robolectric's. The condition is tested only after a step, so
        // even a condition that already holds costs one step.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The timeout is checked after the condition, so a condition met on the last step
            // still counts as true.
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    public boolean runUntilTop(Class<? extends Activity> screen, long timeoutMs) throws Exception {
        return runUntil(() -> top() != null && screen.isInstance(top()), timeoutMs);
    }

    /** The user presses Home: the top screen is paused and stopped and the launcher comes to the front. */
    public void toBackground() throws Exception {
        // The stack must not be empty, because the top controller is taken without a check.
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        shown.pause();
        // Main-looper work posted during onPause runs before onStop.
        shadowOf(Looper.getMainLooper()).idle();
        shown.stop();
        // Recording the screen as stopped makes runningTasks() put the launcher first, and tells
        // toForeground() to restart it.
        stopped.add(shown.get());
        runningTasks();
        step();
    }

    /** The user comes back to the app (its task from the recent apps): the stopped top screen is restarted and resumed. */
    public void toForeground() throws Exception {
        ActivityController<? extends Activity> shown = stack.get(stack.size() - 1);
        // Only a stopped top screen is restarted and resumed, so a second toForeground() in a row
        // does nothing to the screen.
        if (stopped.remove(shown.get())) {
            shown.restart().resume();
        }
        runningTasks();
        step();
    }

    /** What ActivityManager.getRunningTasks answers: the app's task, below the launcher's while no screen of it is shown. */
    private void runningTasks() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = LAUNCHER;
        home.baseActivity = LAUNCHER;
        home.numActivities = 1;
        tasks.add(home);
        // With no screens, only the launcher's task is reported.
        if (!stack.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().getComponentName();
            task.baseActivity = stack.get(0).get().getComponentName();
            task.numActivities = stack.size();
            // Index 1 puts the app's task under the launcher while its top screen is stopped;
            // index 0 puts it first. With three screens, numActivities is 3, the base is the first
            // screen opened, and the top is the last one.
            tasks.add(stopped.contains(top()) ? 1 : 0, task);
        }
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** One turn: main looper tasks, then started services, started activities and finished activities. */
    public void step() throws Exception {
        // The clock moves before the looper runs, so delayed messages that are now due are
        // dispatched by this idle.
        if (realTime) {
            clock();
        }
        // Focus is refreshed before app code in the looper can read getCurrentFocus.
        currentFocus();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Robolectric only records startService calls. Each one is logged in startedServices and
        // then delivered to the service's onStartCommand with flags 0 and the next start id.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startedServices.add(started);
            // service() creates the service on its first start and adds it to the running
            // services.
            Service service = service(started.getComponent());
            if (service != null) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
        // Robolectric records every started activity, with its request code, in this list; taken in order.
        List<ShadowActivity.IntentForResult> startedActivities = field(instrumentation(), "startedActivitiesForResults");
        // remove(0) takes the starts oldest first, and the isEmpty check also picks up starts that
        // open() causes while this loop runs.
        while (!startedActivities.isEmpty()) {
            ShadowActivity.IntentForResult next = startedActivities.remove(0);
            // The screen on top at this moment is taken as the requester of each recorded start.
            open(next.intent, top(), next.requestCode);
        }
        ((List<?>) field(instrumentation(), "startedActivities")).clear();
        // Runs from the top down, so the indexes below a removed entry stay valid. A finishing
        // screen anywhere in the stack is closed, not only the top one.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
            }
        }
        // The task list is rebuilt after this turn's opens and closes.
        runningTasks();
        // A second idle runs what the service starts, opens and closes of this turn posted.
        shadowOf(Looper.getMainLooper()).idle();
        // The pause lets real threads, such as the server's, make progress between turns.
        Thread.sleep(20);
    }

    /**
     * From now on the device's clock runs with the host's: Robolectric's clock (SystemClock, and
     * System.currentTimeMillis in the classes it instruments, such as SytetixService) is moved on to the real time at
     * every step, so that the service's time stamps agree with the screens' (which read the real clock) and delayed
     * work falls due as time passes. Until then Robolectric's clock stands still near 1970 (smooth scrolls, which
     * Robolectric never draws, then end at once).
     */
    public void realTime() {
        // The clock is moved at once, not only at the next step.
        realTime = true;
        clock();
    }

    private static void clock() {
        long now = System.currentTimeMillis();
        // Moves Robolectric's clock only forward, never back.
        if (now > SystemClock.uptimeMillis()) {
            SystemClock.setCurrentTimeMillis(now);
        }
    }

    /**
     * Robolectric's instrumentation shadow, whose record lists step() reads by reflection.
     */
    private static ShadowInstrumentation instrumentation() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    private static <T> T field(Object owner, String name) throws Exception {
        // Looks only in the owner's own class, because getDeclaredField doesn't search
        // superclasses. A null owner fails here, so a static field needs the three-argument form.
        return field(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private Service service(ComponentName component) throws Exception {
        // The service is looked up by the component's class name alone; the component's package
        // plays no part.
        Class<?> type = Class.forName(component.getClassName());
        Service service = services.get(type);
        if (service == null) {
            // Robolectric creates the service and runs its onCreate; it is cached before any start
            // or bind reaches it.
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
            runningServices();
        }
        return service;
    }

    /** What ActivityManager.getRunningServices answers: the services of the app that have been created. */
    private void runningServices() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Every created service is reported with started set to true, even one that was only
            // bound.
            info.service = new ComponentName(app, type);
            info.started = true;
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /** Android sends a system broadcast (boot completed, connectivity change, ...) to the app's receivers. */
    public void broadcast(Intent intent) throws Exception {
        // install() comes first, so a broadcast can reach the app before any screen exists.
        install().sendBroadcast(intent);
        step();
    }

    /**
     * The device's (mobile) network goes down or comes back: ConnectivityManager answers so from now on and Android
     * sends CONNECTIVITY_ACTION.
     */
    public void network(boolean connected) throws Exception {
        ConnectivityManager manager = (ConnectivityManager) install().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The mobile network's info: its detailed state and state follow the argument, with type
        // TYPE_MOBILE, subtype 0 and isAvailable true.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // (Robolectric forgets every network's info when there is no active network: the Wi-Fi's is kept as it was)
        shadowOf(manager).setActiveNetworkInfo(connected ? mobile : null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // EXTRA_NO_CONNECTIVITY is the inverse of the argument: network(false) sends true.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) throws Exception {
        // An implicit intent is resolved against the package manager. For example, ACTION_CALL
        // with a tel: URI finds the activity registered by phoneApp().
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        // Unresolved intents and intents for other packages are only recorded; nothing is launched
        // for them.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        // Single-top comes either from the manifest's launch mode or from the intent's flag.
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            // The whole stack is scanned and the last match kept, so CLEAR_TOP acts on the topmost
            // instance. isInstance also matches subclasses.
            for (int i = 0; i < stack.size(); i++) {
                if (type.isInstance(stack.get(i).get())) {
                    found = i;
                }
            }
            if (found >= 0) {
                // Everything above the match is closed from the top down. With a stack [A,B,C,D]
                // and CLEAR_TOP for B, D closes and then C.
                while (stack.size() > found + 1) {
                    close(stack.size() - 1);
                }
                // A single-top match keeps its instance and receives the intent. Otherwise the
                // match is closed too, and a new instance is built on top.
                if (singleTop) {
                    toFront(stack.get(found)).newIntent(intent).resume();
                    return;
                }
                close(found);
            }
        } else if (singleTop && top() != null && type.isInstance(top())) {
            toFront(stack.get(stack.size() - 1)).newIntent(intent).resume();
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // The screen below is paused before the new one is created. One that is stopped or
        // finishing isn't paused again.
        if (below != null && !below.get().isFinishing() && !stopped.contains(below.get())) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // Results are tracked only for a nonnegative request code with a requester; launch()
        // passes -1.
        if (requestCode >= 0 && requester != null) {
            requests.put(controller.get(), new Object[] {requester, intent, requestCode});
        }
        // setup() runs create, start, postCreate, resume and visible before the screen below is
        // stopped.
        controller.setup();
        currentFocus();
        // stopped.add both marks the screen and reports whether it was newly added, so a screen
        // below is stopped only once.
        if (below != null && !below.get().isFinishing() && stopped.add(below.get())) {
            below.stop();
        }
    }

    /**
     * What Activity.getCurrentFocus answers: the focused view of the screen's window, as Android does (Robolectric's
     * shadow answers only what was set on it). A closed screen keeps its last answer.
     */
    private void currentFocus() {
        for (ActivityController<? extends Activity> controller : stack) {
            Activity activity = controller.get();
            // Copies the window's focused view onto the shadow, which is what getCurrentFocus then
            // answers.
            shadowOf(activity).setCurrentFocus(activity.getWindow().getCurrentFocus());
        }
    }

    /** Before a new intent: a shown screen is paused, a stopped one is restarted. */
    private ActivityController<? extends Activity> toFront(ActivityController<? extends Activity> controller) {
        // Returns the controller so the caller can chain newIntent and resume. A stopped screen
        // needs restart, and a shown one needs pause, before onNewIntent.
        return stopped.remove(controller.get()) ? controller.restart() : controller.pause();
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        // Computed after the removal: the removed screen was the top when its index equals the new
        // size.
        boolean wasTop = index == stack.size();
        // A stopped screen only needs destroy, and a shown one goes through pause and stop first.
        // A screen that is already destroyed gets no more callbacks.
        if (stopped.remove(activity)) {
            controller.destroy();
        } else if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Object[] request = requests.remove(activity);
        // The result goes to the requester only while it is still in the stack; a requester closed
        // earlier, for example by CLEAR_TOP, gets nothing.
        if (request != null && controllerOf((Activity) request[0]) != null) {
            ShadowActivity shadow = shadowOf(activity);
            // The result code and data are what the closing activity passed to setResult, read
            // from its shadow.
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadow.getResultCode(), shadow.getResultIntent());
        }
        // Only when the top closes does the screen below come back, with restart and then resume.
        // A screen below that is finishing is left for step()'s loop to close.
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
            if (!now.get().isFinishing()) {
                stopped.remove(now.get());
                now.restart().resume();
            }
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** What the top screen shows: its activity, the texts of its visible views, and a showing dialog's texts. */
    public String screen() {
        Activity activity = top();
        if (activity == null) {
            return "(no screen)";
        }
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        // getLatestDialog is the newest dialog of the whole process, so it is printed only when
        // its context unwraps to this activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        // Then every screen beneath it, nearest first, each with its own texts.
        for (int i = stack.size() - 2; i >= 0; i--) {
            Activity under = stack.get(i).get();
            out.append("== under it: ").append(under.getClass().getSimpleName()).append('\n');
            texts(under.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static boolean ownedBy(android.content.Context context, Activity activity) {
        // Unwraps ContextWrapper base contexts, such as a theme wrapper around the activity, until
        // it reaches the activity or a context that is not a wrapper.
        while (context != activity && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not visible hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText shows its hint in parentheses, so the hint "Password" prints as
            // "(Password)". A null hint prints "(null)".
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? "(" + text.getHint() + ")" : text.getText();
            if (shown != null && shown.length() > 0) {
                // Trimmed, with newlines turned into spaces, and cut to 160 characters plus an
                // ellipsis, so each view prints exactly one line.
                String line = shown.toString().trim().replace('\n', ' ');
                out.append("  ").append(view.getClass().getSimpleName()).append(": ")
                        .append(line.length() > 160 ? line.substring(0, 160) + "…" : line).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /** The binder Android hands to a binding: the service's own, from onBind, once the service is created. */
    private final class ServiceBinder extends Binder {
        private final Intent bind;
        /**
         * The service's onBind result, fetched on the first query and reused for every later one.
         */
        private IBinder binder;

        ServiceBinder(Intent bind) {
            this.bind = bind;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            try {
                if (binder == null) {
                    // Going through service() shares one instance with start requests and with the
                    // other binding.
                    binder = service(bind.getComponent()).onBind(bind);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return binder.queryLocalInterface(descriptor);
        }
    }
}
