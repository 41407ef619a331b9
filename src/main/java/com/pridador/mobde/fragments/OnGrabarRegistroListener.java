package com.pridador.mobde.fragments;

/**
 * Debe implementarse por cualquier Activity que implemente {@link EdicionFragment}.
 * Se invoca la función onGrabarRegistro() una vez que se hayan guardado los datos en la base de datos del proyecto;
 * dentro del cuerpo de la función se puede tomar decisiones respecto del modo de finalizar la edición
 */
public interface OnGrabarRegistroListener {
    /**
     * EdicionFragment calls this only after a successful write, once the database is closed.
     */
    void onGrabarRegistro();
}
