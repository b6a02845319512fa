/*
 * Drives a first launch under Robolectric. It builds the launcher, and if the launcher started the
 * setup guide, taps through the guide's steps and then builds a fresh launcher. It then binds the
 * input method to a new text field, types a reading and captures that screen. Each capture
 * measures the view at a fixed width, prints its visible texts and saves a PNG. idle runs after
 * each interaction so that posted work lands before the next capture.
 */
package com.jalralia.inputmethod;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, in its host Robolectric: the launcher (into the guide on a
 * first run), then IsotopeIme's input view for a text field. Prints each screen's texts and writes
 * a PNG of it under target/screens. Run by `mvn -B test -Dtest=AppStart`; not part of the suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h780dp-xxhdpi")
public class AppStart {
    /**
     * Relative to the working directory; the directory is created at the start of the run.
     */
    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        SCREENS.mkdirs();
        Activity launcher = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Non-null only when onResume sent the launcher to the guide instead of rendering.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity guide = null;
        if (next != null) {
            guide = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
            show("setup", guide.getWindow().getDecorView());
            // The guide's own buttons, as a person would tap them: the pair, then the layout.
            for (int step = 0; step < 5 && !guide.isFinishing(); step++) {
                if (step == 1) {
                    // Input 简体中文（中国）, translation 英语, in the guide's own pickers.
                    List<Spinner> pickers = SettingsActivityTest.views(guide.getWindow().getDecorView(), Spinner.class);
                    pickers.get(1).setSelection(1);
                    idle();
                    pickers.get(2).setSelection(4);
                    idle();
                }
                // The keyboard must be enabled and chosen before the fourth tap.
                if (step == 3) enableKeyboard(guide);
                View button = find(guide.getWindow().getDecorView(),
                        step == 0 ? "同意并继续" : step == 4 ? "完成设置" : "继续");
                if (button == null || !button.isEnabled()) break;
                button.performClick();
                idle();
                if (guide.isFinishing()) break;
                show("setup-" + (step + 2), guide.getWindow().getDecorView());
            }
            // A new launcher, since the first one skipped rendering while setup was needed; this
            // one's onResume sees the finished setup.
            launcher = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        }
        show("settings", launcher.getWindow().getDecorView());

        EditText field = new EditText(launcher);
        Setup.Bound bound = Setup.bind(field);
        IsotopeIme ime = bound.ime();
        View keyboard = bound.keyboard();
        // The host shows the input window under the focused field.
        LinearLayout screen = new LinearLayout(launcher);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(field);
        screen.addView(keyboard);
        launcher.setContentView(screen);
        // Keys go straight to the service one at a time, not through touch events.
        for (String key : new String[]{"n", "i", "h", "a", "o"}) ime.key(key);
        idle();
        show("keyboard", screen);
    }

    /** The host's part of step 4: the keyboard enabled and chosen in the system settings. */
    private static void enableKeyboard(Activity activity) {
        ComponentName service = new ComponentName(activity, IsotopeIme.class);
        ServiceInfo info = new ServiceInfo();
        info.packageName = activity.getPackageName();
        info.name = IsotopeIme.class.getName();
        ResolveInfo resolve = new ResolveInfo();
        resolve.serviceInfo = info;
        // An input method entry describing this package's service, so the shadow manager can list
        // it as enabled.
        InputMethodInfo method = new InputMethodInfo(resolve, false, null, List.of(), 0, false);
        shadowOf(activity.getSystemService(InputMethodManager.class))
                .setEnabledInputMethodInfoList(List.of(method));
        // Records the service as the default input method in the secure setting, as choosing it in
        // the system settings would.
        Settings.Secure.putString(activity.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD, service.flattenToShortString());
        // Delivers a window focus change to the activity, as returning from the system settings
        // would.
        activity.onWindowFocusChanged(true);
    }

    private static void idle() throws InterruptedException {
        // Twenty rounds of idle plus a 50 ms sleep, about one second, so work finishing on other
        // threads can post back before the final idle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View root, String text) {
        for (TextView view : SettingsActivityTest.views(root, TextView.class))
            if (view.getText().toString().equals(text)) return view;
        return null;
    }

    private static boolean visible(View view, View root) {
        // Walks from the view up to root, and any ancestor that is not VISIBLE hides it. view must
        // lie under root, or the walk runs past the top.
        for (View at = view; at != root; at = (View) at.getParent())
            if (at.getVisibility() != View.VISIBLE) return false;
        return root.getVisibility() == View.VISIBLE;
    }

    private static void show(String name, View view) throws IOException {
        // 1080 pixels is the configured 360dp at xxhdpi's factor of 3.
        int width = 1080, height = 1;
        // A second pass lets views that resized themselves while measuring settle.
        for (int pass = 0; pass < 2; pass++) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The measured height is clamped to the range 1 to 4000, so even an empty view gives a
            // 1-pixel-high bitmap.
            height = Math.max(1, Math.min(4000, view.getMeasuredHeight()));
            view.layout(0, 0, width, height);
        }
        List<String> texts = new ArrayList<>();
        for (TextView text : SettingsActivityTest.views(view, TextView.class))
            if (visible(text, view) && text.getText().length() > 0) texts.add(text.getText().toString());
        System.out.println("== " + name + ": " + String.join(" | ", texts));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + file.getPath());
    }
}
