/*
 * Holds seven boolean switches for a form, read from a JSONObject in the constructor and written
 * back under the same keys by toJson, so toJson output can be passed back to the constructor.
 * ResultadosFragment uses isRemoto to decide whether results are fetched remotely.
 */
package com.pridador.mobde.models;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Modelo para las propiedades de un formulario
 */
public class PropiedadesFormulario {

    /**
     * Every flag is false until the constructor reads it.
     */
    private boolean permiteBusqueda;
    private boolean permiteResultados;
    private boolean permiteAñadir;
    private boolean permiteEdicion;
    private boolean permiteVisualizacion;
    private boolean permiteBorrado;
    private boolean remoto;

    public PropiedadesFormulario(JSONObject jsonObject){
        // Keys are read in a fixed order, and the first missing or unreadable one throws into the
        // catch, which only prints; that flag and every later one stay false. Example: an object
        // lacking permiteEdicion sets permiteBusqueda, permiteResultados and permiteAñadir, while
        // permiteEdicion, permiteVisualizacion, permiteBorrado and remoto remain false.
        try {
            this.permiteBusqueda =jsonObject.getBoolean("permiteBusqueda");
            this.permiteResultados =jsonObject.getBoolean("permiteResultados");
            // The key contains ñ, and JSON coming from elsewhere has to use exactly that spelling.
            this.permiteAñadir =jsonObject.getBoolean("permiteAñadir");
            this.permiteEdicion =jsonObject.getBoolean("permiteEdicion");
            this.permiteVisualizacion =jsonObject.getBoolean("permiteVisualizacion");
            this.permiteBorrado =jsonObject.getBoolean("permiteBorrado");
            this.remoto =jsonObject.getBoolean("remoto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        // A fresh object is built on each call, so changing it does not change this instance.
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("permiteBusqueda", permiteBusqueda);
            jsonObject.put("permiteResultados", permiteResultados);
            jsonObject.put("permiteAñadir", permiteAñadir);
            jsonObject.put("permiteEdicion", permiteEdicion);
            jsonObject.put("permiteVisualizacion", permiteVisualizacion);
            jsonObject.put("permiteBorrado", permiteBorrado);
            jsonObject.put("remoto", remoto);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isPermiteBusqueda() {
        return permiteBusqueda;
    }

    public void setPermiteBusqueda(boolean permiteBusqueda) {
        this.permiteBusqueda = permiteBusqueda;
    }

    public boolean isPermiteResultados() {
        return permiteResultados;
    }

    public void setPermiteResultados(boolean permiteResultados) {
        this.permiteResultados = permiteResultados;
    }

    public boolean isPermiteAñadir() {
        return permiteAñadir;
    }

    public void setPermiteAñadir(boolean permiteAñadir) {
        this.permiteAñadir = permiteAñadir;
    }

    public boolean isPermiteEdicion() {
        return permiteEdicion;
    }

    public void setPermiteEdicion(boolean permiteEdicion) {
        this.permiteEdicion = permiteEdicion;
    }

    public boolean isPermiteVisualizacion() {
        return permiteVisualizacion;
    }

    public void setPermiteVisualizacion(boolean permiteVisualizacion) {
        this.permiteVisualizacion = permiteVisualizacion;
    }

    public boolean isPermiteBorrado() {
        return permiteBorrado;
    }

    public void setPermiteBorrado(boolean permiteBorrado) {
        this.permiteBorrado = permiteBorrado;
    }

    public boolean isRemoto() {
        return remoto;
    }

    public void setRemoto(boolean remoto) {
        this.remoto = remoto;
    }
}
