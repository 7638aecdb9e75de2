// Stand-in for the maker's device helper com.zenvivel.utils.DevicesUtils_Oppo (its library is not
// here): tells OPPO (and OnePlus, realme) devices by Build.MANUFACTURER, and opens an app's page in their market.
package com.zenvivel.utils;

import android.app.Activity;

public class DevicesUtils_Oppo {
    public static boolean isOppoDevice() {
        return PackageUtils.isMaker("oppo", "oneplus", "realme");
    }

    public static void jump2OppoMarket(Activity activity, String packageName) {
        PackageUtils.openMarket(activity, "com.heytap.market", packageName);
    }
}
