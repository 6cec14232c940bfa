/*
 * Runs under HostRunner, so the app reaches the shared ApiServer, and in native graphics mode, so
 * drawing into a Bitmap gives real pixels. start sets up the activity and advances the main looper
 * and the drawer by hand before it draws and prints. frames must follow any drawer change, since
 * nothing else steps the drawer's scroll here.
 */
package com.velvirex.net;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (not a test): launches it in its host as Android would, Global then Dashboard
 * from the launcher intent, against the replacement server; saves the screen as
 * target/start.png and prints the texts on it.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND"),
                new ComponentName("com.android.vending", "BillingService"), new BillingServiceStandIn(app));
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        // One second of main-looper time runs the messages and delayed tasks posted during launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawer, opened at creation, closes once Appointments shows; open it as the home
        // button does, driving the frames that nothing draws here.
        frames(dashboard);
        dashboard.toggle();
        frames(dashboard);

        View screen = dashboard.getWindow().getDecorView();
        // A zero width or height here would make createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        screen.draw(canvas);
        System.out.println("Screen of " + app.getClass().getSimpleName() + ", " + dashboard.getClass().getSimpleName() + ":");
        print(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Half-transparent black (alpha 128 of 255) darkens the screen under the dialog, as a
            // dialog's dim does.
            canvas.drawColor(Color.argb(128, 0, 0, 0));
            // Centers the dialog: for example, a 480-wide screen and a 300-wide dialog put it at x
            // = 90.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            System.out.println("Dialog:");
            print(window);
        }
        // The path is relative, so target/ must exist in the working directory or opening the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    static void frames(Dashboard dashboard) {
        // 40 steps of 16 ms cover about 640 ms one frame at a time. Each step calls computeScroll
        // so the drawer's scroller advances as drawing would make it.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dashboard.mDrawerLayout.computeScroll();
        }
    }

    static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
