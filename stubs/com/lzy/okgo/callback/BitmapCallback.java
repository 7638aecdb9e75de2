// Stand-in for OkGo's BitmapCallback (com.lzy.okgo, not served): the body decoded as a Bitmap.
package com.lzy.okgo.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapCallback extends AbsCallback<Bitmap> {
    @Override
    public Bitmap convertResponse(InputStream body) throws IOException {
        // Always full size; OkGo's BitmapCallback can also scale down to a maximum width and
        // height.
        Bitmap bitmap = BitmapFactory.decodeStream(body);
        if (bitmap == null) throw new IOException("not an image");
        return bitmap;
    }
}
