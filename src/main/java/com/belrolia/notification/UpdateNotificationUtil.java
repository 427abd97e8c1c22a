package com.belrolia.notification;

public interface UpdateNotificationUtil {
    void updateNotification(boolean isShow);
}
