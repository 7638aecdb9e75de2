package com.lanvenor.autoupdater.version;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class MarketResolver {

    /** The activity of the market app marketPackage that shows this app's details page, or null. */
    public static ResolveInfo resolve(Context context, String marketPackage) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Limits the query to that one market, so no other app answers.
        intent.setPackage(marketPackage);
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        // Takes the first match when the market has several.
        return found.isEmpty() ? null : found.get(0);
    }
}
