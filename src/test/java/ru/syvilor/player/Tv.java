package ru.syvilor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIn;

/** Does the TV's part for tests and the launcher: starts the app against the stand-in, presses keys, reads the screen. */
final class Tv {
    private static StandIn server;

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    static synchronized StandIn server() {
        try {
            if (server == null) server = StandIn.start(Paths.get("stubs"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server;
    }

    static PlayerPrefs prefs() throws IOException {
        PlayerPrefs prefs = new PlayerPrefs(RuntimeEnvironment.getApplication());
        prefs.setServerUrl(server().base());
        return prefs;
    }

    /** Starts MainActivity with the server URL pointing at the stand-in. */
    static Tv start() throws IOException {
        prefs();
        return new Tv(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private Tv(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts signed in to the stand-in as syvilor. */
    static Tv startSignedIn() throws IOException {
        prefs().setToken(server().signIn("syvilor"));
        prefs().setUsername("syvilor");
        return start();
    }

    /** Saves the playlist as slot 1 and makes it the active source. */
    static void usePlaylist(PlaylistSlot slot) {
        PlaylistStore store = new PlaylistStore(RuntimeEnvironment.getApplication());
        slot.id = 1;
        store.save(slot);
        store.setActiveSlot(1);
    }

    /** Lets simulated and real time run, so network work and playback go on. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 20) idleStep(20);
    }

    /** Lets {@code ms} of real time pass, the app's clock in step with it. */
    static void runReal(long ms) {
        long start = System.nanoTime();
        for (long passed = 0; passed < ms; ) {
            long now = Math.min(ms, (System.nanoTime() - start) / 1_000_000L);
            idleStep(now - passed);
            passed = now;
        }
    }

    /** Runs until the condition holds; fails after 15 s of real time. */
    static void until(String what, BooleanSupplier condition) {
        wait(what, 15_000, condition);
    }

    void until(String what, long timeoutMs, BooleanSupplier condition) {
        try {
            wait(what, timeoutMs, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "\n" + screen());
        }
    }

    private static void wait(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("Не дождались: " + what);
            idleStep(20);
        }
    }

    void untilText(String text) {
        until("«" + text + "» на экране", 15_000, () -> screen().contains(text));
    }

    private static void idleStep(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A remote key, through the window as the TV delivers it (focus moves on unhandled arrows). */
    void key(int keyCode) {
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        send(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        run(100);
    }

    void longKey(int keyCode) {
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        send(new KeyEvent(now, now + 600, KeyEvent.ACTION_DOWN, keyCode, 1, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, KeyEvent.FLAG_LONG_PRESS));
        send(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, keyCode, 0));
        run(100);
    }

    /** What the window does with a key: the app first, then arrows the app left move the focus. */
    private void send(KeyEvent event) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = dialogOpen() ? ShadowDialog.getLatestDialog() : null;
        leaveTouchMode((dialog != null ? dialog.getWindow() : activity.getWindow()).getDecorView());
        boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : activity.dispatchKeyEvent(event);
        int direction = direction(event.getKeyCode());
        if (handled || direction == 0 || event.getAction() != KeyEvent.ACTION_DOWN) return;
        View decor = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        View focused = decor.findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (focused == null) decor.requestFocus(direction);
        else if (next != null) next.requestFocus(direction);
    }

    /** A TV window is never in touch mode, so every focusable view can take the focus. */
    static void leaveTouchMode(View decor) {
        if (!decor.isInTouchMode()) return;
        decor.getViewRootImpl().touchModeChanged(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int direction(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** Types into the focused field of the activity or of the open dialog. */
    void type(String text) {
        View focus = (dialogOpen() ? ShadowDialog.getLatestDialog().getWindow() : activity.getWindow())
                .getDecorView().findFocus();
        if (!(focus instanceof EditText)) throw new AssertionError("Нет поля ввода в фокусе");
        ((EditText) focus).setText(text);
        run(100);
    }

    /** Taps {@code count} times at one point, each within the double-tap time of the one before. */
    void tap(float x, float y, int count) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++) {
            long down = t + i * 120;
            touch(down, down, MotionEvent.ACTION_DOWN, x, y);
            touch(down, down + 40, MotionEvent.ACTION_UP, x, y);
        }
        run(400);
    }

    void swipe(float x1, float y1, float x2, float y2) {
        long down = SystemClock.uptimeMillis();
        touch(down, down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(down, down + i * 16, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(down, down + 200, MotionEvent.ACTION_UP, x2, y2);
        run(100);
    }

    private void touch(long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Answers the pending document picker with a file (null cancels it). */
    void pick(File file) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) throw new AssertionError("Выбор файла не открыт");
        Intent data = file == null ? null : new Intent().setData(Uri.fromFile(file));
        shadowOf(activity).receiveResult(request.intent, file == null ? 0 : -1, data);
        run(200);
    }

    void shot(File png) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The first shown view of the type, depth first. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    <T extends View> T find(Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    /** The stand-in's M3U, by link, as the active playlist. */
    static void useM3uPlaylist() {
        PlaylistSlot slot = new PlaylistSlot();
        slot.url = server().base() + "/playlist.m3u";
        usePlaylist(slot);
    }

    /** Clicks the shown control whose text contains {@code text}: a button, a row or a list item. */
    void click(String text) {
        View root = dialogOpen() ? ShadowDialog.getLatestDialog().getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        List<TextView> labels = new ArrayList<>();
        findTexts(root, text, labels);
        if (labels.isEmpty()) throw new AssertionError("Нет на экране: " + text + "\n" + screen());
        // The label closest to something clickable is the control; a heading with the same text is not.
        TextView label = labels.get(0);
        for (TextView candidate : labels) if (depth(candidate) < depth(label)) label = candidate;
        for (View v = label; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        run(200);
    }

    private static void findTexts(View view, String text, List<TextView> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) findTexts(group.getChildAt(i), text, out);
        }
    }

    private static int depth(View view) {
        int depth = 0;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null, depth++) {
            if (v.isClickable() || v.getParent() instanceof AdapterView) return depth;
        }
        return Integer.MAX_VALUE;
    }

    /** The shown input whose hint contains {@code hint}. */
    EditText field(String hint) {
        EditText field = findField(activity.getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("Нет поля: " + hint);
        return field;
    }

    private static EditText findField(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findField(group.getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app's playback journal (PlaybackDiagnostics). */
    String journal() {
        try {
            File log = new File(activity.getFilesDir(), "diagnostics/playback.log");
            return log.exists() ? new String(java.nio.file.Files.readAllBytes(log.toPath())) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void untilJournal(String text) {
        until("«" + text + "» в журнале", 20_000, () -> journal().contains(text));
    }

    static boolean dialogOpen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** Texts shown: the activity's, an open dialog's and the last toast. */
    String screen() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        if (dialogOpen()) {
            out.add("[диалог]");
            collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) out.add("[toast] " + toast);
        return String.join("\n", out);
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
