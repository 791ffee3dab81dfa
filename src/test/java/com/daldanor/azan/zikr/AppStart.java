/*
 * Boots the real app under Robolectric from the launcher activity and follows the chain of
 * activity starts until an activity starts nothing more, then reports on the screen it ends on. An
 * optional system property saves coordinates first, as raw long bits of doubles in the default
 * shared preferences. After the chain, the main looper is drained so posted work and layout
 * finish. The visible texts are then printed depth-first, and the decor view is drawn into a
 * bitmap saved as a PNG. Native graphics mode lets that drawing produce real pixels.
 */
package com.daldanor.azan.zikr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldanor.azan.zikr.activity.Splash_Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone would (README): the real Application, then the launcher activity and
 * each activity it starts. Prints the texts on the last screen and writes target/screen.png.
 * With -Dlocation=LAT,LNG a location is saved first, as after the intro.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // An empty default means nothing is written and the app starts with whatever preferences
        // it already has.
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            // The property must hold two comma-separated numbers; "21.42,39.83" gives ["21.42",
            // "39.83"], and a value without a comma makes latLng[1] throw.
            String[] latLng = location.split(",");
            // SharedPreferences has no double type, so each double is stored as its raw long bits
            // and must be read back with longBitsToDouble. The timezone and city name are fixed
            // whatever the coordinates. commit() writes synchronously, so the values exist before
            // the splash screen reads them.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putLong("latitude", Double.doubleToRawLongBits(Double.parseDouble(latLng[0])))
                    .putLong("longitude", Double.doubleToRawLongBits(Double.parseDouble(latLng[1])))
                    .putLong("timezone", Double.doubleToRawLongBits(3))
                    .putString("cityName", "Saudi Arabia, Mecca").commit();
        }
        // The MAIN/LAUNCHER intent matches a launch from the home screen, and setup() runs create,
        // start, resume and visible.
        Activity activity = Robolectric.buildActivity(Splash_Screen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next;
        // getNextStartedActivity removes the intent it returns, so each start is built once.
        // Because activity is replaced, only the first start made by each activity is followed.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            // The class is loaded by name, and asSubclass throws ClassCastException if it is not
            // an Activity. The intent is passed on so its extras reach the new screen.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                    next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, even children whose own visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are not printed, and every text gets the same two-space indent whatever its
        // depth.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        // Recursion visits children in index order, so texts print depth-first in layout order.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
