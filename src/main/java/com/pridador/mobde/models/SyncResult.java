/*
 * Reports a sync attempt: an error code plus how many records were sent and how many met sync
 * errors, each set and read through plain accessors; all three start at 0.
 */
package com.pridador.mobde.models;

/***
 * Resultado cuando se intentan sincronizar registros locales
 */
public class SyncResult {

    int errCode;
    int records_sent;
    int records_with_sync_errors;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public int getRecords_sent() {
        return records_sent;
    }

    public void setRecords_sent(int records_sent) {
        this.records_sent = records_sent;
    }

    public int getRecords_with_sync_errors() {
        return records_with_sync_errors;
    }

    public void setRecords_with_sync_errors(int records_with_sync_errors) {
        this.records_with_sync_errors = records_with_sync_errors;
    }


}
