/*
 * Shows the progress layout, then on the background thread posts the token and project id to
 * /proyecto. When errCode is 0, it turns each object of the formularios array into a Formulario
 * and saves them in array order. Back on the main thread it hides the layout and calls the
 * activity back.
 */
package com.pridador.mobde.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.UpdateProjectResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the project's forms with execute(servidor, token, idProyecto), saves each one with
 * FormulariosTable.saveFormulario and tells the activity, which implements
 * OnUpdateProjectListener.
 */
public class UpdateProjectTask extends AsyncTask<String, Void, UpdateProjectResult> {

    private Activity activity;
    private RelativeLayout rl_progress_bar;

    public UpdateProjectTask(Activity activity, RelativeLayout rl_progress_bar) {
        this.activity = activity;
        this.rl_progress_bar = rl_progress_bar;
    }

    @Override
    protected void onPreExecute() {
        rl_progress_bar.setVisibility(View.VISIBLE);
    }

    @Override
    protected UpdateProjectResult doInBackground(String... params) {
        UpdateProjectResult updateProjectResult = new UpdateProjectResult();
        try {
            JSONObject peticion = new JSONObject();
            peticion.put("token", params[1]);
            peticion.put("idProyecto", params[2]);

            JSONObject respuesta = ClienteHttp.post(params[0], "/proyecto", peticion);
            // A nonzero server errCode is kept as it is, and no form is saved.
            updateProjectResult.setErrCode(respuesta.getInt("errCode"));
            if (updateProjectResult.getErrCode() == 0) {
                JSONArray formularios = respuesta.getJSONArray("formularios");
                for (int i = 0; i < formularios.length(); i++) {
                    // Forms are saved one at a time with no rollback. If the third of five fails
                    // to parse or save, the first two stay saved and the result is errCode -1.
                    FormulariosTable.saveFormulario(activity, Formulario.newInstance(formularios.getJSONObject(i)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateProjectResult.setErrCode(-1);
        }
        return updateProjectResult;
    }

    @Override
    protected void onPostExecute(UpdateProjectResult updateProjectResult) {
        rl_progress_bar.setVisibility(View.GONE);
        ((OnUpdateProjectListener) activity).onUpdateProjectFinalizado(updateProjectResult);
    }
}
