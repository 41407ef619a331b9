package com.pridador.mobde.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.pridador.mobde.R;
import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.models.PropiedadesFormulario;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esta clase sirve para mostrar el {@link ListView} con los formularios
 * disponibles para edición de un {@link Proyecto}
 * Los Activity que implementen esta clase deben implementar la interfaz
 * {@link OnFormularioSeleccionadoListener} y {@link OnCargarFragmentoListener}
 */
public class FormulariosFragment extends Fragment {

    private static final String ARG_ID_PROYECTO = "idProyecto";
    private String idProyecto;
    private OnFormularioSeleccionadoListener onFormularioSeleccionadoListener;
    private OnCargarFragmentoListener onCargarFragmentoListener;

    /**
     * This is kept as a field because both row binding and the click handler move and read this
     * cursor.
     */
    Cursor cursorFormularios;

    public FormulariosFragment() {
    }

    /**
     * @param idProyecto Id del Proyecto a visualizar en el Fragment
     * @return Devuelve una instancia del {@link Fragment}
     */
    public static FormulariosFragment newInstance(String idProyecto) {
        FormulariosFragment fragment = new FormulariosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        fragment.setArguments(args);
        return fragment;
    }

    private void cargarFormularios(View v) {
        ListView lv = (ListView)v.findViewById(android.R.id.list);

        //Obtenemos un Cursor con los formularios del proyecto
        this.cursorFormularios = FormulariosTable.getFormulariosParaLista(getContext(), idProyecto);

        // The "nombre" column is bound to each row's name TextView.
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(getContext(),
                R.layout.formularios_listview_item, cursorFormularios,
                new String[] {"nombre"}, new int[] {R.id.formularios_listview_item_tvNombre}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView moves the cursor to position, so it must run before the reads
                // below for them to refer to this row.
                View view = super.getView(position, convertView, parent);

                ImageView formularios_listview_item_ivAccion = (ImageView)view.findViewById(R.id.formularios_listview_item_ivAccion);

                //El ícono depende de si el formulario es remoto (sólo lectura) o editable
                try {
                    // jsonPropiedades must hold a JSON object. isRemoto picks the read-only icon
                    // over the edit icon.
                    PropiedadesFormulario pf = new PropiedadesFormulario(new JSONObject(cursorFormularios.getString(cursorFormularios.getColumnIndex("jsonPropiedades"))));
                    if (pf.isRemoto()) {
                        formularios_listview_item_ivAccion.setImageResource(R.drawable.ic_action_eye_open);
                    } else {
                        formularios_listview_item_ivAccion.setImageResource(R.drawable.ic_action_edit);
                    }
                } catch (JSONException e) {
                    // On a parse error no icon is set, so a recycled row keeps its previous icon.
                    e.printStackTrace();
                }

                return view;
            }
        };

        //Llamamos al listener para definir que se debe hacer al pulsar un formulario del ListView
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View elemento, int pos, long id) {
                // The cursor is shared with row binding, so it is moved to the clicked position
                // before _id is read.
                if (onFormularioSeleccionadoListener != null) {
                    //Tomamos el id del formulario
                    cursorFormularios.moveToPosition(pos);
                    String idFormulario = cursorFormularios.getString(cursorFormularios.getColumnIndex("_id"));

                    //Llamamos a la función onFormularioSeleccionado que debe implementar el Activity contenedor
                    onFormularioSeleccionadoListener.onFormularioSeleccionado(idFormulario);
                }
            }
        });

        //Asociamos el ListView con el Cursor que seleccionamos anteriormente
        lv.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list is loaded again with a new cursor when the view is created again.
        cursorFormularios.close();
    }

    /**
     * onAttach runs before this, so on first creation the title listener is already set.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //Llamar al listener para cambiar el título del ActionBar
        if (onCargarFragmentoListener != null) {
            onCargarFragmentoListener.onCargarFragmento("Formularios");
        }

        // Se infla el layout de este fragment
        View view = inflater.inflate(R.layout.formularios_fragment, container, false);

        // Without arguments idProyecto stays null and the list is never loaded.
        if (getArguments() != null) {
            this.idProyecto = getArguments().getString(ARG_ID_PROYECTO);

            this.cargarFormularios(view);
        }

        return view;
    }

    /**
     * A host lacking either interface makes attaching throw RuntimeException, so the listeners are
     * never null before onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Verifica que la clase contenedora implemente la interfaz para selección de formularios
        if (context instanceof OnFormularioSeleccionadoListener) {
            onFormularioSeleccionadoListener = (OnFormularioSeleccionadoListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFormularioSeleccionadoListener");
        }

        //Verifica que la clase contenedora implemente la interfaz para cargar el título del Action Bar
        if (context instanceof OnCargarFragmentoListener) {
            onCargarFragmentoListener = (OnCargarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCargarFragmentoListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onFormularioSeleccionadoListener = null;
        onCargarFragmentoListener = null;
    }
}
