/*
 * Builds the ongoing toolbar notification: a custom RemoteViews with five slots, each an icon, a
 * label and a clickable area, plus a button that opens the full list of toggles.
 * makeNotificationView fills the slots from MyUtil.getListToggle for parent 2 and tints them with
 * the WidgetTheme stored for that parent. getNotification wraps the view in a notification and
 * sets its tap intent, flags and priority, and updateNotifMessage posts or cancels it under one
 * fixed id. The protected hooks return fixed values here and can be overridden to change the icon,
 * flags, timing, priority or the non-template notification.
 */
package com.belrolia.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.root.uninstaller.activity.MoreToggleActionActivity;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R$drawable;
import com.belrolia.librarywidget.R$id;
import com.belrolia.librarywidget.R$layout;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.CONST;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.model.WidgetTheme;
import com.belrolia.receiver.WidgetToggelActionReceiver;
import com.belrolia.util.LibraryConfig;
import com.belrolia.util.MyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@SuppressWarnings("deprecation")
public class NotificationCreater implements CONST, UpdateNotificationUtil {

    public static final String EXTRA_START_NOTIFACATION = "start_notification";
    public static final String EXTRA_ID = "_id";
    protected Context context;

    public NotificationCreater(Context context) {
        this.context = context;
    }

    /**
     * When this returns false, getNotification takes its priority from the user setting; when
     * true, getShowStatusIcon decides between minimum and default priority.
     */
    protected boolean checkShowStatusIcon() {
        return false;
    }

    protected boolean getShowStatusIcon() {
        return false;
    }


    /**
     * A return of 0 is replaced by ic_notification_on in getNotification.
     */
    protected int getImageNotification() {
        return R$drawable.ic_notification_on;
    }

    /**
     * The value is assigned over all builder flags in getNotification.
     */
    protected int getFlagNotification(Context context) {
        return Notification.FLAG_ONGOING_EVENT;
    }

    /**
     * Called on the built notification before its flags and priority are set.
     */
    protected void refineTimeNotification(Notification notification) {

    }

    /**
     * Returned by getNotification whenever the stored style is not 1.
     */
    protected Notification getPlainNotification() {
        return null;
    }

