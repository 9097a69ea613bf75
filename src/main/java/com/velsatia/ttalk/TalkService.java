/*
 * Keeps a foreground service running that long-polls the server for new messages, incoming calls
 * and per-room read marks, and turns them into notifications. A background thread runs loop, which
 * hands calls to ringCall, messages not created by a call to notifyMsg, and the read map to
 * clearRoom. Conversation messages are kept in hist, up to eight per room, and showConv redraws
 * them as one MessagingStyle card per room. The reply, mark-read, reject and call-type actions
 * come back as intents through onStartCommand. While appVisible is true, no message or call
 * notifications are posted.
 */
package com.velsatia.ttalk;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 백그라운드 소식받기 + 답장 + 케이톡식 개인 알림(MessagingStyle) */
public class TalkService extends Service {
    // The server's origin; the system property ttalk.server points a run at another one.
    static final String SERVER=System.getProperty("ttalk.server","https://talk-server.example");
    /**
     * Every request chooses its action with the a query parameter and sends the WebView cookies
     * stored for SERVER.
     */
    static final String API=SERVER+"/talk/api.php";
    static final String CH_DING="ding3";   // 결과보고·가족글 — 전용 소리 + 진동
    static final String CH_MSG="msg2";     // 새 메시지 — ★소리·진동 OFF
    static final String CH_CALL="call1";   // 보이스톡/페이스톡 전화 — 풀스크린+링
    static final String CH_KEEP="keep";    // 지킴이(늘 켜짐)
    /**
     * The app cannot change a channel's sound or vibration after creating it, so these settings
     * live under new ids and onCreate deletes the ids that are no longer used.
     */
    static final String CH_QUIET="quiet";  // 구버전 채널 id
    /**
     * When true, notifyMsg and ringCall return without posting. It is volatile because the polling
     * thread reads it.
     */
    static volatile boolean appVisible=false;
    static TalkService I;                  // clearRoom에서 대화기록 접근용
    /**
     * run is cleared by onDestroy or by an interrupted sleep, and both the polling loop and each
     * ring-watcher thread stop when it is false.
     */
    Thread th; volatile boolean run=true;
    // 전화 울린 callId 중복방지
    final Set<Long> rung=Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Holds the highest call id passed to ringCall. It is sent as cseen on every wait request.
     */
    volatile long cseen=0;
    // 대화별 최근 메시지 이력(메모리) — 케이톡식 묶음용
    final Map<String,LinkedList<Object[]>> hist=new ConcurrentHashMap<>(); // room→[name,text,time,isMine]
    /**
     * showConv records the id here so that a redraw with mid 0 still carries the real last id into
     * the mark-read ack.
     */
    final Map<String,Long> lastMid=new ConcurrentHashMap<>(); // ★room→최신메시지id (이력비었어도 읽음ack용)

    /**
     * startForegroundService requires the service to call startForeground soon after starting,
     * which onCreate does through fg(""). Any failure to start is swallowed.
     */
    static void start(Context c){ Intent i=new Intent(c,TalkService.class);
        try{c.startForegroundService(i);}catch(Exception e){} }

