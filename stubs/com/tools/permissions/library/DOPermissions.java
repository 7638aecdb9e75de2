// Stand-in for the maker's permission library (com.tools.permissions.library, not served): checks and
// asks for runtime permissions through the platform, and hands a request's result to its host.
package com.tools.permissions.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class DOPermissions {

    public interface DOPermissionsCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    private static final DOPermissions INSTANCE = new DOPermissions();

    public static DOPermissions getInstance() {
        return INSTANCE;
    }

    public boolean hasPermission(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** The rationale is the caller's to show; the system's own dialog asks. */
    public void getPermissions(Activity activity, String rationale, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * The host (an Activity or a Fragment implementing DOPermissionsCallbacks) hears that the
     * request was granted when every permission was, else which ones were denied.
     */
    public void setRequestPermission(Object host, int requestCode, String[] permissions, int[] grantResults) {
        if (!(host instanceof DOPermissionsCallbacks)) {
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        if (denied.isEmpty() && !granted.isEmpty()) {
            ((DOPermissionsCallbacks) host).onPermissionsGranted(requestCode, granted);
        } else {
            ((DOPermissionsCallbacks) host).onPermissionsDenied(requestCode, denied);
        }
    }
}
