// Stand-in for OkGo's FileCallback (com.lzy.okgo, not served): the body saved as destFileDir/destFileName.
package com.lzy.okgo.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir, destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(InputStream body) throws IOException {
        // A null or empty folder or file name gets no fallback here, unlike OkGo, which then uses
        // a default folder and the name taken from the response. Nothing reports download progress
        // either.
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        try (OutputStream out = new FileOutputStream(file)) {
            body.transferTo(out);
        }
        return file;
    }
}
