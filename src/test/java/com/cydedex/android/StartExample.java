/*
 * Drives a full start-up under Robolectric. It resolves the launcher activity, runs it and follows
 * the intent it starts into MainActivity, then waits for the home lists to fill from the test
 * server. It prints each header and numbered list entry, and finally draws the decor view with
 * native graphics into a PNG beside test-classes.
 */
package com.cydedex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.android.ui.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app as the launcher does, prints the main screen and writes target/start-screenshot.png.
 * CacheManager's worker thread never ends; the test JVM that surefire forks exits when the run is over,
 * and ServerTestBase stops the server stand-in and clears the proxy.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ServerTestBase {

    @Test
    public void start() throws Exception {
        // Resolves the launcher activity through the package manager, so the test follows
        // whichever activity the manifest marks as launcher; get(0) takes the first match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity welcome = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Whatever the first screen started is taken as the MainActivity intent; setup() then runs
        // it through create, start and resume.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The ids alternate: even positions are header text views and odd positions their
        // ListViews, which is why the wait loop starts at 1 and steps by 2.
        final int[] lists = {R.id.hot_soft, R.id.hot_soft_list, R.id.hot_soft_down, R.id.hot_soft_down_list,
                R.id.hot_games, R.id.hot_games_list, R.id.hot_games_down, R.id.hot_games_down_list};
        // Done only once every list has at least one child row.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 1; i < lists.length; i += 2) {
                    if (((ListView) main.findViewById(lists[i])).getChildCount() == 0) {
                        return false;
                    }
                }
                return true;
            }
        });
        Thread.sleep(1000); // 让图标下载完
        shadowOf(Looper.getMainLooper()).idle();

        // Each list prints one line per child as "  n. title"; every other id prints its own text.
        for (int id : lists) {
            View v = main.findViewById(id);
            if (v instanceof ListView) {
                ListView lv = (ListView) v;
                for (int i = 0; i < lv.getChildCount(); i++) {
                    TextView name = lv.getChildAt(i).findViewById(R.id.title);
                    System.out.println("  " + (i + 1) + ". " + name.getText());
                }
            } else {
                System.out.println(((TextView) v).getText());
            }
        }

        View decor = main.getWindow().getDecorView();
        // The decor size comes from the layout pass that setup() ran, and native graphics mode
        // makes draw() render real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // 构建目录 (test-classes 的上一级), 即 target/
        File png = new File(new File(ClassLoader.getSystemResource(
                "com/cydedex/android/StartExample.class").toURI()).getParentFile().getParentFile()
                .getParentFile().getParentFile().getParentFile(), "start-screenshot.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG ignores the quality argument.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
