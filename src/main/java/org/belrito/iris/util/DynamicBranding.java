/*
 * Holds process-wide branding state and applies it to Android views: color overrides keyed by
 * color resource id, localized text overrides, and a remote base URL for logo images.
 * applyBranding turns a stored DynamicBrandingResponse into those maps, then calls setBaseUrl,
 * which starts a logo fetch into a local cache folder. Every view helper resolves colors through
 * getThemeColor, so the overrides and the dark-mode preference take effect only for views styled
 * after applyBranding has run. Logos are taken from the bundled drawable, then the cached PNG,
 * then Glide over the network, and a downloaded logo is written back to the cache.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.belrito.android.logging.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.go.connect.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class DynamicBranding {

    /**
     * Set through setBranding and read by applyBranding and the endpoint getters; while it is null
     * those getters fall back to stored preferences.
     */
    private static DynamicBrandingResponse branding;
    private static final String logTag = DynamicBranding.class.getName();
    /**
     * Maps an R.color id to the ARGB value that replaces it; applyBranding replaces the whole map
     * and clearCache empties it in place.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Outer key is the text item name, inner key is a language code, value is the replacement
     * string.
     */
    private static Map<String, Map<String, String>> textOverrides = new HashMap<>();
    /**
     * Prefix for logo download URLs; null or empty means only bundled drawables are shown and
     * nothing is fetched.
     */
    public static String baseUrl;
    /**
     * Root of the logo cache, filled lazily from AppUtils.getStoragePath() by loadLogo or
     * preloadLogos.
     */
    public static String cacheDir;
    /**
     * Subfolder under cacheDir that holds the cached logo PNGs, under names such as logo-top.
     */
    public static String imagesDir = "/Images/";

    /**
     * The given map is stored as is, so clearCache later clears the caller's own map.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        DynamicBranding.colorOverrides = colorOverrides;
    }

    /**
     * Parse a color string, converting to an integer color value
     *
     * @param input A hex color string prefixed with # (e.g. "#0000FF").
     *              Up to six digits are taken as opaque RGB; longer strings
     *              carry their own alpha.
     * @return The corresponding color code, or -1 for an empty string
     */
    public static int parseColor(String input) {
        int output = -1;
        if (!TextUtils.isEmpty(input)) {
            // Drops the first character, whatever it is, so the input must carry the # prefix.
            String hex = input.substring(1);
            // Example: "#0000FF" gives 0xFF and adds 0xFF000000 for 0xFF0000FF, opaque blue;
            // "#800000FF" has eight digits, so its own 0x80 alpha stays and the int cast keeps the
            // low 32 bits.
            output = (int) Long.parseLong(hex, 16) + (hex.length() > 6 ? 0 : 0xFF000000);
        }
        return output;
    }

    /**
     * Resolve a color resource, preferring a branding override when one is set
     *
     * @param context Context used to resolve the color resource
     * @param colorResId Color resource id (R.color)
     * @return The resolved color value
     */
    public static int getThemeColor(Context context, int colorResId) {
        // In dark mode only the PrimaryButton override is honored; every other id resolves to its
        // resource value, which may itself have a dark variant.
        if (Prefs.getBoolean("key_dark_mode", false)) {
            // These three ids are redirected to PrimaryButton, so in dark mode they follow the
            // button color whether or not they have their own override.
            if (colorResId == R.color.AccentText ||
                    colorResId == R.color.MenuIcon ||
                    colorResId == R.color.WidgetOn) colorResId = R.color.PrimaryButton;
            if (colorResId == R.color.PrimaryButton && colorOverrides.containsKey(colorResId)) {
                return colorOverrides.get(colorResId);
            } else {
                return ContextCompat.getColor(context, colorResId);
            }
        } else {
            // In light mode any id that has an override returns it, including the defaults
            // applyBranding derives.
            if (colorOverrides.containsKey(colorResId)) {
                return colorOverrides.get(colorResId);
            } else {
                return ContextCompat.getColor(context, colorResId);
            }
        }
    }

    public static void setTextOverrides(Map<String, Map<String, String>> textOverrides) {
        DynamicBranding.textOverrides = textOverrides;
    }

    /**
     * Only one string resource checks textOverrides; every other id goes straight to the
     * resources.
     */
    public static String getText(Context c, int resId) {
        if (resId == R.string.broadworks_anywhere) {
            if (textOverrides.containsKey("BroadWorks Anywhere")) {
                // Tries the current app language first; an empty or missing value falls back to
                // the "en" entry, and if that is also empty the bundled string is used.
                String str = textOverrides.get("BroadWorks Anywhere").get(AppUtils.getLanguage());
                if (!TextUtils.isEmpty(str)) {
                    return str;
                } else {
                    str = textOverrides.get("BroadWorks Anywhere").get("en");
                    if (!TextUtils.isEmpty(str)) {
                        return str;
                    }
                }
            }
        }


        return c.getResources().getString(resId);
    }

    /**
     * The color argument is used as given for the checked thumb and is not passed through
     * getThemeColor, while the off colors come from WidgetOff.
     */
    public static void tintSwitch(SwitchCompat view, int color){
        int offLight          = lighten(getThemeColor(AppUtils.getAppContext(), R.color.WidgetOff), 0.9f);
        int offLightTrans     = withAlpha(offLight, 0.3f);
        int offDark           = DynamicBranding.getThemeColor(AppUtils.getAppContext(), R.color.WidgetOff);
        int offDarkTrans      = lighten(offDark, 0.7f);
        int onLight          = lighten(color, 0.7f);

        // ColorStateList picks the first row whose state set matches, so a disabled switch takes
        // the disabled color even when checked, and the empty last row catches everything else.
        ColorStateList thumbColors = new ColorStateList(
                new int[][]{
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_checked }, // on
                        new int[] { }, // off
                },
                new int[] {
                        offLightTrans,  // disabled
                        color,        // on check
                        offLight    // off
                }
        );

        // The disabled track is WidgetOff lightened 70% toward white, and the checked track is the
        // given color lightened 70%.
        ColorStateList trackColors = new ColorStateList(
                new int[][]{
                        new int[] { -android.R.attr.state_enabled },
                        new int[] { android.R.attr.state_checked }, // on
                        new int[] { }, // off
                },
                new int[] {
                        offDarkTrans,  // disabled
                        onLight,        // on check
                        offDark    // off
                }
        );

        view.setThumbTintList(thumbColors);
        view.setTrackTintList(trackColors);
    }

    /**
     * Scales the existing alpha; example: alpha 255 with 0.5f gives 127.5, which rounds to 128.
     */
    public static int withAlpha(int color, float multiplier) {
        return Color.argb(Math.round(Color.alpha(color) * multiplier), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * opacityLevel is an integer resource id read as a percentage and turned into an alpha from 0
     * to 255; the color's own alpha is discarded.
     */
    public static int colorWithOpacity(Context c, int opacityLevel, int color) {
        int absoluteOpacity = c.getResources().getInteger(opacityLevel);
        // Values of 100 or more are capped at full alpha; example: 50 gives 50 * 2.55 = 127.5,
        // which the cast cuts to 127.
        if (absoluteOpacity < 100) {
            return Color.argb((int) (absoluteOpacity * 2.55f), Color.red(color), Color.green(color), Color.blue(color));
        }
        return Color.argb((int) (100 * 2.55f), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int lighten(int color, float fraction) {

        // Fraction is between 0.0 and +1.0 (0% to 100%) and blends the color toward white,
        // e.g. lighten(0x0033CC, 0.2f) moves it 20% of the way to white

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Worked example for 0x0033CC at 0.2f: red 51 gives (51*0.8/255+0.2)*255 = 91.8, cast to
        // 91; green 0 gives 51; blue 204 gives 214.2, cast to 214; alpha is unchanged.
        red = (int) ((red * (1 - fraction) / 255 + fraction) * 255);
        green = (int) ((green * (1 - fraction) / 255 + fraction) * 255);
        blue = (int) ((blue * (1 - fraction) / 255 + fraction) * 255);

        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Multiplies each RGB channel by factor and caps it at 255, keeping alpha; example: a channel
     * of 200 at 0.85f gives 170, and factors above 1 lighten.
     */
    public static int darken(final int color, final float factor) {
        final int a = Color.alpha(color);
        final int r = Math.round(Color.red(color) * factor);
        final int g = Math.round(Color.green(color) * factor);
        final int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    public static void tintBackground(Context context, View view) {
        Drawable background = view.getBackground();
        tintDrawable(context, background, R.color.selector_color, R.color.AvatarBackground);
    }

    public static void tintReverseButton(Context context, Button button) {
        tintDrawable(context, button.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * The background must be a GradientDrawable or the cast throws; color is an R.color id
     * resolved through the overrides.
     */
    public static void tintGradientBackground(Context context, View view, int color) {
        GradientDrawable background = (GradientDrawable) view.getBackground();
        if (background != null) {
            background.setColor(getThemeColor(context, color));
        }
    }

    public static void tintButtonBackground(Context context, Button button) {
        Drawable background = button.getBackground();
        // mutate() is called before editing the children so the changes go to this button's own
        // drawable state and not to state shared with other drawables loaded from the same
        // resource.
        background.mutate();
        tintDrawableStates(context, background, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);

    }

    public static void tintPrimaryButton(Context context, Button button) {
        if (button != null) {
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(getThemeColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * The drawable must be a DrawableContainer, such as a StateListDrawable, whose children are
     * all GradientDrawables, or the casts throw; -1 for second_border_color or second_color turns
     * that part off.
     */
    public static void tintDrawableStates(Context context, Drawable drawable, int default_color, int accent_color,
                                          int second_border_color, int second_color) {
        DrawableContainer.DrawableContainerState states = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (states != null) {
            int childCount = states.getChildCount();
            Drawable[] children = states.getChildren();
            for (int i = 0; i < childCount; i++) {
                GradientDrawable item = (GradientDrawable) children[i];
                if (item != null) {
                    // The last child always gets the accent color. Example: with three children,
                    // index 0 gets default, index 1 gets second_color and index 2 gets accent;
                    // with two children, index 1 is last and gets accent.
                    if (i == childCount - 1) {
                        item.setColor(getThemeColor(context, accent_color));
                    } else {
                        if (second_color != -1 && i == 1) {
                            item.setColor(getThemeColor(context, second_color));
                        } else {
                            item.setColor(getThemeColor(context, default_color));
                        }
                    }
                    if (second_border_color != -1) {
                        // The border is 1 dp, converted to pixels with the system display density
                        // and cut to an int.
                        int borderThickness = (int) (1 * Resources.getSystem().getDisplayMetrics().density);
                        item.setStroke(borderThickness, getThemeColor(context, second_border_color));
                    }

                }
            }
        }
    }

    public static void tintImage(ImageView view, int color){
        AppUtils.tintDrawable(view.getDrawable(), color);
    }

    /**
     * Same per-child scheme as tintDrawableStates but for ColorDrawable children, with no second
     * color and no border; the constant state must not be null here.
     */
    public static void tintColorDrawable(Context context, Drawable drawable, int default_color, int accent_color){
        DrawableContainer.DrawableContainerState states = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        int childCount = states.getChildCount();
        Drawable[] children = states.getChildren();
        for (int i = 0; i < childCount; i++) {
            ColorDrawable item = (ColorDrawable) children[i];
            if (item != null) {
                if (i == childCount - 1) {
                    item.setColor(getThemeColor(context, accent_color));
                } else {
                    item.setColor(getThemeColor(context, default_color));
                }
            }
        }
    }

    /**
     * Passing -1 for both extra colors leaves only the default and accent roles and skips the
     * stroke.
     */
    public static void tintDrawable(Context context, Drawable drawable, int default_color, int accent_color) {
        tintDrawableStates(context, drawable, default_color, accent_color, -1, -1);
    }

    /**
     * Returns the cache and remote base name for a logo resource, choosing the dark-mode name from
     * the preference, or null for any other resource.
     */
    public static String getLogoFileName(int resId) {
        if (resId == R.drawable.logo_top) {
            return Prefs.getBoolean("key_dark_mode", false) ? "darkmode-logo-top" : "logo-top";
        }
        return null;
    }

    /**
     * The order is: bundled drawable when there is no baseUrl or no remote name, then the cached
     * file, then the network. Without a baseUrl nothing is fetched; the other shortcuts need a view.
     * setBaseUrl passes null so the logo is fetched into the cache without being shown.
     */
    public static void loadLogo(Context c, ImageView mBrand, int resId) {
        // Sets up the cache location and images folder before any check, so they exist even when
        // the method returns early.
        if (cacheDir == null) {
            cacheDir = AppUtils.getStoragePath();
        }
        AppUtils.createDirectory(cacheDir, imagesDir);

        if (TextUtils.isEmpty(baseUrl)) {
            if (mBrand != null) {
                mBrand.setImageDrawable(ContextCompat.getDrawable(c, resId));
            }
            return;
        }

        String filename = getLogoFileName(resId);
        // A resource with no remote name shows the bundled drawable.
        if (filename == null && mBrand != null) {
            mBrand.setImageDrawable(ContextCompat.getDrawable(c, resId));
            return;
        }

        File filePath = new File(cacheDir, imagesDir);
        File file = new File(filePath, filename);
        // A cached file returns without a network request, so a newer remote logo appears only
        // after the cached copy is deleted, as preloadLogos does.
        if (file.exists()) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (mBrand != null) {
                    mBrand.setImageBitmap(bm);
                }
                return;
            } catch (Exception e) {
                AppLogger.error(logTag, e.getMessage(), e);
            }
        }

        loadLogoFromNetwork(c, filename, mBrand, resId);
    }

    /**
     * Depends on cacheDir having been set by loadLogo or preloadLogos; otherwise it follows the
     * same cache-then-network order as loadLogo for an explicit file name.
     */
    public static void loadLogoFromFile(Context c, ImageView mBrand, int resId, String filename) {
        File filePath = new File(cacheDir, imagesDir);
        File file = new File(filePath, filename);
        if (file.exists()) {
            try {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (mBrand != null) {
                    mBrand.setImageBitmap(bm);
                }
                return;
            } catch (Exception e) {
                AppLogger.error(logTag, e.getMessage(), e);
            }
        }

        loadLogoFromNetwork(c, filename, mBrand, resId);
    }

    /**
     * Posts to the main looper so Glide is started on the main thread no matter which thread calls
     * this.
     */
    public static void loadLogoFromNetwork(Context c, String filename, ImageView mBrand, int resId) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> loadLogoWithFallback(c, filename, mBrand, resId));
    }

    private static void loadLogoWithFallback(Context c, String filename, ImageView mBrand, int resId) {
        downloadLogo(c, filename, mBrand, resId, null);
    }

    /**
     * On success the bitmap is shown at once and then saved as PNG on a new thread; on failure a
     * dark-mode name falls back to the light logo and any other name to the bundled drawable.
     */
    public static void downloadLogo(Context c, String filename, ImageView mBrand, int resId, Runnable onComplete) {
        SimpleTarget<BitmapDrawable> target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(BitmapDrawable resource, Transition<? super BitmapDrawable> transition) {
                AppLogger.debug(logTag, "onResource ready");

                Bitmap bitmap = resource.getBitmap();
                if (mBrand != null) {
                    mBrand.setImageBitmap(bitmap);
                }

                // Created inside the Glide callback, so it is bound to that thread's looper and
                // onComplete is posted back there after the file write.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // Reads the static cacheDir when the worker runs, not when the download
                        // started.
                        File filePath = new File(cacheDir, imagesDir);
                        File file = new File(filePath, filename);

                        if (file.exists()) {
                            file.delete();
                        }
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } catch (Exception e) {
                            AppLogger.error(logTag, e.getMessage(), e);
                        } finally {
                            // Runs from finally, so onComplete is posted even when writing the
                            // file fails.
                            if (onComplete != null) {
                                handler.post(onComplete);
                            }
                        }
                    }
                };

                new Thread(runnable).start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                AppLogger.warn(logTag, "onLoadFailed: Glide error");
                // Retries with the light logo name through the cache and then the network;
                // onComplete below runs right away and does not wait for that retry.
                if (filename.contains("darkmode")) {
                    loadLogoFromFile(c, mBrand, resId, "logo-top");
                } else if (mBrand != null) {
                    mBrand.setImageDrawable(ContextCompat.getDrawable(c, resId));
                }
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        };
        // Example: filename "logo-top" at density 3.0 asks for baseUrl +
        // "logo-top-xxhdpi.png?timestamp" followed by the current milliseconds, so every request
        // URL is different.
        String fileurl = baseUrl + filename + "-" + getDensityBucket(c) + ".png" + "?timestamp" + System.currentTimeMillis();
        AppLogger.debug(logTag, "Downloading logo image " + fileurl);
        try {
            // Glide.with throws for an activity that is already destroyed, so the exception is
            // logged and no callback runs.
            Glide.with(c).as(BitmapDrawable.class).load(fileurl).into(target);
        } catch (Exception e) {
            AppLogger.debug(logTag, "Glide Exception(Activity might be destroyed)");
            AppLogger.error(logTag, e.getMessage(), e);
        }
    }

    /**
     * Storing the URL also starts a background prefetch of the top logo into the cache with no
     * view attached; a null or empty URL makes loadLogo return early.
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;

        Context context = AppUtils.getAppContext();
        loadLogo(context, null, R.drawable.logo_top);
    }

    /**
     * Without a baseUrl the bundled info page is shown as is; with one, the page is given file
     * access and JavaScript so it can show the cached logo.
     */
    public static void loadInfoPage(WebView wv, Context ctx) {
        if (TextUtils.isEmpty(baseUrl)) {
            wv.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.info, ctx), "text/html", null, null);
        } else {
            wv.getSettings().setAllowFileAccess(true);
            wv.getSettings().setAllowFileAccessFromFileURLs(true);
            wv.getSettings().setAllowContentAccess(true);
            wv.getSettings().setJavaScriptEnabled(true);

            // Uses the storage path directly through a local variable that hides the static
            // cacheDir field.
            String cacheDir = AppUtils.getStoragePath();
            File filePath = new File(cacheDir, imagesDir);

            String logoFileName = getLogoFileName(R.drawable.logo_top);
            File imgPath = new File(filePath, logoFileName);
            // When the dark-mode logo is not cached, the light logo file is tried.
            if (!imgPath.exists()) {
                imgPath = new File(filePath, "logo-top");
            }

            String content = readRawResource(R.raw.info, ctx);
            if (imgPath.exists()) {
                // Point the page's first image at the cached logo
                content += "<script>document.getElementsByTagName('img')[0].src = 'file://" + imgPath.getAbsolutePath() + "';</script>";
            }
            wv.loadDataWithBaseURL("file:///android_res/raw/", content, null, null, null);
        }
    }

    /**
     * Reads the whole raw resource into memory and decodes it with the platform default charset.
     */
    public static String readRawResource(int resId, Context c) {
        InputStream is = c.getResources().openRawResource(resId);
        if (is != null) {
            return new String(AppUtils.readBytes(is));
        }
        return null;
    }


    /**
     * Maps display density to the folder suffix used in logo URLs; example: 2.625 is at least 2
     * but below 3, so it gives "xhdpi", and 0.75 gives "ldpi".
     */
    public static String getDensityBucket(Context c) {
        double density = c.getResources().getDisplayMetrics().density;
        if (density >= 4) {
            return "xxxhdpi";
        } else if (density >= 3) {
            return "xxhdpi";
        } else if (density >= 2) {
            return "xhdpi";
        } else if (density >= 1.5) {
            return "hdpi";
        } else if (density >= 1) {
            return "mdpi";
        } else {
            return "ldpi";
        }
    }

    /**
     * Deletes the cached light and dark top logos, so the next loadLogo downloads them again;
     * nothing is downloaded here.
     */
    public static void preloadLogos(Context c) {

        if (cacheDir == null) {
            cacheDir = AppUtils.getStoragePath();
        }

        for (int id : new int[]{R.drawable.logo_top}) {
            if (id == R.drawable.logo_top) {
                deleteCachedImage("logo-top");
                deleteCachedImage("darkmode-logo-top");
            }
        }
    }

    /**
     * A null name or a file that is not there does nothing.
     */
    public static void deleteCachedImage(String name) {

        File filePath = new File(cacheDir, imagesDir);
        if (null != name) {
            File imagePath = new File(filePath, name);
            if (imagePath.exists()) {
                imagePath.delete();
            }
        }
    }

    /**
     * Falls back to the stored preference only while no branding is set; once it is set, the
     * branding value is returned even if it is null.
     */
    public static String getEndpointUrl() {
        if (branding == null) {
            return Prefs.getString("uServerAdd", null);
        }
        return branding.getXsiEndpointUrl();
    }

    public static String getActionsPath() {
        if (branding == null) {
            return Prefs.getString("uAction", null);
        }
        return branding.getXsiActionsPath();
    }

    /**
     * Rebuilds the color and text overrides from the stored branding, fills in derived colors,
     * saves the paste setting and ends with setBaseUrl, which triggers the logo fetch.
     */
    public static void applyBranding(Context context) {
        if (branding == null || branding.getBranding() == null) {
            return;
        }

        String imageUrl = null;
        Map<Integer, Integer> colors = new HashMap<>();
        Map<String, Map<String, String>> text = new HashMap<>();

        for (DynamicBrandingResponse.Color color : branding.getBranding().getColors()) {
            // Colors are matched to resources by name. Names with no matching color resource, and
            // empty hex values, are skipped.
            int id = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
            if (id != 0) {
                if (!TextUtils.isEmpty(color.getHex())) {
                    colors.put(id, DynamicBranding.parseColor(color.getHex()));
                }
            }
        }

        // A branded PrimaryBackground also becomes ChatPrimaryText and SecondaryGradient unless
        // those were branded themselves.
        if (colors.containsKey(R.color.PrimaryBackground)) {

            if (!colors.containsKey(R.color.ChatPrimaryText)) {
                colors.put(R.color.ChatPrimaryText, colors.get(R.color.PrimaryBackground));
            }

            if (!colors.containsKey(R.color.SecondaryGradient)) {
                colors.put(R.color.SecondaryGradient, colors.get(R.color.PrimaryBackground));
            }

        }


        // A branded PrimaryButton fills AccentText, MenuIcon and WidgetOn unless they were
        // branded, which matches the dark-mode redirect in getThemeColor.
        if (colors.containsKey(R.color.PrimaryButton)) {

            if (!colors.containsKey(R.color.AccentText)) {
                colors.put(R.color.AccentText, colors.get(R.color.PrimaryButton));
            }

            if (!colors.containsKey(R.color.MenuIcon)) {
                colors.put(R.color.MenuIcon, colors.get(R.color.PrimaryButton));
            }

            if (!colors.containsKey(R.color.WidgetOn)) {
                colors.put(R.color.WidgetOn, colors.get(R.color.PrimaryButton));
            }

        }

        // Replaces the previous override map, so colors left out of this branding go back to their
        // resource values.
        setColorOverrides(colors);

        for (DynamicBrandingResponse.Text item : branding.getBranding().getText()) {
            // Groups items by name and then by language; a repeated name and language pair keeps
            // the last value.
            Map<String, String> values = text.get(item.getName());
            if (values == null) {
                values = new HashMap<>();
                text.put(item.getName(), values);
            }

            values.put(item.getLanguage(), item.getString());
        }
        setTextOverrides(text);

        DynamicBrandingResponse.Image image = branding.getBranding().getImages();
        if (image != null) {
            imageUrl = image.getSrc();
        }

        // The branding flag is read with the bundled boolean resource passed as its default.
        Prefs.putBoolean("secureInputText",
                branding.getBranding().isUsernameAndPasswordPasteEditActionEnabled(
                        context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
        // Runs after the overrides are set; a missing image section gives a null baseUrl, so logos
        // revert to the bundled drawable.
        setBaseUrl(imageUrl);
    }

    public static void setBranding(DynamicBrandingResponse branding) {
        DynamicBranding.branding = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return branding;
    }

    /**
     * Returns the current-language value or else the "en" one, and null when the key has no
     * overrides; unlike getText, an empty string is returned as is.
     */
    public static String getTranslation(Context c, String key) {
        Map<String, String> translation = textOverrides.get(key);
        if (translation != null) {
            String value = translation.get(AppUtils.getLanguage());
            if (value == null) {
                value = translation.get("en");
            }
            return value;
        }

        return null;
    }

    /**
     * Empties the color overrides and the logo base URL; text overrides and the stored branding
     * response stay as they were.
     */
    public static void clearCache() {
        if (colorOverrides != null) {
            colorOverrides.clear();
        }
        baseUrl = null;
    }

    public static int getVoicemailColor(Context c) {
        return colorWithOpacity(c, R.integer.vm_normal,
                getThemeColor(c, R.color.CellSelectedBackground));
    }

    /**
     * A single-layer rounded rectangle filled with CellSelectedBackground at the vm_selected
     * opacity and outlined with SecondaryBackground.
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context c) {

        GradientDrawable inner = new GradientDrawable();
        inner.setShape(GradientDrawable.RECTANGLE);
        inner.setCornerRadius(c.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        inner.setColor(colorWithOpacity(c, R.integer.vm_selected,
                getThemeColor(c, R.color.CellSelectedBackground)));
        inner.setStroke(c.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width),
                getThemeColor(c, R.color.SecondaryBackground));

        return new LayerDrawable(new Drawable[]{inner});
    }

    private static LayerDrawable createRoundedLayer(int colorInt, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(colorInt);
        return new LayerDrawable(new Drawable[]{shape});
    }

    /**
     * Both layers use PrimaryContentText at alpha 20 of 255, about 8%, so the focused and
     * unfocused backgrounds look the same.
     */
    private static StateListDrawable createSearchStateList(Context c, int cornerRadius) {
        StateListDrawable states = new StateListDrawable();
        int primaryText = getThemeColor(c, R.color.PrimaryContentText);

        int pressedInt = Color.argb(20, Color.red(primaryText), Color.green(primaryText),
                Color.blue(primaryText));
        int enableInt = Color.argb(20, Color.red(primaryText), Color.green(primaryText),
                Color.blue(primaryText));

        LayerDrawable pressed = createRoundedLayer(pressedInt, cornerRadius);
        LayerDrawable enable = createRoundedLayer(enableInt, cornerRadius);

        // StateListDrawable uses the first entry whose states match, so these two focus entries
        // between them match any state.
        states.addState(new int[]{android.R.attr.state_focused}, pressed);
        states.addState(new int[]{-android.R.attr.state_focused}, enable);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{android.R.attr.enabled}, enable);
        states.addState(new int[]{-android.R.attr.enabled}, enable);
        states.addState(StateSet.WILD_CARD, enable);

        return states;
    }

    public static void tintEditTextCursor(EditText editText, int cursorColor) {
        Context c = editText.getContext();

        // A measure spec of 0 is UNSPECIFIED, giving the view's natural height before layout.
        editText.measure(0, 0);
        int height = editText.getMeasuredHeight();
        // Half the height becomes the corner radius, giving rounded ends; example: a 96 px field
        // gets a 48 px radius.
        if (height > 0) {
            height = height >> 1;
        }
        editText.setBackground(createSearchStateList(c, height));

        int color = getThemeColor(c, cursorColor);
        // From Android Q the cursor drawable can be set directly; a null drawable is still passed
        // to setTextCursorDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = ContextCompat.getDrawable(c, R.drawable.cursor_searchdrawable);
            if (cursor != null) {
                cursor.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(cursor);
        } else {
            // Before Q, reflection reads the cursor resource id from TextView and replaces the
            // Editor's cursor drawable array with two tinted copies; any failure is logged and the
            // cursor is left unchanged.
            try {
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                int drawableResId = fCursorDrawableRes.getInt(editText);

                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(editText);

                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);

                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(c, drawableResId);
                    drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
                fCursorDrawable.set(editor, drawables);
            } catch (Exception e) {
                AppLogger.error("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }

    }

    /**
     * Enabled uses PrimaryButton, disabled uses it at half alpha, and any other state resolves
     * android.R.color.transparent through getThemeColor.
     */
    public static ColorStateList getPrimaryButtonColorStates(Context c) {
        int[][] states = new int[][]{
                {android.R.attr.state_enabled},   // Enabled state
                {-android.R.attr.state_enabled},  // Disabled state
                StateSet.WILD_CARD                // Default state
        };

        int[] colors = new int[]{
                DynamicBranding.getThemeColor(c, R.color.PrimaryButton),   // Enabled color
                DynamicBranding.withAlpha(DynamicBranding.getThemeColor(c, R.color.PrimaryButton),0.5f),  // Disabled color
                DynamicBranding.getThemeColor(c, android.R.color.transparent) // Default color
        };

        return new ColorStateList(states, colors);

    }

    /**
     * Same three states as getPrimaryButtonColorStates, built from PrimaryButtonReverse.
     */
    public static ColorStateList getReverseButtonColorStates(Context c) {
        int[][] states = new int[][]{
                {android.R.attr.state_enabled},   // Enabled state
                {-android.R.attr.state_enabled},  // Disabled state
                StateSet.WILD_CARD                // Default state
        };

        int[] colors = new int[]{
                DynamicBranding.getThemeColor(c, R.color.PrimaryButtonReverse),   // Enabled color
                DynamicBranding.withAlpha(DynamicBranding.getThemeColor(c, R.color.PrimaryButtonReverse),0.5f),  // Disabled color
                DynamicBranding.getThemeColor(c, android.R.color.transparent) // Default color
        };

        return new ColorStateList(states, colors);

    }

    /**
     * Half the button height is used as the corner radius; the background is SymbolicGreen,
     * darkened to 85% when pressed, and a translucent SymbolicBlack when disabled.
     */
    public static void styleDisabledLoginButton(Context context, Button btn){
        int h = context.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;
        int green = getThemeColor(context, R.color.SymbolicGreen);
        int grey = getThemeColor(context, R.color.SymbolicBlack);
        int color = getThemeColor(context, R.color.SecondaryContentText);
        int reverseColor = getThemeColor(context, R.color.PrimaryButtonReverse);

        // Disabled text is SecondaryContentText at the configured opacity; in every other state
        // the text uses PrimaryButtonReverse.
        btn.setTextColor(createTextColorList(
                colorWithOpacity(context,
                        R.integer.loginbutton_disabled_text_opacity,
                        color),
                reverseColor));
        btn.setBackground(createButtonStateList(green,colorWithOpacity(context, R.integer.loginbutton_disabled_background_opacity, grey), h));
    }

    /**
     * The oval is TertiaryBackground normally and the same grey at the dialpad opacity when
     * pressed or disabled.
     */
    public static void styleDialpadButton(Context context, ImageButton dialButton){
        int grey = getThemeColor(context, R.color.TertiaryBackground);
        int greySelect = colorWithOpacity(context, R.integer.dialpad_button_presses_state, grey);
        dialButton.setBackground(createPressableStateList(grey, greySelect));
    }

    /**
     * The disabled entry is added first so a disabled button keeps the pressed color even without
     * a touch; the empty state set catches all other states.
     */
    private static StateListDrawable createPressableStateList(int normalColor, int pressedColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, createOvalDrawable(pressedColor));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, createOvalDrawable(pressedColor));
        stateListDrawable.addState(new int[]{}, createOvalDrawable(normalColor));

        return stateListDrawable;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);

        return shape;
    }

    /**
     * The first-match order makes disabled win over pressed; the pressed fill is normalColor
     * darkened to 85%.
     */
    private static StateListDrawable createButtonStateList(int normalColor, int disabledColor, int cornerRadius) {
        StateListDrawable stateListDrawable = new StateListDrawable();

        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, createRoundedRect(disabledColor, cornerRadius));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, createRoundedRect(darken(normalColor, 0.85f), cornerRadius));
        stateListDrawable.addState(new int[]{},  createRoundedRect(normalColor, cornerRadius));

        return stateListDrawable;
    }

    private static GradientDrawable createRoundedRect(int color, int cornerRadius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(color);
        shape.setCornerRadius(cornerRadius);

        return shape;
    }

    /**
     * Two rows: disabled, then an empty set that matches every other state.
     */
    private static ColorStateList createTextColorList(int disabledColor, int defaultColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // disabled
                        new int[]{} // default
                },
                new int[]{
                        disabledColor, // disabled color
                        defaultColor  // default color
                }
        );
    }

    public static void styleButtonTextColors(Context context, Button button){

        // --- Define text color states programmatically ---
        int[][] textColorStates = new int[][] {
                new int[]{ android.R.attr.state_selected },                       // Selected
                new int[]{ android.R.attr.state_focused },                        // Focused
                new int[]{ android.R.attr.state_pressed, -android.R.attr.state_selected },  // Pressed (not selected)
                new int[]{ android.R.attr.state_selected, -android.R.attr.state_pressed },  // Selected (not pressed)
                new int[]{ }                                                      // Default
        };

        // Selected and focused text is PrimaryButton; the first row matches any selected state
        // first, so every other case falls to SecondaryText.
        int[] textColors = new int[] {
                DynamicBranding.getThemeColor(context, R.color.PrimaryButton),                                       // Selected
                DynamicBranding.getThemeColor(context, R.color.PrimaryButton),                                      // Focused
                DynamicBranding.getThemeColor(context, R.color.SecondaryText),                                       // Pressed (not selected)
                DynamicBranding.getThemeColor(context, R.color.SecondaryText),                                      // Selected (not pressed)
                DynamicBranding.getThemeColor(context, R.color.SecondaryText)                                       // Default
        };

        ColorStateList textColorStateList = new ColorStateList(textColorStates, textColors);

        // Apply the ColorStateList to the Button's text color
        button.setTextColor(textColorStateList);

    }

    /**
     * Focused, pressed and selected items get the translucent cell-selected color and all other
     * states get MenuBackground, both with square corners.
     */
    public static StateListDrawable getMenuItemDrawable(Context context){
        LayerDrawable normal = createRoundedLayer(DynamicBranding.getThemeColor(context, R.color.MenuBackground),
                0);
        LayerDrawable selected = createRoundedLayer(getCellSelectedColor(context),
                0);
        StateListDrawable states = new StateListDrawable();
        states.addState(
                new int[]{android.R.attr.state_focused},
                selected
        );
        states.addState(
                new int[]{android.R.attr.state_pressed},
                selected
        );
        states.addState(
                new int[]{android.R.attr.state_selected},
                selected
        );
        states.addState(new int[]{}, normal);
        return states;
    }

    /**
     * CellSelectedBackground at the cell_selected opacity percentage.
     */
    public static int getCellSelectedColor(Context context){
        return DynamicBranding.colorWithOpacity(context, R.integer.cell_selected,
                DynamicBranding.getThemeColor(context, R.color.CellSelectedBackground));
    }

    /**
     * Same cursor tinting as tintEditTextCursor, without replacing the background; color is an
     * R.color id resolved through the overrides.
     */
    public static void applyCursorColor(EditText editText, int color) {

        Context c = editText.getContext();
        int cursorColor = getThemeColor(c, color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable cursor = ContextCompat.getDrawable(c, R.drawable.cursor_searchdrawable);
            if (cursor != null) {
                cursor.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(cursor);
        } else {
            try {
                Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
                fCursorDrawableRes.setAccessible(true);
                int drawableResId = fCursorDrawableRes.getInt(editText);

                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(editText);

                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);

                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(c, drawableResId);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }
                fCursorDrawable.set(editor, drawables);
            } catch (Exception e) {
                AppLogger.error("Cursor Color", "applyEditTextCursorColor() failed", e);
            }
        }
    }
}
