package com.pridador.mobde.fragments;

/**
 * Esta actividad debe implementar la llamada a esta acción para habilitar la edición
 * para un registro que es de sólo lectura
 */
public interface OnModificarListener {
    /**
     * This takes no arguments, so the implementer must know which record to make editable.
     */
    void onModificar();
}
