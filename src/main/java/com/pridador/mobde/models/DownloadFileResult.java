/*
 * Pairs an error code with the File a download produced, both set and read through plain
 * accessors.
 */
package com.pridador.mobde.models;

import java.io.File;

/***
 * Resultado cuando se intentan descargar ficheros
 */
public class DownloadFileResult {

    int errCode;
    File file;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