    @Override public void onCreate(){
        super.onCreate();
        NotificationManager nm=getSystemService(NotificationManager.class);
        NotificationChannel keep=new NotificationChannel(CH_KEEP,"알림 지킴이 (늘 켜짐)",NotificationManager.IMPORTANCE_MIN);
        keep.setShowBadge(false); nm.createNotificationChannel(keep);
        // 예전 구버전 채널 정리
        try{nm.deleteNotificationChannel("ding2");}catch(Exception e){}
        // 결과보고/가족글 = 진동 + 전용 소리
        NotificationChannel ding=new NotificationChannel(CH_DING,"결과 보고·가족 글 (땅콩톡! 소리)",NotificationManager.IMPORTANCE_HIGH);
        // Builds an android.resource URI to the app's raw ding sound, so the channel plays it
        // instead of the default tone.
        Uri su=Uri.parse("android.resource://"+getPackageName()+"/"+R.raw.ding);
        ding.setSound(su, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        ding.enableVibration(true); nm.createNotificationChannel(ding);
        // 예전 quiet 채널 삭제
        try{nm.deleteNotificationChannel(CH_QUIET);}catch(Exception e){}
        // 새 메시지 = 소리·진동 OFF
        NotificationChannel msg=new NotificationChannel(CH_MSG,"새 메시지 (소리 없음)",NotificationManager.IMPORTANCE_DEFAULT);
        msg.setSound(null,null); msg.enableVibration(false); nm.createNotificationChannel(msg);
        // ★전화 왔을 때(보이스톡·페이스톡) — 기본 링톤 + 진동
        NotificationChannel callCh=new NotificationChannel(CH_CALL,"보이스톡·페이스톡 전화",NotificationManager.IMPORTANCE_HIGH);
        Uri cr=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        callCh.setSound(cr, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // The pattern is 0 ms delay, then 800 on, 600 off, 800 on and 600 off.
        callCh.enableVibration(true); callCh.setVibrationPattern(new long[]{0,800,600,800,600});
        callCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(callCh);
        fg(""); // 초기 = 특수용도 타입만 (마이크·카메라는 통화 시 따로)
        // This is read by the static clearRoom, and is null before the first onCreate and after onDestroy.
        I=this;
        th=new Thread(this::loop); th.start();
    }
    /**
     * Posts the keeper notification under id 1 and (re)enters the foreground, so later calls
     * replace it in place. For example, "video" with camera permission gives
     * SPECIAL_USE|MICROPHONE|CAMERA. "video" without camera permission, or any other non-empty
     * kind, gives SPECIAL_USE|MICROPHONE, and the text then reads as a voice call. A null kind
     * would throw at isEmpty, which is why onStartCommand maps null to "".
     */
    void fg(String kind){
        Notification n=new Notification.Builder(this,CH_KEEP)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle("땅콩톡")
            .setContentText(kind.isEmpty()?"새 소식을 기다리는 중":("video".equals(kind)?"📹 페이스톡 중":"📞 보이스톡 중"))
            .setContentIntent(open(null)).setOngoing(true).build();
        // ★통화 중이면 마이크 타입 추가, 영상통화면 카메라 권한 OK일 때만 CAMERA도 추가
        int type;
        if(kind.isEmpty()) type=ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        else{
            boolean camOk = "video".equals(kind) && checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
            type = camOk ? (ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE|ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
                         : (ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        try{
            // The typed overload is used from R on. If the type is refused, for example with a
            // SecurityException, the retry asks for SPECIAL_USE only.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) startForeground(1,n,type);
            else startForeground(1,n);
        }catch(Exception e){
            // ★폴백 — 통화 타입 실패해도 특수용도 타입으로 재시도
            try{
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) startForeground(1,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
                else startForeground(1,n);
            }catch(Exception e2){}
        }
    }
    // 통화 시작 시 서비스에게 통화용 포그라운드 타입으로 올리라고 지시
    static void callFg(Context c,String kind){
        // onStartCommand handles the fg action by calling fg with this kind.
        Intent i=new Intent(c,TalkService.class).setAction("fg").putExtra("kind",kind);
        try{c.startForegroundService(i);}catch(Exception e){}
    }

    // ★전화 울림 알림 취소 → 울림 멈춤
    static void stopRing(Context c,long callId){ c.getSystemService(NotificationManager.class).cancel(ringId(callId)); }
    /**
     * For example, callId 123456 gives 123456 % 10000 = 3456, so the id is 53456. Call ids 10000
     * apart share an id. Ring cards have no tag, so they never collide with the room-tagged ding
     * cards in nidOf's range.
     */
    static int ringId(long callId){ return 50000+(int)(callId%10000); } // ★전화 울림 노티 고정 id (멈춤용)
    /**
     * Dispatches on the action: reply, markread, fg or reject. A null intent, as on a sticky
     * restart, falls through. START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override public int onStartCommand(Intent in,int f,int s){
        if(in!=null && "reply".equals(in.getAction())){ reply(in); return START_STICKY; }
        if(in!=null && "markread".equals(in.getAction())){ // ★읽음(서버 ack)
            String room=in.getStringExtra("room"); long last=in.getLongExtra("last",0);
            NotificationManager nm=getSystemService(NotificationManager.class);
            // Dropping the history means the room's next message starts a new card. The ack runs
            // on a new thread because network calls are not allowed on the main thread.
            nm.cancel(room, in.getIntExtra("nid",0)); hist.remove(room);
            new Thread(()->{ try{get(API+"?a=read&room="+URLEncoder.encode(room,"UTF-8")+"&last="+last);}catch(Exception e){} }).start();
            return START_STICKY;
        }
        if(in!=null && "fg".equals(in.getAction())){ fg(in.getStringExtra("kind")==null?"":in.getStringExtra("kind")); }
        else if(in!=null && "reject".equals(in.getAction())){ // ★전화 거절 → call_set end + 울림 멈춤
            // Stops the ringing at once, then tells the server the call ended.
            final long cid=in.getLongExtra("call",0); stopRing(this,cid);
            new Thread(()->{try{post(API+"?a=call_set","id="+cid+"&state=end");}catch(Exception e){}}).start();
        }
        return START_STICKY;
    }
    @Override public void onDestroy(){ run=false; if(th!=null)th.interrupt(); if(I==this)I=null; super.onDestroy(); }

    PendingIntent open(String room){
        Intent i=new Intent(this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(room!=null)i.putExtra("room",room);
        // The request code room.hashCode keeps one PendingIntent per room, so FLAG_UPDATE_CURRENT
        // does not overwrite another room's extras. A null room uses 0.
        return PendingIntent.getActivity(this,room==null?0:room.hashCode(),i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- HTTP (CookieManager 쿠키 재사용) ----
    String post(String url,String body)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(15000);c.setReadTimeout(20000);c.setDoOutput(true);c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        String ck=CookieManager.getInstance().getCookie(SERVER); if(ck!=null)c.setRequestProperty("Cookie",ck);
        try{ c.getOutputStream().write(body.getBytes("UTF-8")); return String.valueOf(c.getResponseCode()); }finally{ c.disconnect(); }
    }
    /**
     * Returns null on 401, which loop treats as having no session. For other codes of 400 and
     * above it returns the error body. The 45 s read timeout leaves room for the server to hold a
     * wait request open.
     */
    String get(String url)throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(url).openConnection();
        c.setConnectTimeout(15000);c.setReadTimeout(45000);
        String ck=CookieManager.getInstance().getCookie(SERVER); if(ck!=null)c.setRequestProperty("Cookie",ck);
        try{ int code=c.getResponseCode(); if(code==401)return null;
        InputStream is=code>=400?c.getErrorStream():c.getInputStream();
        ByteArrayOutputStream bo=new ByteArrayOutputStream(); byte[]b=new byte[8192];int n;
        while((n=is.read(b))>0)bo.write(b,0,n); return bo.toString("UTF-8"); }finally{ c.disconnect(); }
    }

    /**
     * last is read from prefs on each pass and saved only after the batch is handled, so a restart
     * resumes after the last handled message. On failure the wait grows by 3 s per failure: 1
     * failure waits 3 s, 5 wait 15 s, and 20 or more wait the 60 s cap.
     */
    void loop(){
        SharedPreferences p=getSharedPreferences("talk",MODE_PRIVATE);
        int fail=0;
        while(run){
            try{
                long last=p.getLong("last",0);
                // ★롱폴링 — cseen는 전화감지용
                String r=get(API+"?a=wait&after="+last+"&cseen="+cseen);
                if(r==null){ sleep(60000); continue; } // 세션 없음 → 1분 쉼
                JSONObject j=new JSONObject(r);
                JSONArray ms=j.optJSONArray("msgs"); long max=j.optLong("max",last);
                JSONArray calls=j.optJSONArray("calls");
                // Collects the message ids attached to calls, so that a call does not also raise a
                // chat notification.
                Set<Long> callMsgs=new HashSet<>(); // ★전화로 생긴 메시지는 메시지 알림 스킵
                if(calls!=null)for(int i=0;i<calls.length();i++){JSONObject cl=calls.getJSONObject(i);
                    callMsgs.add(cl.optLong("msg"));
                    ringCall(cl);
                }
                if(ms!=null)for(int i=0;i<ms.length();i++){ JSONObject m=ms.getJSONObject(i);
                    if(!callMsgs.contains(m.optLong("id"))) notifyMsg(m);
                }
                // last only moves forward, so a smaller max never rewinds it.
                if(max>last)p.edit().putLong("last",max).apply();
                // ★읽음 동기화 — 서버가 준 방별 읽음(rd)으로 알림 치움
                JSONObject rd=j.optJSONObject("rd");
                // rd maps each room name to the last message id read there. It is applied after
                // new messages, so a card can be cleared in the same pass it was posted.
                if(rd!=null)for(Iterator<String> it=rd.keys();it.hasNext();){ String rn=it.next(); clearRoom(this,rn,rd.optLong(rn)); }
                fail=0;
            }catch(Exception e){ fail++; sleep(Math.min(60000L,fail*3000L)); } // 실패 시 점점 길게 쉬고 재시도(최대 1분)
        }
    }
    void sleep(long ms){ try{Thread.sleep(ms);}catch(InterruptedException e){run=false;} }
    // ★전화(보이스톡·페이스톡) 왔을 때 — 풀스크린+링+진동 (케이톡식)
    void ringCall(JSONObject cl){
        long cid=cl.optLong("id"); cseen=Math.max(cseen,cid);
        if(cid<=0||!rung.add(cid))return;   // 이미 울린 전화(중복방지)
        if(appVisible)return;               // 앱 열려있으면 알림생략
        boolean vc="video".equals(cl.optString("kind"));
        String room=cl.optString("room"), cname=cl.optString("cname");
        Intent i=new Intent(this,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("room",room).putExtra("call",cid);
        Intent ia=new Intent(i).putExtra("acc",true); // ★받기=즉시 accept
        // ★PendingIntent 3개 충돌 방지 — cid로 유니크 requestCode
        long base=3*cid;
        PendingIntent fin=PendingIntent.getActivity(this,(int)base,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent fan=PendingIntent.getActivity(this,(int)(base+1),ia,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        PendingIntent fre=PendingIntent.getService(this,(int)(base+2),new Intent(this,TalkService.class).setAction("reject").putExtra("call",cid),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification n=new Notification.Builder(this,CH_CALL)
            .setSmallIcon(R.drawable.ic_stat).setContentTitle(cname)
            .setContentText(vc?"📹 페이스톡이 왔어요":"📞 보이스톡이 왔어요")
            .setCategory(Notification.CATEGORY_CALL).setOngoing(true).setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(fin).setFullScreenIntent(fin,true).setTimeoutAfter(55000)
            .addAction(new Notification.Action.Builder(null,"📵 거절",fre).build())
            .addAction(new Notification.Action.Builder(null,vc?"📹 받기":"📞 받기",fan).build()).build();
        // FLAG_INSISTENT repeats the ringtone until the notification is cancelled. setTimeoutAfter
        // removes it after 55 s anyway.
        n.flags|=Notification.FLAG_INSISTENT;
        getSystemService(NotificationManager.class).notify(ringId(cid),n);
        // ★울림 자동 종료 — 받았거나 거절·끊기면 멈춤
        new Thread(()->{
            for(int k=0;k<30&&run;k++){ // 2초 간격 최대 30회
                try{
                    Thread.sleep(2000);
                    String cr=get(API+"?a=call_poll&id="+cid+"&after=999999999");
                    if(cr==null)break;                       // 로그아웃
                    JSONObject cj=new JSONObject(cr);
                    if(!"ring".equals(cj.optString("me")))break; // 받았거나·거절했음
                    if("end".equals(cj.optString("state")))break; // 발신자가 끊음
                }catch(Exception e){}
            } stopRing(this,cid);
        }).start();
    }

    // ★서버가 알린 대화의 읽음(rd) → 폰 알림 치움
    static void clearRoom(Context c,String room,long rd){
        TalkService s=I;
        if(s!=null && rd<=0) s.hist.remove(room);   // ★rd<=0(전체정리)만 대화기록 리셋
        try{
            NotificationManager nm=c.getSystemService(NotificationManager.class);
            for(StatusBarNotification sbn:nm.getActiveNotifications()){
                // A card without a mid extra reads as Long.MAX_VALUE, so only a full clear (rd<=0)
                // removes it. For example, with rd=120 a card with mid 118 is cancelled and one
                // with mid 125 stays.
                if(room.equals(sbn.getTag()) && (rd<=0 || sbn.getNotification().extras.getLong("mid",Long.MAX_VALUE)<=rd)){ // ★전체정리면 전부, 아니면 mid≤rd만(이후메시지 보존)
                    nm.cancel(sbn.getTag(),sbn.getId());
                    if(s!=null)s.hist.remove(room);
                }
            }
        }catch(Exception e){}
    }
    // 개인알림: 보낸이 Person (내 메시지는 "나")
    static Person person(String name,boolean me){
        // The key is "me" for the user and "u:"+name for others, so two senders with the same name
        // count as one person.
        return new Person.Builder().setName(me?"나":(name!=null&&!name.isEmpty()?name:"땅콩톡")).setKey(me?"me":"u:"+name).build();
    }
    // 대화 바로가기 등록 — 대화가 '개인 알림'으로 취급됨
    void shortcut(String room,String title,Person person){
        // The long-lived shortcut id "room_"+room matches the setShortcutId in showConv. That link
        // is what lets the card show as a conversation.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.R)return;
        try{
            ShortcutManager sm=getSystemService(ShortcutManager.class);
            Intent si=new Intent(this,MainActivity.class).setAction(Intent.ACTION_VIEW).putExtra("room",room);
            ShortcutInfo s=new ShortcutInfo.Builder(this,"room_"+room)
                .setShortLabel(title.isEmpty()?"땅콩톡":title).setLongLived(true).setIntent(si)
                .setIcon(Icon.createWithResource(this,R.mipmap.ic_launcher))
                .setPerson(person).build();
            sm.pushDynamicShortcut(s);
        }catch(Exception e){}
    }

    /**
     * Ding messages pass their message id as mid, so each one gets its own card: mid 1234567 gives
     * 10+34567 = 34577. Conversations use one id per room, and the room tag keeps the key unique.
     */
    int nidOf(String room,boolean ding,long mid){ return ding?(10+(int)(mid%100000)):room.hashCode(); }
    /**
     * Empty text becomes the file label. Non-ding messages join the room history and redraw its
     * single card. Ding messages get their own BigText card. Room "claude" gets a report title and
     * stays out of the history.
     */
    void notifyMsg(JSONObject m){
        if(appVisible)return;                       // 앱 열려있으면 알림 없음
        boolean ding=m.optInt("ding")==1;
        String room=m.optString("room"), name=m.optString("name"), text=m.optString("text");
        if(text.isEmpty())text="📎 파일";
        long mid=m.optLong("id");
        if(!ding){ addHist(room,name,text,false); showConv(room,mid,name); return; }
        NotificationManager nm=getSystemService(NotificationManager.class);
        Notification n=new Notification.Builder(this,CH_DING)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("claude".equals(room)?"📣 "+name+" 결과 보고":name)
            .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).setContentIntent(open(room)).build();
        // clearRoom reads this extra to decide which cards have been read.
        n.extras.putLong("mid",mid);   // ★이 알림의 메시지id 저장 → 읽음동기화 때 mid≤rd 분만 치움
        nm.notify(room,nidOf(room,true,mid),n);  // ★태그=room → 읽음 동기화 때 room 단위 일괄 치움
        if(!"claude".equals(room)) addHist(room,name,text,false);
    }

    /**
     * Keeps the last eight entries per room. A ninth add drops the oldest entry.
     */
    void addHist(String room,String name,String text,boolean isMine){
        LinkedList<Object[]> h=hist.computeIfAbsent(room,k->new LinkedList<>());
        synchronized(h){ h.add(new Object[]{name,text,System.currentTimeMillis(),isMine});
            while(h.size()>8)h.removeFirst(); } // 대화당 최근 8개
    }

    // 케이톡식 개인 알림: 같은 대화는 한 장에 계속 쌓임 (MessagingStyle)
    // mid!=0=새메시지(id 저장), mid==0=내답장/재표시(저장된 id 유지 → 읽음ack용)
    void showConv(String room,long mid,String name){
        // A positive mid is stored. A mid of 0 reuses the stored id, or stays 0 if none is stored.
        if(mid>0)lastMid.put(room,mid); else{Long s=lastMid.get(room);if(s!=null)mid=s;}
        LinkedList<Object[]> h=hist.get(room);
        // With no history for the room, nothing is posted.
        if(h==null)return;
        Person me=person("나",true);
        Person other=person(name,false);
        Notification.MessagingStyle st=new Notification.MessagingStyle(me);
        Set<String> senders=new HashSet<>(); // 보낸 사람 모음(단톡 판별용)
        synchronized(h){
            for(Object[] it:h){ boolean mine=(Boolean)it[3];
                if(!mine) senders.add((String)it[0]);
                st.addMessage(new Notification.MessagingStyle.Message((String)it[1],(Long)it[2],mine?null:person((String)it[0],false)));
            }
        }
        // senders excludes the user's own lines. For example, entries from two distinct names mark
        // the card as a group titled 단톡.
        boolean group=senders.size()>1; // 보낸 사람이 둘 이상이면 단톡(그룹 대화)
        st.setGroupConversation(group);
        if(group)st.setConversationTitle("단톡");
        shortcut(room,group?"단톡":(name==null?"":name),other);
        int nid=nidOf(room,false,mid);
        RemoteInput ri=new RemoteInput.Builder("reply").setLabel("답장 쓰기").build();
        Intent ri2=new Intent(this,TalkService.class).setAction("reply").putExtra("room",room).putExtra("nid",nid).putExtra("name",name);
        // The reply intent must be FLAG_MUTABLE so the system can add the typed RemoteInput text.
        // The "r" and "k" prefixes keep these request codes apart from open's room.hashCode.
        PendingIntent rpi=PendingIntent.getService(this,("r"+room).hashCode(),ri2,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE);
        Notification.Action ra=new Notification.Action.Builder(Icon.createWithResource(this,R.drawable.ic_stat),"답장",rpi)
            .addRemoteInput(ri).setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).setAllowGeneratedReplies(true).build();
        // 읽음 처리 — 서버 ack
        Intent rd=new Intent(this,TalkService.class).setAction("markread").putExtra("room",room).putExtra("nid",nid).putExtra("last",mid);
        PendingIntent rdpi=PendingIntent.getService(this,("k"+room).hashCode(),rd,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification.Action ra2=new Notification.Action.Builder(Icon.createWithResource(this,R.drawable.ic_stat),"읽음",rdpi)
            .setSemanticAction(Notification.Action.SEMANTIC_ACTION_MARK_AS_READ).build();
        Notification n=new Notification.Builder(this,CH_MSG) // ★조용한채널=소리·진동 없음
            .setSmallIcon(R.drawable.ic_stat).setStyle(st).setCategory(Notification.CATEGORY_MESSAGE)
            .setShortcutId("room_"+room).addAction(ra).addAction(ra2).setAutoCancel(true).setContentIntent(open(room)).build();
        n.extras.putLong("mid",mid);   // ★ mid=새메시지면 갱신, 아니면 마지막 저장값 — 읽음 동기화용
        // The room tag with one nid per room replaces the card in place, and lets clearRoom find
        // it by tag.
        getSystemService(NotificationManager.class).notify(room,nid,n);
    }

    /**
     * Reads the RemoteInput text under the key "reply". A null or blank text does nothing. The
     * line is added to history at once and sent on a background thread, and a failed send adds a
     * warning line. The card is then reposted on the main thread with mid 0, which keeps the
     * stored id and ends the system's reply spinner.
     */
    void reply(Intent in){
        Bundle b=RemoteInput.getResultsFromIntent(in);
        String room=in.getStringExtra("room"), name=in.getStringExtra("name");
        CharSequence c=b==null?null:b.getCharSequence("reply");
        if(room==null||c==null||c.toString().trim().isEmpty())return;
        String text=c.toString().trim();
        addHist(room,"나",text,true);                       // 케톡식 묶음용 이력
        new Thread(()->{
            String code="x";
            try{ code=post(API+"?a=send&room="+URLEncoder.encode(room,"UTF-8"),"text="+URLEncoder.encode(text,"UTF-8")); }catch(Exception e){}
            // code stays "x" when post throws, so an exception counts as a failed send.
            if(!"200".equals(code))addHist(room,"나","⚠ 못 보냈어요 — 앱에서 다시 보내 주세요",true);
            // 답장 후 알림 다시 게시(메인 스레드)
            new Handler(Looper.getMainLooper()).post(()->showConv(room,0,name));
        }).start();
    }

    /**
     * Returns null because the service offers no binding and is driven only by intents.
     */
    @Override public IBinder onBind(Intent in){ return null; }
}
