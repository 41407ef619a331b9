package com.pridador.mobde.tasks;

import com.pridador.mobde.models.SyncResult;

/**
 * Receives the result of a SyncTask, once every form is synchronised.
 */
public interface OnSyncTaskListener {
    void onSyncFinalizado(SyncResult syncResult);
}
