/*
 * Robolectric tests for DynamicBranding's static branding state: server responses set colour,
 * text, preference and logo overrides, and each test checks what the getters, tinting and styling
 * helpers then return. A loopback HTTP server serves logo bytes from the served map, and await
 * pumps the main looper until Glide's asynchronous loads finish. Static state is reset before each
 * test, and the server and Glide are shut down after it, because both outlive the Application of a
 * single test.
 */
package org.belrito.iris.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.ColorStateList;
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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;

import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.go.connect.R;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DynamicBrandingTest {

    /**
     * A state holding only enabled, passed to getColorForState and fill as the enabled state.
     */
    private static final int[] ENABLED = {android.R.attr.state_enabled};
    /**
     * An empty spec matches every state. As a list entry it is a catch-all, and as a state passed
     * in it means enabled is not set, that is, disabled.
     */
    private static final int[] DISABLED = {};

    /**
     * Response bodies keyed by request path, read by the handler that serve installs. Paths not in
     * the map get 404.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Set only by serve, so tearDown stops a server only in tests that started one.
     */
    private HttpServer server;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // DynamicBranding's state is static and outlives Robolectric's Application of each test.
        DynamicBranding.setBranding(null);
        // clearCache also drops colour overrides and baseUrl, as the first test's end shows, so
        // each test starts from the resource colours.
        DynamicBranding.clearCache();
        DynamicBranding.setTextOverrides(new HashMap<>());
        // Without this reset, a value set during an earlier test would carry over.
        DynamicBranding.cacheDir = null;
    }

    @After
    public void tearDown() {
        if (server != null) {
            // Delay 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
        // Glide keeps a singleton, and tearing it down makes the next test build a new one on that
        // test's Application.
        Glide.tearDown();
    }

    // --- 1. Branding from a server response ---

    @Test
    public void applyBrandingOverridesColorsTextsPreferenceAndLogo() throws Exception {
        // The path is the logo file name plus Robolectric's default mdpi density bucket, which is
        // the file the download is expected to request.
        served.put("/logo-top-mdpi.png", png(8, 4));
        String base = serve();
        // Each named colour is read back below, and PrimaryBackground and PrimaryButton also drive
        // colours that the server never names.
        DynamicBrandingResponse response = response("{\"branding\": {\"colors\": ["
                + "{\"name\": \"PrimaryBackground\", \"hex\": \"#112233\"},"
                + "{\"name\": \"PrimaryButton\", \"hex\": \"#445566\"},"
                + "{\"name\": \"AccentText\", \"hex\": \"#778899\"},"
                + "{\"name\": \"SecondaryText\", \"hex\": \"#FFFFFF\"}],"
                + "\"text\": [{\"name\": \"BroadWorks Anywhere\", \"language\": \"en\", \"string\": \"Reach\"}],"
                + "\"images\": {\"src\": \"" + base + "\"},"
                + "\"usernameAndPasswordPasteEditActionEnabled\": false}}");
        DynamicBranding.setBranding(response);
        DynamicBranding.applyBranding(context);

        assertSame(response, DynamicBranding.getBranding());
        assertEquals(0xFF112233, theme(R.color.PrimaryBackground));
        // ChatPrimaryText and SecondaryGradient follow PrimaryBackground, while MenuIcon and
        // WidgetOn follow PrimaryButton.
        assertEquals(0xFF112233, theme(R.color.ChatPrimaryText));
        assertEquals(0xFF112233, theme(R.color.SecondaryGradient));
        assertEquals(0xFF445566, theme(R.color.MenuIcon));
        assertEquals(0xFF445566, theme(R.color.WidgetOn));
        assertEquals(0xFF778899, theme(R.color.AccentText));
        assertEquals(Color.WHITE, theme(R.color.SecondaryText));
        // The text entry whose name matches the resource's key replaces the string for en, the
        // default language here.
        assertEquals("Reach", DynamicBranding.getText(context, R.string.broadworks_anywhere));
        // The default passed is true, so reading false proves that the server's false was written
        // to the preference.
        assertFalse(Prefs.getBoolean("secureInputText", true));
        assertEquals(base, DynamicBranding.baseUrl);
        // The logo download runs in the background, so await polls until the file appears in the
        // images folder.
        await(() -> cached("logo-top").exists());

        // clearCache undoes the response: PrimaryButton goes back to its resource colour and the
        // image base URL is dropped.
        DynamicBranding.clearCache();
        assertEquals(color(R.color.PrimaryButton), theme(R.color.PrimaryButton));
        assertNull(DynamicBranding.baseUrl);
    }

    @Test
    public void applyBrandingKeepsOrResetsWhatTheServerLeavesOut() {
        // An override set directly, before any response, to see whether applying a response keeps
        // it.
        Map<Integer, Integer> overrides = new HashMap<>();
        overrides.put(R.color.PrimaryButton, 0xFF010203);
        DynamicBranding.setColorOverrides(overrides);
        // With no branding object in the response, the earlier override survives applyBranding.
        DynamicBranding.setBranding(response("{}"));
        DynamicBranding.applyBranding(context);
        assertEquals(0xFF010203, theme(R.color.PrimaryButton));

        // A branding object resets overrides to the resource colours even when its lists are
        // empty.
        DynamicBranding.setBranding(response("{\"branding\": {\"colors\": [], \"text\": []}}"));
        DynamicBranding.applyBranding(context);
        assertEquals(color(R.color.PrimaryButton), theme(R.color.PrimaryButton));
        // The server sent no flag, so the preference gets the fallback read from the bool
        // resource.
        assertEquals(context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled),
                Prefs.getBoolean("secureInputText", false));
        // No images object in the response means no base URL.
        assertNull(DynamicBranding.baseUrl);
    }

    // --- 2. Theme colours ---

    @Test
    public void darkModeHonoursOnlyPrimaryButtonAndRedirectsToIt() {
        Map<Integer, Integer> overrides = new HashMap<>();
        overrides.put(R.color.PrimaryButton, 0xFF010203);
        overrides.put(R.color.SecondaryText, 0xFF040506);
        // The test later clears this same map and expects the change to show in later lookups.
        DynamicBranding.setColorOverrides(overrides);
        // Outside dark mode an override is used as given, and a colour without an override comes
        // from resources.
        assertEquals(0xFF040506, theme(R.color.SecondaryText));
        assertEquals(color(R.color.AccentText), theme(R.color.AccentText));

        // Dark mode is expected to take effect on the next lookup without branding being applied
        // again.
        Prefs.putBoolean("key_dark_mode", true);
        // In dark mode only the PrimaryButton override counts: SecondaryText returns to its
        // resource colour, while AccentText takes PrimaryButton's override.
        assertEquals(color(R.color.SecondaryText), theme(R.color.SecondaryText));
        assertEquals(0xFF010203, theme(R.color.AccentText));
        overrides.clear();
        // With no overrides at all, MenuIcon in dark mode still maps to PrimaryButton, which is
        // now its resource colour.
        assertEquals(color(R.color.PrimaryButton), theme(R.color.MenuIcon));
    }

    @Test
    public void parseColorAddsAlphaToSixDigitsOnly() {
        // Six hex digits get alpha FF, and eight digits keep the alpha they give, here 0x80.
        assertEquals(0xFF0000FF, DynamicBranding.parseColor("#0000FF"));
        assertEquals(0x800000FF, DynamicBranding.parseColor("#800000FF"));
        assertEquals(-1, DynamicBranding.parseColor(""));
    }

    // --- 3. Branded texts ---

    @Test
    @Config(qualifiers = "fr")
    public void textOverrideTriesCurrentLanguageThenEnglish() {
        Map<String, String> values = new HashMap<>();
        // An empty French value counts as missing for getText but not for getTranslation.
        values.put("fr", "");
        values.put("en", "Reach");
        Map<String, Map<String, String>> overrides = new HashMap<>();
        overrides.put("BroadWorks Anywhere", values);
        DynamicBranding.setTextOverrides(overrides);

        // The fr qualifier makes fr the current language, and because its entry is empty, getText
        // falls back to en.
        assertEquals("Reach", DynamicBranding.getText(context, R.string.broadworks_anywhere));
        // getTranslation returns the stored value for the current language exactly as stored,
        // including an empty string.
        assertEquals("", DynamicBranding.getTranslation(context, "BroadWorks Anywhere"));
        values.put("fr", "Joindre");
        assertEquals("Joindre", DynamicBranding.getText(context, R.string.broadworks_anywhere));
        // Clearing the inner map that the overrides hold leaves no language at all, so getText
        // falls back to the string resource.
        values.clear();
        assertEquals(context.getString(R.string.broadworks_anywhere),
                DynamicBranding.getText(context, R.string.broadworks_anywhere));
        // getTranslation gives null both for a name that has no languages and for a name that was
        // never set.
        assertNull(DynamicBranding.getTranslation(context, "BroadWorks Anywhere"));
        assertNull(DynamicBranding.getTranslation(context, "Missing"));
    }

    // --- 4. Colour arithmetic ---

    @Test
    public void colorArithmetic() {
        // The alpha is 0.5 × 255 = 127.5, which the test expects as 128, or 0x80.
        assertEquals(0x80123456, DynamicBranding.withAlpha(0xFF123456, 0.5f));
        // Only the alpha comes from the integer resource, and the RGB of the colour passed in is
        // kept.
        assertEquals(0x7F123456, DynamicBranding.colorWithOpacity(context,
                R.integer.loginbutton_disabled_text_opacity, 0xFF123456));
        // Each channel moves the given fraction of the way to 255, with the fraction dropped:
        // green 51 + 0.2 × 204 = 91.8 gives 91, blue 204 + 0.2 × 51 = 214.2 gives 214, and red 0
        // gives 51.
        assertEquals(Color.rgb(51, 91, 214), DynamicBranding.lighten(0xFF0033CC, 0.2f));
        // darken multiplies each channel: 200 × 0.85 = 170, 160 × 0.85 = 136 and 80 × 0.85 = 68.
        assertEquals(Color.rgb(170, 136, 68), DynamicBranding.darken(Color.rgb(200, 160, 80), 0.85f));
        // A factor above 1 brightens, capped at 255 per channel: red 200 × 1.5 = 300 becomes 255,
        // green gives 240 and blue gives 120.
        assertEquals(Color.rgb(255, 240, 120), DynamicBranding.darken(Color.rgb(200, 160, 80), 1.5f));
        // Keeps only the RGB of the resource colour so the two fixed alphas can be placed on top:
        // 51 for a selected cell and 38 for voicemail.
        int cell = color(R.color.CellSelectedBackground) & 0xFFFFFF;
        assertEquals(51 << 24 | cell, DynamicBranding.getCellSelectedColor(context));
        assertEquals(38 << 24 | cell, DynamicBranding.getVoicemailColor(context));
    }

    // --- 5. Tinting a view's existing background or image ---

    @Test
    public void tintingRecolorsChildrenLastWithAccent() {
        View view = new View(context);
        // Three children, all under the catch-all spec. The tints are read from the children
        // directly, not through state selection.
        view.setBackground(states(3));
        DynamicBranding.tintBackground(context, view);
        // Every child except the last gets selector_color, and the last child gets
        // AvatarBackground.
        assertChildren(view, R.color.selector_color, R.color.selector_color, R.color.AvatarBackground);

        Button button = new Button(context);
        button.setBackground(states(3));
        DynamicBranding.tintButtonBackground(context, button);
        // For buttons the first child gets ContentBackground, the last gets AvatarBackground, and
        // any child between them gets selector_color.
        assertChildren(button, R.color.ContentBackground, R.color.selector_color, R.color.AvatarBackground);
        button.setBackground(states(2));
        DynamicBranding.tintReverseButton(context, button);
        // The reverse button puts PrimaryButtonReverse on the first child and PrimaryButton on the
        // second.
        assertChildren(button, R.color.PrimaryButtonReverse, R.color.PrimaryButton);

        StateListDrawable colors = new StateListDrawable();
        colors.addState(ENABLED, new ColorDrawable());
        colors.addState(DISABLED, new ColorDrawable());
        // The two colour resources go to the ColorDrawable children in list order.
        DynamicBranding.tintColorDrawable(context, colors, R.color.MenuBackground, R.color.MenuIcon);
        Drawable[] children = children(colors);
        assertEquals(color(R.color.MenuBackground), ((ColorDrawable) children[0]).getColor());
        assertEquals(color(R.color.MenuIcon), ((ColorDrawable) children[1]).getColor());

        view.setBackground(new GradientDrawable());
        DynamicBranding.tintGradientBackground(context, view, R.color.SecondaryBackground);
        // A GradientDrawable background is recoloured in place through its fill colour.
        assertEquals(color(R.color.SecondaryBackground), fill(view.getBackground()));
        button.setBackground(new GradientDrawable());
        DynamicBranding.tintPrimaryButton(context, button);
        assertEquals(color(R.color.PrimaryButton), fill(button.getBackground()));

        ImageView image = new ImageView(context);
        image.setImageDrawable(new ColorDrawable(Color.WHITE));
        DynamicBranding.tintImage(image, 0xFF336699);
        // PorterDuffColorFilter compares by colour and mode, so an equal new filter matches the
        // one tintImage set.
        assertEquals(new PorterDuffColorFilter(0xFF336699, PorterDuff.Mode.SRC_IN),
                image.getDrawable().getColorFilter());
    }

    @Test
    public void secondChildIsLastChildWhenThereAreTwo() {
        // With two children the second is also the last, so it gets AvatarBackground rather than
        // selector_color.
        Button button = new Button(context);
        button.setBackground(states(2));
        DynamicBranding.tintButtonBackground(context, button);
        assertChildren(button, R.color.ContentBackground, R.color.AvatarBackground);
    }

    // --- 6. Switch colours ---

    @Test
    public void switchColorsPutDisabledBeforeChecked() {
        // The wrapper gives SwitchCompat the AppCompat theme that its styled attributes are read
        // from.
        SwitchCompat view = new SwitchCompat(
                new ContextThemeWrapper(context, androidx.appcompat.R.style.Theme_AppCompat));
        DynamicBranding.tintSwitch(view, 0xFF336699);

        int off = color(R.color.WidgetOff);
        // Checked without enabled stands for a switch that is both disabled and checked.
        int[] disabledChecked = {android.R.attr.state_checked};
        int[] checked = {android.R.attr.state_enabled, android.R.attr.state_checked};
        ColorStateList thumb = view.getThumbTintList();
        ColorStateList track = view.getTrackTintList();
        // ColorStateList returns the first entry whose spec matches, so the disabled entry must
        // come before the checked one, or a disabled checked thumb would take the checked colour.
        assertEquals(DynamicBranding.withAlpha(DynamicBranding.lighten(off, 0.9f), 0.3f),
                thumb.getColorForState(disabledChecked, 0));
        assertEquals(0xFF336699, thumb.getColorForState(checked, 0));
        // Enabled and unchecked falls through to the entry for all other states: WidgetOff
        // lightened by 0.9 for the thumb, and WidgetOff itself for the track.
        assertEquals(DynamicBranding.lighten(off, 0.9f), thumb.getColorForState(ENABLED, 0));
        assertEquals(DynamicBranding.lighten(off, 0.7f), track.getColorForState(disabledChecked, 0));
        // The checked track is the given colour lightened by 0.7, while the checked thumb uses the
        // colour unchanged.
        assertEquals(DynamicBranding.lighten(0xFF336699, 0.7f), track.getColorForState(checked, 0));
        assertEquals(off, track.getColorForState(ENABLED, 0));
    }

    // --- 7. Built state lists ---

    @Test
    public void builtStateListsPickColorsByState() {
        int primary = color(R.color.PrimaryButton);
        // A disabled primary button shows PrimaryButton at half alpha.
        ColorStateList buttonStates = DynamicBranding.getPrimaryButtonColorStates(context);
        assertEquals(primary, buttonStates.getColorForState(ENABLED, 0));
        assertEquals(DynamicBranding.withAlpha(primary, 0.5f), buttonStates.getColorForState(DISABLED, 0));
        assertEquals(color(R.color.PrimaryButtonReverse),
                DynamicBranding.getReverseButtonColorStates(context).getColorForState(ENABLED, 0));

        Button button = new Button(context);
        DynamicBranding.styleButtonTextColors(context, button);
        // Selected and pressed together give PrimaryButton, while pressed alone gives
        // SecondaryText, so the selected entry must come before the pressed one.
        int[] selectedPressed = {android.R.attr.state_selected, android.R.attr.state_pressed};
        assertEquals(primary, button.getTextColors().getColorForState(selectedPressed, 0));
        assertEquals(color(R.color.SecondaryText),
                button.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));

        // This replaces both the text colours and the background. The background is a state list
        // of shapes, which fill reads.
        DynamicBranding.styleDisabledLoginButton(context, button);
        assertEquals(0x7F000000 | color(R.color.SecondaryContentText) & 0xFFFFFF,
                button.getTextColors().getColorForState(DISABLED, 0));
        assertEquals(color(R.color.PrimaryButtonReverse), button.getTextColors().getColorForState(ENABLED, 0));
        int green = color(R.color.SymbolicGreen);
        int[] enabledPressed = {android.R.attr.state_enabled, android.R.attr.state_pressed};
        // Pressed without enabled means disabled, and that background is black at alpha 76
        // regardless of the green.
        assertEquals(76 << 24, fill(button.getBackground(), android.R.attr.state_pressed));
        // Pressed while enabled darkens SymbolicGreen by 0.85, and plain enabled shows the green
        // unchanged.
        assertEquals(DynamicBranding.darken(green, 0.85f), fill(button.getBackground(), enabledPressed));
        assertEquals(green, fill(button.getBackground(), ENABLED));
        // getCurrent is the entry chosen by the last setState call, which was the enabled state
        // passed to fill.
        assertEquals(24, ((GradientDrawable) button.getBackground().getCurrent()).getCornerRadius(), 0);

        ImageButton dial = new ImageButton(context);
        DynamicBranding.styleDialpadButton(context, dial);
        int grey = color(R.color.TertiaryBackground);
        assertEquals(grey, fill(dial.getBackground(), ENABLED));
        // When pressed, the dialpad keeps TertiaryBackground's RGB under alpha 63, whereas enabled
        // shows the resource colour unchanged.
        assertEquals(63 << 24 | grey & 0xFFFFFF, fill(dial.getBackground(), enabledPressed));

        StateListDrawable menu = DynamicBranding.getMenuItemDrawable(context);
        // The selected menu entry reuses the cell-selected colour.
        assertEquals(DynamicBranding.getCellSelectedColor(context),
                fill(menu, android.R.attr.state_selected));
        assertEquals(color(R.color.MenuBackground), fill(menu, ENABLED));

        LayerDrawable voicemail = DynamicBranding.createVoicemailSelectedDrawable(context);
        // fill reads the first layer, which is CellSelectedBackground's RGB under alpha 102.
        assertEquals(102 << 24 | color(R.color.CellSelectedBackground) & 0xFFFFFF, fill(voicemail));
    }

    // --- 8. Edit-text cursor ---

    @Test
    public void cursorIsTintedAndSearchBackgroundRounded() {
        EditText search = new EditText(context);
        DynamicBranding.tintEditTextCursor(search, R.color.AccentText);
        assertEquals(new PorterDuffColorFilter(color(R.color.AccentText), PorterDuff.Mode.SRC_IN),
                search.getTextCursorDrawable().getColorFilter());
        int text = color(R.color.PrimaryContentText);
        // When focused, the search background's first layer is PrimaryContentText's RGB at alpha
        // 20.
        assertEquals(Color.argb(20, Color.red(text), Color.green(text), Color.blue(text)),
                fill(search.getBackground(), android.R.attr.state_focused));
        // measure(0, 0) is an unspecified measure spec. The corner radius is checked against half
        // the measured height, so the view must be measured first.
        search.measure(0, 0);
        GradientDrawable shape = (GradientDrawable) ((LayerDrawable) search.getBackground().getCurrent()).getDrawable(0);
        assertEquals(search.getMeasuredHeight() / 2, shape.getCornerRadius(), 0);

        EditText field = new EditText(context);
        Drawable background = field.getBackground();
        DynamicBranding.applyCursorColor(field, R.color.MenuIcon);
        // applyCursorColor only tints the cursor and leaves the background object exactly as it
        // was.
        assertSame(background, field.getBackground());
        assertEquals(new PorterDuffColorFilter(color(R.color.MenuIcon), PorterDuff.Mode.SRC_IN),
                field.getTextCursorDrawable().getColorFilter());
    }

    // --- 9. The top logo ---

    @Test
    public void logoIsBundledThenDownloadedAndCachedThenReadFromCache() throws Exception {
        ImageView view = new ImageView(context);
        // With no base URL and nothing cached, the bundled drawable is shown, which is 120 pixels
        // wide here.
        DynamicBranding.loadLogo(context, view, R.drawable.logo_top);
        assertEquals(120, width(view));

        served.put("/logo-top-mdpi.png", png(8, 4));
        DynamicBranding.baseUrl = serve();
        AtomicBoolean complete = new AtomicBoolean();
        // The callback sets complete once the download ends, and await pumps the main looper until
        // it has.
        DynamicBranding.downloadLogo(context, "logo-top", view, R.drawable.logo_top, () -> complete.set(true));
        await(complete::get);
        // The served 8-pixel-wide PNG replaces the bundled logo in the view and is also written to
        // the cache under its file name.
        assertEquals(8, width(view));
        assertEquals(8, BitmapFactory.decodeFile(cached("logo-top").getPath()).getWidth());

        // With the server stopped, a fresh view can only get the 8-pixel logo from the cache.
        server.stop(0);
        ImageView cachedView = new ImageView(context);
        DynamicBranding.loadLogo(context, cachedView, R.drawable.logo_top);
        assertEquals(8, width(cachedView));
    }

    @Test
    public void missingDarkLogoFallsBackToLightAndFailedDownloadToBundled() throws Exception {
        ImageView view = new ImageView(context);
        // Loading the bundled logo first means a width of 8 later can only come from the download.
        DynamicBranding.loadLogo(context, view, R.drawable.logo_top);
        served.put("/logo-top-mdpi.png", png(8, 4));
        DynamicBranding.baseUrl = serve();
        Prefs.putBoolean("key_dark_mode", true);
        // Dark mode puts a prefix on the logo file name.
        assertEquals("darkmode-logo-top", DynamicBranding.getLogoFileName(R.drawable.logo_top));

        // Only the light logo is served, so the dark request gets 404 and the light file is
        // expected in its place.
        DynamicBranding.loadLogo(context, view, R.drawable.logo_top);
        await(() -> width(view) == 8);

        // Emptying served makes every request return 404, so the download fails.
        served.clear();
        AtomicBoolean complete = new AtomicBoolean();
        DynamicBranding.downloadLogo(context, "logo-top", view, R.drawable.logo_top, () -> complete.set(true));
        await(complete::get);
        // A failed download restores the bundled logo and logs a warning tagged with the class
        // name.
        assertEquals(120, width(view));
        assertTrue(ShadowLog.getLogsForTag(DynamicBranding.class.getName()).stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("onLoadFailed: Glide error")));
    }

    @Test
    public void onlyTheTopLogoHasARemoteFile() {
        // A base URL is set, yet a drawable with no remote file name is loaded straight from
        // resources, here a shape.
        DynamicBranding.baseUrl = "http://localhost/unused/";
        assertEquals("logo-top", DynamicBranding.getLogoFileName(R.drawable.logo_top));
        assertNull(DynamicBranding.getLogoFileName(R.drawable.cursor_searchdrawable));
        ImageView view = new ImageView(context);
        DynamicBranding.loadLogo(context, view, R.drawable.cursor_searchdrawable);
        assertTrue(view.getDrawable() instanceof GradientDrawable);
    }

    @Test
    @Config(qualifiers = "420dpi")
    public void densityBucketIsTheLargestAtOrBelowTheDensity() {
        // 420 dpi lies between xhdpi at 320 and xxhdpi at 480, so the lower bucket is chosen.
        assertEquals("xhdpi", DynamicBranding.getDensityBucket(context));
    }

    @Test
    public void preloadLogosDeletesBothCachedVariants() throws Exception {
        writeCached("logo-top");
        writeCached("darkmode-logo-top");
        // Both the light and the dark cached files are deleted, whatever the current mode.
        DynamicBranding.preloadLogos(context);
        assertFalse(cached("logo-top").exists());
        assertFalse(cached("darkmode-logo-top").exists());
        // Nothing is asserted here: a null name must only not throw.
        DynamicBranding.deleteCachedImage(null);
    }

    // --- 10. The info page ---

    @Test
    public void infoPageIsBundledOrShowsTheCachedLogo() throws Exception {
        WebView webView = new WebView(context);
        // The bundled page, read as a string, holds an img tag for the script below to retarget.
        String page = DynamicBranding.readRawResource(R.raw.info, context);
        assertTrue(page.contains("<img"));
        // With no base URL the page is loaded unchanged, using the raw resource folder as base so
        // relative links resolve there.
        DynamicBranding.loadInfoPage(webView, context);
        ShadowWebView.LoadDataWithBaseURL load = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_res/raw/", load.baseUrl);
        assertEquals(page, load.data);
        assertEquals("text/html", load.mimeType);

        DynamicBranding.baseUrl = "http://localhost/unused/";
        // A base URL alone changes nothing while no logo is cached, but JavaScript is switched on
        // for the script.
        DynamicBranding.loadInfoPage(webView, context);
        assertEquals(page, shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        Prefs.putBoolean("key_dark_mode", true);
        // Even in dark mode the script points at the light logo's cached file, which is the only
        // file written here.
        File logo = writeCached("logo-top");
        DynamicBranding.loadInfoPage(webView, context);
        // The script appended after the page swaps the first img's source for the cached file's
        // path.
        assertEquals(page + "<script>document.getElementsByTagName('img')[0].src = 'file://"
                + logo.getAbsolutePath() + "';</script>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
    }

    // --- 11. Server endpoint ---

    @Test
    public void endpointComesFromPreferencesUntilAResponseIsSet() {
        // These values are written directly to the default preferences, where the endpoint getters
        // look while no response is set.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("uServerAdd", "https://saved.example.com/").putString("uAction", "/saved").commit();
        assertEquals("https://saved.example.com/", DynamicBranding.getEndpointUrl());
        assertEquals("/saved", DynamicBranding.getActionsPath());

        // Once a response is set, its fields take precedence over the saved ones.
        DynamicBranding.setBranding(response(
                "{\"xsiEndpointUrl\": \"https://xsi.example.com/\", \"xsiActionsPath\": \"/actions\"}"));
        assertEquals("https://xsi.example.com/", DynamicBranding.getEndpointUrl());
        assertEquals("/actions", DynamicBranding.getActionsPath());
    }

    // --- helpers ---

    private int theme(int colorRes) {
        // The colour as DynamicBranding resolves it, with overrides and dark mode applied. color
        // below gives the plain resource colour to compare against.
        return DynamicBranding.getThemeColor(context, colorRes);
    }

    private int color(int colorRes) {
        return context.getColor(colorRes);
    }

    private static DynamicBrandingResponse response(String json) {
        // Gson fills the private fields from the JSON and leaves absent keys null, which is how
        // tests send a response with no branding.
        return new Gson().fromJson(json, DynamicBrandingResponse.class);
    }

    private static StateListDrawable states(int count) {
        StateListDrawable drawable = new StateListDrawable();
        for (int i = 0; i < count; i++) {
            // All children share the catch-all spec, since only child count and order matter to
            // the tints.
            drawable.addState(DISABLED, new GradientDrawable());
        }
        return drawable;
    }

    private static Drawable[] children(Drawable drawable) {
        // getChildren returns the container's backing array, which can be longer than the number
        // of children.
        return ((DrawableContainer.DrawableContainerState) drawable.getConstantState()).getChildren();
    }

    private void assertChildren(View view, int... colorRes) {
        Drawable[] children = children(view.getBackground());
        // For that reason the loop runs over the expected colours, not over the array.
        for (int i = 0; i < colorRes.length; i++) {
            assertEquals(color(colorRes[i]), fill(children[i]));
        }
    }

    /** The fill color that the drawable shows in the given state. */
    private static int fill(Drawable drawable, int... state) {
        // With no state given, the empty state is set, and the container's choice follows from it.
        drawable.setState(state);
        Drawable current = drawable.getCurrent();
        if (current instanceof LayerDrawable) {
            // Layered backgrounds keep the coloured shape as layer 0.
            current = ((LayerDrawable) current).getDrawable(0);
        }
        // A current drawable that is not a GradientDrawable throws ClassCastException, which fails
        // the test.
        return ((GradientDrawable) current).getColor().getDefaultColor();
    }

    private static int width(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns 0 when no bitmap is shown, such as a shape or no drawable at all.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The pixel content does not matter, since only the width is checked after decoding. PNG
        // ignores the quality value of 100.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static File cached(String name) {
        // The folder DynamicBranding caches logos in, built from the storage path and its
        // imagesDir.
        return new File(AppUtils.getStoragePath() + DynamicBranding.imagesDir, name);
    }

    private File writeCached(String name) throws Exception {
        File file = cached(name);
        // The images folder may not exist yet at the start of a test.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(8, 4));
        }
        return file;
    }

    /** Serves the bytes in served by path from the loopback address; other paths get 404. */
    private String serve() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, which is read back below.
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, which is used for the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // The URL ends in a slash, so appending a logo file name gives a path that served is keyed
        // by.
        return "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Runs the main looper, where Glide calls back, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms each, about ten seconds, before giving up.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs the tasks posted to the main looper, where Glide delivers its results and
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }
}
