package com.norterio.mckekeleutozen;

import android.content.Context;

/** The application's name. */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource id of the application label; 0 when the label is no resource (never -1). */
    static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
