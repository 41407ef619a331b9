/*
 * Groups three values for one record: its id, its contents as a JSONObject and the Formulario
 * whose table it belongs to, each set and read through plain accessors with no checks.
 */
package com.pridador.mobde.models;

import org.json.JSONObject;

/***
 * Modelo para un registro con datos en conflicto con la base de datos local
 */
public class Conflicto {

    Formulario formulario;
    String idRegistro;
    JSONObject jsonRegistro;

    public Formulario getFormulario() {
        return formulario;
    }

    public void setFormulario(Formulario formulario) {
        this.formulario = formulario;
    }

    public String getIdRegistro() {
        return idRegistro;
    }

    public void setIdRegistro(String idRegistro) {
        this.idRegistro = idRegistro;
    }

    public JSONObject getJsonRegistro() {
        return jsonRegistro;
    }

    public void setJsonRegistro(JSONObject jsonRegistro) {
        this.jsonRegistro = jsonRegistro;
    }
}
