package com.pridador.mobde.tasks;

import com.pridador.mobde.models.LoginResult;

/**
 * Receives the result of a LoginTask.
 */
public interface OnLoginListener {
    void onLoginFinalizado(LoginResult loginResult);
}
