package ru.syvilor.player;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void signedOutShowsSignIn() throws Exception {
        Tv tv = Tv.start();
        tv.untilText("Подключите экран по коду");
        System.err.println("SCREEN1\n" + tv.screen());
    }
}
