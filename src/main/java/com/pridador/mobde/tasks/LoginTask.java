/*
 * Shows the progress layout before the request. On the background thread it posts the user name
 * and password to /login; then, back on the main thread, it hides the layout and calls back. The
 * activity is cast to OnLoginListener only when the result arrives, so it must implement that
 * interface.
 */
package com.pridador.mobde.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;

import com.pridador.mobde.models.LoginResult;

import org.json.JSONObject;

/**
 * Logs in with execute(servidor, usuario, password) and hands the LoginResult to the activity,
 * which implements OnLoginListener. errCode -1: the server could not be reached.
 */
public class LoginTask extends AsyncTask<String, Void, LoginResult> {

    private Activity activity;
    private RelativeLayout rl_progress_bar;

    public LoginTask(Activity activity, RelativeLayout rl_progress_bar) {
        this.activity = activity;
        this.rl_progress_bar = rl_progress_bar;
    }

    @Override
    protected void onPreExecute() {
        rl_progress_bar.setVisibility(View.VISIBLE);
    }

    @Override
    protected LoginResult doInBackground(String... params) {
        LoginResult loginResult = new LoginResult();
        try {
            JSONObject peticion = new JSONObject();
            peticion.put("usuario", params[1]);
            peticion.put("password", params[2]);

            JSONObject respuesta = ClienteHttp.post(params[0], "/login", peticion);
            // getInt throws when the reply has no errCode, and the catch turns that into -1. A
            // server errCode other than 0 is passed on unchanged, and no token is read.
            loginResult.setErrCode(respuesta.getInt("errCode"));
            if (loginResult.getErrCode() == 0) {
                loginResult.setToken(respuesta.getString("token"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            loginResult.setErrCode(-1);
        }
        return loginResult;
    }

    @Override
    protected void onPostExecute(LoginResult loginResult) {
        rl_progress_bar.setVisibility(View.GONE);
        ((OnLoginListener) activity).onLoginFinalizado(loginResult);
    }
}
