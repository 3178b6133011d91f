/*
 * Posts and removes a persistent status-bar notification that reopens a given activity when
 * tapped. showNotificationIcon posts the notification built by getNotification under id 0. The
 * two-argument getNotification uses the recording-now text, while the three-argument one accepts
 * any string resource. hideNotificationIcon takes the notification away again.
 */
package fox.voice.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import fox.voice.audiorecorder.R;

public class NotificationIconUtils {

    /**
     * 顯示 系統Icon Notification 直接啟動
     *
     * @param activity
     * @param recordClass
     */
    public static void showNotificationIcon(Context activity, Class<?> recordClass){
        //新建狀態列通知
        NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(0, getNotification(activity, recordClass));
    }

    public static Notification getNotification(Context activity, Class<?> recordClass){
        return getNotification(activity, recordClass, R.string.notify_recording_now);
    }

    /**
     * 顯示 系統Icon Notification 直接啟動
     *
     * @param activity
     * @param recordClass
     * @return
     */
    public static Notification getNotification(Context activity, Class<?> recordClass, int stringId){
        //點下 Notification 訊息欄位時 Action
        final Intent notifyIntent = new Intent(activity, recordClass);
        // SINGLE_TOP together with CLEAR_TOP brings an existing instance of the activity forward
        // instead of stacking a new one. NEW_TASK allows the start to come from outside an
        // activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final PendingIntent appIntent = PendingIntent.getActivity(activity, 0, notifyIntent, 0);
        //新建狀態列通知
        final Notification notification =
                new Notification(com.velnotec.space.client.R.drawable.ic_launcher,
                        activity.getString(stringId),
                        System.currentTimeMillis());
        notification.setLatestEventInfo(activity,
                activity.getString(com.velnotec.space.client.R.string.app_name),
                activity.getString(stringId),
                appIntent);
        // These flags stop the user from swiping the notification away; it stays until it is
        // cancelled in code.
        notification.flags = Notification.FLAG_NO_CLEAR
                | Notification.FLAG_ONGOING_EVENT;

        return notification;
    }

    /**
     * 移除 系統Icon Notification 直接啟動
     *
     * @param activity
     */
    public static void hideNotificationIcon(Context activity){
        NotificationManager nm = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only id 0.
        nm.cancelAll();
    }
}
