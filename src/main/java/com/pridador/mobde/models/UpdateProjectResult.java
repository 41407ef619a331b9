package com.pridador.mobde.models;

/***
 * Resultado cuando se intentan actualizar los datos de un proyecto
 */
public class UpdateProjectResult {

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
