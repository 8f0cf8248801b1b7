/*
 * A plain launch of MainActivity loads the login page and starts Intro first, since the reset
 * leaves intro unfinished.
 */
package com.dortavio.jecheondelivery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {
    @Test
    public void launchedMainActivityLoadsTheLoginPageAndOpensIntro() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();

        assertEquals("https://www.food-order.example/login.user", shadowOf(MainActivity.mainWebView).getLastLoadedUrl());
        assertEquals(Intro.class.getName(), startedIntents().get(0).getComponent().getClassName());
    }
}
