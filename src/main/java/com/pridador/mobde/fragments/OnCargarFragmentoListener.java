package com.pridador.mobde.fragments;

/**
 * Interfaz que deben implementar los Activity que contengan los Fragment de edición y de formularios.
 * Cuando dicho Fragment invoca esta función al cargarse
 * se debe modificar el título del Action Bar de acuerdo al texto que se recibe como parámetro.
 */
public interface OnCargarFragmentoListener {
    /**
     * The callers pass fixed texts like "Edición" or "Formularios", not a form name.
     */
    void onCargarFragmento(String nombreFormulario);
}
