package com.norterio.mckekeleutozen;

/**
 * Stand-in: no ad SDK is in the build, so loading and resuming ads do nothing. The screens call
 * it where they would show their content ad (R.id.contentAdLayout).
 */
final class AdManager {

    private AdManager() {
    }

    static void load() {
    }

    static void resume() {
    }
}
