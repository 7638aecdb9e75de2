package com.valvovo.flashlight.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

public class AlbumUtil {

    /**
     * Opens the picture in the gallery; without a uri (the scan found nothing) the gallery opens
     * on all pictures.
     */
    public static void startAlbum(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null uri falls back to the whole images collection.
        intent.setDataAndType(uri != null ? uri : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Lets the gallery read a content uri it has no permission for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Throws ActivityNotFoundException when no app handles images.
        activity.startActivity(intent);
    }
}
