/*
 * Posts and cancels status bar notifications for three events: a sync in progress, a finished
 * login and a failed message send. Each show method builds a TaskStackBuilder and turns it into a
 * PendingIntent through getPendingIntent. It then builds the Notification through
 * createNotification and posts it under a fixed id from Constants, which removeNotification takes
 * to cancel it. The same class also starts or clears a looping animation on a view. The loaded
 * animation is kept in a static field, so every view except down_icon shares one Animation
 * instance.
 */
package com.gallavio.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.mms.ConversationNew;
import com.galtedex.coshipdialer.mms.transaction.MessagingNotification;
import com.gallavio.android.activities.AndroidHomeScreen;

public class NotificationUtil {

    private static String Tag = "NotificationUtil";

    public static  void showSyncmlFication(Context context){
        String titleString = context.getString(R.string.syncml);
        String contentString = context.getString(R.string.syncml_going);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent mianAct = new Intent(context,AndroidHomeScreen.class);
        mianAct.putExtra("notification_tag", true);
        stackBuilder.addNextIntent(mianAct);
        // The notification id doubles as the request code, so this PendingIntent does not share a
        // slot with the ones built under request code 0.
        PendingIntent pendingIntent = getPendingIntent(context,stackBuilder, Constants.SYNCML_GOING_NOTICFIATION_ID);
        Notification notification = createNotification(context,titleString,contentString,R.drawable.syncml_going, 0,pendingIntent);
        // FLAG_NO_CLEAR stops the user from dismissing the sync notice; it stays until
        // removeNotification is called with SYNCML_GOING_NOTICFIATION_ID.
        notification.flags |=  Notification.FLAG_NO_CLEAR;
        NotificationManager  mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(Constants.SYNCML_GOING_NOTICFIATION_ID, notification);
    }

    public static  void showLoginFication(Context context, String name){
        String titleString = context.getString(R.string.syncml_login_done);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        Intent mianAct = new Intent(context,AndroidHomeScreen.class);
        stackBuilder.addNextIntent(mianAct);
        // Request code 0 is shared with the failure notification; the two only collapse into one
        // PendingIntent if their intents also match.
        PendingIntent pendingIntent = getPendingIntent(context,stackBuilder);
        Notification notification = createNotification(context,titleString,name,R.drawable.ic_launcher, 0,pendingIntent);
        NotificationManager  mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |=  Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Constants.SYNCML_LOGIN_NOTICFIATION_ID, notification);
    }

    /**
     * Shows the notification for a message that failed to send.
     */
    public static  void showMessageFailFication(Context context, MessagingNotification.NotificationInfo info){
        String titleString = context.getString(R.string.message_fail_tile);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The parent activities declared for ConversationNew go in before the click intent, so
        // pressing back from the conversation walks through them.
        stackBuilder.addParentStack(ConversationNew.class);
        stackBuilder.addNextIntent(info.mClickIntent);
        info.mClickIntent.putExtra("isFail", true);
        // Index 0 is the root of the stack: the first parent added above, or the click intent
        // itself if ConversationNew declares no parent.
        stackBuilder.editIntentAt(0).putExtra("noti_goto_conversation", true);

        PendingIntent pendingIntent = getPendingIntent(context,stackBuilder);
        Notification notification = createNotification(context,titleString,context.getResources().getString(R.string.message_send_fail),R.drawable.ic_launcher, 0,pendingIntent);
        NotificationManager  mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |=  Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(Constants.MESSAGE_FAIL_NOTICFICATION, notification);
    }

    private static PendingIntent  getPendingIntent(Context context,TaskStackBuilder stackBuilder ){
        return getPendingIntent(context, stackBuilder, 0);
    }

    private static PendingIntent getPendingIntent(Context context, TaskStackBuilder stackBuilder, int requestCode) {
        Intent[] intents = stackBuilder.getIntents();
        // Clearing the root intent's flags drops every launch flag it carried, including any the
        // builder added.
        intents[0].setFlags(0);
        // Notifications sharing a request code share a PendingIntent. FLAG_UPDATE_CURRENT therefore
        // overwrites the extras of a matching existing PendingIntent instead of making a second one.
        PendingIntent retPendingIntents = PendingIntent.getActivities(context,requestCode, intents, PendingIntent.FLAG_UPDATE_CURRENT);
        return retPendingIntents;
    }

    public static void removeNotification(Context context, int notificationId) {
        Log.e(Tag, "removeNotification   :  notificationId =  " + notificationId);
        NotificationManager  mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Fills the Notification's public fields directly, and the title and text go only into extras.
     * DEFAULT_VIBRATE and DEFAULT_LIGHTS are ORed in, so no default sound is set. Every caller
     * here passes level 0.
     */
    public static Notification createNotification(Context context, String title, String message, int icon, int level,
                                                  PendingIntent Intent) {
        final Notification notif = new Notification();

        notif.icon = icon;
        notif.iconLevel =  level;
        notif.when = System.currentTimeMillis();

        notif.defaults |= Notification.DEFAULT_VIBRATE;

        notif.defaults |= Notification.DEFAULT_LIGHTS;

        notif.contentIntent = Intent;
        notif.extras.putCharSequence(Notification.EXTRA_TITLE, title);
        notif.extras.putCharSequence(Notification.EXTRA_TEXT, message);
        return notif;
    }

    /**
     * Loaded lazily on the first startAnim call and reused for every later call, whatever the
     * context or view.
     */
    private static Animation operatingAnim = null;

     public static void changeAnimation(Context context, View v , int flag){
         Log.e(Tag,"changeAnimation  : type = "+flag);
         // Flag 0 clears the view's animation and 1 starts one; any other value does nothing.
         if (flag == 0){
             v.clearAnimation();
         }else if (flag == 1){
             startAnim(context,v,flag);
         }
     }

     private static void startAnim(Context context, View v , int flag) {
         // The first caller's context loads the animation; later contexts are ignored once it is
         // cached.
         if (operatingAnim == null){
             operatingAnim = AnimationUtils.loadAnimation(context, R.anim.tip);
             LinearInterpolator lin = new LinearInterpolator();
             operatingAnim.setInterpolator(lin);
         }

         if (v != null) {
             // Clearing the view first stops an earlier animation from running on under the new
             // one.
             v.clearAnimation();

             if (v.getId()== R.id.down_icon){
                 // Moves only vertically, from 6 pixels up to 5 pixels down, an 11 pixel travel.
                 // Each pass takes 1000 ms, and REVERSE with INFINITE repeats gives a 2 s bob that
                 // never stops.
                 TranslateAnimation alphaAnimation2 = new TranslateAnimation(0f, 0f, -6, 5 );
                 alphaAnimation2.setDuration(1000);
                 alphaAnimation2.setRepeatCount(Animation.INFINITE);
                 alphaAnimation2.setRepeatMode(Animation.REVERSE);
                 v.setAnimation(alphaAnimation2);
                 alphaAnimation2.start();
             }else{
                 v.startAnimation(operatingAnim);
             }
         }
     }
}
