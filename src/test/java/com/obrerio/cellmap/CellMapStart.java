/*
 * Runs ActivityCellInfo once under Robolectric with native graphics, using a tower file and cell
 * lines picked by system properties. A lookup server serves the tower file and permissions are
 * granted before launch. The loop then alternates a short real sleep with one Host.pass step for
 * the requested number of rounds. Afterwards it prints the operator, network type, info line, each
 * TextView row of the cell list and the texts of any open dialog. Finally it draws the window's
 * decor view into target/screen.png.
 */
package com.obrerio.cellmap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import lookupserver.CellLocationServer;

/**
 * The start (README): Robolectric hosts ActivityCellInfo as Android would. Run it with
 * mvn test -Dtest=CellMapStart -Dcells=stubs/cells.txt -Dtowers=stubs/towers.csv -Dseconds=10
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellMapStart {
    @Test
    public void start() throws Exception {
        // Each property falls back to the bundled stub file when it is not set on the command
        // line.
        CellLocationServer server = Host.server(System.getProperty("towers", "stubs/towers.csv"));
        Host.cells(Files.readAllLines(Paths.get(System.getProperty("cells", "stubs/cells.txt")), StandardCharsets.UTF_8));
        Host.grant();
        ActivityCellInfo activity = Host.launch().get();
        // As on a phone, real time passes as the looper's clock does.
        for (int second = 0; second < Integer.parseInt(System.getProperty("seconds", "10")); second++) {
            Thread.sleep(800);
            Host.pass(1);
        }

        System.out.println("== operator: " + text(activity, R.id.operator));
        System.out.println("== network type: " + text(activity, R.id.textMode));
        System.out.println("== info: " + text(activity, R.id.textInfo));
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.cellList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only TextView children count as cell rows; other views in the list are skipped.
            if (list.getChildAt(i) instanceof TextView) {
                System.out.println("== cell: " + ((TextView) list.getChildAt(i)).getText());
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so its texts are printed only while
        // it is still showing.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog: " + texts(dialog.getWindow().getDecorView()));
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode is what makes draw
        // produce real pixels for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; try-with-resources closes the file even
        // if compress throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: target/screen.png");
        server.stop();
    }

    private static String text(ActivityCellInfo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first walk that appends each TextView's text followed by " | ". A TextView is treated
     * as a leaf and its children are not visited, and other views add nothing. Example: a title
     * "A" above a button "OK" gives "A | OK | ".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " | ";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
