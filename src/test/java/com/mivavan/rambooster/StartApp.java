/*
 * Launches the app through its launcher entry, prints every visible non-empty text on the screen
 * and saves a PNG screenshot. start finds the activity class from the launcher query, runs it to
 * the resumed state and hands its window to print and screenshot. screenshot is public and static,
 * so other tests can save their own screens with it.
 */
package com.mivavan.rambooster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints the texts on screen and writes a screenshot:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first launcher activity declared for the app's own package, loads its class by
        // name and drives it through setup with the launch intent, the way a launcher tap starts
        // it.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + cls.getName() + ", title: " + activity.getTitle());
        print(root);
        File out = screenshot(activity, "screenshot.png");
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /** Draws the activity's window on a 480x800 phone screen into target/file (for the tests too). */
    public static File screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured at exactly 480 by 800 and laid out at the origin, so the
        // drawing has this size whatever size the test window has.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // ARGB_8888 keeps transparency; PNG is lossless, so the quality value of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist,
        // or FileOutputStream throws FileNotFoundException.
        File out = new File("target", file);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only text views with non-empty text print, indented by two spaces; groups recurse in
        // child order, so the output follows the view tree depth first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
