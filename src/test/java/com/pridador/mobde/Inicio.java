/*
 * Builds the login screen under Robolectric, prints what its visible views show, then lays the
 * window out at a fixed pixel size and saves it as a PNG. iniciar drives the run and calls the
 * recursive imprimir on the decor view before measuring and drawing it.
 */
package com.pridador.mobde;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (README): builds LoginActivity under Robolectric, prints the texts on
 * its screen and writes a screenshot to target/screens/login.png. Not a test: left out of the
 * default run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Inicio {

    @Test
    public void iniciar() throws Exception {
        // setup() runs create, start and resume, so the views and the spinner's adapter exist
        // before they are printed.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View raiz = activity.getWindow().getDecorView();
        imprimir(raiz);

        // The xhdpi qualifier doubles dp to pixels, so 360x640 dp gives 720x1280 px. Measuring
        // with EXACTLY at those sizes makes the drawing match the configured screen.
        raiz.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        // Layout has to follow measure before draw; a view that is never laid out draws its
        // children at zero size.
        raiz.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        File carpeta = new File("target/screens");
        // The mkdirs result is ignored, so a folder left from an earlier run is reused.
        carpeta.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(carpeta, "login.png"))) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + new File(carpeta, "login.png").getAbsolutePath());
    }

    private static void imprimir(View view) {
        // Returning here also skips the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Spinner is tested before ViewGroup because a Spinner is itself a ViewGroup. Its entries
        // come from its adapter as Cursor rows, so column 1, the same column the tests match
        // project names against, is read for each position instead of walking child views.
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                System.out.println("[proyecto] " + ((android.database.Cursor) spinner.getItemAtPosition(i)).getString(1));
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty field prints its hint in brackets instead; a view with no hint prints
            // "[null]".
            System.out.println(tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in index order, so the output follows the layout
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
