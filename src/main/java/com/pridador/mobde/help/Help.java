/*
 * Opens the bundled user manual in a PDF viewer. ShowHelp has getAssetsPdfPath copy the asset
 * usermanual.pdf into the app's external files directory, overwriting any earlier copy. It then
 * wraps that file in a content URI from FileProvider and starts an ACTION_VIEW intent with read
 * permission granted.
 */
package com.pridador.mobde.help;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.pridador.mobde.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/***
 * Clase para mostrar el manual de usuario en pdf desde la aplicación
 */
public class Help {

    public static void ShowHelp(Context context){
        try {
            // The authority is the package name plus a fixed suffix and has to match the one the
            // provider is declared with, or getUriForFile throws IllegalArgumentException.
            Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".com.pridador.mobde.provider", getAssetsPdfPath(context));
            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
            pdfIntent.setDataAndType(path, "application/pdf");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(pdfIntent);
        }
        catch(ActivityNotFoundException e) {
            // With no app able to view PDFs, a short toast is shown instead.
            Toast.makeText(context, R.string.no_pdf_viewer,
                    Toast.LENGTH_SHORT).show();
        }
    }

    static File getAssetsPdfPath(Context context){
        File exportFile = new File(context.getExternalFilesDir(""), "usermanual.pdf");
        try {
            FileOutputStream out = new FileOutputStream(exportFile);
            InputStream in = context.getAssets().open("usermanual.pdf");
            int nextByte ;
            byte[] buffer = new byte[1024];

            // read returns the count of bytes filled, or -1 at the end of the asset, so only
            // filled bytes are written.
            while ((nextByte = in.read(buffer)) != -1) {
                out.write(buffer, 0, nextByte);
            }

            out.close();
            in.close();
        } catch (IOException e) {
            // An IOException is only printed; the File is returned either way.
            e.printStackTrace();
        }
        return exportFile;
    }

}
