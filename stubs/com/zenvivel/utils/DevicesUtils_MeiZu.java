// Stand-in for the maker's device helper com.zenvivel.utils.DevicesUtils_MeiZu (its library is not
// here): tells Meizu devices by Build.MANUFACTURER, and opens an app's page in their market.
package com.zenvivel.utils;

import android.app.Activity;

public class DevicesUtils_MeiZu {
    public static boolean isMeizuDevice() {
        return PackageUtils.isMaker("meizu");
    }

    public static void jump2MeizuMarket(Activity activity, String packageName) {
        PackageUtils.openMarket(activity, "com.meizu.mstore", packageName);
    }
}
