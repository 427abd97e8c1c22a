package com.mivavan.rambooster.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class MemoryUtil {

    public static class TaskManager {
        private final Context context;

        public TaskManager(Context context) {
            this.context = context;
        }

        /** Removes this app's tasks from the recent list; an Xposed module widens it to all. */
        public void clearRecentTasks() {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            for (ActivityManager.AppTask task : tasks) {
                task.finishAndRemoveTask();
            }
        }
    }
}
