/*
 * Drives the app's start path under Robolectric. Backend.start launches the server and stores the
 * seeded token, and the test checks that the application supplies its image loader and services.
 * SplashActivity, built with the package's launcher intent, must start IHealthActivity and finish.
 * That screen must then hold the static INSTANCE from setup until destroy.
 */
package cn.raldaren.controller;

import android.content.Intent;

import cn.raldaren.Backend;
import cn.raldaren.application.IHealthApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher opens the main screen, which holds INSTANCE while it lives. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainScreen() {
        IHealthApplication application = (IHealthApplication) RuntimeEnvironment.getApplication();
        // Must run before any screen is built: it starts the server on the port the clients
        // default to and writes the token that screens and services read.
        Backend.start(application);
        assertNotNull(application.getImageLoaderManager());
        assertNotNull(application.getCircleService(application));
        assertNotNull(application.getUserService(application));

        Intent launcher = application.getPackageManager()
                .getLaunchIntentForPackage(application.getPackageName());
        // setup() runs the whole lifecycle up to resume, so the splash has already queued its next
        // screen; the shadow records the intent instead of launching it.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertEquals(IHealthActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the exact intent the splash started, so the main screen gets the same extras
        // a real launch would.
        ActivityController<IHealthActivity> main = Robolectric.buildActivity(IHealthActivity.class, opened).setup();
        assertSame(main.get(), IHealthActivity.INSTANCE);
        System.out.println("Opened screen: " + opened.getComponent().getClassName());
        // INSTANCE is expected to be cleared when the screen is destroyed, not just when it
        // finishes; the assertion below checks exactly that.
        main.destroy();
        assertNull(IHealthActivity.INSTANCE);
    }
}
