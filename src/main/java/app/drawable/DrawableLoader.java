/*
 * Opens an asset, decodes it with BitmapFactory and wraps the bitmap in a BitmapDrawable bound to
 * the context's resources. Every failure, from a null argument to a missing or undecodable file,
 * ends in null. The stream is closed in every case once it was opened.
 */
package app.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * Loads the app's PNG images from assets. Paths are written as "assets/res/...png"; the leading
 * "assets/" is dropped before asking the AssetManager.
 */
public class DrawableLoader {
    private static DrawableLoader instance;

    private DrawableLoader() {
    }

    public static DrawableLoader getInstance() {
        if (instance == null) {
            instance = new DrawableLoader();
        }
        return instance;
    }

    // Returns null when the file is missing or can't be decoded.
    public Drawable loadDrawable(Context context, String path) {
        if (context == null || path == null) {
            return null;
        }
        // "assets/res/a.png" becomes "res/a.png"; a path without the prefix is used as given.
        String assetPath = path.startsWith("assets/") ? path.substring("assets/".length()) : path;
        InputStream in = null;
        try {
            in = context.getAssets().open(assetPath);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it can't read as an image rather than throwing,
            // so this check is needed alongside the catch.
            if (bitmap == null) {
                return null;
            }
            return new BitmapDrawable(context.getResources(), bitmap);
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
