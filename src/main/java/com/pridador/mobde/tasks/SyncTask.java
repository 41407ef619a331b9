/*
 * Works form by form over one connection to the project database, which the finally block closes.
 * For each form it collects the pending rows of the form's local table, builds records from _id,
 * the form's fields and the two creation columns, posts them to /sync, and applies each returned
 * state to the row with the same _id. A form with no pending rows makes no request. The counts of
 * rows sent and of rows not marked 1 add up across all forms in the one SyncResult.
 */
package com.pridador.mobde.tasks;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.models.SyncResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the rows of every form of the project whose sync_state is 0 (new or edited) or -1 (to
 * resend) and writes back the server's sync_state, sync_flags and sync_desc of each one. The
 * activity implements OnSyncTaskListener.
 */
public class SyncTask extends AsyncTask<Void, Void, SyncResult> {

    private Activity activity;
    private Proyecto proyecto;
    private String token;

    public SyncTask(Activity activity, Proyecto proyecto, String token) {
        this.activity = activity;
        this.proyecto = proyecto;
        this.token = token;
    }

    @Override
    protected SyncResult doInBackground(Void... params) {
        SyncResult syncResult = new SyncResult();
        SQLiteDatabase projectDatabase = new ProjectDatabaseHelper(activity, proyecto.getId()).getWritableDatabase();

        try (Cursor cursorFormularios = FormulariosTable.getFormulariosParaLista(activity, proyecto.getId())) {
            // getFormulariosParaLista deja el cursor en la primera fila
            cursorFormularios.moveToPosition(-1);
            while (cursorFormularios.moveToNext()) {
                Formulario formulario = FormulariosTable.getFormulario(activity, proyecto.getId(),
                        cursorFormularios.getString(cursorFormularios.getColumnIndex(FormulariosTable.COLUMN_ID)));
                String tabla = formulario.getPropiedadesTablaLocal().getNombre();

                JSONArray registros = new JSONArray();
                try (Cursor cursor = projectDatabase.query(tabla, null, FormulariosTable.COLUMN_SYNC_STATE + " in (?, ?)",
                        new String[]{"0", "-1"}, null, null, null)) {
                    while (cursor.moveToNext()) {
                        JSONObject registro = new JSONObject();
                        registro.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
                        // Only the fields listed in the form's properties are sent, plus _id and
                        // the two creation columns; the sync_ columns are not sent.
                        for (String campo : formulario.getPropiedadesTablaLocal().getCampos().keySet()) {
                            registro.put(campo, cursor.getString(cursor.getColumnIndex(campo)));
                        }
                        registro.put(FormulariosTable.COLUMN_CRE_DATTIM, cursor.getString(cursor.getColumnIndex(FormulariosTable.COLUMN_CRE_DATTIM)));
                        registro.put(FormulariosTable.COLUMN_CRE_GEOLOC, cursor.getString(cursor.getColumnIndex(FormulariosTable.COLUMN_CRE_GEOLOC)));
                        registros.put(registro);
                    }
                }
                if (registros.length() == 0) {
                    continue;
                }

                JSONObject peticion = new JSONObject();
                peticion.put("token", token);
                peticion.put("idProyecto", proyecto.getId());
                peticion.put("tabla", tabla);
                peticion.put("registros", registros);
                JSONObject respuesta = ClienteHttp.post(proyecto.getServidor(), "/sync", peticion);
                // A refused form keeps its rows pending and the loop moves on to the next form.
                // errCode holds the code of the last refusal, and a later success does not clear
                // it.
                if (respuesta.getInt("errCode") != 0) {
                    syncResult.setErrCode(respuesta.getInt("errCode"));
                    continue;
                }
                // Counted only after the server accepts the batch: 3 pending rows in each of two
                // accepted forms give records_sent 6.
                syncResult.setRecords_sent(syncResult.getRecords_sent() + registros.length());

                // El servidor responde el estado de cada registro enviado
                JSONArray estados = respuesta.getJSONArray("registros");
                for (int i = 0; i < estados.length(); i++) {
                    JSONObject estado = estados.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put(FormulariosTable.COLUMN_SYNC_STATE, estado.getInt("sync_state"));
                    // optString gives an empty string when the server leaves a key out, so the
                    // earlier flags and description are replaced with empty text.
                    values.put(FormulariosTable.COLUMN_SYNC_FLAGS, estado.optString("sync_flags"));
                    values.put(FormulariosTable.COLUMN_SYNC_DESC, estado.optString("sync_desc"));
                    projectDatabase.update(tabla, values, "_id = ?", new String[]{estado.getString("_id")});
                    // Any state other than 1 counts as a sync error, although the state is still
                    // written to the row. A row returned with 0 or -1 stays pending and is sent
                    // again on the next run.
                    if (estado.getInt("sync_state") != 1) {
                        syncResult.setRecords_with_sync_errors(syncResult.getRecords_with_sync_errors() + 1);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the network, JSON or database ends the whole run with errCode -1.
            // Updates already made for earlier forms stay, since no transaction wraps them.
            e.printStackTrace();
            syncResult.setErrCode(-1);
        } finally {
            projectDatabase.close();
        }
        return syncResult;
    }

    @Override
    protected void onPostExecute(SyncResult syncResult) {
        ((OnSyncTaskListener) activity).onSyncFinalizado(syncResult);
    }
}
