package com.pridador.mobde.models;

/***
 * Resultado cuando se intentan descargar registros remotos
 */
public class RemoteQueryResult {

    /**
     * Carries only an int status, which is 0 until set.
     */
    int errCode;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
