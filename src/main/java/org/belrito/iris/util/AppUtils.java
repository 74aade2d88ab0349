/*
 * Keeps the application context in a static field for code that has no context of its own, and
 * offers small helpers over it and over streams and drawables. setAppContext must run before
 * anything that reads the context. If it has not, getStoragePath and Prefs fail on a null context.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Locale;

public class AppUtils {

    /**
     * Null until setAppContext runs. Everything here that needs a context reads this one field.
     */
    private static Context appContext;

    /**
     * Called by the app's Application when it is created.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The current language code, such as "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The app's storage folder; Images/ below it keeps the cached logos.
     */
    public static String getStoragePath() {
        // Throws NullPointerException if setAppContext has not run yet.
        return appContext.getFilesDir().getAbsolutePath();
    }

    public static void createDirectory(String parent, String child) {
        // Missing parent folders are made too, and a folder that already exists is left as it is.
        new File(parent, child).mkdirs();
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream is) {
        // The try-with-resources statement closes the stream even when reading throws.
        try (InputStream in = is) {
            return in.readAllBytes();
        } catch (IOException e) {
            // Wrapping the checked exception lets callers read without declaring IOException.
            throw new UncheckedIOException(e);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's own alpha shape and replaces its colour. A null drawable
            // is passed over.
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
    }
}
