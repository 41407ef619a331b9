package com.pridador.mobde.models;

/***
 * Modelo para un registro de una tabla auxiliar: el código que se guarda y el nombre que se muestra
 */
public class Auxiliar {

    public String codigo;
    public String nombre;

    public Auxiliar(String codigo, String nombre) {
        this.codigo = codigo;
        this.nombre = nombre;
    }

    public String getNombre() {
        return nombre;
    }
}
