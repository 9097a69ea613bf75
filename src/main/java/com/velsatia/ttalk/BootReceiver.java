/*
 * Starts the talk service whenever this receiver gets a broadcast, whatever the intent's action.
 */
package com.velsatia.ttalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机自启动接收器 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context c, Intent intent) {
    TalkService.start(c); // 开机启动话聊服务
  }
}
