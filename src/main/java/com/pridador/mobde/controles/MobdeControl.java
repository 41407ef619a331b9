/*
 * Contract for a form field tied to a project: it carries a related-field description and field
 * properties, exposes its value as a string along with a comparison operator, saves and restores
 * its view state, and reports through validar whether its value passes.
 */
package com.pridador.mobde.controles;

import android.os.Parcelable;

import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.PropiedadesCampo;

public interface MobdeControl {

    public CampoRelacionado getCampoRelacionado();
    public void setCampoRelacionado(CampoRelacionado campoRelacionado);

    public PropiedadesCampo getPropiedadesCampo();
    public void setPropiedadesCampo(PropiedadesCampo propiedadesCampo);

    public String getIdProyecto();
    public void setIdProyecto(String idProyecto);

    public String getValue();
    public void setValue(String text);

    public String getOperador();
    public void setOperador(String operador);

    Parcelable onSaveInstanceState();
    void onRestoreInstanceState(Parcelable state);

    boolean validar();
}
