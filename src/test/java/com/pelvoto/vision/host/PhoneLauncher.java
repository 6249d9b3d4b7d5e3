package com.pelvoto.vision.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app on one "phone" (not a test: surefire doesn't pick it up).
 * Robolectric creates the manifest's Application and starts the package's launcher activity as
 * Android would, the main looper runs in real time for a while with the app's own threads and
 * sockets working, then the texts on screen are printed and a screenshot is written.
 * Settings: -Dpelvoto.phone=NAME (names this phone's output; each phone is its own process with its
 * own app data folder), -Dpelvoto.seconds=N (how long it runs), -Dpelvoto.server=URL (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneLauncher {

    /**
     * Running through JUnitCore lets Robolectric's runner set up the Android environment. The exit
     * code is 0 only when run passed.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(PhoneLauncher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String phone = System.getProperty("pelvoto.phone", "phone1");
        // For example, -Dpelvoto.seconds=15, the default, gives 15000 ms.
        long millis = Long.getLong("pelvoto.seconds", 15L) * 1000;
        android.content.Context context = RuntimeEnvironment.getApplication();
        // This is null when the package has no launcher activity, and the next line then fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The looper is advanced 50 ms and the thread sleeps 50 ms each turn. This keeps the
        // looper's clock in step with real time, so replies from the app's own threads arrive as
        // they would on a phone.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + phone + ": " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        // createBitmap rejects a zero width or height, which a view that was never laid out would
        // give.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File(System.getProperty("pelvoto.out", "target"), phone + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden view's children are skipped too, even if they are marked visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
