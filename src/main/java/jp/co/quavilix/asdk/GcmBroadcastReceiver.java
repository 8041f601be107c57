/*
 * Receives push broadcasts and hands each one to GCMIntentService under a wake lock. It also
 * handles each one directly: every extra is logged, then a notification is posted. A message with
 * a content-available extra becomes a notification showing the receive time with badge 0. Any
 * other message uses its alert text and badge and may also play a sound. Tapping the notification
 * opens MainActivity with the message's launch and mid values as extras.
 */
package jp.co.quavilix.asdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Iterator;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GCMIntentService will handle the intent.
        ComponentName comp = new ComponentName(context.getPackageName(),
                GCMIntentService.class.getName());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        // setComponent changed the intent in place, so analyzeIntent receives the same object with
        // its component set and its extras unchanged.
        setResultCode(Activity.RESULT_OK);
        //通知解析
        analyzeIntent(context, intent);
    }


    protected void analyzeIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        Iterator<String> itr = extras.keySet().iterator();



        // This loop only logs. Each key has its own try, so a failure on one entry is logged and
        // the loop moves on. getString yields null for a value that is not a String.
        while(itr.hasNext()){
            try{
                String key = itr.next() ;
                Debug.LogDebug(key);

                String val = extras.getString(key);
                Debug.LogDebug(key+" = "+val) ;

            }catch (Exception e){
                Debug.LogError(e.getMessage());
            }
        }



        // launch and mid may be absent; they then stay null and are left off the tap intent.
        String launch	= extras.getString("launch");
        String mid 		= extras.getString("mid") ;
        String content_available = extras.getString("content-available") ;
        // The key's presence, not its value, selects the silent path.
        if(content_available != null){
            //タイマー取得
            CharSequence sysTime = "";
            String format = "yyyy/MM/dd,  E, kk:mm:ss";
            // kk is the hour field counted 1 to 24, and E is the short weekday name.
            sysTime = DateFormat.format(format, Calendar.getInstance());
            String alert = "Receive Silent Noti at "+sysTime;

            //通知領域に表示
            generateNotification(context, alert, 0, launch, mid);
        }else{
            //タイトル

            String alert 	= extras.getString("alert") ;
            //バッジ
            int badge = Integer.parseInt(extras.getString("badge"));
            //サウンド再生
            String sound 	= extras.getString("sound") ;

            //通知領域に表示
            generateNotification(context, alert, badge, launch, mid);

            // sound names a raw resource without its extension, so "ding" is looked up as
            // raw/ding. getIdentifier returns 0 when no such resource exists.
            if(sound != null ){
                //音を鳴らす処理
                int resid = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
                if(resid == 0){
                    Debug.LogError("sound resource["+sound+"] is not exist.");
                }else{
                    MediaPlayer mp = MediaPlayer.create(context, resid);
                    // Released when the sound ends, so each push frees its player.
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                    Debug.LogInfo("Play sound : " + sound) ;
                }
            }else{
                Debug.LogWarning("no need sound") ;
            }
        }
    }


    /**
     * The icon comes from the app_icon drawable and the title from the app_name string. Request
     * code 0 with FLAG_UPDATE_CURRENT means a newer push overwrites the launch and mid extras left
     * on the pending intent by an earlier one.
     */
    private static void generateNotification(Context context, String message, int badge, String launchOption, String mid) {
        Resources res = context.getResources();

        int icon = res.getIdentifier("app_icon", "drawable", context.getPackageName());
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);

        int strId = res.getIdentifier("app_name", "string", context.getPackageName()) ;
        String title = context.getString(strId);

        Intent notificationIntent = new Intent(context,  MainActivity.class);

        //バッジ更新
        if(badge >= 0){
            // The silent path passes 0; a negative badge leaves number unset.
            notification.number = badge;
        }

        if(launchOption != null){
            notificationIntent.putExtra("launch", launchOption);
        }
        if(mid != null){
            notificationIntent.putExtra("mid", mid);
        }
        // If MainActivity is already on top, the tap reaches its onNewIntent instead of creating a
        // new instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, message, intent);
        // The notification is removed when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // A fixed id of 0 makes every push replace the notification still shown.
        notificationManager.notify(0, notification);
    }

}
