/*
 * Resolves the launcher activity from the package manager's launch intent rather than naming a
 * class, and builds it through a full lifecycle. It can then submit an address, and draws the
 * activity's window and any showing dialog onto one bitmap. The dialog has a window of its own, so
 * it is drawn after the activity and centred over it.
 */
package com.melterio.testsupport;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import com.kp.vbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app from the manifest's launcher activity and shows what its window holds: prints
 * its texts and saves target/app.png. With -Dportal=ADDRESS it types that address on the address
 * screen and shows the screen that follows (the certificate prompt). Not part of the test suite:
 *
 *     mvn -B -q test -Dtest=ShowApp -Dportal=127.0.0.1:8443
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowApp {

    @Test
    public void show() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        AppDriver.waitFor("the first screen", () -> activity.findViewById(R.id.loginServerAddress) != null);

        String portal = System.getProperty("portal");
        if (portal != null && !portal.isEmpty()) {
            ((EditText) activity.findViewById(R.id.loginServerAddress)).setText(portal.replace("https://", ""));
            activity.findViewById(R.id.loginServerAddressNext).performClick();
            // Any of three outcomes ends the wait: a dialog such as the certificate prompt, the
            // password screen, or the address error shown. A rejected address therefore doesn't
            // run into the 20 s timeout.
            AppDriver.waitFor("the portal's answer", () -> ShadowDialog.getLatestDialog() != null
                    || activity.findViewById(R.id.loginPassword) != null
                    || activity.findViewById(R.id.loginServerAddressError).isShown());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new bitmap is transparent, so white fills wherever no view paints.
        canvas.drawColor(Color.WHITE);
        window.draw(canvas);
        System.out.println("Window of " + activity.getClass().getSimpleName() + ": " + AppDriver.texts(window));

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog on the window: a 480×800 window and a 400×200 dialog translate
            // the canvas by (40, 300).
            canvas.translate((window.getWidth() - dialogView.getWidth()) / 2f, (window.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            System.out.println("Dialog: " + AppDriver.texts(dialogView));
        }
        try (OutputStream out = new FileOutputStream("target/app.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/app.png");
    }
}
