package com.sytetix.voalteme;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    public static final String LINK = "sytetixme://127.0.0.1/demo";
    private static StubServer server;

    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Object[]> requests = new HashMap<>();
    /** Intents the app started that no activity of its own handles (a call, a browser link). */
    public final List<Intent> outside = new ArrayList<>();
    private int startId;
    private Application app;

    /** The README's start: the app opened from a link naming the replacement server. */
    @Test
    public void start() throws Exception {
        server();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link", LINK)));
        launch(link);
        String shown = "";
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 15);
        try (PrintStream screens = new PrintStream(new FileOutputStream(System.getProperty("screens", "target/app-screens.txt")), true)) {
            while (System.currentTimeMillis() < end) {
                step();
                String screen = screen();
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
            server = new StubServer(StubServer.DEFAULT_DATA).start(StubServer.AUTOCONFIG_PORT, 0, 0);
        }
        return server;
    }

    /** A new replacement server with fresh data and ports, so that an app of an earlier test can't reach it. */
    public static synchronized StubServer freshServer() throws Exception {
        if (server != null) {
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
        if (app == null) {
            String pkg = "com.sytetix.voalteme";
            ComponentName service = new ComponentName(pkg, "com.sytetix.service.SytetixService");
            Object instrumentation = instrumentation();
            Method register = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindServiceForIntent",
                    Intent.class, ComponentName.class, IBinder.class);
            register.setAccessible(true);
            for (Class<?> api : new Class<?>[] {IComunicationService.class, ISytetixEventService.class}) {
                Intent bind = new Intent(api.getName()).setComponent(service);
                register.invoke(instrumentation, bind, service, new ServiceBinder(bind));
            }
            app = RuntimeEnvironment.getApplication();
        }
        return app;
    }

    /** Opens the manifest's launcher activity with the given intent's action and data. */
    public Activity launch(Intent intent) throws Exception {
        install();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.setComponent(launcher.getComponent());
        open(intent, null, -1);
        step();
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the host's part until the condition holds; false on timeout. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    public boolean runUntilTop(Class<? extends Activity> screen, long timeoutMs) throws Exception {
        return runUntil(() -> top() != null && screen.isInstance(top()), timeoutMs);
    }

    /** One turn: main looper tasks, then started services, started activities and finished activities. */
    public void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(started.getComponent());
            if (service != null) {
                service.onStartCommand(started, 0, ++startId);
            }
        }
        // Robolectric records every started activity, with its request code, in this list; taken in order.
        List<ShadowActivity.IntentForResult> startedActivities = field(instrumentation(), "startedActivitiesForResults");
        while (!startedActivities.isEmpty()) {
            ShadowActivity.IntentForResult next = startedActivities.remove(0);
            open(next.intent, top(), next.requestCode);
        }
        ((List<?>) field(instrumentation(), "startedActivities")).clear();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                close(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static ShadowInstrumentation instrumentation() {
        return Shadow.extract(ShadowInstrumentation.getInstrumentation());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private Service service(ComponentName component) throws Exception {
        Class<?> type = Class.forName(component.getClassName());
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
            services.put(type, service);
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        }
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            outside.add(intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (type.isInstance(stack.get(i).get())) {
                    found = i;
                }
            }
            if (found >= 0) {
                while (stack.size() > found + 1) {
                    close(stack.size() - 1);
                }
                if (singleTop) {
                    stack.get(found).pause().newIntent(intent).resume();
                    return;
                }
                close(found);
            }
        } else if (singleTop && top() != null && type.isInstance(top())) {
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        if (requestCode >= 0 && requester != null) {
            requests.put(controller.get(), new Object[] {requester, intent, requestCode});
        }
        controller.setup();
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    private void close(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        Activity activity = controller.get();
        boolean wasTop = index == stack.size();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Object[] request = requests.remove(activity);
        if (request != null && stack.contains(controllerOf((Activity) request[0]))) {
            ShadowActivity shadow = shadowOf(activity);
            shadowOf((Activity) request[0]).receiveResult((Intent) request[1], shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> now = stack.get(stack.size() - 1);
            if (!now.get().isFinishing()) {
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && ownedBy(dialog.getContext(), activity)) {
            out.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        for (int i = stack.size() - 2; i >= 0; i--) {
            Activity under = stack.get(i).get();
            out.append("== under it: ").append(under.getClass().getSimpleName()).append('\n');
            texts(under.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static boolean ownedBy(android.content.Context context, Activity activity) {
        while (context != activity && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context == activity;
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? "(" + text.getHint() + ")" : text.getText();
            if (shown != null && shown.length() > 0) {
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
        private IBinder binder;

        ServiceBinder(Intent bind) {
            this.bind = bind;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            try {
                if (binder == null) {
                    binder = service(bind.getComponent()).onBind(bind);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return binder.queryLocalInterface(descriptor);
        }
    }
}
