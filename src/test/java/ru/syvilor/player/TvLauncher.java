package ru.syvilor.player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts MainActivity under Robolectric against the stand-in (tools/tv.sh) and plays the TV's
 * part: reads commands from standard input and prints the screen after each one; between
 * commands the app's time runs with real time, as on a TV.
 * Commands: a key name (DPAD_UP, DPAD_CENTER, BACK, MENU, PROG_RED, CHANNEL_UP…), long KEY,
 * text …, tap X Y (tap X Y 2: a double tap), swipe X1 Y1 X2 Y2, wait MS (app and real time in step),
 * pick FILE, shot FILE.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvLauncher {
    private static final String END = new String("конец ввода");

    @Test
    public void run() throws Exception {
        Tv tv = Tv.start();
        Tv.leaveTouchMode(tv.activity.getWindow().getDecorView());
        System.out.println("Стенд: " + Tv.server().base()
                + " (подтвердить вход: curl -X POST '" + Tv.server().base()
                + "/api/player/pair/confirm?code=КОД&login=syvilor')");
        tv.run(1500);
        print(tv);
        // Commands are read aside, so the app's time runs on with real time while none comes.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String next; (next = in.readLine()) != null; ) lines.add(next);
            } catch (IOException e) {
                System.out.println("! " + e.getMessage());
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = lines.poll()) != END; ) {
            if (line == null) {
                Tv.runReal(50);
                continue;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            try {
                switch (w[0]) {
                    case "wait": Tv.runReal(Long.parseLong(w[1])); break;
                    case "text": tv.type(line.substring(4).trim()); break;
                    case "tap":
                        tv.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 1);
                        break;
                    case "swipe":
                        tv.swipe(Float.parseFloat(w[1]), Float.parseFloat(w[2]),
                                Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                        break;
                    case "pick": tv.pick(new File(w[1]).getAbsoluteFile()); break;
                    case "shot": tv.shot(new File(w[1])); break;
                    case "long": tv.longKey(keyCode(w[1])); break;
                    default: tv.key(keyCode(w[0]));
                }
                tv.run(300);
            } catch (RuntimeException | AssertionError e) {
                System.out.println("! " + e.getMessage());
            }
            print(tv);
        }
    }

    private static int keyCode(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("Неизвестная кнопка " + name);
        return code;
    }

    private static void print(Tv tv) {
        System.out.println("──── экран ────");
        System.out.println(tv.screen());
        View focus = (Tv.dialogOpen() ? ShadowDialog.getLatestDialog().getWindow() : tv.activity.getWindow())
                .getDecorView().findFocus();
        if (focus != null) {
            System.out.println("[фокус] " + (focus instanceof TextView && ((TextView) focus).getText().length() > 0
                    ? ((TextView) focus).getText() : focus.getClass().getSimpleName()));
        }
        if (tv.activity.isInPictureInPictureMode()) System.out.println("[картинка в картинке]");
        if (tv.activity.isFinishing()) System.out.println("[приложение закрыто]");
        Intent started;
        while ((started = shadowOf(tv.activity).getNextStartedActivity()) != null) {
            System.out.println("[intent] " + started.getAction() + " " + started.getData() + " " + started.getType());
        }
        System.out.flush();
    }
}
