/*
 * Holds one form of a project: its id, project id, name and version, plus the JSON describing its
 * search, results and edit screens and the parsed form and local-table properties. The two
 * newInstance factories fill it either from a database row or from a JSONObject, parsing each
 * nested JSON text into its own object. ResultadosFragment reads getPropiedadesFormulario to
 * choose between remote and local loading and getPropiedadesTablaLocal for the table to query.
 */
package com.pridador.mobde.models;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Modelo para manejar los datos de un formulario con sus elementos para un proyecto.
 * La información está almacenada en formato json para poder trabajar de una forma genérica
 */
public class Formulario {
    private String id;
    private String idProyecto;
    private String nombre;
    private JSONObject jsonBusqueda;
    private JSONObject jsonResultado;
    private JSONObject jsonEdicion;
    private int version;
    private PropiedadesFormulario propiedadesFormulario;
    private PropiedadesTablaLocal propiedadesTablaLocal;

    /**
     * Left empty so the factories can build an instance and fill it through the setters.
     */
    public Formulario(){

    }

    //Devuelve una nueva instancia con los datos de un formulario desde un cursor
    public static Formulario newInstance(Cursor cursor) throws JSONException {

        // The cursor must already sit on a row; every column is looked up by name, and the JSON
        // columns go through new JSONObject, so text that is not a JSON object throws
        // JSONException to the caller.
        Formulario formulario=new Formulario();
        formulario.setId(cursor.getString(cursor.getColumnIndex("_id")));
        formulario.setIdProyecto(cursor.getString(cursor.getColumnIndex("idProyecto")));
        formulario.setJsonBusqueda(new JSONObject(cursor.getString(cursor.getColumnIndex("jsonBusqueda"))));
        formulario.setJsonEdicion(new JSONObject(cursor.getString(cursor.getColumnIndex("jsonEdicion"))));
        formulario.setPropiedadesFormulario(new PropiedadesFormulario(new JSONObject(cursor.getString(cursor.getColumnIndex("jsonPropiedades")))));
        formulario.setJsonResultado(new JSONObject(cursor.getString(cursor.getColumnIndex("jsonResultados"))));
        formulario.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));
        // The cursor column is jsonTablaLocal, while the JSON factory reads the key
        // jsonPropiedadesTabla for the same property.
        formulario.setPropiedadesTablaLocal(new PropiedadesTablaLocal(new JSONObject(cursor.getString(cursor.getColumnIndex("jsonTablaLocal")))));
        formulario.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
        return formulario;
    }

    //Devuelve una nueva instancia con los datos de un formulario desde un JSONObject
    public static Formulario newInstance(JSONObject jsonObject) throws JSONException {

        // Unlike the cursor factory, every key is optional: a missing key leaves its field null,
        // or 0 for version.
        Formulario formulario=new Formulario();

        if(jsonObject.has("id"))formulario.setId(jsonObject.getString("id"));
        if(jsonObject.has("idProyecto"))formulario.setIdProyecto(jsonObject.getString("idProyecto"));
        if(jsonObject.has("nombre"))formulario.setNombre(jsonObject.getString("nombre"));

        // Nested definitions are read as text and parsed again, so a JSONException from malformed
        // text propagates to the caller.
        if(jsonObject.has("jsonBusqueda"))formulario.setJsonBusqueda(new JSONObject(jsonObject.getString("jsonBusqueda")));
        if(jsonObject.has("jsonResultados"))formulario.setJsonResultado(new JSONObject(jsonObject.getString("jsonResultados")));
        if(jsonObject.has("jsonEdicion"))formulario.setJsonEdicion(new JSONObject(jsonObject.getString("jsonEdicion")));
        if(jsonObject.has("jsonPropiedades"))formulario.setPropiedadesFormulario(new PropiedadesFormulario(new JSONObject(jsonObject.getString("jsonPropiedades"))));
        if(jsonObject.has("version"))formulario.setVersion(jsonObject.getInt("version"));
        if(jsonObject.has("jsonPropiedadesTabla"))formulario.setPropiedadesTablaLocal(new PropiedadesTablaLocal(new JSONObject(jsonObject.getString("jsonPropiedadesTabla"))));
        return formulario;
    }

        public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdProyecto() {
        return idProyecto;
    }

    public void setIdProyecto(String idProyecto) {
        this.idProyecto = idProyecto;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public JSONObject getJsonBusqueda() {
        return jsonBusqueda;
    }

    public void setJsonBusqueda(JSONObject jsonBusqueda) {
        this.jsonBusqueda = jsonBusqueda;
    }

    public JSONObject getJsonResultado() {
        return jsonResultado;
    }

    public void setJsonResultado(JSONObject jsonResultado) {
        this.jsonResultado = jsonResultado;
    }

    public JSONObject getJsonEdicion() {
        return jsonEdicion;
    }

    public void setJsonEdicion(JSONObject jsonEdicion) {
        this.jsonEdicion = jsonEdicion;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public PropiedadesFormulario getPropiedadesFormulario() {
        return propiedadesFormulario;
    }

    public void setPropiedadesFormulario(PropiedadesFormulario propiedadesFormulario) {
        this.propiedadesFormulario = propiedadesFormulario;
    }

    public PropiedadesTablaLocal getPropiedadesTablaLocal() {
        return propiedadesTablaLocal;
    }

    public void setPropiedadesTablaLocal(PropiedadesTablaLocal propiedadesTablaLocal) {
        this.propiedadesTablaLocal = propiedadesTablaLocal;
    }
}
