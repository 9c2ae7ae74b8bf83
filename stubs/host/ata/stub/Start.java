package ata.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.core.ATAApplication;
import ata.helpfish.stub.HelpfishServer;

import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.backends.android.GLDriver;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.facebook.AccessToken;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part of a device for the app under Robolectric. It starts the
 * stand-ins (GameServer on 8443, MediaServer on 80, HelpfishServer on 8089), launches the
 * manifest's launcher activity, runs the main looper, the services the app starts and the game's
 * GL frames until the screen settles, follows each activity the app starts, and for each screen
 * writes target/screens/NN-<Activity>.png and prints its visible text (id: text), the touchable
 * actors of a game's stage with the screen point at the centre of each (actor <name> at <x>,<y>)
 * and under each the pictures it shows (  image <w>x<h> at <x>,<y>: a seat's avatar, a gift on it),
 * then each toast shown and each notification posted since the last print (toast: <text>,
 * notification: <title>: <text>). A showing dialog is the screen. At the install's first start
 * the Firebase messaging service gets its token (CloudMessaging). Then it hands on the user's
 * input, in order, settling and showing the screen after each:
 *
 *   tap:<id name>          a tap on the first shown view of that resource id (none if disabled)
 *   tap:<id name>#<n>      a tap on the n-th view of that id the screen print lists
 *   tap:<x>,<y>            a finger's tap at that point of the screen (a game's actors too)
 *   type:<id name>=<text>  text typed into that field (type:<id name>#<n>=<text>: the n-th)
 *   enter:<id name>        the keyboard's action key (search, done, send) on that field
 *   swipe:<id name>        a quick swipe from left to right across the lower part of that view
 *   scroll:<id name>       that list or scroll view moves down by its height
 *   back                   the back key
 *   home                   the home key, the app's state saved, and back to the app
 *   recreate               the activity on top is made again from its saved state (the device turns)
 *   notification           a tap on the latest notification: its content intent is sent
 *   push:<key>=<value>&... a Firebase push message with that data to the app's messaging service
 *   restart                the app is left, its process ends, and the launcher starts it again
 *   reinstall              the app is uninstalled and installed again, then started as new
 *
 * Run: java ata.stub.Start [input...] (the README's command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String LAUNCHER = "ata.crayfish.casino.LoginActivity";

    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private final List<Notification> notified = new ArrayList<>();
    private CloudMessaging cloudMessaging;
    private int screens;
    private int toasts;
    private int starts;

    public static void main(String[] args) {
        System.setProperty("start.input", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        GameServer.start(8443);
        MediaServer.start(80);
        new HelpfishServer(8089);
        launch();
        for (String input : System.getProperty("start.input", "").split("\n")) {
            if (!input.isEmpty() && !activities.isEmpty()) {
                input(input);
            }
        }
    }

    /** Launches the manifest's launcher activity and settles. */
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a device grants the manifest's install-time permissions
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK);
        if (cloudMessaging == null && messaging() != null) {
            // the install's first start: Google Play services hands the app its token
            cloudMessaging = new CloudMessaging();
            messaging().onNewToken(cloudMessaging.token);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch != null ? launch : new Intent().setClassName(app, LAUNCHER), false);
        settle();
    }

    /**
     * Ends the app as a device ends its process: the activities from the top down, then its
     * services, its windows, and the workers the app keeps in a static field (the next process
     * has new ones), so nothing of it answers in the sandbox's next app.
     */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.remove(i);
            if (i == activities.size() && !controller.get().isFinishing()) {
                controller.pause().stop();
            }
            controller.destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        ShadowDialog.reset(); // the windows go with the process
        ATAApplication.WORKERS.shutdownNow();
        ATAApplication.WORKERS = Executors.newScheduledThreadPool(3);
    }

    /**
     * The user leaves the app and opens it again from the launcher: the app ends as its process
     * ends (close), the next process makes a new application object on the same device, with the
     * app's preferences, files and accounts, and the launcher activity starts.
     */
    public void restart() throws Exception {
        close();
        newProcess();
        launch();
    }

    /**
     * The user uninstalls the app and installs it again: the app ends as at restart (close), its
     * data goes (its preferences, where its authenticator keeps the login's tokens, with the
     * Facebook SDK's session, its databases, files and cache) with its notifications, and the next
     * process starts as at the install's first start, the stand-ins running on.
     */
    public void reinstall() throws Exception {
        close();
        AccessToken.setCurrentAccessToken(null); // the SDK's copy in memory, which a new process lacks
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        String[] preferences = new File(app.getDataDir(), "shared_prefs").list();
        for (String name : preferences != null ? preferences : new String[0]) {
            app.deleteSharedPreferences(name.replaceFirst("\\.xml$", "")); // its copy in memory too
        }
        for (String database : app.databaseList()) {
            app.deleteDatabase(database);
        }
        delete(app.getFilesDir());
        delete(app.getCacheDir());
        cloudMessaging = null;
        newProcess();
        launch();
    }

    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (File each : inside != null ? inside : new File[0]) {
            delete(each);
        }
        file.delete();
    }

    /** The next process of the app: a new application object on the same device, created. */
    public void newProcess() throws Exception {
        Application next = app.getClass().getDeclaredConstructor().newInstance();
        ReflectionHelpers.callInstanceMethod(Application.class, next, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        ReflectionHelpers.setField(ReflectionHelpers.getField(next, "mLoadedApk"), "mApplication", next);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", next);
        RuntimeEnvironment.setApplicationSupplier(() -> next);
        RuntimeEnvironment.application = next;
        next.onCreate();
        toasts = 0;
    }

    /** Hands on one input of the user (those the class comment lists), then settles. */
    public void input(String input) throws Exception {
        System.out.println("> " + input);
        Dialog dialog = dialog();
        View root = screen(dialog);
        if (input.equals("restart")) {
            restart();
            return;
        } else if (input.equals("reinstall")) {
            reinstall();
            return;
        } else if (input.equals("notification")) {
            notification();
        } else if (input.startsWith("push:")) {
            FirebaseMessagingService service = messaging();
            if (service != null) {
                service.onMessageReceived(CloudMessaging.message(input.substring(5)));
            } else {
                System.out.println("(the app has no messaging service)");
            }
        } else if (input.equals("home")) {
            activities.get(activities.size() - 1).pause().stop().saveInstanceState(new Bundle())
                    .restart().resume().postResume();
        } else if (input.equals("recreate")) {
            activities.get(activities.size() - 1).recreate();
        } else if (input.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top().onBackPressed();
            }
        } else if (input.matches("tap:[0-9]+,[0-9]+")) {
            String[] point = input.substring(4).split(",");
            tap(root, Integer.parseInt(point[0]), Integer.parseInt(point[1]));
        } else if (input.startsWith("tap:")) {
            View view = find(root, input.substring(4));
            if (view != null) {
                tap(view);
            } else {
                System.out.println("(no such view shows)");
            }
        } else if (input.startsWith("swipe:")) {
            View view = find(root, input.substring(6));
            if (view != null) {
                swipe(view);
            } else {
                System.out.println("(no such view shows)");
            }
        } else if (input.startsWith("enter:")) {
            View view = find(root, input.substring(6), true);
            if (view instanceof TextView) {
                view.requestFocus();
                TextView field = (TextView) view;
                int action = field.getImeActionLabel() != null ? field.getImeActionId()
                        : field.getImeOptions() & EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action != EditorInfo.IME_ACTION_UNSPECIFIED ? action : EditorInfo.IME_ACTION_DONE);
            } else {
                System.out.println("(no such field shows)");
            }
        } else if (input.startsWith("scroll:")) {
            View view = find(root, input.substring(7));
            if (view instanceof AbsListView) {
                ((AbsListView) view).scrollListBy(view.getHeight());
            } else if (view != null) {
                view.scrollBy(0, view.getHeight());
            } else {
                System.out.println("(no such view shows)");
            }
        } else if (input.startsWith("type:") && input.contains("=")) {
            View view = find(root, input.substring(5, input.indexOf('=')), true);
            if (view instanceof TextView) {
                view.requestFocus();
                ((TextView) view).setText(input.substring(input.indexOf('=') + 1));
            } else {
                System.out.println("(no such field shows)");
            }
        } else {
            System.out.println("(no such input: tap:, type:, enter:, swipe:, scroll:, back, notification, push:, restart or reinstall)");
        }
        settle();
    }

    /**
     * Runs the app as the device would until what the screen shows stays the same for two seconds
     * (numbers aside, as clocks count), at most thirty; then shows the screen. A test waiting on a
     * game's animations, which the screen's text does not show, calls it again.
     */
    public void settle() throws Exception {
        String last = null;
        long quiet = System.currentTimeMillis();
        for (long end = quiet + 30000; System.currentTimeMillis() < end; ) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // the same start in the list of those for a result (a test may have taken others)
                ShadowActivity.IntentForResult started = null;
                while (!activities.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null
                        && started.intent != intent) {
                }
                open(intent, started != null && started.requestCode >= 0);
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
            }
            for (int i = activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = activities.get(i);
                Activity done = controller.get();
                if (done.isFinishing()) {
                    if (i == activities.size() - 1) {
                        controller.pause().stop();
                    }
                    activities.remove(i).destroy();
                    if (i > 0 && i == activities.size()) {
                        // a result set by the finished activity goes back to the one that started it
                        activities.get(i - 1).restart();
                        if (done.getCallingActivity() != null) {
                            shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                                    shadowOf(done).getResultIntent());
                        }
                        activities.get(i - 1).resume();
                    }
                }
            }
            // (an activity may start the next from another thread and finish after it)
            if (activities.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
                break;
            }
            if (activities.isEmpty()) {
                continue;
            }
            if (top() instanceof FragmentActivity) {
                draw(((FragmentActivity) top()).getSupportFragmentManager().getFragments());
            }
            idle(100);
            Thread.sleep(50);
            Dialog dialog = dialog();
            StringBuilder text = new StringBuilder();
            text(screen(dialog), text);
            String shown = top() + " " + dialog + " " + text.toString().replaceAll("[0-9]+", "#");
            if (!shown.equals(last)) {
                last = shown;
                quiet = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quiet > 2000) {
                break;
            }
        }
        show();
    }

    /**
     * The main looper's part of so many ms of the device's time: the tasks due by then, one by one,
     * then the clock moved on to it. (idleFor runs tasks while any is due, and a task that moves
     * the clock itself, as each frame of an endless animation does, keeps one due for ever.)
     */
    private static void idle(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        for (Duration next = looper.getNextScheduledTaskTime(); !next.isZero() && next.toMillis() <= end;
                next = looper.getNextScheduledTaskTime()) {
            looper.runOneTask();
        }
        if (SystemClock.uptimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(end - SystemClock.uptimeMillis()));
        }
    }

    private void open(Intent intent, boolean forResult) {
        ComponentName component = intent.getComponent() != null ? intent.getComponent()
                : intent.resolveActivity(app.getPackageManager());
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("(starts " + intent + ", outside the app)");
            return;
        }
        for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < activities.size(); i++) {
            if (activities.get(i).get().getClass().getName().equals(component.getClassName())) {
                // the one there and those above it end, settle destroys them
                for (int j = i; j < activities.size(); j++) {
                    activities.get(j).get().finish();
                }
                break;
            }
        }
        Activity previous = activities.isEmpty() ? null : top();
        if (previous != null) {
            activities.get(activities.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(load(component.getClassName(), Activity.class), intent);
        if (forResult) {
            shadowOf(controller.get()).setCallingActivity(previous.getComponentName());
        }
        activities.add(controller.setup());
        if (previous != null) {
            activities.get(activities.size() - 2).stop();
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            return;
        }
        service(component, intent).withIntent(intent).startCommand(0, ++starts);
    }

    /** The app's service, created the first time it is asked for. */
    private ServiceController<? extends Service> service(ComponentName component, Intent intent) {
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(load(component.getClassName(), Service.class), intent).create();
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** The app's messaging service as Firebase Cloud Messaging reaches it (CloudMessaging). */
    private FirebaseMessagingService messaging() {
        ComponentName component = CloudMessaging.service(app);
        return component == null ? null
                : (FirebaseMessagingService) service(component, new Intent(CloudMessaging.MESSAGING_EVENT)
                        .setComponent(component)).get();
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The game's GL thread: a frame for each game fragment that shows. */
    private static void draw(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof AndroidFragmentApplication && fragment.isResumed()) {
                GLDriver.frames((AndroidFragmentApplication) fragment, 1);
            }
            if (fragment.isAdded()) {
                draw(fragment.getChildFragmentManager().getFragments());
            }
        }
    }

    /** The activity on top. */
    public Activity top() {
        return activities.get(activities.size() - 1).get();
    }

    /** The dialog shown last of those still showing. */
    public static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private View screen(Dialog dialog) {
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    private void show() throws Exception {
        if (activities.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Dialog dialog = dialog();
        View root = screen(dialog);
        String name = String.format("%02d-%s%s", ++screens, top().getClass().getSimpleName(),
                dialog != null ? "-" + dialog.getClass().getSimpleName() : "");
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        text(root, text);
        if (dialog == null && top() instanceof FragmentActivity) {
            actors(((FragmentActivity) top()).getSupportFragmentManager().getFragments(), text);
        }
        System.out.println("== " + name + " (" + file + ")");
        System.out.print(text);
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; this.toasts < toasts.size(); this.toasts++) {
            Toast toast = toasts.get(this.toasts);
            Object said = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            StringBuilder custom = new StringBuilder();
            if (said == null && toast.getView() != null) {
                text(toast.getView(), custom);
            }
            System.out.println("toast: " + (said != null ? said : custom.toString().trim().replace('\n', ' ')));
        }
        for (Notification notification : notifications()) {
            if (!notified.contains(notification)) {
                notified.add(notification);
                StringBuilder shown = new StringBuilder();
                if (notification.contentView != null) {
                    text(notification.contentView.apply(app, null), shown); // the app's own layout
                } else {
                    shown.append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
                            .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                System.out.println("notification: " + shown.toString().trim().replace("\n", "; "));
            }
        }
    }

    /**
     * A tap on the latest notification the status bar shows: its content intent is sent, and one
     * that cancels itself on a tap goes.
     */
    private void notification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = notified.size() - 1; i >= 0; i--) {
            for (StatusBarNotification shown : shadowOf(manager).getActiveNotifications()) {
                Notification notification = shown.getNotification();
                if (notification == notified.get(i)) {
                    if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        manager.cancel(shown.getTag(), shown.getId());
                    }
                    notification.contentIntent.send();
                    return;
                }
            }
        }
        System.out.println("(no notification shows)");
    }

    /** The notifications the app has posted that the status bar shows. */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The shown views' text, a line each: id: text, with a field's hint in brackets while empty. */
    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(view);
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (view instanceof EditText && text.length() == 0 && textView.getHint() != null) {
                text = "[" + textView.getHint() + "]";
            }
            if (text.length() > 0 || id != null) {
                out.append(id != null ? id + ": " : "").append(text.toString().replace('\n', ' ')).append('\n');
            }
        } else if (id != null && view.isClickable()) {
            out.append(id).append(" (").append(view.getClass().getSimpleName()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * The touchable actors of each game's stage that show (visible, touchable, with a listener),
     * a line each: actor <name or class> at <x>,<y>, the screen point at its centre.
     */
    private static void actors(List<Fragment> fragments, StringBuilder out) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof AndroidFragmentApplication && fragment.isResumed()
                    && ((AndroidFragmentApplication) fragment).getInput() != null) {
                AndroidFragmentApplication game = (AndroidFragmentApplication) fragment;
                List<Stage> stages = new ArrayList<>();
                stages(game.getInput().getInputProcessor(), stages);
                for (Stage stage : stages) {
                    actors(stage.getRoot(), ((AndroidGraphics) game.getGraphics()).getView(), out, false);
                }
            }
            if (fragment.isAdded()) {
                actors(fragment.getChildFragmentManager().getFragments(), out);
            }
        }
    }

    private static void stages(InputProcessor processor, List<Stage> out) {
        if (processor instanceof Stage) {
            out.add((Stage) processor);
        } else if (processor instanceof InputMultiplexer) {
            for (InputProcessor each : ((InputMultiplexer) processor).getProcessors()) {
                stages(each, out);
            }
        }
    }

    private static void actors(Actor actor, View view, StringBuilder out, boolean inListed) {
        if (!actor.isVisible() || actor.getTouchable() == Touchable.disabled) {
            return;
        }
        boolean listed = false;
        if (inListed && actor instanceof Image && actor.getListeners().isEmpty()) {
            // a picture a listed actor shows (a seat's avatar, a gift on it), under that actor's line
            int[] point = point(actor, view);
            Vector2 from = actor.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2()));
            Vector2 to = actor.getStage().stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth(), actor.getHeight())));
            out.append("  image ").append(Math.round(Math.abs(to.x - from.x))).append('x').append(Math.round(Math.abs(to.y - from.y)))
                    .append(" at ").append(point[0]).append(',').append(point[1]).append('\n');
        }
        if (actor.getTouchable() == Touchable.enabled && actor.getListeners().notEmpty()) {
            Vector2 centre = centre(actor);
            Actor hit = actor.getStage().hit(centre.x, centre.y, true);
            Vector2 onView = actor.getStage().stageToScreenCoordinates(centre.cpy());
            if (hit != null && hit.isDescendantOf(actor) && onView.x >= 0 && onView.y >= 0
                    && onView.x < view.getWidth() && onView.y < view.getHeight()) {
                int[] point = point(onView, view);
                String name = actor.getName() != null ? actor.getName() : actor.getClass().getName();
                out.append("actor ").append(name.substring(name.lastIndexOf('.') + 1)).append(" at ")
                        .append(point[0]).append(',').append(point[1]).append('\n');
                listed = true;
            }
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                actors(child, view, out, inListed || listed);
            }
        }
    }

    /** The screen point at the centre of what a game's actor shows, in that GL view: {x, y}. */
    public static int[] point(Actor actor, View view) {
        return point(actor.getStage().stageToScreenCoordinates(centre(actor)), view);
    }

    /** The screen point of a point of that GL view: {x, y}. */
    private static int[] point(Vector2 onView, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[] {Math.round(at[0] + onView.x), Math.round(at[1] + onView.y)};
    }

    /**
     * The stage point at the centre of what an actor shows: of its own bounds, or of its shown
     * children's (a group may place them around its origin).
     */
    private static Vector2 centre(Actor actor) {
        if (!(actor instanceof Group) || !((Group) actor).hasChildren()) {
            // the middle of its bounds, or its origin where it shows around that (an animation)
            return actor.localToStageCoordinates(aroundOrigin(actor) ? new Vector2() : new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        }
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        bounds(actor, box);
        if (box[0] > box[2]) {
            return actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        }
        return new Vector2((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
    }

    private static void bounds(Actor actor, float[] box) {
        if (actor instanceof Group && ((Group) actor).hasChildren()) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (child.isVisible()) {
                    bounds(child, box);
                }
            }
            return;
        }
        Vector2 from = aroundOrigin(actor) ? new Vector2(-actor.getWidth() / 2, -actor.getHeight() / 2) : new Vector2();
        for (int corner = 0; corner < 4; corner++) {
            Vector2 at = actor.localToStageCoordinates(new Vector2(from.x + corner % 2 * actor.getWidth(), from.y + corner / 2 * actor.getHeight()));
            box[0] = Math.min(box[0], at.x);
            box[1] = Math.min(box[1], at.y);
            box[2] = Math.max(box[2], at.x);
            box[3] = Math.max(box[3], at.y);
        }
    }

    /** Whether an actor shows around its origin, as it is hit there and not at its bounds' middle (an animation). */
    private static boolean aroundOrigin(Actor actor) {
        return actor.hit(actor.getWidth() / 2, actor.getHeight() / 2, false) == null && actor.hit(0, 0, false) != null;
    }

    private static String idName(View view) {
        try {
            return view.getId() > 0xFFFFFF ? view.getResources().getResourceEntryName(view.getId()) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static View find(View view, String name) {
        return find(view, name, false);
    }

    /**
     * The first shown view of that id, or with <id>#<n> the n-th of those the screen print lists;
     * with field, of the shown fields (EditText) of that id.
     */
    private static View find(View view, String name, boolean field) {
        int hash = name.indexOf('#');
        List<View> found = new ArrayList<>();
        find(view, hash < 0 ? name : name.substring(0, hash), field, hash >= 0, found);
        int n = hash < 0 ? 1 : Integer.parseInt(name.substring(hash + 1));
        return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
    }

    private static void find(View view, String name, boolean field, boolean listed, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (name.equals(idName(view)) && (!field || view instanceof EditText)
                && (!listed || view instanceof TextView || view.isClickable())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), name, field, listed, found);
            }
        }
    }

    /**
     * A swipe as a finger makes it: down, three moves and up, 20 ms of the device's clock apart,
     * from left to right across the lower tenth of the view, so touch listeners (a game's too)
     * see a fling.
     */
    private static void swipe(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() * 0.9f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + view.getWidth() * (0.2f + 0.15f * i), y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
            idle(20);
        }
    }

    /** A finger's tap at that point of the screen: down and up, dispatched to its window. */
    private static void tap(View root, int x, int y) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
            idle(50);
        }
    }

    /**
     * A tap: the view's click, or where it is not clickable, the click of the list item or of the
     * clickable view it is in; none on a disabled view or row, as under a finger.
     */
    private static void tap(View view) {
        View child = view;
        for (; !child.isClickable() && child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                if (!(list.getAdapter() instanceof ListAdapter) || ((ListAdapter) list.getAdapter()).isEnabled(position)) {
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                }
                return;
            }
        }
        if (child.isEnabled()) {
            child.performClick();
        }
    }
}
