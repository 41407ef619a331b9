/*
 * Shows the rows of a form's table that match a search, which arrives through newInstance as
 * parallel arrays of field names, operators and values. onCreate reads those arguments and loads
 * the Formulario, and onCreateView inflates the list and calls cargarDatos. For a local form it
 * builds a parameterised where clause and binds a cursor to a ResultadosAdapter. For a remote form
 * it starts a RemoteQueryTask, and onRemoteQueryFinalizada then lists every row of the local
 * table. The fragment owns the cursor and database it opens.
 */
package com.pridador.mobde.fragments;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.pridador.mobde.ProyectoActivity;
import com.pridador.mobde.R;
import com.pridador.mobde.adapters.ResultadosAdapter;
import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.models.RemoteQueryResult;
import com.pridador.mobde.tasks.OnRemoteQueryListener;
import com.pridador.mobde.tasks.RemoteQueryTask;

import org.json.JSONException;

/***
 * El fragmento donde se muestran los resultados de la búsqueda
 */
public class ResultadosFragment extends Fragment implements OnModificarListener, OnRemoteQueryListener {

    /**
     * Bundle keys shared by newInstance and onCreate; a value written under one key and read under
     * another would come back null.
     */
    private static final String ARG_ID_PROYECTO = "idProyecto";
    private static final String ARG_ID_FORMULARIO = "idFormulario";
    private static final String ARG_TOKEN = "token";
    private static final String ARG_FIELDS = "fields";
    private static final String ARG_OPERATORS = "operators";
    private static final String ARG_VALUES = "values";

    private String idProyecto;
    /**
     * fields, operators and values are parallel arrays: index i of each belongs to the same
     * condition, so values must hold one entry per field for the placeholders to line up.
     */
    private String[] fields;
    private String[] operators;
    private String[] values;
    RecyclerView recyclerView;

    private OnCargarFragmentoListener onCargarFragmentoListener;

    Cursor cursor;
    SQLiteDatabase db;
    Formulario formulario;
    /**
     * Passed unchanged to RemoteQueryTask and to every ResultadosAdapter built here.
     */
    String token;

    public ResultadosFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     */
    public static ResultadosFragment newInstance(String idProyecto, String idFormulario, String token, String[] fields, String[] operators, String[] values) {
        // Arguments travel in a Bundle so that the platform can recreate the fragment through the
        // no-argument constructor and onCreate can still read them back.
        ResultadosFragment fragment = new ResultadosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        args.putString(ARG_ID_FORMULARIO, idFormulario);
        args.putStringArray(ARG_FIELDS, fields);
        args.putStringArray(ARG_OPERATORS, operators);

        args.putStringArray(ARG_VALUES, values);
        args.putString(ARG_TOKEN, token);

        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idProyecto = getArguments().getString(ARG_ID_PROYECTO);
            String idFormulario = getArguments().getString(ARG_ID_FORMULARIO);
            fields = getArguments().getStringArray(ARG_FIELDS);
            operators = getArguments().getStringArray(ARG_OPERATORS);
            values = getArguments().getStringArray(ARG_VALUES);
            token = getArguments().getString(ARG_TOKEN);

            try {
                // The form definition is looked up by project and form id; a JSONException while
                // parsing it is only printed, and formulario stays null.
                formulario = FormulariosTable.getFormulario(getContext(),idProyecto,idFormulario);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The cursor and its database stay open while the adapter shows it and are closed when the
        // view is destroyed or the list is reloaded.
        if(cursor!=null)cursor.close();
        if(db!=null)db.close();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.resultados_fragment, container, false);

        // recyclerView must be assigned before cargarDatos runs, because both loading paths set
        // its adapter.
        recyclerView=view.findViewById(android.R.id.list);

        // The host receives the title "Resultados"; the listener is null only between onDetach and
        // the next onAttach.
        if(onCargarFragmentoListener!=null)onCargarFragmentoListener.onCargarFragmento("Resultados");
        cargarDatos();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnCargarFragmentoListener; any other host makes attaching throw
        // a RuntimeException.
        if (context instanceof OnCargarFragmentoListener) {
            onCargarFragmentoListener = (OnCargarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString()+ " must implement OnCargarFragmentoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onCargarFragmentoListener = null;
    }

    private void cargarDatos() {

        // isRemoto picks the path: remote forms fetch rows through RemoteQueryTask and show them
        // in onRemoteQueryFinalizada, local forms query the project database here.
        if(formulario.getPropiedadesFormulario().isRemoto()) {
            // The host is cast to ProyectoActivity to find the progress layout handed to the task.
            ProyectoActivity activity=(ProyectoActivity)getActivity();
            Proyecto proyecto= ProyectosTable.getProyecto(getContext(),idProyecto);
            // The task gets the project's server and id, the token, the local table name and the
            // three search arrays unchanged, and reports back to this fragment as its
            // OnRemoteQueryListener.
            RemoteQueryTask remoteQueryTask = new RemoteQueryTask(getContext(), this, (RelativeLayout) activity.findViewById(R.id.rl_progress_bar), proyecto.getServidor(),token,proyecto.getId(),formulario.getPropiedadesTablaLocal().getNombre(), fields, operators, values);

            remoteQueryTask.execute("");
        }
        else {
            //condiciones de cada campo con su operador, sin modificar los campos originales
            String[] condiciones = new String[fields.length];
            for (int i=0;i<fields.length;i++){
                // Example: fields {"edad","nombre"} and operators {">=","like"} give "edad >= ? and
                // nombre like ?". values then fills the placeholders in that same order. An empty
                // fields array gives an empty where, which selects every row.
                condiciones[i]=fields[i]+" "+operators[i]+" ?";
            }
            //creamos la cadena del where
            String where=TextUtils.join(" and ", condiciones);

            // The helper is built from the project id, so each project is read from its own
            // database.
            ProjectDatabaseHelper bdp=new ProjectDatabaseHelper(getContext(),idProyecto);
            // A reload first closes the cursor and database of the list it replaces.
            if(cursor!=null)cursor.close();
            if(db!=null)db.close();
            db = bdp.getReadableDatabase();

            // The table name comes from the form's local table properties; values are bound to the
            // ? placeholders in order rather than joined into the SQL text.
            cursor = db.query(formulario.getPropiedadesTablaLocal().getNombre(), null, where, values, null, null, null);
            cursor.moveToFirst();

            // The adapter takes this fragment as its OnModificarListener, which is how onModificar
            // is reached to reload the list.
            final ResultadosAdapter adapter = new ResultadosAdapter(getActivity(),this,cursor, formulario,token);

            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

            // A new LinearLayoutManager is set on every load along with the new adapter.
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Reruns the same search so the list reflects a change reported by the adapter; for a remote
     * form this starts a new remote query.
     */
    @Override
    public void onModificar() {
        cargarDatos();
    }

    /**
     * Runs when the remote query ends: after closing the previous cursor and database it lists all
     * rows of the form's local table, with no where clause.
     */
    @Override
    public void onRemoteQueryFinalizada(RemoteQueryResult result) {
        ProjectDatabaseHelper bdp=new ProjectDatabaseHelper(getContext(),idProyecto);
        if(cursor!=null)cursor.close();
        if(db!=null)db.close();
        db = bdp.getReadableDatabase();

        cursor = db.query(formulario.getPropiedadesTablaLocal().getNombre(), null, null, null, null, null, null);
        cursor.moveToFirst();

        final ResultadosAdapter adapter = new ResultadosAdapter(getActivity(),this,cursor, formulario,token);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }
}
