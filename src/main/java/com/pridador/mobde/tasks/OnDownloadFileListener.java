package com.pridador.mobde.tasks;

import com.pridador.mobde.models.DownloadFileResult;

/**
 * Receives a file that DownloadFileTask downloaded.
 */
public interface OnDownloadFileListener {
    void onDownloadFinalizado(DownloadFileResult result);
}
