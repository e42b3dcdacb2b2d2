package app.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import app.core.Logger;

/**
 * Reads text files shipped under assets/.
 */
public class AssetReader {
    private static AssetReader instance;

    private AssetReader() {
    }

    public static AssetReader getInstance() {
        if (instance == null) {
            instance = new AssetReader();
        }
        return instance;
    }

    /**
     * The file's text (UTF-8), or "" if it cannot be read.
     */
    public String readAsset(Context context, String path) {
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
