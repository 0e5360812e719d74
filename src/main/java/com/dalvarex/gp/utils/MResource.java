/*
 * Finds a resource id by type and name in the context's own package; getIdentifier returns 0 if
 * there is none.
 */
package com.dalvarex.gp.utils;

import android.content.Context;

public class MResource {
    //按名字查找应用包内的资源id
    public static int getIdByName(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
