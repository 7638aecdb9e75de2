// Stand-in for the maker's device helper com.zenvivel.utils.DevicesUtils_HuaWei (its library is not
// here): tells Huawei (and Honor) devices by Build.MANUFACTURER, and opens an app's page in their market.
package com.zenvivel.utils;

import android.app.Activity;

public class DevicesUtils_HuaWei {
    public static boolean isHuaWeiRom() {
        return PackageUtils.isMaker("huawei", "honor");
    }

    public static void jump2HuaweiMarket(Activity activity, String packageName) {
        PackageUtils.openMarket(activity, "com.huawei.appmarket", packageName);
    }
}
