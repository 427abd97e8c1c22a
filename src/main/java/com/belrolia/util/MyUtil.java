/*
 * Chooses which toggles a widget parent shows, and refreshes the notification when the user
 * setting allows it.
 */
package com.belrolia.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.mivavan.util.PrefUtils;
import com.belrolia.db.DbAction;
import com.belrolia.librarywidget.R$bool;
import com.belrolia.librarywidget.R$string;
import com.belrolia.model.CONST;
import com.belrolia.model.SettingToggleAction;
import com.belrolia.notification.UpdateNotificationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("DefaultLocale")
public class MyUtil implements CONST {

    /**
     * All pinned actions come first, then unpinned ones sorted by MyCompartor fill the list up to
     * five entries. With 2 pinned and 7 unpinned, maxAction is 5 and 3 unpinned are taken; 1
     * pinned and 2 unpinned give all 3. With 6 pinned, unPinnedSize is negative, so only the 6
     * pinned are returned, more than five.
     */
    public static List<SettingToggleAction> getListToggle(int parent, Context context) {
        DbAction db = DbAction.getInstance(context);
        List<SettingToggleAction> listPinned = db.getActionsWithPin(context, parent, 1);
        List<SettingToggleAction> listUnPinned = db.getActionsWithPin(context, parent, 0);

        List<SettingToggleAction> listToggle = new ArrayList<SettingToggleAction>();
        Collections.sort(listUnPinned, new MyCompartor());

        int maxAction = 5;
        if (maxAction > listPinned.size() + listUnPinned.size()) {
            maxAction = listPinned.size() + listUnPinned.size();
        }

        int unPinnedSize = maxAction - listPinned.size();

        for (int i = 0; i < listPinned.size(); i++) {
            listToggle.add(listPinned.get(i));
        }

        if (listUnPinned.size() == 0)
            return listToggle;

        for (int i = 0; i < unPinnedSize; i++) {
            listToggle.add(listUnPinned.get(i));
        }

        return listToggle;
    }

    public static void updateNotification(Context context) {
        try {
            boolean isEnabled = PrefUtils.getBoolean(context,
                    R$string.key_showNotification,
                    context.getResources().getBoolean(R$bool.default_show_notification));

            // A disabled setting neither posts nor cancels anything here; errors are only printed.
            if (isEnabled) {
                UpdateNotificationHelper.get(context).updateNotification(true);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


}
