package com.pridador.mobde.models;

/***
 * Resultado cuando se intenta acceder al servidor
 */
public class LoginResult {

    /**
     * errCode 0 means the login was accepted; token is then the one the server handed out.
     */
    int errCode;
    String token;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
