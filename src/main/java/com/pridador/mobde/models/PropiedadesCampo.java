/*
 * Holds five string properties of a field: name, type, lower bound, upper bound and aux. Each has
 * a getter and a setter, and each stays null until its setter is called.
 */
package com.pridador.mobde.models;

/***
 * Modelo para las propiedades de un campo de la tabla local de un formulario
 */
public class PropiedadesCampo {

    private String nombre;
    private String tipo;
    /**
     * min and max are kept as text; nothing here parses them or compares one with the other.
     */
    private String min;
    private String max;
    private String aux;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public String getAux() {
        return aux;
    }

    public void setAux(String aux) {
        this.aux = aux;
    }
}
