package com.pridador.mobde.fragments;

/**
 * Esta interfaz debe ser implementada por Activity contenedores de {@link FormulariosFragment}.
 * Dicho Fragment invoca la función cuando se selecciona un formulario en el {@link ListView}.
 */
public interface OnFormularioSeleccionadoListener {
    /**
     * idFormulario is the "_id" column of the clicked list row.
     */
    void onFormularioSeleccionado(String idFormulario);
}
