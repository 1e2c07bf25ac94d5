/*
 * TaskActivity makes its first request during setup, so the test waits until the please-wait
 * overlay is gone before reading any view. Each counter view is printed with its resource entry
 * name, and the window's decor view is drawn into a bitmap that is then written out as a PNG.
 */
package com.aldanex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.aldanex.task.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start (see README): opens the task screen the way the launcher does, against the API server
 * on this machine, prints what it shows and saves a picture of it as target/task-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.aldanex");
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, launch).setup().get();
        FakeApi.idleUntilReply();
        // One more idle runs any work still queued on the main thread, so the texts are final
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        int[] ids = {R.id.txtName, R.id.txtBalance, R.id.txtTotalInstall, R.id.txtSuccessInstall, R.id.txtFailInstall,
                R.id.txtTotalImpression, R.id.txtSuccessImpression, R.id.txtFailImpression};
        for (int id : ids)
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());

        View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw render real pixels, at the size that setup laid the
        // decor view out to.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if no target
        // directory exists there.
        try (FileOutputStream out = new FileOutputStream("target/task-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
