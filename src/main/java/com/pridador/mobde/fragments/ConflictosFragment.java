/*
 * Lists every record of a project whose synchronization ended in conflict, across all the
 * project's forms. cargarDatos reads the project's forms from the main database, queries each
 * form's local table in the project database for rows with sync_state 2 and turns each row into a
 * Conflicto. A Conflicto holds the form, the row id and a JSON object of the field values plus
 * sync_flags and sync_desc. The list goes to a ConflictosAdapter together with the token. When the
 * adapter reports a change through onModificar, the list is reloaded and the host is told that a
 * record was saved.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pridador.mobde.R;
import com.pridador.mobde.adapters.ConflictosAdapter;
import com.pridador.mobde.database.DatabaseHelper;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.models.Conflicto;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.PropiedadesCampo;
import com.pridador.mobde.models.PropiedadesTablaLocal;

import java.util.ArrayList;

import org.json.JSONObject;

public class ConflictosFragment extends Fragment implements OnModificarListener{
    private static final String ARG_ID_PROYECTO = "idProyecto";
    /**
     * The token is only passed on to the adapter.
     */
    private static final String ARG_TOKEN = "token";

    private OnCargarFragmentoListener onCargarFragmentoListener;
    private OnGrabarRegistroListener onGrabarRegistroListener;

    private String idProyecto;
    private String token;
    /**
     * cargarDatos sets the adapter on this, so it must be found before cargarDatos runs.
     */
    RecyclerView recyclerView;

    public ConflictosFragment() {
    }

    public static ConflictosFragment newInstance(String idProyecto, String token) {
        ConflictosFragment fragment = new ConflictosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        args.putString(ARG_TOKEN, token);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idProyecto = getArguments().getString(ARG_ID_PROYECTO);
            token = getArguments().getString(ARG_TOKEN);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conflictos_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        if (onCargarFragmentoListener != null) {
            onCargarFragmentoListener.onCargarFragmento("Conflictos");
        }

        cargarDatos();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCargarFragmentoListener) {
            onCargarFragmentoListener = (OnCargarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnCargarFragmentoListener");
        }

        if (context instanceof OnGrabarRegistroListener) {
            onGrabarRegistroListener = (OnGrabarRegistroListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGrabarRegistroListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onCargarFragmentoListener = null;
        onGrabarRegistroListener = null;
    }

    private void cargarDatos() {
        ArrayList<Conflicto> conflictoList = new ArrayList<>();

        // The main database holds the form definitions and the project database holds each form's
        // table rows.
        DatabaseHelper databaseHelper = new DatabaseHelper(getContext());
        SQLiteDatabase mainDB = databaseHelper.getReadableDatabase();

        ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(getContext(), idProyecto);
        SQLiteDatabase projectDB = projectDatabaseHelper.getWritableDatabase();

        Cursor cursorFormularios = mainDB.query("formularios",
                null,
                "idProyecto = ? ",
                new String[]{String.valueOf(idProyecto)},
                "",
                "",
                "");

        // Each form has its own try block, so a form that fails is skipped and the others are
        // still listed.
        while (cursorFormularios.moveToNext()) {
            Cursor cursor = null;
            try {
                // The name of the table to query comes from the form's stored jsonTablaLocal.
                PropiedadesTablaLocal propiedadesTablaLocal = new PropiedadesTablaLocal(new JSONObject(cursorFormularios.getString(cursorFormularios.getColumnIndex("jsonTablaLocal"))));
                String nombreTabla = propiedadesTablaLocal.getNombre();

                // Records whose synchronization ended in conflict
                cursor = projectDB.query(nombreTabla,
                        null,
                        "sync_state = 2",
                        null,
                        "",
                        "",
                        "");

                // The Formulario is built only when there are conflicts, and one instance is
                // shared by all conflicts of that form.
                if (cursor.getCount() > 0) {
                    Formulario formulario = Formulario.newInstance(cursorFormularios);
                    while (cursor.moveToNext()) {
                        Conflicto conflicto = new Conflicto();
                        conflicto.setFormulario(formulario);
                        conflicto.setIdRegistro(cursor.getString(cursor.getColumnIndex("_id")));

                        JSONObject jsonRegistro = new JSONObject();

                        // Values are read as strings under each field name of the local table.
                        for (PropiedadesCampo campo : propiedadesTablaLocal.getCampos().values()) {
                            jsonRegistro.put(campo.getNombre(), cursor.getString(cursor.getColumnIndex(campo.getNombre())));
                        }

                        // These two columns are put after the fields, so they replace any field
                        // with the same name in the JSON.
                        jsonRegistro.put("sync_flags", cursor.getString(cursor.getColumnIndex("sync_flags")));
                        jsonRegistro.put("sync_desc", cursor.getString(cursor.getColumnIndex("sync_desc")));

                        conflicto.setJsonRegistro(jsonRegistro);

                        conflictoList.add(conflicto);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed even when building a conflict throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // The databases stay open across the whole loop and are closed once every form has been
        // read.
        cursorFormularios.close();
        mainDB.close();
        projectDB.close();

        // Each load sets a new adapter, and this fragment is passed as the listener the adapter
        // calls on changes.
        ConflictosAdapter adapter = new ConflictosAdapter(conflictoList, getActivity(), this, token);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onModificar() {
        // The list is rebuilt before the host is notified, so it already shows the changed
        // conflicts.
        cargarDatos();

        if (onGrabarRegistroListener != null) {
            onGrabarRegistroListener.onGrabarRegistro();
        }
    }
}
