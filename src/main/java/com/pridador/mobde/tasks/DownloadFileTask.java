/*
 * Runs the download on the background thread and writes the reply body straight to a file. The
 * token and the path are URL-encoded into the query string of a plain GET, not sent through
 * ClienteHttp.post. onPostExecute runs on the main thread and calls the context only on success,
 * so a failure reaches no listener.
 */
package com.pridador.mobde.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.pridador.mobde.models.DownloadFileResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Downloads a file of the server with execute(servidor, token, ruta) into the app's external files
 * dir, and hands it to the context when it implements OnDownloadFileListener. errCode is the HTTP
 * status when the server refuses, -1 when it can't be reached.
 */
public class DownloadFileTask extends AsyncTask<String, Void, DownloadFileResult> {

    private Context context;

    public DownloadFileTask(Context context) {
        this.context = context;
    }

    @Override
    protected DownloadFileResult doInBackground(String... params) {
        DownloadFileResult downloadFileResult = new DownloadFileResult();
        try {
            HttpURLConnection conexion = ClienteHttp.abrir(params[0], "/fichero?token=" + URLEncoder.encode(params[1], "UTF-8")
                    + "&ruta=" + URLEncoder.encode(params[2], "UTF-8"));
            try {
                // The status is checked before getInputStream, which would throw on an error
                // status; a 404, for example, comes back as errCode 404 instead of -1.
                if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    downloadFileResult.setErrCode(conexion.getResponseCode());
                    return downloadFileResult;
                }
                // Only the last name of the remote path is kept, so a ruta of a/b/informe.pdf is
                // saved as informe.pdf and replaces any file of that name already in the dir.
                File file = new File(context.getExternalFilesDir(""), new File(params[2]).getName());
                try (InputStream in = conexion.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    ClienteHttp.copiar(in, out);
                }
                downloadFileResult.setFile(file);
            } finally {
                conexion.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            downloadFileResult.setErrCode(-1);
        }
        return downloadFileResult;
    }

    @Override
    protected void onPostExecute(DownloadFileResult downloadFileResult) {
        if (downloadFileResult.getErrCode() == 0 && context instanceof OnDownloadFileListener) {
            ((OnDownloadFileListener) context).onDownloadFinalizado(downloadFileResult);
        }
    }
}
