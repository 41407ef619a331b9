package com.pridador.mobde.tasks;

import com.pridador.mobde.models.RemoteQueryResult;

/**
 * Receives the result of a RemoteQueryTask, once the local table holds the answer.
 */
public interface OnRemoteQueryListener {
    void onRemoteQueryFinalizada(RemoteQueryResult result);
}
