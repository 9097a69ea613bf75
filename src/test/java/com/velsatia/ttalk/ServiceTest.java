/*
 * Integration tests of TalkService under Robolectric, against a talk server process started for
 * each test from stubs/TalkServer.java on the port in TalkService.SERVER. create starts the
 * service and returns once the server has logged the service's first poll as me. Tests then act as
 * other members through as() and wait with until(), which idles the main looper, for the cards the
 * service posts. The server prints one line per request, such as "me {a=wait, after=0, cseen=0}",
 * and these lines collect in log so tests can assert what the service sent. tap fires a card
 * action the way Host does and passes the resulting service intent to the same controller.
 */
package com.velsatia.ttalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * TalkService as the app starts it, against stubs/TalkServer.java started on the port of
 * ttalk.server. The user on the phone is "me"; "bo" and "cy" are other members, doing what curl does in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Written by the thread draining the server output and read by the test thread, so it needs a
     * concurrent list.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    Process server;
    ServiceController<TalkService> svc;

    @Before public void startServer() throws Exception {
        // Takes the text after the last colon, so SERVER must end with an explicit port.
        String port = TalkService.SERVER.substring(TalkService.SERVER.lastIndexOf(':') + 1);
        // Runs the single-file source with the same JDK's java launcher. Merging stderr means
        // server errors also land in log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TalkServer.java", port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String first;
        // Skips output until the listening line. If the process exits first, readLine gives null
        // and the assertion fails, instead of later requests hitting a closed port.
        do first = out.readLine(); while (first != null && !first.startsWith("talk server on")); // once it listens
        assertNotNull(first);
        // Drains the rest of the output for the whole test, which also keeps the pipe from filling
        // and blocking the server.
        new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) log.add(l); } catch (Exception e) {} }).start();
        // The flag is static and outlives each test, and some tests set it to true, so it is reset
        // here.
        TalkService.appVisible = false;
        CookieManager.getInstance().setCookie(TalkService.SERVER, "u=me"); // as the web app's login leaves it
    }

    @After public void stop() throws Exception {
        // The service is destroyed before the server, so it is not left polling a dead port
        // between tests.
        if (svc != null) svc.destroy();
        server.destroy();
        server.waitFor();
    }

    TalkService create() {
        svc = Robolectric.buildService(TalkService.class).create();
        // Waiting for the first wait logged as me also matters for calls: the server rings only
        // users that have already made a request.
        until(() -> logged("me {a=wait"));
        return svc.get();
    }

    /** Another member's request; answers the body. */
    static String as(String user, String query, String body) throws Exception {
        // The query goes in the URL. A non-null body turns the request into a POST with a form
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(TalkService.API + "?" + query).openConnection();
        c.setRequestProperty("Cookie", "u=" + user);
        if (body != null) { c.setDoOutput(true); c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8)); }
        // getInputStream throws on an error status, so any non-2xx answer fails the calling test.
        try (var in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    static void until(BooleanSupplier ok) {
        // Ten seconds, which a single 25-second long poll could outlast only if the service failed
        // to react.
        long end = System.currentTimeMillis() + 10000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs work queued on the main looper between checks, so anything the service posts
            // there gets a chance to happen.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    boolean logged(String prefix) { return log.stream().anyMatch(l -> l.startsWith(prefix)); }

    /** The cards tagged with this room. */
    List<Notification> cards(String room) {
        List<Notification> l = new ArrayList<>();
        for (StatusBarNotification s : nm.getActiveNotifications()) if (room.equals(s.getTag())) l.add(s.getNotification());
        return l;
    }

    /** Cards other than the service's own foreground card. */
    long posted() { return java.util.Arrays.stream(nm.getActiveNotifications()).filter(s -> s.getTag() != null || s.getId() != 1).count(); }

    /**
     * Gives null for zero cards and also for several, so waiting until it is non-null means
     * waiting for exactly one card.
     */
    Notification card(String room) { List<Notification> l = cards(room); return l.size() == 1 ? l.get(0) : null; }

    Notification ring(long call) {
        // Ring cards are untagged and use the id that ringId derives from the call id.
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == TalkService.ringId(call) && s.getTag() == null) return s.getNotification();
        return null;
    }

    static List<String> lines(Notification n) { return Host.lines(n); }

    /** The user taps action N of a card (as Host numbers them); its service intent reaches the service. */
    void tap(Notification n, int action, String typed) throws Exception {
        Host.tap(app, n, action, typed);
        // The fired pending intent is only recorded as a started service. Handing it over here
        // runs onStartCommand synchronously, so assertions right after already see its effect.
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
    }

    @Test public void startMakesChannelsGoesForegroundAndLongPolls() throws Exception {
        // These two channels exist before the service starts, so the test can check that it
        // deletes them while creating its own four.
        nm.createNotificationChannel(new NotificationChannel("ding2", "old", NotificationManager.IMPORTANCE_HIGH));
        nm.createNotificationChannel(new NotificationChannel("quiet", "old", NotificationManager.IMPORTANCE_LOW));
        TalkService s = create();
        for (String ch : new String[] {"keep", "ding3", "msg2", "call1"}) assertNotNull(ch, nm.getNotificationChannel(ch));
        assertNull(nm.getNotificationChannel("ding2"));
        assertNull(nm.getNotificationChannel("quiet"));
        assertEquals("새 소식을 기다리는 중", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // The first poll asks for everything: after=0 and cseen=0.
        assertTrue(logged("me {a=wait, after=0, cseen=0}"));
        ServiceInfo info = app.getPackageManager().getServiceInfo(new ComponentName(app, TalkService.class), 0);
        // The manifest must declare all three foreground types so that callFg can switch between
        // them later.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, info.getForegroundServiceType());
    }

    @Test public void newMessagesMakeOneConversationCardPerRoom() throws Exception {
        create();
        as("bo", "a=send&room=r1", "text=hello");
        // An empty text is expected to appear as the attachment line in the card.
        as("bo", "a=send&room=r1", "text=");
        as("cy", "a=send&room=r2", "text=hi");
        // Two rooms give two cards, each tagged with its room, and r1's card must hold both of its
        // messages.
        until(() -> card("r1") != null && lines(card("r1")).size() == 2 && card("r2") != null);
        Notification n = card("r1");
        assertEquals(List.of("hello", "📎 파일"), lines(n));
        assertEquals("msg2", n.getChannelId());
        // The card's shortcut id is "room_" plus the room, and the same id must exist among the
        // dynamic shortcuts.
        assertEquals("room_r1", n.getShortcutId());
        assertEquals("답장", n.actions[0].title);
        assertEquals("읽음", n.actions[1].title);
        assertEquals(List.of("hi"), lines(card("r2")));
        assertTrue(app.getSystemService(android.content.pm.ShortcutManager.class).getDynamicShortcuts().stream().anyMatch(s -> s.getId().equals("room_r1")));
    }

    @Test public void conversationCardKeepsEightLinesAndNamesGroups() throws Exception {
        create();
        as("bo", "a=send&room=r1", "text=one");
        until(() -> card("r1") != null);
        // With one other sender so far, the card is not a group conversation.
        assertFalse(card("r1").extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION));
        // Even numbers come from cy and odd ones from bo, making ten messages from two senders in
        // r1. The card is expected to keep only the newest eight, 3 to 10, and to become a group
        // with a fixed title.
        for (int i = 2; i <= 10; i++) as(i % 2 == 0 ? "cy" : "bo", "a=send&room=r1", "text=" + i);
        until(() -> lines(card("r1")).contains("10"));
        assertEquals(List.of("3", "4", "5", "6", "7", "8", "9", "10"), lines(card("r1")));
        assertEquals("단톡", card("r1").extras.getCharSequence(Notification.EXTRA_CONVERSATION_TITLE).toString());
    }

    @Test public void dingMessageGetsItsOwnSoundingCard() throws Exception {
        create();
        // The same ding flag is expected to give a different card title in room claude than in
        // room fam.
        as("bo", "a=send&room=claude", "text=done&ding=1");
        as("bo", "a=send&room=fam", "text=photo&ding=1");
        until(() -> card("claude") != null && card("fam") != null);
        assertEquals("ding3", card("claude").getChannelId());
        assertEquals("📣 bo 결과 보고", card("claude").extras.getString(Notification.EXTRA_TITLE));
        assertEquals("bo", card("fam").extras.getString(Notification.EXTRA_TITLE));
        // A report stays out of the room's conversation; a family post joins it.
        as("bo", "a=send&room=claude", "text=next");
        as("bo", "a=send&room=fam", "text=nice");
        until(() -> cards("claude").size() == 2 && cards("fam").size() == 2);
        // Each room now has its ding card plus one msg2 conversation card, and only the
        // conversation card is checked.
        for (Notification n : cards("claude")) if (n.getChannelId().equals("msg2")) assertEquals(List.of("next"), lines(n));
        for (Notification n : cards("fam")) if (n.getChannelId().equals("msg2")) assertEquals(List.of("photo", "nice"), lines(n));
    }

    @Test public void incomingCallRingsOnceUntilItEnds() throws Exception {
        create();
        // The server fills the call's ringing set from users that have already made a request, so
        // me, whose poll came first, is rung. The call also adds message 1 to room r1.
        as("bo", "a=call&room=r1&kind=video", "");
        until(() -> ring(1) != null);
        Notification n = ring(1);
        assertEquals("call1", n.getChannelId());
        assertEquals("bo", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("📹 페이스톡이 왔어요", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        assertEquals("📵 거절", n.actions[0].title);
        assertEquals("📹 받기", n.actions[1].title);
        // Ending the call clears its ringing set, so the next poll answer carries no call and the
        // service is expected to remove the ring card.
        as("bo", "a=call_set", "id=1&state=end");
        until(() -> ring(1) == null);
        // The call's own message is not shown, and the call does not ring again.
        as("bo", "a=send&room=r1", "text=missed you");
        until(() -> card("r1") != null);
        // Only the later message appears, although the call's message 1 was delivered too.
        assertEquals(List.of("missed you"), lines(card("r1")));
        assertNull(ring(1));
    }

    @Test public void rejectEndsTheCall() throws Exception {
        create();
        as("bo", "a=call&room=r1&kind=voice", "");
        until(() -> ring(1) != null);
        // Action 1 is the first button, the reject one.
        tap(ring(1), 1, null);
        // The ring card is already gone when startCommand returns, before the server has heard
        // anything.
        assertNull(ring(1));
        until(() -> logged("me {a=call_set, id=1, state=end}"));
        // Asked as bo, the server's own state must say the call ended.
        assertTrue(as("bo", "a=call_poll&id=1", null).contains("\"state\":\"end\""));
    }

    @Test public void replyFromTheCardIsSentAndShown() throws Exception {
        create();
        as("bo", "a=send&room=r1", "text=hello");
        until(() -> card("r1") != null);
        // Surrounding spaces are expected to be trimmed before sending, and the sent reply is
        // added to the card as a line.
        tap(card("r1"), 1, " on my way ");
        until(() -> lines(card("r1")).size() == 2);
        assertEquals(List.of("hello", "on my way"), lines(card("r1")));
        assertTrue(logged("me {a=send, room=r1, text=on my way}"));
    }

    @Test public void blankRepliesSendNothingAndFailedOnesWarn() throws Exception {
        create();
        as("bo", "a=send&room=r1", "text=hello");
        until(() -> card("r1") != null);
        // A blank reply is expected to send nothing. The server is then stopped, so the next reply
        // cannot reach it.
        tap(card("r1"), 1, "   ");
        server.destroy();
        server.waitFor();
        tap(card("r1"), 1, "ok");
        until(() -> lines(card("r1")).size() == 3);
        assertEquals(List.of("hello", "ok", "⚠ 못 보냈어요 — 앱에서 다시 보내 주세요"), lines(card("r1")));
        // No send was logged at all: the blank reply sent nothing, and "ok" never reached the
        // server.
        assertFalse(logged("me {a=send"));
    }

    @Test public void markReadClearsTheCardAndAcksTheNewest() throws Exception {
        create();
        as("bo", "a=send&room=r1", "text=a");
        as("bo", "a=send&room=r1", "text=b");
        until(() -> card("r1") != null && lines(card("r1")).size() == 2);
        // Action 2 is the mark-read button. The card goes at once, and the server is told the
        // newest id seen, 2.
        tap(card("r1"), 2, null);
        assertNull(card("r1"));
        until(() -> logged("me {a=read, room=r1, last=2}"));
        as("bo", "a=send&room=r1", "text=c");
        until(() -> card("r1") != null);
        // After the mark, the next message starts a fresh card holding only itself.
        assertEquals(List.of("c"), lines(card("r1")));
    }

    @Test public void readElsewhereClearsCardsUpToItsId() throws Exception {
        create();
        as("bo", "a=send&room=fam", "text=one&ding=1");
        as("bo", "a=send&room=fam", "text=two&ding=1");
        until(() -> cards("fam").size() == 2);
        // A read mark from me elsewhere reaches the service in the next poll's rd map as fam:1.
        // The ding card of message 1 must go while that of message 2 stays.
        as("me", "a=read&room=fam&last=1", null);
        until(() -> cards("fam").size() == 1);
        // Each ding card keeps its message id in the mid extra.
        assertEquals(2, cards("fam").get(0).extras.getLong("mid"));
        as("me", "a=read&room=fam&last=0", null);
        until(() -> cards("fam").isEmpty());
    }

    @Test public void callForegroundFollowsTheCallKind() throws Exception {
        TalkService s = create();
        // Granted first, so the video kind can add the camera foreground type.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the service start made by the new activity's onCreate, so the next recorded start
        // is the one callFg makes.
        shadowOf(app).clearStartedServices();
        int special = ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, mic = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        // Video, then voice, then an empty kind: each step's foreground text and type are checked,
        // and the empty kind goes back to the waiting card with the special-use type alone.
        String[] kinds = {"video", "voice", ""}, texts = {"📹 페이스톡 중", "📞 보이스톡 중", "새 소식을 기다리는 중"};
        int[] types = {special | mic | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, special | mic, special};
        for (int i = 0; i < kinds.length; i++) {
            a.new Bridge().callFg(kinds[i]);
            svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 0);
            assertEquals(texts[i], shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
            // The kind is the assertion message, so a failure names the step.
            assertEquals(kinds[i], types[i], s.getForegroundServiceType());
        }
    }

    @Test public void nothingIsPostedWhileTheAppIsInFront() throws Exception {
        create();
        // Set after create, so both the message and the call arrive while the app counts as in
        // front.
        TalkService.appVisible = true;
        as("bo", "a=send&room=r1", "text=seen in app");
        as("bo", "a=call&room=r1&kind=voice", "");
        // after=2 and cseen=1 show that the service took message 1, the call's message 2 and call
        // 1 while posting nothing.
        until(() -> logged("me {a=wait, after=2, cseen=1}"));
        assertEquals(0, posted());
        TalkService.appVisible = false;
        as("bo", "a=send&room=r1", "text=later");
        until(() -> card("r1") != null);
        assertEquals(List.of("later"), lines(card("r1")));
        // The call that arrived while in front is not rung afterwards.
        assertNull(ring(1));
    }

    @Test public void withoutASessionNothingIsPostedAndPollingPauses() throws Exception {
        // Without the cookie, the server logs the request as "-" and answers 401.
        CookieManager.getInstance().removeAllCookies(null);
        svc = Robolectric.buildService(TalkService.class).create();
        until(() -> logged("- {a=wait"));
        as("bo", "a=send&room=r1", "text=hello");
        Thread.sleep(1000);
        // In the second after that 401, no second poll is made.
        assertEquals(1, log.stream().filter(l -> l.startsWith("- {a=wait")).count());
        assertEquals(0, posted());
    }

    @Test public void cursorOnlyMovesForward() throws Exception {
        // A stored cursor of 100 in preferences "talk" under "last", which is far above any id
        // this server will hand out.
        app.getSharedPreferences("talk", 0).edit().putLong("last", 100).commit();
        create();
        as("bo", "a=call&room=r1&kind=voice", ""); // message 1, below the cursor, wakes the wait with max 1
        until(() -> logged("me {a=wait, after=100, cseen=1}"));
        // Answers whose max is below the stored cursor leave it unchanged, while cseen still moves
        // on to 1.
        assertEquals(100, app.getSharedPreferences("talk", 0).getLong("last", 0));
    }
}
