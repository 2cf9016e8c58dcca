/*
 * Resolves an id resource from its name through the app's Resources at runtime.
 */
package com.android.hwmirror.util;

import android.content.Context;

public class ResourceUtil {
    /**
     * Returns the id resource of that name in the app's package, or 0 when there is none.
     */
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
