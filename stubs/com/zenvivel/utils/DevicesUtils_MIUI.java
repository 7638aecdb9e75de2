// Stand-in for the maker's device helper com.zenvivel.utils.DevicesUtils_MIUI (its library is not
// here): tells Xiaomi (MIUI) devices by Build.MANUFACTURER, and opens an app's page in their market.
package com.zenvivel.utils;

import android.app.Activity;

public class DevicesUtils_MIUI {
    public static boolean isMIUI() {
        return PackageUtils.isMaker("xiaomi", "redmi");
    }

    public static void jump2XiaomiMarket(Activity activity, String packageName) {
        PackageUtils.openMarket(activity, "com.xiaomi.market", packageName);
    }
}
