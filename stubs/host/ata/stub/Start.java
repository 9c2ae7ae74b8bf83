package ata.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ata.core.ATAApplication;
import ata.helpfish.stub.HelpfishServer;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.badlogic.gdx.backends.android.GLDriver;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part of a device for the app under Robolectric. It starts the
 * stand-ins (GameServer on 8443, MediaServer on 80, HelpfishServer on 8089), launches the
 * manifest's launcher activity, runs the main looper, the services the app starts and the game's
 * GL frames until the screen settles, follows each activity the app starts, and for each screen
 * writes target/screens/NN-<Activity>.png and prints its visible text (id: text). A showing dialog
 * is the screen. Then it hands on the user's input, in order, settling and showing the screen
 * after each:
 *
 *   tap:<id name>          a tap on the first shown view of that resource id
 *   type:<id name>=<text>  text typed into that field
 *   swipe:<id name>        a quick swipe from left to right across the lower part of that view
 *   back                   the back key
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
    private int screens;
    private int starts;
    private static Toast shownToast;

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
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch != null ? launch : new Intent().setClassName(app, LAUNCHER), false);
        settle();
    }

    /**
     * Ends the app as a device ends its process: the activities from the top down, then its
     * services, and the workers the app keeps in a static field (the next process has new ones), so
     * nothing of it answers in the sandbox's next app.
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
        ATAApplication.WORKERS.shutdownNow();
        ATAApplication.WORKERS = Executors.newScheduledThreadPool(3);
    }

    /** Hands on one input of the user (tap:, type: or back), then settles. */
    public void input(String input) throws Exception {
        System.out.println("> " + input);
        Dialog dialog = dialog();
        View root = screen(dialog);
        if (input.equals("back")) {
            if (dialog != null) {
                dialog.onBackPressed();
            } else {
                top().onBackPressed();
            }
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
        } else if (input.startsWith("type:") && input.contains("=")) {
            View view = find(root, input.substring(5, input.indexOf('=')), true);
            if (view instanceof TextView) {
                view.requestFocus();
                ((TextView) view).setText(input.substring(input.indexOf('=') + 1));
            } else {
                System.out.println("(no such field shows)");
            }
        } else {
            System.out.println("(no such input: tap:<id>, type:<id>=<text>, swipe:<id> or back)");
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
        ServiceController<? extends Service> service = services.get(component.getClassName());
        if (service == null) {
            service = Robolectric.buildService(load(component.getClassName(), Service.class), intent).create();
            services.put(component.getClassName(), service);
        }
        service.withIntent(intent).startCommand(0, ++starts);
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
        System.out.println("== " + name + " (" + file + ")");
        System.out.print(text);
        // a toast shown since the last screen
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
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

    /** The first shown view of that id; with field, the first shown field (EditText) of that id. */
    private static View find(View view, String name, boolean field) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (name.equals(idName(view)) && (!field || view instanceof EditText)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name, field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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

    /**
     * A tap: the view's click, or where it is not clickable, the click of the list item or of the
     * clickable view it is in.
     */
    private static void tap(View view) {
        View child = view;
        for (; !child.isClickable() && child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        child.performClick();
    }
}
