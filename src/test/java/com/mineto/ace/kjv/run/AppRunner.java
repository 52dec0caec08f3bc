/*
 * Drives the app as a scripted session. run reads the arguments, builds the start intent and its
 * extras, then for each step acts on the screen. After each step it lets the looper and worker
 * threads go quiet, follows the activities the app started or finished, and reports the result.
 * The stack list of ActivityControllers is a back stack kept by hand, and forResult links each
 * child started for a result to its caller so that finishTop can hand the result back. The
 * counters toasts, spoken, finished, lastFile and screen remember what has already been reported,
 * so each report prints only what is new.
 */
package com.mineto.ace.kjv.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Starts the app under Robolectric and drives it the way a person uses it on a phone: the
 * arguments of ./run (in target/run-args.txt, one a line) name the activity, its extras and the
 * steps; after each step the screen is printed to target/run-output.txt and drawn to
 * target/screens/NN.png. Only ./run starts it (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppRunner {
    /**
     * Back stack of activity controllers; the last element is the top activity, and the
     * controllers let the runner drive each lifecycle by hand.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Keyed by activity identity; each value is {caller Activity, Integer request code, request
     * Intent}, as read back by finishTop.
     */
    private final Map<Activity, Object[]> forResult = new IdentityHashMap<>();
    private Application app;
    private PrintStream out;
    private int screen;
    /**
     * Number of toasts already printed, compared with the shadow's running count.
     */
    private int toasts;
    /**
     * Index into the current engine's spoken-text list of the next utterance to print.
     */
    private int spoken;
    /**
     * Count of spoken texts already marked done by finishSpeech.
     */
    private int finished;
    /**
     * Highest MediaStore _ID already reported; each report queries only larger ids.
     */
    private long lastFile;
    /**
     * An intent for another app that was started for a result; the "result" step answers it and
     * clears it.
     */
    private Intent pendingOutside;
    private Activity pendingCaller;
    private int pendingRequest;
    /**
     * Root view of the widget made by the last "widget" step; it is searched for views and printed
     * along with the screen.
     */
    private View widget;
    /**
     * The speech engine that has already been given onInit, so that each new instance is started
     * exactly once.
     */
    private TextToSpeech engine;

    @Test
    public void run() throws Exception {
        List<String> args = new ArrayList<>(Files.readAllLines(Paths.get("target/run-args.txt"), StandardCharsets.UTF_8));
        // Blank lines are dropped, so they are neither taken as the start activity nor as steps.
        args.removeIf(String::isEmpty);
        new File("target/screens").mkdirs();
        out = new PrintStream(new FileOutputStream("target/run-output.txt"), true, "UTF-8");
        app = RuntimeEnvironment.getApplication();
        prepareDevice();
        int i = 0;
        Intent start;
        // The first argument names the activity when it is not a flag, has a dot and has no colon;
        // the colon check keeps a step such as "tap:a.b" from being taken as a class name.
        if (i < args.size() && !args.get(i).startsWith("--") && args.get(i).contains(".") && !args.get(i).contains(":")) {
            start = new Intent().setClassName(app, args.get(i++));
        } else {
            start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        // Reads "--extra" and "name=value" pairs while two lines remain; the split limit of 2
        // keeps any further '=' in the value.
        while (i + 1 < args.size() && args.get(i).equals("--extra")) {
            String[] pair = args.get(i + 1).split("=", 2);
            // Digits give an int extra, except for book keys ("key", "bookKey", ...), which are Strings.
            if (pair[1].matches("-?\\d+") && !pair[0].toLowerCase().endsWith("key")) {
                start.putExtra(pair[0], Integer.parseInt(pair[1]));
            } else {
                start.putExtra(pair[0], pair[1]);
            }
            i += 2;
        }
        launch(start, null, 0);
        // Follows before the first report, so an activity that starts another or finishes during
        // its creation is already replaced on the stack.
        follow();
        report("start " + start.getComponent().getClassName());
        // Every argument left after the start activity and its extras is a step, and each one is
        // reported right after it runs.
        for (; i < args.size(); i++) {
            step(args.get(i));
            report(args.get(i));
        }
    }

    /** The speech service is created when the app binds it and goes when the app unbinds it, as on a phone. */
    private void prepareDevice() {
        // Set before any activity starts, so the app's later bind of the speech service is served.
        System.setProperty("robolectric.bindRealServices", "true");
        // Makes language checks for Locale.US report the language as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TestDevice.sqliteMimeType();
    }

    /** A speech engine that the app created is ready once the looper has run, as a real engine reports later. */
    private void startSpeechEngine() {
        // Only an instance that has not been seen before is started; the spoken and finished
        // counters are reset because they index into this engine's own list.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && tts != engine) {
            engine = tts;
            spoken = 0;
            finished = 0;
            // Calls the app's init listener with SUCCESS by hand, since the shadow has no engine
            // that would report it.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Pauses and stops the current top first, as a phone does when another activity comes in
     * front.
     */
    private void launch(Intent intent, Activity caller, int requestCode) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller;
        try {
            // Loads the activity class named by the intent's component; an intent with a class
            // that cannot be found ends the run with IllegalArgumentException.
            controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No activity " + intent.getComponent(), e);
        }
        stack.add(controller);
        // setup runs create, start and resume before the caller link is stored, because forResult
        // is keyed by the instance that setup builds.
        controller.setup();
        if (caller != null) {
            forResult.put(controller.get(), new Object[]{caller, requestCode, intent});
        }
        settle();
    }

    /** Runs the main looper and waits for worker threads until the app is quiet. */
    private void settle() {
        // Gives up after 120 seconds even if the app never goes quiet.
        long end = System.currentTimeMillis() + 120_000;
        int quiet = 0;
        // Needs three idle rounds in a row; any busy round resets the count to zero.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Idleness is measured before the looper runs, so a round that still had queued work
            // counts as busy.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !workersBusy();
            shadowOf(Looper.getMainLooper()).idle();
            startSpeechEngine();
            quiet = idle ? quiet + 1 : 0;
            try {
                // Waits 30 ms after an idle round and 100 ms after a busy one; an interrupt ends
                // the wait early.
                Thread.sleep(idle ? 30 : 100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Guesses worker activity by thread name: a RUNNABLE thread whose name starts with "pool-",
     * "AsyncTask" or "Thread-" counts as busy, while a blocked or waiting one does not.
     */
    private static boolean workersBusy() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.getState() == Thread.State.RUNNABLE
                    && (name.startsWith("pool-") || name.startsWith("AsyncTask") || name.startsWith("Thread-"))) {
                return true;
            }
        }
        return false;
    }

    /** Follows the app: starts what it started, drops what it finished, hands results back. */
    private void follow() {
        // Signatures of intents already started during this call, so an intent seen again in a
        // later round is not started twice.
        List<String> seen = new ArrayList<>();
        // At most 20 rounds, so an app that keeps starting activities cannot loop forever.
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            // Finishing activities under the top are destroyed and lose their result link; only
            // the top is finished through finishTop, which hands its result back.
            for (int i = stack.size() - 2; i >= 0; i--) {
                if (stack.get(i).get().isFinishing()) {
                    forResult.remove(stack.get(i).get());
                    stack.remove(i).destroy();
                    changed = true;
                }
            }
            Activity top = top();
            if (top != null && top.isFinishing()) {
                finishTop();
                changed = true;
            }
            List<ShadowActivity.IntentForResult> forResults = new ArrayList<>();
            // Drains the top's for-result starts; adding each at index 0 reverses the order in
            // which the shadow hands them out.
            for (ShadowActivity.IntentForResult r; top() != null && (r = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                forResults.add(0, r);
            }
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            // A start for a result with a code of 0 or more is added when the app-wide list does
            // not already hold an equal intent, so it is launched once.
            for (ShadowActivity.IntentForResult r : forResults) {
                if (r.requestCode >= 0 && !contains(started, r.intent)) {
                    started.add(r.intent);
                }
            }
            // The caller is taken before any start in this round, so every start in the round is
            // linked to this same activity.
            Activity caller = top();
            for (Intent next : started) {
                String signature = next.toUri(0) + next.getExtras();
                if (seen.contains(signature)) {
                    continue;
                }
                seen.add(signature);
                int requestCode = -1;
                // When several for-result entries match, the last one's request code wins; -1
                // means a plain start with no caller.
                for (ShadowActivity.IntentForResult r : forResults) {
                    if (r.requestCode >= 0 && same(r.intent, next)) {
                        requestCode = r.requestCode;
                    }
                }
                start(next, requestCode >= 0 ? caller : null, requestCode);
                changed = true;
            }
            if (!changed) {
                return;
            }
            settle();
        }
    }

    /**
     * filterEquals ignores extras, so the extras are compared through their string forms as well.
     */
    private static boolean same(Intent a, Intent b) {
        return a.filterEquals(b) && String.valueOf(a.getExtras()).equals(String.valueOf(b.getExtras()));
    }

    private static boolean contains(List<Intent> intents, Intent intent) {
        for (Intent i : intents) {
            if (same(i, intent)) {
                return true;
            }
        }
        return false;
    }

    private void start(Intent intent, Activity caller, int requestCode) {
        ComponentName component = intent.getComponent();
        if (component != null && component.getPackageName().equals(app.getPackageName())) {
            // CLEAR_TOP searches the stack from the top for an activity of the same class and
            // destroys everything above it.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    Activity a = stack.get(i).get();
                    if (a.getClass().getName().equals(component.getClassName())) {
                        while (stack.size() - 1 > i) {
                            stack.remove(stack.size() - 1).pause().stop().destroy();
                        }
                        // With SINGLE_TOP as well, the existing instance receives the intent and
                        // is brought back, and nothing new is launched, so the caller and request
                        // code are not recorded.
                        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                            stack.get(i).newIntent(intent).restart().resume();
                            return;
                        }
                        // Without SINGLE_TOP the old instance is finished and a new one started.
                        stack.remove(i).pause().stop().destroy();
                        break;
                    }
                }
            }
            launch(intent, caller, requestCode);
        } else {
            // An intent with no component or with another package is only printed; a chooser is
            // unwrapped so the printed intent is the one it offers.
            Intent shown = intent;
            if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
                shown = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                out.println("  chooser: " + intent.getStringExtra(Intent.EXTRA_TITLE));
            }
            out.println("  intent sent outside: " + describe(shown));
            // Only a start for a result is remembered, so a later "result" step can answer it.
            if (caller != null) {
                pendingOutside = intent;
                pendingCaller = caller;
                pendingRequest = requestCode;
            }
        }
    }

    private void finishTop() {
        // The child is taken off the stack and destroyed before its result is read from its
        // shadow.
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Activity child = done.get();
        done.pause().stop().destroy();
        Object[] caller = forResult.remove(child);
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> back = stack.get(stack.size() - 1);
            // The result goes back only when the activity now on top is the recorded caller;
            // otherwise it is dropped.
            if (caller != null && caller[0] == back.get()) {
                shadowOf(back.get()).receiveResult((Intent) caller[2], shadowOf(child).getResultCode(),
                        shadowOf(child).getResultIntent());
            }
            // Brings the activity below back to the front; when the stack is now empty, nothing
            // resumes.
            back.restart().resume();
        }
    }

    /**
     * One-line description for the output: the action, then type, data and component when present,
     * then each extra, with String arrays joined by commas.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction());
        if (intent.getType() != null) {
            text.append(" type=").append(intent.getType());
        }
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getData());
        }
        if (intent.getComponent() != null) {
            text.append(" component=").append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append(" ").append(key).append("=")
                        .append(value instanceof String[] ? String.join(",", (String[]) value) : value);
            }
        }
        return text.toString();
    }

    private void step(String step) throws Exception {
        out.println();
        out.println("> " + step);
        // The verb is the text before the first colon and the argument is the rest; a step with no
        // colon is all verb with an empty argument, as in "back".
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity top = top();
        switch (verb) {
            case "tap":
                view(arg).performClick();
                break;
            case "long":
                view(arg).performLongClick();
                break;
            case "tap-text":
                tapText(arg);
                break;
            case "type": {
                String[] pair = arg.split("=", 2);
                ((EditText) (pair[0].isEmpty() ? firstEditText() : view(pair[0]))).setText(pair[1]);
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "row":
            case "longrow": {
                String[] pair = arg.split("=", 2);
                // "row:ID=N" clicks row N of the view ID; "longrow" long-presses it instead.
                row(view(pair[0]), Integer.parseInt(pair[1]), verb.equals("longrow"));
                break;
            }
            case "dialog":
                dialog(arg);
                break;
            case "swipe":
            case "pinch":
            case "seek":
                gesture(verb, arg);
                break;
            case "back": {
                // Back closes the top activity's dialog first, when one is shown, instead of the
                // activity.
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                } else {
                    top.onBackPressed();
                }
                break;
            }
            case "result":
                if (pendingOutside == null) {
                    throw new IllegalStateException("No outside request is waiting for a result");
                }
                // Answers the remembered outside request with RESULT_OK and the argument as data
                // URI, using the original request intent.
                shadowOf(pendingCaller).receiveResult(pendingOutside, Activity.RESULT_OK,
                        new Intent().setData(Uri.parse(arg)));
                pendingOutside = null;
                break;
            case "widget": {
                AppWidgetManager manager = AppWidgetManager.getInstance(app);
                Class<? extends AppWidgetProvider> provider = Class.forName(arg).asSubclass(AppWidgetProvider.class);
                // The widget layout is chosen by the provider's simple name, and is looked up at
                // run time as a layout resource.
                int layout = app.getResources().getIdentifier(
                        provider.getSimpleName().equals("DailyWidget") ? "mk11_a_widget" : "mk11_a_widget_white", "layout", app.getPackageName());
                int id = shadowOf(manager).createWidget(provider, layout);
                // Settles before reading the view, so the provider's update work has run.
                settle();
                widget = shadowOf(manager).getViewFor(id);
                break;
            }
            case "alarm": {
                AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
                ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
                if (alarm == null) {
                    throw new IllegalStateException("No alarm is scheduled");
                }
                // Fires the next scheduled alarm's PendingIntent and fails when no alarm is
                // scheduled.
                alarm.operation.send();
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown step " + step);
        }
        // After each step the runner settles, completes speech, advances the main looper clock by
        // two seconds so delayed posts run, settles again, and follows any activity changes.
        settle();
        finishSpeech();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
        follow();
    }

    /** The speech engine finishes what it was asked to say, as a real engine would. */
    private void finishSpeech() {
        // Runs only when a progress listener is set and more text was spoken since the last call,
        // and then reports done once with the id "utterance".
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && shadowOf(tts).getUtteranceProgressListener() != null
                && shadowOf(tts).getSpokenTextList().size() > finished) {
            finished = shadowOf(tts).getSpokenTextList().size();
            shadowOf(tts).getUtteranceProgressListener().onDone("utterance");
        }
    }

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // getIdentifier returns 0 when a name is unknown, so an app id is tried first and a
        // platform id such as "list" second.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The newest dialog that the top activity shows, or null. */
    private Dialog dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog back.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Context context = dialog.getContext();
            // Unwraps ContextWrappers until an Activity is reached, so a dialog created with a
            // themed wrapper context is still matched to its activity.
            while (context instanceof ContextWrapper && !(context instanceof Activity)) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // Only a dialog that is showing and belongs to the current top activity counts.
            if (dialog.isShowing() && context == top()) {
                return dialog;
            }
        }
        return null;
    }

    private List<View> roots() {
        // The order is dialog, then activity, then widget, so that a view in a dialog wins over
        // one with the same id underneath.
        List<View> roots = new ArrayList<>();
        Dialog dialog = dialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        if (widget != null) {
            roots.add(widget);
        }
        return roots;
    }

    /** The first text field on screen, for a field that has no id. */
    private View firstEditText() {
        for (View root : roots()) {
            View found = TestDevice.find(root, EditText.class);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No text field on screen");
    }

    private View view(String name) {
        int id = idOf(name);
        for (View root : roots()) {
            View found = root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("No view " + name + " on screen");
    }

    private void tapText(String text) {
        for (View root : roots()) {
            View found = findText(root, text);
            if (found != null) {
                View v = found;
                // Climbs from the text to its nearest clickable ancestor, but stops at a direct
                // child of an AdapterView, which is a list row.
                while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView) && !v.isClickable()) {
                    v = (View) v.getParent();
                }
                // A row with no click listener of its own is clicked through the AdapterView's
                // item click, with its position and item id.
                if (v.getParent() instanceof AdapterView && !v.hasOnClickListeners()) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                } else {
                    v.performClick();
                }
                return;
            }
        }
        throw new IllegalArgumentException("No view shows " + text);
    }

    /**
     * Depth-first search for a visible TextView whose trimmed text equals the text, ignoring case;
     * hidden subtrees are skipped.
     */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void row(View list, int position, boolean longPress) {
        if (list instanceof Spinner) {
            ((Spinner) list).setSelection(position);
        } else if (list instanceof ListView) {
            ListView listView = (ListView) list;
            // Selects the row and lays the list out so that its child views exist; the child index
            // is relative to the first visible position.
            listView.setSelection(position);
            layout(listView);
            View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
            if (row == null) {
                // When the row has no child view, a detached view is built from the adapter.
                row = listView.getAdapter().getView(position, null, listView);
            }
            long id = listView.getAdapter().getItemId(position);
            if (longPress) {
                // A long press goes to the list's item long-click listener when one is set, and to
                // the row view otherwise.
                if (listView.getOnItemLongClickListener() != null) {
                    listView.getOnItemLongClickListener().onItemLongClick(listView, row, position, id);
                } else {
                    row.performLongClick();
                }
            } else {
                listView.performItemClick(row, position, id);
            }
        } else {
            RecyclerView recycler = (RecyclerView) list;
            // Scrolls and lays out first, so that a view holder exists for the position.
            recycler.scrollToPosition(position);
            layout(recycler);
            View row = recycler.findViewHolderForAdapterPosition(position).itemView;
            if (longPress) {
                row.performLongClick();
            } else {
                row.performClick();
            }
        }
    }

    private void layout(View view) {
        // Runs pending posts, then measures and lays out the root at its current size, so the
        // layout reflects the latest changes.
        shadowOf(Looper.getMainLooper()).idle();
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
    }

    private void menu(String name) throws Exception {
        int id = idOf(name);
        Activity top = top();
        // The first match wins: an item of an open action mode, then a visible view with that id,
        // as in an action bar button, then the options menu.
        Menu modeMenu = TestDevice.actionModeMenu(top);
        if (modeMenu != null && modeMenu.findItem(id) != null) {
            ((MenuBuilder) modeMenu).performItemAction(modeMenu.findItem(id), 0);
            return;
        }
        View shown = top.getWindow().getDecorView().findViewById(id);
        if (shown != null && shown.isShown()) {
            shown.performClick();
            return;
        }
        MenuItem item = optionsMenu(top).findItem(id);
        // The up button is not part of the options menu, so "home" is sent as android.R.id.home.
        if (item == null && name.equals("home")) {
            shadowOf(top).clickMenuItem(android.R.id.home);
            return;
        }
        if (item == null) {
            throw new IllegalArgumentException("No menu item " + name);
        }
        top.onOptionsItemSelected(item);
    }

    private static Menu optionsMenu(Activity activity) {
        // Builds a new menu through the activity's own create and prepare callbacks on every call,
        // so the items and their visibility match the current state.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void dialog(String text) {
        // An open popup menu is tried first; after a click it is dismissed and cleared, so later
        // steps and reports no longer see it.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null) {
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(text)) {
                    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                    popup.dismiss();
                    ShadowPopupMenu.setLatestPopupMenu(null);
                    return;
                }
            }
        }
        Dialog dialog = dialog();
        if (dialog == null) {
            throw new IllegalStateException("No dialog on screen");
        }
        View root = dialog.getWindow().getDecorView();
        ListView list = (ListView) TestDevice.find(root, ListView.class);
        if (list != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                List<String> shown = new ArrayList<>();
                collectTexts(row, shown);
                // A list row matches when its adapter item or any text it shows equals the text,
                // ignoring case.
                if (String.valueOf(list.getAdapter().getItem(i)).trim().equalsIgnoreCase(text)
                        || shown.stream().anyMatch(text::equalsIgnoreCase)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    return;
                }
            }
        }
        // Otherwise the first visible Button with that text is clicked, and failing that any
        // visible view showing the text.
        View button = TestDevice.find(root, v -> v instanceof Button && v.isShown()
                && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text));
        if (button == null) {
            button = findText(root, text);
        }
        if (button == null) {
            throw new IllegalArgumentException("The dialog has no " + text);
        }
        button.performClick();
    }

    /**
     * A finger on the view as a person moves it, through the view's own touch handling:
     * swipe:ID=left|right flings across it, pinch:ID=out|in spreads or closes two fingers,
     * seek:ID=N drags a SeekBar to N.
     */
    private void gesture(String verb, String arg) {
        String[] pair = arg.split("=", 2);
        View view = view(pair[0]);
        float w = view.getWidth();
        float h = view.getHeight();
        if (verb.equals("swipe")) {
            // A left swipe goes from 80% of the width to 20% (w - from), and a right swipe goes
            // the other way, both along the middle row of the view.
            float from = pair[1].equals("left") ? 0.8f * w : 0.2f * w;
            touch(view, new float[][]{{from, h / 2}}, new float[][]{{w - from, h / 2}}, 6);
        } else if (verb.equals("pinch")) {
            // The two fingers start and end 60 or 90 pixels either side of the centre: "out"
            // spreads them from 60 to 90 and "in" closes them from 90 to 60.
            float near = 60;
            float far = 90;
            float start = pair[1].equals("out") ? near : far;
            float end = pair[1].equals("out") ? far : near;
            touch(view, new float[][]{{w / 2 - start, h / 2}, {w / 2 + start, h / 2}},
                    new float[][]{{w / 2 - end, h / 2}, {w / 2 + end, h / 2}}, 6);
        } else {
            SeekBar bar = (SeekBar) view;
            float left = bar.getPaddingLeft();
            // Maps the value across the padded track; for example, width 300, padding 20 on each
            // side, min 0, max 100 and value 50 give x = 20 + 260 * 50 / 100 = 150.
            float x = left + (w - left - bar.getPaddingRight()) * (Integer.parseInt(pair[1]) - bar.getMin())
                    / (bar.getMax() - bar.getMin());
            // With 0 steps the finger goes down and up at the same point, with no moves in
            // between.
            touch(view, new float[][]{{x, h / 2}}, new float[][]{{x, h / 2}}, 0);
        }
    }

    /** Puts the pointers down at from, moves them to to in steps 10 ms apart, and lifts them. */
    private static void touch(View view, float[][] from, float[][] to, int steps) {
        long down = android.os.SystemClock.uptimeMillis();
        int fingers = from.length;
        // The first finger goes down alone; a second finger is then added as pointer index 1, with
        // the index shifted into the action.
        view.dispatchTouchEvent(motion(down, 0, MotionEvent.ACTION_DOWN, from, 1));
        if (fingers > 1) {
            view.dispatchTouchEvent(motion(down, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), from, 2));
        }
        float[][] at = from;
        for (int step = 1; step <= steps; step++) {
            at = new float[fingers][2];
            for (int f = 0; f < fingers; f++) {
                for (int c = 0; c < 2; c++) {
                    // Places each pointer a share step / steps of the way from its start to its
                    // end.
                    at[f][c] = from[f][c] + (to[f][c] - from[f][c]) * step / steps;
                }
            }
            view.dispatchTouchEvent(motion(down, step * 10, MotionEvent.ACTION_MOVE, at, fingers));
        }
        if (fingers > 1) {
            // The second finger lifts 5 ms before the first, and the final up event carries only
            // the first finger at its end point.
            view.dispatchTouchEvent(motion(down, steps * 10 + 5, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), to, 2));
        }
        view.dispatchTouchEvent(motion(down, steps * 10 + 10, MotionEvent.ACTION_UP, to, 1));
    }

    private static MotionEvent motion(long down, long after, int action, float[][] points, int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Each pointer's id is its index; pressure and size are 1, and the event comes from a
        // touchscreen with its time set to down plus after.
        return MotionEvent.obtain(down, down + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void report(String step) throws Exception {
        Activity top = top();
        if (top == null) {
            out.println("top: (no activity)");
        } else {
            // The action bar title and subtitle are preferred when the activity has a support
            // action bar; otherwise the activity's own title is used.
            CharSequence title = top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                    ? ((AppCompatActivity) top).getSupportActionBar().getTitle() : top.getTitle();
            out.println("top: " + top.getClass().getName() + "  title: " + title
                    + (top instanceof AppCompatActivity && ((AppCompatActivity) top).getSupportActionBar() != null
                    && ((AppCompatActivity) top).getSupportActionBar().getSubtitle() != null
                    ? "  subtitle: " + ((AppCompatActivity) top).getSupportActionBar().getSubtitle() : ""));
            List<String> texts = new ArrayList<>();
            collectTexts(top.getWindow().getDecorView(), texts);
            out.println("screen: " + String.join(" | ", texts));
            StringBuilder items = new StringBuilder();
            Menu menu = optionsMenu(top);
            for (int i = 0; i < menu.size(); i++) {
                // Only visible options menu items are listed; all items of an open action mode are
                // listed.
                if (menu.getItem(i).isVisible()) {
                    items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
                }
            }
            out.println("menu: " + items);
            Menu modeMenu = TestDevice.actionModeMenu(top);
            if (modeMenu != null) {
                StringBuilder modeItems = new StringBuilder();
                for (int i = 0; i < modeMenu.size(); i++) {
                    modeItems.append(i > 0 ? ", " : "").append(modeMenu.getItem(i).getTitle());
                }
                out.println("action mode: " + modeItems);
            }
        }
        // When several toasts were shown since the last report, only the latest one's text is
        // printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(dialog.getWindow().getDecorView(), texts);
            out.println("dialog: " + String.join(" | ", texts));
        }
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        if (popup != null) {
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < popup.getMenu().size(); i++) {
                items.append(i > 0 ? ", " : "").append(popup.getMenu().getItem(i).getTitle());
            }
            out.println("popup menu: " + items);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts != null && shadowOf(tts).getSpokenTextList().size() > spoken) {
            List<String> said = shadowOf(tts).getSpokenTextList();
            // Reads the engine's private mParams field for the rate and pitch it was given; they
            // are divided by 100, so the default of 100 prints as 1.0.
            Field params = TextToSpeech.class.getDeclaredField("mParams");
            params.setAccessible(true);
            Bundle given = (Bundle) params.get(tts);
            for (; spoken < said.size(); spoken++) {
                out.println("speech engine says: " + said.get(spoken) + "  (rate " + given.getInt("rate", 100) / 100f
                        + ", pitch " + given.getInt("pitch", 100) / 100f + ")");
            }
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Every scheduled alarm is printed in each report, not just new ones, with the class its
        // intent targets.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            out.println("alarm: " + format.format(new Date(alarm.triggerAtTime)) + " -> "
                    + (target == null || target.getComponent() == null ? target : target.getComponent().getClassName()));
        }
        // Asks MediaStore for files with ids above lastFile in id order, so each saved file is
        // printed once.
        try (Cursor files = app.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME},
                MediaStore.MediaColumns._ID + " > ?", new String[]{String.valueOf(lastFile)}, MediaStore.MediaColumns._ID)) {
            while (files != null && files.moveToNext()) {
                lastFile = files.getLong(0);
                out.println("file saved: " + MediaStore.Files.getContentUri("external", lastFile) + " "
                        + files.getString(1).replaceAll("/?$", "/") + files.getString(2));
            }
        }
        if (widget != null) {
            List<String> texts = new ArrayList<>();
            collectTexts(widget, texts);
            out.println("widget: " + String.join(" | ", texts));
        }
        if (top != null) {
            View root = top.getWindow().getDecorView();
            // A screenshot is only drawn once the window has been laid out with a size.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                root.draw(canvas);
                if (dialog != null) {
                    View shown = dialog.getWindow().getDecorView();
                    // A shown dialog is drawn centred over the screen after a dark, partly
                    // transparent dimming layer.
                    canvas.drawColor(0x99000000);
                    canvas.translate((root.getWidth() - shown.getWidth()) / 2f, (root.getHeight() - shown.getHeight()) / 2f);
                    shown.draw(canvas);
                }
                // Screens are numbered from 00 in report order.
                File png = new File(String.format("target/screens/%02d.png", screen++));
                try (FileOutputStream file = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
                }
                out.println("png: " + png.getPath());
            }
        }
    }

    /**
     * Collects the trimmed, non-empty texts of visible TextViews in depth-first order, with
     * newlines turned into spaces; hidden subtrees are skipped whole.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
