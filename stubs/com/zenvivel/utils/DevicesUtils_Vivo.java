// Stand-in for the maker's device helper com.zenvivel.utils.DevicesUtils_Vivo (its library is not
// here): tells vivo devices by Build.MANUFACTURER, and opens an app's page in their market.
package com.zenvivel.utils;

import android.app.Activity;

public class DevicesUtils_Vivo {
    public static boolean isVivoDevice() {
        return PackageUtils.isMaker("vivo");
    }

    public static void jump2VivoMarket(Activity activity, String packageName) {
        PackageUtils.openMarket(activity, "com.bbk.appstore", packageName);
    }
}