    /**
     * Returns null when anything in building throws, after printing the trace; getNotification
     * then builds no notification.
     */
    protected RemoteViews makeNotificationView() {

        try {
            RemoteViews rViews = new RemoteViews(context.getPackageName(),
                    R$layout.toggle_action_notification);

            DbAction db = DbAction.getInstance(context);

            // 2 is the notification parent
            WidgetTheme widgetTheme = new WidgetTheme(context, db.getKeyThemeCurrent(2));

            List<Integer> listImageView = getListImageView();
            List<Integer> listLayoutAction = getListLayoutAction();
            List<Integer> listIdLabel = getListIdLabel();

            List<SettingToggleAction> listToggle = MyUtil.getListToggle(2, context);

            // Toggle i goes to slot i, so the three slot lists, which hold five ids each, must be
            // at least as long as listToggle; a longer toggle list makes get(i) throw and ends in
            // the null return. A null or unsupported action leaves its slot as the layout defines
            // it.
            for (int i = 0; i < listToggle.size(); i++) {
                SettingToggleAction action = listToggle.get(i);
                if (action != null && action.isSupported(context)) {
                    Intent intent = action.getIntent(context);
                    PendingIntent pendingIntent;
                    // Actions without an intent of their own are sent as a broadcast to
                    // WidgetToggelActionReceiver, with the action id as the intent action so the
                    // receiver can tell which toggle was tapped.
                    if (intent == null) {
                        Intent intentRe = new Intent(context, WidgetToggelActionReceiver.class);
                        intentRe.setAction(String.valueOf(action.getIdAction()));
                        // A random request code keeps each pending intent from matching one made
                        // earlier for an equal intent.
                        pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(),
                                intentRe, 0);
                    } else {
                        intent.setAction(String.valueOf(action.getIdAction()));
                        pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                                intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    // The same active flag picks the colour of both the icon and the label.
                    boolean isActive = action.isActive(context);

                    rViews.setOnClickPendingIntent(listLayoutAction.get(i), pendingIntent);

                    rViews.setImageViewResource(listImageView.get(i), action.getIcon(context));
                    rViews.setInt(listImageView.get(i), "setColorFilter", widgetTheme.getColorFilter(isActive));
                    rViews.setTextViewText(listIdLabel.get(i), action.getLabel(context));

                    rViews.setTextColor(listIdLabel.get(i), widgetTheme.getColorFilter(isActive));

                    rViews.setInt(listLayoutAction.get(i), "setBackgroundResource", widgetTheme.bg_action);
                }
            }

            Intent intent = new Intent(context, MoreToggleActionActivity.class)
                    .putExtra(MoreToggleActionActivity.EXTRA_PARENT, 2);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            rViews.setOnClickPendingIntent(R$id.iv_moreAction, pendingIntent);
            rViews.setInt(R$id.iv_moreAction, "setBackgroundResource", widgetTheme.bg_action);
            // The more button always takes the enabled colour.
            rViews.setInt(R$id.iv_moreAction, "setColorFilter", widgetTheme.getColorFilter(true));

            rViews.setInt(R$id.main, "setBackgroundResource", widgetTheme.bg_main);// for
            // theme notification
            return rViews;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Integer> getListIdLabel() {
        List<Integer> listIdLabel = new ArrayList<Integer>();
        listIdLabel.add(R$id.text1);
        listIdLabel.add(R$id.text2);
        listIdLabel.add(R$id.text3);
        listIdLabel.add(R$id.text4);
        listIdLabel.add(R$id.text5);
        return listIdLabel;
    }

    public List<Integer> getListImageView() {
        List<Integer> listImageView = new ArrayList<Integer>();
        listImageView.add(R$id.icon1);
        listImageView.add(R$id.icon2);
        listImageView.add(R$id.icon3);
        listImageView.add(R$id.icon4);
        listImageView.add(R$id.icon5);
        return listImageView;
    }

    public List<Integer> getListLayoutAction() {
        List<Integer> listLayoutAction = new ArrayList<Integer>();
        listLayoutAction.add(R$id.action1);
        listLayoutAction.add(R$id.action2);
        listLayoutAction.add(R$id.action3);
        listLayoutAction.add(R$id.action4);
        listLayoutAction.add(R$id.action5);
        return listLayoutAction;
    }

    @SuppressLint("NewApi")
    public Notification getNotification() {

        String notifStyleWhich = LibraryConfig.getLibKeyStyleNotification(context);
        // A stored value that is not an integer throws here. Only style 1 builds the custom view.
        // Any other value defers to getPlainNotification, which returns null in this class.
        boolean isNotifStyleTemplate = Integer.parseInt(notifStyleWhich) == 1;
        if (isNotifStyleTemplate) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            String title = "Smart Booster";
            try {
                title = context.getString(R$string.app_name);
            } catch (Throwable ex) {
            }
            CharSequence contentText = "Quick toolbar";
            RemoteViews contentView = null;
            contentView = makeNotificationView();

            builder.setContentTitle(title).setContentText(contentText)
                    .setCustomContentView(contentView).setOngoing(true);
            int smallIcon = getImageNotification();
            // 0 means the hook gave no icon, so the default is used.
            if(smallIcon == 0) smallIcon= R$drawable.ic_notification_on;

            // Only a built view with a non-empty title and text gives a notification; otherwise
            // null is returned.
            if (contentView != null
                    && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(contentText)) {
                try {
                    // A drawable lookup that throws, as for an unknown id, drops the whole
                    // notification by returning null.
                    if (context.getResources().getDrawable(smallIcon) == null)
                        smallIcon = R$drawable.ic_launcher;
                } catch (Throwable ex) {
                    return null;
                }
                builder.setSmallIcon(smallIcon);
                Notification notification = builder.build();
                refineTimeNotification(notification);
                notification.flags = getFlagNotification(context);

                try {
                    Intent intent = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    // A missing launch intent is turned into an exception so the catch skips
                    // contentIntent; the notification is still returned, only without a tap
                    // action.
                    if (intent == null) {
                        throw new PackageManager.NameNotFoundException();
                    }
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notification.contentIntent = PendingIntent.getActivity(context, 0, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // With the default hooks this branch runs. A stored "-2" parses to -2, which is
                // PRIORITY_MIN, in range, and is returned as is; "3" is above PRIORITY_MAX (2) and
                // is reset to PRIORITY_DEFAULT (0); a non-number goes through the catch to
                // PRIORITY_DEFAULT.
                if (!checkShowStatusIcon()) {
                    try {
                        notification.priority = Integer.parseInt(LibraryConfig.getPriorityNotification(context));
                    } catch (Throwable ex) {
                        notification.priority = Notification.PRIORITY_DEFAULT;
                    }

                    if (notification.priority >= Notification.PRIORITY_MIN && notification.priority <= Notification.PRIORITY_MAX) {
                        return notification;
                    }

                    notification.priority = Notification.PRIORITY_DEFAULT;
                } else {
                    // getShowStatusIcon true gives minimum priority; false gives default.
                    if (getShowStatusIcon()) {
                        notification.priority = Notification.PRIORITY_MIN;
                        return notification;
                    }
                    notification.priority = Notification.PRIORITY_DEFAULT;
                }
                return notification;
            }
            return null;
        } else {
            return getPlainNotification();
        }
    }

    /**
     * Posting builds a fresh notification each time; a null result posts nothing and leaves any
     * shown one in place, and any exception is only printed.
     */
    public void updateNotifMessage(boolean isVisible) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (isVisible) {
            try {
                Notification notification = getNotification();
                if (notification != null) {
                    // cancel below uses the same id, so a new post replaces the shown notification
                    // and cancel removes it.
                    notificationManager.notify(101010101, notification);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            notificationManager.cancel(101010101);
        }
    }

    @Override
    public void updateNotification(boolean isShow) {
        updateNotifMessage(isShow);
    }
}
