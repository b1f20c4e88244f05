/*
 * Launches Splash with a launcher intent, or with one VIEW intent per URI in launch.data, and lets
 * each launch settle through timed rounds that restart the app when it exits. It then prints the
 * front screen's visible texts, any showing dialog and the last toast, and renders PNG
 * screenshots.
 */
package com.selravex.cryptophone.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selravex.cryptophone.Splash;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the app on this machine: Robolectric creates the app and the launcher does what the
 * phone does when the app icon is tapped, or when a file or link (the system property launch.data,
 * URIs separated by spaces, each opened in turn) is opened with it, and no more. It follows the
 * screens the app opens, then prints the screen it ends on and writes a screenshot to target/.
 *
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch.data=file:///path/x.cp]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Device.setUp();
        String data = System.getProperty("launch.data", "").trim();
        String[] uris = data.isEmpty() ? new String[] {null} : data.split("\\s+");
        for (String uri : uris) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            if (uri != null) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }
            intent.setClassName("com.selravex.cryptophone.mecrypt", Splash.class.getName());
            Device.launch(intent);
            run();
        }
        print(Device.top());
    }

    /** Gives the app's timers their time: the splash delay and a restart after an exit. */
    private static void run() throws InterruptedException {
        // 16 rounds of 500 ms give 8000 ms of looper time per launch, plus 250 ms of real sleep
        // each round for the app's other threads.
        for (int i = 0; i < 16; i++) {
            Device.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(250);
            if (Device.exited()) {
                System.out.println("(the app exited to restart)");
                Device.restart();
            }
        }
        Device.settle();
    }

    private static void print(Activity activity) throws Exception {
        if (activity == null) {
            System.out.println("==== screen: none");
            return;
        }
        StringBuilder below = new StringBuilder();
        for (Activity a : Device.activities()) {
            if (a != activity) {
                below.append(below.length() == 0 ? " (over " : ", ").append(a.getClass().getSimpleName());
            }
        }
        System.out.println("==== screen: " + activity.getClass().getSimpleName() + below + (below.length() > 0 ? ")" : ""));
        View root = activity.getWindow().getDecorView();
        texts(root, "  ");
        shot(root, new File("target/screen.png"), View.MeasureSpec.EXACTLY);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("---- dialog:");
            View dialogRoot = dialog.getWindow().getDecorView();
            texts(dialogRoot, "  ");
            shot(dialogRoot, new File("target/dialog.png"), View.MeasureSpec.AT_MOST);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            System.out.println("---- last toast:");
            texts(toast.getView(), "  ");
        }
        System.out.println("==== screenshot: target/screen.png" + (dialog != null && dialog.isShowing() ? ", target/dialog.png" : ""));
    }

    private static void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            System.out.println(indent + "[" + edit.getText() + "] " + (edit.getHint() == null ? "" : edit.getHint()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    private static void shot(View root, File file, int heightMode) throws Exception {
        // The screen size is fixed at 480 by 800, whatever the app's layouts would get on a phone.
        int width = 480;
        int height = 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        root.layout(0, 0, width, root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
