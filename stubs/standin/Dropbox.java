/*
 * Stand-in for Dropbox, which can't be had here: each upload is copied into a local folder, named
 * by the system property "dropbox.folder" (default: the app's files/dropbox folder).
 */
package standin;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public final class Dropbox {

    private Dropbox() {
    }

    public static File folder(Context context) {
        return new File(System.getProperty("dropbox.folder", new File(context.getFilesDir(), "dropbox").getPath()));
    }

    public static void upload(Context context, File file) throws IOException {
        FileUtils.copyFileToDirectory(file, folder(context));
    }
}
