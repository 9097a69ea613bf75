/*
 * Hosts the talk web app in a single WebView and gives its page a JavaScript bridge named ttalk.
 * onCreate sets up the WebView, asks for notification, microphone and camera permissions, starts
 * TalkService and loads the page the launching intent points to. Later intents reload the page
 * only when they name a room. onResume and onPause keep the static TalkService.appVisible flag in
 * step with whether this activity is in front.
 */
package com.velsatia.ttalk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;

/** 땅콩톡 웹앱을 띄우는 WebView 셸 + 웹앱용 브리지(ttalk) */
public class MainActivity extends Activity {
    /**
     * Read directly by the tests, so it stays visible within the package.
     */
    WebView web;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        web=new WebView(this); setContentView(web);
        WebSettings s=web.getSettings();
        // Media may start without a user gesture, so audio or video that the page starts on its
        // own is not blocked.
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient()); // 링크도 앱 안에서 열기
        // 통화는 웹앱이 함 — 마이크·카메라 요청은 그대로 허용
        web.setWebChromeClient(new WebChromeClient(){
            @Override public void onPermissionRequest(PermissionRequest r){ r.grant(r.getResources()); } });
        web.addJavascriptInterface(new Bridge(),"ttalk");
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA},1);
        TalkService.start(this);
        load(getIntent());
    }
    // 알림·바로가기에서 다시 열림(singleTop) — 방이 있으면 그 방으로
    @Override protected void onNewIntent(Intent in){
        super.onNewIntent(in); setIntent(in);
        // An intent without a room leaves the current page alone, so a plain relaunch does not
        // reset the web app's state.
        if(in.getStringExtra("room")!=null) load(in);
    }
    @Override protected void onResume(){ super.onResume(); TalkService.appVisible=true; }
    /**
     * TalkService reads this static flag, and ServiceTest expects no cards to be posted while it
     * is true.
     */
    @Override protected void onPause(){ TalkService.appVisible=false; super.onPause(); }

    // <server>/talk/ [?room=..[&call=..][&acc=1]]
    void load(Intent in){
        String u=TalkService.SERVER+"/talk/", room=in.getStringExtra("room");
        try{
            // call and acc are only appended after a room. A call id of 0 or less is left out. For
            // example, room "가족 방", call 7 and acc true give
            // "/talk/?room=%EA%B0%80%EC%A1%B1+%EB%B0%A9&call=7&acc=1", because URLEncoder turns
            // the space into '+'.
            if(room!=null){ u+="?room="+URLEncoder.encode(room,"UTF-8");
                long call=in.getLongExtra("call",0); if(call>0)u+="&call="+call;
                if(in.getBooleanExtra("acc",false))u+="&acc=1"; }
        }catch(Exception e){}
        web.loadUrl(u);
    }

    /** 웹앱 JS에서 window.ttalk.xxx(...) 로 부름 */
    final class Bridge {
        /**
         * Returns the answer unchanged. BridgeTest expects a JSON object with a text key, or an
         * error key when this is called on the main thread.
         */
        @JavascriptInterface public String translate(String text){ return Tr.translate(text); }
        @JavascriptInterface public void callFg(String kind){ TalkService.callFg(MainActivity.this,kind); }
        @JavascriptInterface public void stopRing(long callId){ TalkService.stopRing(MainActivity.this,callId); }
        @JavascriptInterface public void clearRoom(String room,long rd){ TalkService.clearRoom(MainActivity.this,room,rd); }
        // 파일 공유: 공유 폴더에 쓰고 content:// 로 공유 시트 열기
        @JavascriptInterface public void share(String name,String base64){
            name=new File(name).getName(); // 하위 경로는 버리고 파일 이름만
            // A file of the same name in the share folder is overwritten. If decoding or writing
            // throws, no share sheet opens.
            try(FileOutputStream o=new FileOutputStream(new File(ShareProvider.dir(MainActivity.this),name))){
                o.write(Base64.decode(base64,Base64.DEFAULT));
            }catch(Exception e){ return; }
            // The URI carries only the encoded bare name. BridgeTest shows the provider answering
            // it with the file's name, size, type and bytes.
            Intent i=new Intent(Intent.ACTION_SEND).setType(ShareProvider.mime(name))
                .putExtra(Intent.EXTRA_STREAM,Uri.parse("content://"+ShareProvider.AUTH+"/"+Uri.encode(name)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant is set both on the send intent and on the chooser wrapping it.
            startActivity(Intent.createChooser(i,name).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        }
    }
}
