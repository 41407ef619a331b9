package com.pridador.mobde.tasks;

import com.pridador.mobde.models.UpdateProjectResult;

/**
 * Receives the result of an UpdateProjectTask, once every form is saved.
 */
public interface OnUpdateProjectListener {
    void onUpdateProjectFinalizado(UpdateProjectResult updateProjectResult);
}
