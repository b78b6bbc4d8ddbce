package com.norterio.mckekeleutozen;

/**
 * The cache settings, in their plainest form: the app offers no screen or preference for them,
 * so caching and the re-queueing of queued downloads are both on.
 */
public final class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isPrefetchEnabled() {
        return true;
    }
}
