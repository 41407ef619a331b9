package com.pridador.mobde.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.Toast;

import com.pridador.mobde.ProyectoActivity;
import com.pridador.mobde.R;
import com.pridador.mobde.controles.MobdeControl;
import com.pridador.mobde.controles.MobdeEditText;
import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.PropiedadesCampo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that create an instance of this fragment must
 * implement the {@link OnCargarFragmentoListener} and {@link OnGrabarRegistroListener} interfaces
 * to handle interaction events.
 * Use the {@link EdicionFragment#newInstanceForEditView} or {@link EdicionFragment#newInstanceForAdd}
 * factory methods to create an instance of this fragment.
 */
public class EdicionFragment extends Fragment {

    private static final String ARG_ID_PROYECTO = "idProyecto";
    private static final String ARG_ID_FORMULARIO = "idFormulario";
    private static final String ARG_ID_REGISTRO = "idRegistro";
    private static final String ARG_EDITABLE = "editable";

    /**
     * idRegistro is the empty string for a new record. guardar and construirPantalla call equals
     * on it, so it must never be null.
     */
    private String idProyecto;
    private String idRegistro;
    private Boolean editable;

    Formulario formulario;

    private OnCargarFragmentoListener onCargarFragmentoListener;
    private OnGrabarRegistroListener onGrabarRegistroListener;

    public EdicionFragment() {
    }

    /**
     * Usar este factory method para cargar un formulario para ver o editar un registro
     *
     * @param idProyecto Id del {@link Proyecto} al que pertenece el {@link Formulario}
     * @param idFormulario Id del {@link Formulario} para el cual cargar el formulario de edición
     * @param idRegistro Id del registro del formulario que se quiere editar
     * @param editable True si se quiere poder ingresar/editar datos
     * @return Devuelve una instancia del {@link Fragment}
     */
    public static EdicionFragment newInstanceForEditView(String idProyecto, String idFormulario, String idRegistro, Boolean editable) {
        EdicionFragment fragment = new EdicionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        args.putString(ARG_ID_FORMULARIO, idFormulario);
        args.putString(ARG_ID_REGISTRO, idRegistro);
        // putBoolean unboxes editable, so passing null throws NullPointerException.
        args.putBoolean(ARG_EDITABLE, editable);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Usar este factory method para cargar un formulario para dar de alta un nuevo registro para un formulario
     *
     * @param idProyecto Id del {@link Proyecto} al que pertenece el {@link Formulario}
     * @param idFormulario Id del {@link Formulario} para el cual cargar el formulario de edición
     * @return Devuelve una instancia del {@link Fragment}
     */
    public static EdicionFragment newInstanceForAdd(String idProyecto, String idFormulario) {
        EdicionFragment fragment = new EdicionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID_PROYECTO, idProyecto);
        args.putString(ARG_ID_FORMULARIO, idFormulario);
        // The empty id makes guardar create a new _id and creation fields instead of reading them
        // from an existing row.
        args.putString(ARG_ID_REGISTRO, "");
        args.putBoolean(ARG_EDITABLE, true);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * This runs after onCreateView, so the grid already holds controls filled from the database.
     * Restoring here puts unsaved input back over those values.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            GridLayout gridLayout = (GridLayout) getView().findViewById(R.id.edicion_fragment_glDefinicionEdicion);
            for (int i = 0; i < gridLayout.getChildCount(); i++) {
                Object item = gridLayout.getChildAt(i);

                if (item instanceof MobdeControl) {
                    MobdeControl control = (MobdeControl)item;
                    String nombre = control.getCampoRelacionado().getNombre();

                    // Keys must match those written in onSaveInstanceState, which is each
                    // control's field name.
                    control.onRestoreInstanceState(savedInstanceState.getParcelable(nombre));
                }
            }
        }
    }

    /**
     * Each control's state is stored under its field name, so two controls bound to the same field
     * would overwrite each other's entry.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        GridLayout gridLayout = (GridLayout) getView().findViewById(R.id.edicion_fragment_glDefinicionEdicion);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Object item = gridLayout.getChildAt(i);

            if (item instanceof MobdeControl) {
                MobdeControl control = (MobdeControl)item;
                String nombre = control.getCampoRelacionado().getNombre();

                outState.putParcelable(nombre, control.onSaveInstanceState());
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            idProyecto = getArguments().getString(ARG_ID_PROYECTO);
            String idFormulario = getArguments().getString(ARG_ID_FORMULARIO);
            idRegistro = getArguments().getString(ARG_ID_REGISTRO);
            editable = getArguments().getBoolean(ARG_EDITABLE);

            //Intentamos recuperar el formulario a cargar
            try {
                // On a JSONException formulario is left null.
                formulario = FormulariosTable.getFormulario(getContext(), idProyecto, idFormulario);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Controls are rebuilt from the form definition every time the view is created.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Se infla el layout de este fragment
        View view = inflater.inflate(R.layout.edicion_fragment, container, false);

        //Llamar al listener para cambiar el título del ActionBar
        if (onCargarFragmentoListener != null) {
            // The title is always this fixed text, never the form's name.
            onCargarFragmentoListener.onCargarFragmento("Edición");
        }

        //Construimos los controles de edición para el formulario
        construirPantalla(view);

        return view;
    }

    /**
     * A host lacking either interface makes attaching throw, so the null checks on the listeners
     * only matter after onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Verifica que la clase contenedora implemente la interfaz para cargar el título del Action Bar
        if (context instanceof OnCargarFragmentoListener) {
            onCargarFragmentoListener = (OnCargarFragmentoListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnCargarFragmentoListener");
        }

        //Verifica que la clase contenedora implemente la interfaz para avisar que se grabó un registro
        if (context instanceof OnGrabarRegistroListener) {
            onGrabarRegistroListener = (OnGrabarRegistroListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGrabarRegistroListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onCargarFragmentoListener = null;
        onGrabarRegistroListener = null;
    }

    /**
     * Returns true only when every control validates and the row is written. Validation does not
     * stop at the first failure, so validar runs on every control, and nothing is written unless
     * all pass.
     */
    public boolean guardar() {
        boolean registroValido = true;

        //Obtenemos acceso a la base de datos del proyecto en modo escritura
        ProjectDatabaseHelper databaseHelper = new ProjectDatabaseHelper(getContext(), formulario.getIdProyecto());
        SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();

        //Armamos un ContentValues con la forma <nombre campo>,<valor ingresado>
        final ContentValues cv = new ContentValues();
        GridLayout gridLayout = (GridLayout) getView().findViewById(R.id.edicion_fragment_glDefinicionEdicion);
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            Object item = gridLayout.getChildAt(i);

            if (item instanceof MobdeControl) {
                MobdeControl control = (MobdeControl)item;
                // Values are collected even from invalid controls and are dropped when any check
                // fails.
                String value = control.getValue();

                //Hacemos el chequeo para cada valor que se va a guardar
                if (!control.validar()) {
                    registroValido = false;
                }

                // The key is the field name, which must be a column of the local table.
                cv.put(control.getCampoRelacionado().getNombre(), value);
            }
        }

        //Si el registro todavía es válido, guardamos
        if (registroValido) {

            //Si el id del registro es vacío es un registro nuevo
            if (idRegistro.equals("")) {
                //Agregamos el _id, creation date y creation location
                cv.put("_id", UUID.randomUUID().toString());

                //creationDate con formato "yyyy-MM-dd'T'HH:mm:ss'Z'"
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A new row gets a random UUID as _id plus a creation timestamp in UTC in the
                // pattern above.
                cv.put("cre_dattim", sdf.format(new Date()));

                // The host must be ProyectoActivity, otherwise this cast throws
                // ClassCastException.
                ProyectoActivity activity = (ProyectoActivity) getActivity();
                // Without a location fix cre_geoloc is not set and the new row takes the column
                // default. Latitude 1.5 and longitude -2.25 are stored as "1.5:-2.25".
                if (activity.currentLocation != null){
                    //creationLocation con formato "{latitud}:{longitud}"
                    cv.put("cre_geoloc", activity.currentLocation.getLatitude() + ":" + activity.currentLocation.getLongitude());
                }
            }
            else {
                //En caso de que estemos editando un registro existente, recuperamos los datos de cre_dattim y cre_geoloc
                String sql = "SELECT cre_dattim, cre_geoloc FROM " + formulario.getPropiedadesTablaLocal().getNombre() + " WHERE _id = ?";
                // The write below uses REPLACE, which deletes the old row and inserts a new one,
                // so creation fields not copied into cv would be lost.
                Cursor c = sqLiteDatabase.rawQuery(sql, new String[] {idRegistro});
                // The row with idRegistro must exist, otherwise the cursor is empty and the reads
                // below throw.
                c.moveToFirst();

                cv.put("_id", idRegistro);
                cv.put("cre_dattim", c.getString(c.getColumnIndex("cre_dattim")));
                cv.put("cre_geoloc", c.getString(c.getColumnIndex("cre_geoloc")));
                c.close();
            }

            //Actualizamos el estado de sincronización del registro
            cv.put("sync_state", 0);
            // Together with sync_state above, this resets the sync columns on every save, new or
            // edited.
            cv.put("sync_flags", "");
            cv.put("sync_desc", "");

            //Acá agregamos los regitros sin importar si ya existen o no
            long idFila = sqLiteDatabase.insertWithOnConflict(formulario.getPropiedadesTablaLocal().getNombre(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);

            //Cerramos la escritura el Helper
            sqLiteDatabase.close();

            //Verificamos si hubo algún error al guardar
            if (idFila == -1) {
                // -1 means insertWithOnConflict failed. The database is already closed in both
                // branches.
                Toast.makeText(getContext(), "Se ha producido un error al guardar", Toast.LENGTH_LONG).show();
                return false;
            } else {
                //Llamamos a la función que hay que implementar en la clase contenedora
                if (onGrabarRegistroListener != null) {
                    // The host is notified only after a successful write, once the database is
                    // closed.
                    onGrabarRegistroListener.onGrabarRegistro();
                }
                return true;
            }
        }
        else {
            sqLiteDatabase.close();
            return false;
        }
    }

    /**
     * Builds one grid row per entry of "campos", in array order. The title goes in column 0 and
     * the control in column 1, both with weight 1 so the columns share the spare width.
     */
    private void construirPantalla(View view) {
        GridLayout gridLayout = (GridLayout)view.findViewById(R.id.edicion_fragment_glDefinicionEdicion);
        Cursor cursorRegistro = null;
        SQLiteDatabase sqLiteDatabase = null;

        //Armamos un cursor con el registro de datos a editar en la base de datos
        if (!idRegistro.equals("")) {
            ProjectDatabaseHelper databaseHelper = new ProjectDatabaseHelper(getContext(), formulario.getIdProyecto());
            sqLiteDatabase = databaseHelper.getReadableDatabase();

            //Buscamos nombre de la tabla y id del registro
            String tableName = formulario.getPropiedadesTablaLocal().getNombre();
            // Loads the whole row so each control can read its own column below.
            cursorRegistro = sqLiteDatabase.query(tableName, null, "_id = ? ", new String[] {idRegistro}, "", "", "");
            cursorRegistro.moveToFirst();
        }

        try {
            //Parsear el JSON para armar los campos del formulario
            JSONArray jsonArray = formulario.getJsonEdicion().getJSONArray("campos");

            //Iteramos agregando filas con los dos controles necesarios
            for (int i = 0; i < jsonArray.length(); i++) {
                GridLayout.LayoutParams param0 =new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(0, 1f)));
                param0.setGravity(Gravity.FILL_HORIZONTAL);

                GridLayout.LayoutParams param1 =new GridLayout.LayoutParams(new GridLayout.LayoutParams(GridLayout.spec(i), GridLayout.spec(1, 1f)));
                param1.setGravity(Gravity.FILL_HORIZONTAL);

                JSONObject o = jsonArray.getJSONObject(i);
                String titulo = o.getString("titulo");
                String campo = o.getString("campo");

                // A campo missing from the local table yields null here, which throws and ends the
                // loop.
                PropiedadesCampo propiedadesCampo = formulario.getPropiedadesTablaLocal().getCampos().get(campo);

                //Insertamos el título
                TextView tvTitulo = new TextView(getContext());
                tvTitulo.setLayoutParams(param0); //Siempre empiezan en 0
                tvTitulo.setText(titulo);

                gridLayout.addView(tvTitulo);

                //Insertamos el control en sí
                MobdeEditText etValor = MobdeEditText.newInstance(getContext(), getActivity().getFragmentManager(),
                        idProyecto, new CampoRelacionado(campo, propiedadesCampo.getMin(), propiedadesCampo.getMax(), propiedadesCampo.getTipo()),
                        propiedadesCampo);

                etValor.setLayoutParams(param1);

                gridLayout.addView(etValor);

                //Bloqueamos la edición si es necesario
                etValor.setEnabled(editable);

                // Values are loaded only for an existing record, using the column named by campo.
                if (cursorRegistro != null) {
                    etValor.setValue(cursorRegistro.getString(cursorRegistro.getColumnIndex(campo)));
                }
            }
        }
        catch (Exception e) {
            // Any failure is only logged. Rows already added stay and the rest are skipped.
            e.printStackTrace();
        }
        finally {
            //Cerramos el Cursor
            if (cursorRegistro != null) {
                cursorRegistro.close();
                sqLiteDatabase.close();
            }
        }
    }
}
