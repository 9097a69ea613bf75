/*
 * Robolectric tests of the three ways the app is entered: the launcher intent, an intent carrying
 * room, call and acc extras, and the boot broadcast. Each test checks the URL the activity last
 * handed to its WebView, or the service start that the application shadow recorded.
 */
package com.velsatia.ttalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's start, as the launcher, a notification and the boot broadcast reach it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The shadow records loadUrl calls without fetching anything, so this is exactly the URL that
     * load built.
     */
    String url(MainActivity a) { return shadowOf((WebView) a.web).getLastLoadedUrl(); }

    @Test public void launcherOpensTheWebAppAndStartsTheService() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.velsatia.ttalk");
        // setup runs create, start and resume, so onResume has already set appVisible by the time
        // of the assertions.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        assertEquals(TalkService.SERVER + "/talk/", url(c.get()));
        assertTrue(c.get().web.getSettings().getJavaScriptEnabled());
        // The service is only recorded as started, not run, so no server is needed here.
        assertEquals(TalkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(TalkService.appVisible);
        // Pausing runs onPause, which clears the flag.
        c.pause();
        assertFalse(TalkService.appVisible);
    }

    @Test public void notificationOpensItsRoomAndCall() {
        Intent ring = new Intent(app, MainActivity.class).putExtra("room", "가족 방").putExtra("call", 7L).putExtra("acc", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, ring).setup();
        // The room name is percent-encoded as UTF-8 with its space as '+'. Then call 7, being
        // above 0, and acc true each add a parameter.
        assertEquals(TalkService.SERVER + "/talk/?room=%EA%B0%80%EC%A1%B1+%EB%B0%A9&call=7&acc=1", url(c.get()));
        // A new intent with only a room reloads the page with just that room, because the earlier
        // call and acc extras do not carry over.
        c.newIntent(new Intent(app, MainActivity.class).putExtra("room", "r2"));
        assertEquals(TalkService.SERVER + "/talk/?room=r2", url(c.get()));
    }

    @Test public void bootStartsTheService() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The system hands the broadcast to each receiver that the manifest declares for it.
        for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(boot, 0))
            ((BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, boot);
        // Passes only if some declared receiver started TalkService. With none declared, the loop
        // does nothing, the next started service is null, and this line fails.
        assertEquals(TalkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
