/*
 * Builds a search form from the search definition of a stored form and hands the chosen criteria
 * to the host activity. Each entry of the definition becomes one grid row, with a title in column
 * 0. Text, email and phone fields get one "like" input spanning columns 1 and 2. Date, time,
 * datetime and int fields get a ">=" input in column 1 and a "<=" input in column 2. buscar reads
 * every MobdeControl in the grid, skips empty ones and passes fields, operators and values as
 * three parallel arrays to OnBuscarFragmentoListener. Control state is saved and restored under
 * keys built from the field name plus a suffix for the operator.
 */
package com.pridador.mobde.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridador.mobde.R;
import com.pridador.mobde.controles.MobdeControl;
import com.pridador.mobde.controles.MobdeEditText;
import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.PropiedadesCampo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusquedaFragment extends Fragment {
    private static final String ARG_ID_PROYECTO = "idProyecto";
    private static final String ARG_ID_FORMULARIO = "idFormulario";
    private String idProyecto;
    /**
     * Loaded in onCreate; it stays null when there are no arguments or loading throws
     * JSONException, and construirPantalla's catch then leaves the grid with no rows.
     */
    Formulario formulario;

    private OnCargarFragmentoListener onCargarFragmentoListener;
    private OnBuscarFragmentoListener onBuscarFragmentoListener;

    public BusquedaFragment() {
    }

    /**
     * The ids go into the arguments Bundle, which Android gives back to the fragment when it is
     * recreated, so onCreate can read them again.
     */
    public static BusquedaFragment newInstance(String idProyecto, String idFormulario) {
        BusquedaFragment fragment = new BusquedaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        args.putString(ARG_ID_FORMULARIO, idFormulario);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the grid is already rebuilt and each
        // control can take back its saved state.
        if (savedInstanceState != null) {
            GridLayout glDefinicionBusqueda = (GridLayout) getView().findViewById(R.id.busqueda_fragment_glDefinicionBusqueda);

            for (int i = 0; i < glDefinicionBusqueda.getChildCount(); i++) {
                Object child = glDefinicionBusqueda.getChildAt(i);
                if (child instanceof  MobdeControl) {
                    MobdeControl control = (MobdeControl) child;
                    // Range fields have two controls per field, so the key gets a suffix per bound
                    String idViewControl = control.getCampoRelacionado().getNombre();

                    // Keys must match those written in onSaveInstanceState, for example field
                    // "edad" gives "edad_desde" for ">=", "edad_hasta" for "<=", and a "like"
                    // field "nombre" stays "nombre".
                    switch (control.getOperador()) {
                        case ">=":
                            idViewControl = idViewControl + "_desde";
                            break;
                        case "<=":
                            idViewControl = idViewControl + "_hasta";
                            break;
                    }

                    control.onRestoreInstanceState(savedInstanceState.getParcelable(idViewControl));
                }
            }

        }



    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // getView() returns null when there is no view, and the catch keeps that or any other
        // failure from stopping the save.
        try {
            GridLayout glDefinicionBusqueda = (GridLayout) getView().findViewById(R.id.busqueda_fragment_glDefinicionBusqueda);

            for (int i = 0; i < glDefinicionBusqueda.getChildCount(); i++) {
                Object child = glDefinicionBusqueda.getChildAt(i);
                if (child instanceof  MobdeControl) {
                    MobdeControl control = (MobdeControl) child;
                    String idViewControl = control.getCampoRelacionado().getNombre();

                    switch (control.getOperador()) {
                        case ">=":
                            idViewControl = idViewControl + "_desde";
                            break;
                        case "<=":
                            idViewControl = idViewControl + "_hasta";
                            break;
                    }

                    outState.putParcelable(idViewControl,control.onSaveInstanceState());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The base state is saved whether or not the controls were written.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idProyecto = getArguments().getString(ARG_ID_PROYECTO);
            String idFormulario = getArguments().getString(ARG_ID_FORMULARIO);

            try {
                // getContext() is available here because onAttach has already run.
                formulario = FormulariosTable.getFormulario(getContext(), idProyecto, idFormulario);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.busqueda_fragment, container, false);

        if (onCargarFragmentoListener != null) {
            // The host receives the screen title when the view is built.
            onCargarFragmentoListener.onCargarFragmento("Búsqueda");
        }

        // Controls are created with empty values; saved values are put back later in
        // onActivityCreated.
        construirPantalla(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement both listener interfaces, otherwise attaching fails at once with
        // a RuntimeException.
        if (context instanceof OnCargarFragmentoListener) {
            onCargarFragmentoListener = (OnCargarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCargarFragmentoListener");
        }

        if (context instanceof OnBuscarFragmentoListener) {
            onBuscarFragmentoListener = (OnBuscarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBuscarFragmentoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that no callback reaches a host that is gone; each use checks for null first.
        onCargarFragmentoListener = null;
        onBuscarFragmentoListener = null;
    }

    /**
     * Needs the fragment's view, so it works only while the view exists.
     */
    public void buscar () {
        GridLayout glDefinicionBusqueda = (GridLayout) getView().findViewById(R.id.busqueda_fragment_glDefinicionBusqueda);

        ArrayList<String> campos = new ArrayList<>();
        ArrayList<String> operadores = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();

        for (int i = 0; i < glDefinicionBusqueda.getChildCount(); i++) {
            Object child = glDefinicionBusqueda.getChildAt(i);
            if (child instanceof  MobdeControl) {
                MobdeControl control = (MobdeControl) child;

                // Empty controls are skipped together in all three lists, so index i refers to one
                // control in each, for example nombre like "ana" and edad >= "18" with an empty
                // "<=" give campos [nombre, edad], operadores [like, >=], valores [ana, 18].
                if (!control.getValue().equals("")) {
                    campos.add(control.getCampoRelacionado().getNombre());
                    operadores.add(control.getOperador());
                    valores.add(control.getValue());
                }
            }
        }

        if (onBuscarFragmentoListener != null) {
            onBuscarFragmentoListener.onBuscarFragmento(campos.toArray(new String[campos.size()]), operadores.toArray(new String[operadores.size()]), valores.toArray(new String[valores.size()]));
        }
    }

    private void construirPantalla(View view) {
        GridLayout glDefinicionBusqueda = (GridLayout) view.findViewById(R.id.busqueda_fragment_glDefinicionBusqueda);

        try {
            // Each entry of "campos" holds a "titulo" label and a "campo" field name, and entry i
            // becomes grid row i.
            JSONArray campos = formulario.getJsonBusqueda().getJSONArray("campos");

            for (int i = 0; i < campos.length(); i++) {
                // All four layouts are built for every row, and only those that the field type
                // needs are used; the weight 1f shares spare width among the columns.
                GridLayout.LayoutParams paramsCol0 = new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i),
                        GridLayout.spec(0, 1f)));
                paramsCol0.setGravity(Gravity.FILL_HORIZONTAL);

                // Starts at column 1 and spans two columns, so a single input fills the place of
                // the two range inputs.
                GridLayout.LayoutParams paramsCol1a2 = new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i),
                        GridLayout.spec(1, 2, 1f)));
                paramsCol1a2.setGravity(Gravity.FILL_HORIZONTAL);

                GridLayout.LayoutParams paramsCol1 = new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i),
                        GridLayout.spec(1, 1f)));
                paramsCol1.setGravity(Gravity.FILL_HORIZONTAL);

                GridLayout.LayoutParams paramsCol2 = new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i),
                        GridLayout.spec(2, 1f)));
                paramsCol2.setGravity(Gravity.FILL_HORIZONTAL);

                JSONObject campo = campos.getJSONObject(i);
                String titulo = campo.getString("titulo");
                String nombre = campo.getString("campo");

                // If the name is not a field of the local table, this is null and getTipo throws,
                // and the outer catch stops building all later rows.
                PropiedadesCampo propiedadesCampo = formulario.getPropiedadesTablaLocal().getCampos().get(nombre);

                TextView tvTitulo = new TextView(getContext());
                tvTitulo.setLayoutParams(paramsCol0);
                tvTitulo.setText(titulo);

                glDefinicionBusqueda.addView(tvTitulo);

                // Any other type leaves the row with only its title and no input.
                switch (propiedadesCampo.getTipo()) {
                    case "text":
                    case "email":
                    case "phone":

                        MobdeEditText etText = MobdeEditText.newInstance(getContext(), getActivity().getFragmentManager(), idProyecto,
                                new CampoRelacionado(nombre,
                                        propiedadesCampo.getMin(),
                                        propiedadesCampo.getMax(),
                                        propiedadesCampo.getTipo()), propiedadesCampo);
                        // The "like" operator adds no suffix to the saved state key.
                        etText.setOperador("like");
                        etText.setLayoutParams(paramsCol1a2);

                        glDefinicionBusqueda.addView(etText);

                        break;
                    case "date":
                    case "time":
                    case "datetime":
                    case "int":
                        // Range search: lower bound in column 1, upper bound in column 2
                        MobdeEditText etCol1 = MobdeEditText.newInstance(getContext(), getActivity().getFragmentManager(), idProyecto,
                                new CampoRelacionado(nombre,
                                        propiedadesCampo.getMin(),
                                        propiedadesCampo.getMax(),
                                        propiedadesCampo.getTipo()), propiedadesCampo);
                        // ">=" is the operator that onSaveInstanceState and onActivityCreated map
                        // to the "_desde" key.
                        etCol1.setOperador(">=");
                        etCol1.setLayoutParams(paramsCol1);

                        glDefinicionBusqueda.addView(etCol1);

                        MobdeEditText etCol2 = MobdeEditText.newInstance(getContext(), getActivity().getFragmentManager(), idProyecto,
                                new CampoRelacionado(nombre,
                                        propiedadesCampo.getMin(),
                                        propiedadesCampo.getMax(),
                                        propiedadesCampo.getTipo()), propiedadesCampo);
                        // "<=" maps to the "_hasta" key, which keeps the two inputs of one field
                        // apart in saved state.
                        etCol2.setOperador("<=");
                        etCol2.setLayoutParams(paramsCol2);

                        glDefinicionBusqueda.addView(etCol2);

                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
