/*
 * Takes every query input through the constructor, so the arguments given to execute are ignored.
 * On the background thread it posts the token, project, table and the three arrays to /consulta.
 * When errCode is 0 it opens the project's database and, in one transaction, deletes every local
 * row of the table and inserts the returned rows with sync_state 1. The progress layout is shown
 * before and hidden after, and the listener is called on the main thread.
 */
package com.pridador.mobde.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.models.RemoteQueryResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Asks the server for the rows of a remote form's table that meet the search conditions, and
 * replaces the rows of the local table with the answer. On any error the local rows stay.
 */
public class RemoteQueryTask extends AsyncTask<String, Void, RemoteQueryResult> {

    private Context context;
    private OnRemoteQueryListener listener;
    private RelativeLayout rl_progress_bar;
    private String servidor;
    private String token;
    private String idProyecto;
    private String tabla;
    /**
     * These are sent as three separate JSON arrays, each in the order given; nothing here checks
     * that their lengths match.
     */
    private String[] campos;
    private String[] operadores;
    private String[] valores;

    public RemoteQueryTask(Context context, OnRemoteQueryListener listener, RelativeLayout rl_progress_bar,
                           String servidor, String token, String idProyecto, String tabla,
                           String[] campos, String[] operadores, String[] valores) {
        this.context = context;
        this.listener = listener;
        this.rl_progress_bar = rl_progress_bar;
        this.servidor = servidor;
        this.token = token;
        this.idProyecto = idProyecto;
        this.tabla = tabla;
        this.campos = campos;
        this.operadores = operadores;
        this.valores = valores;
    }

    @Override
    protected void onPreExecute() {
        rl_progress_bar.setVisibility(View.VISIBLE);
    }

    @Override
    protected RemoteQueryResult doInBackground(String... params) {
        RemoteQueryResult remoteQueryResult = new RemoteQueryResult();
        try {
            JSONObject peticion = new JSONObject();
            peticion.put("token", token);
            peticion.put("idProyecto", idProyecto);
            peticion.put("tabla", tabla);
            peticion.put("campos", new JSONArray(Arrays.asList(campos)));
            peticion.put("operadores", new JSONArray(Arrays.asList(operadores)));
            peticion.put("valores", new JSONArray(Arrays.asList(valores)));

            JSONObject respuesta = ClienteHttp.post(servidor, "/consulta", peticion);
            remoteQueryResult.setErrCode(respuesta.getInt("errCode"));
            // A refusal returns before the database is opened, so the local rows stay as they
            // were.
            if (remoteQueryResult.getErrCode() != 0) {
                return remoteQueryResult;
            }

            JSONArray registros = respuesta.getJSONArray("registros");
            SQLiteDatabase projectDatabase = new ProjectDatabaseHelper(context, idProyecto).getWritableDatabase();
            // The delete and all the inserts commit together. If any step throws, endTransaction
            // runs without setTransactionSuccessful and rolls everything back, so the old rows
            // remain.
            projectDatabase.beginTransaction();
            try {
                projectDatabase.delete(tabla, null, null);
                for (int i = 0; i < registros.length(); i++) {
                    JSONObject registro = registros.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    for (Iterator<String> claves = registro.keys(); claves.hasNext(); ) {
                        String clave = claves.next();
                        // Each value is read as a string, so a JSON number 5 is passed as "5".
                        // Each key must name a column of the table, or insertOrThrow throws and
                        // the whole batch rolls back.
                        values.put(clave, registro.getString(clave));
                    }
                    // The value 1 keeps these rows out of SyncTask, which sends only rows whose
                    // state is 0 or -1.
                    values.put(FormulariosTable.COLUMN_SYNC_STATE, 1);
                    projectDatabase.insertOrThrow(tabla, null, values);
                }
                projectDatabase.setTransactionSuccessful();
            } finally {
                projectDatabase.endTransaction();
                projectDatabase.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            remoteQueryResult.setErrCode(-1);
        }
        return remoteQueryResult;
    }

    @Override
    protected void onPostExecute(RemoteQueryResult remoteQueryResult) {
        rl_progress_bar.setVisibility(View.GONE);
        listener.onRemoteQueryFinalizada(remoteQueryResult);
    }
}
