/*
 * Describes a form's local table: its name and a map from field name to PropiedadesCampo, holding
 * type and optional min, max and aux. The constructor parses these from a JSONObject with a campos
 * array, and toJson writes the same shape back. ResultadosFragment uses getNombre as the table to
 * query.
 */
package com.pridador.mobde.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Modelo para las propiedades de una tabla local de un formulario
 */
public class PropiedadesTablaLocal{

    private String nombre;
    private HashMap<String,PropiedadesCampo> campos;

    public PropiedadesTablaLocal(JSONObject jsonObject) {

        // nombre is read before the map is created, so a missing nombre leaves campos null; a
        // failure on a later campo keeps the fields already added.
        try {
            this.nombre = jsonObject.getString("nombre");
            this.campos = new HashMap<>();
            for (int i = 0; i < jsonObject.getJSONArray("campos").length(); i++) {
                JSONObject jsonCampo = jsonObject.getJSONArray("campos").getJSONObject(i);
                PropiedadesCampo campo = new PropiedadesCampo();
                campo.setNombre(jsonCampo.getString("nombre"));
                campo.setTipo(jsonCampo.getString("tipo"));
                if (jsonCampo.has("min")) campo.setMin(jsonCampo.getString("min"));
                if (jsonCampo.has("max")) campo.setMax(jsonCampo.getString("max"));
                if (jsonCampo.has("aux")) campo.setAux(jsonCampo.getString("aux"));
                // Entries are keyed by field name, so a repeated name keeps only its last entry.
                campos.put(jsonCampo.getString("nombre"),campo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson(){
        JSONObject jsonObject=new JSONObject();

        try {
            jsonObject.put("nombre",nombre);
            JSONArray jsonArray=new JSONArray();
            // Fields come out in HashMap order, not the order of the input array; put removes a
            // key whose value is null, so an absent min, max or aux stays absent when parsed
            // again.
            for (PropiedadesCampo campo:campos.values()) {
                JSONObject jsonCampo = new JSONObject();

                jsonCampo.put("nombre", campo.getNombre());
                jsonCampo.put("tipo", campo.getTipo());
                jsonCampo.put("min", campo.getMin());
                jsonCampo.put("max", campo.getMax());
                jsonCampo.put("aux", campo.getAux());
                jsonArray.put(jsonCampo);
            }
            jsonObject.put("campos",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public HashMap<String, PropiedadesCampo> getCampos() {
        return campos;
    }

    public void setCampos(HashMap<String, PropiedadesCampo> campos) {
        this.campos = campos;
    }
}
