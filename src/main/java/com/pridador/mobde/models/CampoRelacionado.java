package com.pridador.mobde.models;

/***
 * Modelo para el campo de la tabla local al que está ligado un control, con su tipo y sus límites
 */
public class CampoRelacionado {

    private String nombre;
    private String min;
    private String max;
    private String tipo;

    public CampoRelacionado(String nombre, String min, String max, String tipo) {
        this.nombre = nombre;
        this.min = min;
        this.max = max;
        this.tipo = tipo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getMin() {
        return min;
    }

    public String getMax() {
        return max;
    }

    public String getTipo() {
        return tipo;
    }
}
