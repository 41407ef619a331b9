package com.pridador.mobde.fragments;

/**
 * Interfaz para notificar una búsqueda con los campos, operadores y valores
 * que se reciben como parámetro.
 */
public interface OnBuscarFragmentoListener {
    /**
     * The three arrays are passed as received. How they combine is left to the implementer.
     */
    void onBuscarFragmento(String[] campos, String[] operadores, String[] valores);
}
