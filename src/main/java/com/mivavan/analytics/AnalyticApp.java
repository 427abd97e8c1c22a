package com.mivavan.analytics;

/**
 * Holds the analytics proxy the application set, for library code that has no application.
 */
public class AnalyticApp {
    private static AnalyticProxy proxy;

    public static AnalyticProxy getAnalyticProxy() {
        return proxy;
    }

    public static void setAnalyticProxy(AnalyticProxy analyticProxy) {
        proxy = analyticProxy;
    }
}
