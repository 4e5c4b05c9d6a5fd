/*
 * Looks up layout, view and drawable ids by name, at runtime, in the app's own package. An unknown
 * name gives 0, which findViewById answers with null.
 */
package com.solmera.paymiddleware.utils;

import android.content.Context;

/**
 * 按名称查找应用资源id
 * @ClassName ResourceUtil
 */
public class ResourceUtil {

    private ResourceUtil() {
        // ignore
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
