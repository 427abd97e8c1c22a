package com.mivavan.analytics;

import android.app.Application;

/**
 * Where the app sends its analytics events; an implementation is looked up by name at start.
 */
public interface AnalyticProxy {
    void setApplication(Application application);

    void sendEvent(String eventName, String label, String action);

    void sendScreen(Object context);
}
