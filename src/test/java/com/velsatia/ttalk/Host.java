/*
 * run works in steps of about 200 ms. Each step, deliver passes recorded service starts to one
 * TalkService controller and recorded activity starts to the one activity as new intents. The
 * active notifications are then compared with the previous step by a tag:id key, any new lines in
 * the taps file become taps, and the main looper is idled. tap and lines are static so ServiceTest
 * reuses them to fire card actions and read conversation lines.
 */
package com.velsatia.ttalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Not a test: runs the app in Robolectric, its host here, against the talk server at ttalk.server (README),
 * doing the host's part and no more. It logs in as ttalk.user (the cookie the web app's login leaves), opens
 * the app from the launcher and goes to the home screen, hands each service start to TalkService, keeps the
 * main looper running and prints each card posted or removed, for ttalk.seconds. A line "KEY N [text]"
 * appended to target/taps taps action N of card KEY (0: the card itself), with text typed into its reply box.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both controllers are made once, and every later intent goes to these same instances.
     */
    ActivityController<MainActivity> act;
    ServiceController<TalkService> svc;

    @Test public void run() throws Exception {
        // Set before the activity and service start, so the service's first poll already carries
        // the session. ServiceTest shows polling pausing without it.
        CookieManager.getInstance().setCookie(TalkService.SERVER, "u=" + System.getProperty("ttalk.user", "me"));
        act = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        System.out.println("open " + shadowOf(act.get().web).getLastLoadedUrl());
        act.pause().stop(); // home screen: from now on the service posts cards
        shadowOf(app).clearNextStartedActivities(); // the permission request
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        File taps = new File("target/taps");
        // Recreated empty so taps left from an earlier run are not replayed.
        taps.delete();
        taps.createNewFile();
        Map<String, StatusBarNotification> shown = new HashMap<>();
        // ttalk.seconds defaults to 300, so a run lasts five minutes unless set.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("ttalk.seconds", 300);
        try (BufferedReader in = new BufferedReader(new FileReader(taps))) {
            while (System.currentTimeMillis() < end) {
                deliver();
                Map<String, StatusBarNotification> now = new HashMap<>();
                for (StatusBarNotification s : nm.getActiveNotifications()) {
                    // For example, a card tagged r1 with id 5 gets the key "r1:5", while an
                    // untagged card with id 1 gets just "1".
                    String key = (s.getTag() == null ? "" : s.getTag() + ":") + s.getId();
                    now.put(key, s);
                    StatusBarNotification was = shown.get(key);
                    // A card is printed again when its key now maps to a different Notification
                    // instance than in the previous step.
                    if (was == null || was.getNotification() != s.getNotification()) System.out.println("+ " + key + " " + describe(s.getNotification()));
                }
                // Keys present in the previous step but gone now are printed with a minus.
                for (String key : shown.keySet()) if (!now.containsKey(key)) System.out.println("- " + key);
                shown = now;
                // At the current end of the file readLine gives null, and a later step picks up
                // lines appended since, so each tap line is handled once.
                for (String l; (l = in.readLine()) != null; ) {
                    // A limit of 3 keeps spaces inside the typed text. For example, "r1:5 1 on my
                    // way" gives key r1:5, action 1 and text "on my way".
                    String[] w = l.trim().split(" ", 3);
                    StatusBarNotification s = shown.get(w[0]);
                    // An unknown key, or a line with no action number, is reported and skipped.
                    if (s == null || w.length < 2) { System.out.println("? no card " + l); continue; }
                    tap(app, s.getNotification(), Integer.parseInt(w[1]), w.length > 2 ? w[2] : null);
                }
                // Runs whatever the service and the taps queued on the main looper before the next
                // comparison.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(200);
            }
        }
    }

    /** What the system does with the intents the app starts. */
    void deliver() {
        // The first start both creates the service and delivers the intent. Later starts reuse it,
        // so onCreate runs only once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (svc == null) svc = Robolectric.buildService(TalkService.class, i).create();
            svc.withIntent(i).startCommand(0, 0);
        }
        // An activity start, such as a card's content intent, reaches the existing activity
        // through onNewIntent, and the page it then loads is printed.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            act.newIntent(i);
            System.out.println("open " + shadowOf(act.get().web).getLastLoadedUrl());
        }
    }

    /** What the system does when the user taps action N of a card (0: the card itself). */
    static void tap(Application app, Notification n, int action, String typed) throws Exception {
        Intent fill = new Intent();
        // Action 0 fires the card's own content intent with an empty fill-in intent.
        if (action == 0) { n.contentIntent.send(app, 0, fill); return; }
        // Actions are numbered from 1, so action 1 is actions[0].
        Notification.Action a = n.actions[action - 1];
        // Typed text is dropped for an action without remote inputs. Otherwise it is stored under
        // the result key "reply", so it only reaches an input whose key is "reply".
        if (typed != null && a.getRemoteInputs() != null) {
            Bundle b = new Bundle();
            b.putCharSequence("reply", typed);
            RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, b);
        }
        a.actionIntent.send(app, 0, fill);
    }

    static String describe(Notification n) {
        Bundle x = n.extras;
        // Conversation cards show their message lines joined by " / ". Other cards show
        // EXTRA_TEXT, printed as "null" when absent.
        List<String> text = x.containsKey(Notification.EXTRA_MESSAGES) ? lines(n) : List.of(String.valueOf(x.get(Notification.EXTRA_TEXT)));
        List<String> actions = new ArrayList<>();
        // Each action is listed with the same 1-based number that tap takes.
        for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.add((i + 1) + " " + n.actions[i].title);
        Object title = x.get(x.containsKey(Notification.EXTRA_CONVERSATION_TITLE) ? Notification.EXTRA_CONVERSATION_TITLE : Notification.EXTRA_TITLE);
        // For example: "[msg2] bo — hello / hi [1 title1, 2 title2]".
        return "[" + n.getChannelId() + "] " + title + " — " + String.join(" / ", text) + " " + actions;
    }

    /** A conversation card's lines. */
    static List<String> lines(Notification n) {
        List<String> l = new ArrayList<>();
        // Each message is a Bundle that keeps its text under "text", which is how
        // Notification.MessagingStyle stores messages in the extras.
        for (Parcelable p : n.extras.getParcelableArray(Notification.EXTRA_MESSAGES, Parcelable.class)) l.add(String.valueOf(((Bundle) p).getCharSequence("text")));
        return l;
    }
}
