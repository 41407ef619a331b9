/*
 * Lists the rows of a form's local table from a Cursor, one RecyclerView row per cursor row.
 * onCreateViewHolder builds one MobdeTextView per entry of the form's "campos" when a row is
 * inflated. onBindViewHolder then moves the cursor to the position and pushes each column's value
 * into the view whose field name equals the column name. Edit, view and delete buttons follow the
 * form's permissions: edit and view open EdicionFragment for the row's _id, while delete removes
 * the row from the project database and notifies the fragment through OnModificarListener.
 */
package com.pridador.mobde.adapters;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pridador.mobde.R;
import com.pridador.mobde.controles.MobdeTextView;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.fragments.EdicionFragment;
import com.pridador.mobde.fragments.OnModificarListener;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.Formulario;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultadosAdapter extends RecyclerView.Adapter<ResultadosAdapter.ResultadosViewHolder>{

    /**
     * The row count and the values come from here; onBindViewHolder moves its position, so other
     * code can't rely on where it points.
     */
    private Cursor cursor;
    private Formulario formulario;
    private Fragment fragment;
    private FragmentActivity fragmentActivity;
    private String token;
    /**
     * Captured in onCreateViewHolder and needed by the delete click to open the database.
     */
    private Context context;

    public ResultadosAdapter(FragmentActivity fragmentActivity, Fragment fragment, Cursor cursor, Formulario formulario, String token){
        this.cursor = cursor;
        this.formulario = formulario;
        this.fragment = fragment;
        this.fragmentActivity = fragmentActivity;
        this.token = token;
    }

    @NonNull
    @Override
    public ResultadosViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The constructor takes no Context, so it is taken from the parent.
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.resultados_listview_item,parent,false);

        LinearLayout resultados_listview_item_llValores = (LinearLayout) view.findViewById(R.id.resultados_listview_item_llValores);

        // Every row of one form has the same fields, so they are built once per holder here; a
        // recycled holder keeps its views and only gets new values in onBindViewHolder. If the
        // JSON fails partway, the row keeps the fields added so far.
        try{
            JSONArray campos = formulario.getJsonResultado().getJSONArray("campos");
            for(int i = 0; i < campos.length(); i++){
                JSONObject jsonObject = campos.getJSONObject(i);
                String campo = jsonObject.getString("campo");

                MobdeTextView mobdeTextView = MobdeTextView.newInstance(view.getContext(), fragmentActivity, jsonObject.getString("titulo"), formulario,
                        new CampoRelacionado(campo,"","",""), formulario.getPropiedadesTablaLocal().getCampos().get(campo));
                mobdeTextView.setToken(token);
                resultados_listview_item_llValores.addView(mobdeTextView);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return new ResultadosViewHolder(view);
    }


    public class ResultadosViewHolder extends RecyclerView.ViewHolder{

        View view;
        /**
         * Looked up once per holder so binding doesn't search the row each time.
         */
        public ImageView resultados_listview_item_ivEdit, resultados_listview_item_ivView, resultados_listview_item_ivDel;

        ResultadosViewHolder(View itemView){
            super(itemView);

            view = itemView;

            resultados_listview_item_ivView = (ImageView) view.findViewById(R.id.resultados_listview_item_ivView);
            resultados_listview_item_ivEdit = (ImageView) view.findViewById(R.id.resultados_listview_item_ivEdit);
            resultados_listview_item_ivDel = (ImageView) view.findViewById(R.id.resultados_listview_item_ivDel);

        }

        /**
         * Scans the row's children and sets valor on every MobdeTextView whose field name equals
         * campo; non-MobdeTextView children are skipped and a column with no matching view changes
         * nothing.
         */
        void setValue(String campo, String valor){

            LinearLayout resultados_listview_item_llValores = (LinearLayout) view.findViewById(R.id.resultados_listview_item_llValores);
            for(int i = 0; i < resultados_listview_item_llValores.getChildCount(); i++){
                if(resultados_listview_item_llValores.getChildAt(i) instanceof MobdeTextView){
                    MobdeTextView mobdeTextView = (MobdeTextView) resultados_listview_item_llValores.getChildAt(i);
                    if(mobdeTextView.getPropiedadesCampo().getNombre().equals(campo)){
                        mobdeTextView.setValue(valor);
                    }
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ResultadosViewHolder holder, int position) {

        // Cursor rows map one-to-one to adapter positions.
        cursor.moveToPosition(position);
        for(int i = 0; i < cursor.getColumnCount(); i++){
            // Each column has its own try, so one failing column, for example a value that can't
            // be read as text, still lets the later columns fill in.
            try{
                holder.setValue(cursor.getColumnName(i),cursor.getString(i));
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // The cursor must include an _id column. Its value is captured as final, so the buttons
        // act on the row they were bound with, not on where the cursor later points.
        final String _id = cursor.getString(cursor.getColumnIndex("_id"));

        // Every branch sets visibility both ways because holders are recycled and would otherwise
        // keep a previous row's state.
        if(formulario.getPropiedadesFormulario().isPermiteEdicion()){
            holder.resultados_listview_item_ivEdit.setVisibility(View.VISIBLE);
            holder.resultados_listview_item_ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // true opens the record for editing; the view button passes false.
                    EdicionFragment edicionFragment = EdicionFragment.newInstanceForEditView(formulario.getIdProyecto(),formulario.getId(),_id,true);
                    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // replace plus addToBackStack lets Back return to the results list.
                    fragmentTransaction.replace(R.id.formularios_activity_fragment_container, edicionFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }else{
            holder.resultados_listview_item_ivEdit.setVisibility(View.GONE);
        }
        if(formulario.getPropiedadesFormulario().isPermiteVisualizacion()){
            holder.resultados_listview_item_ivView.setVisibility(View.VISIBLE);
            holder.resultados_listview_item_ivView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EdicionFragment edicionFragment = EdicionFragment.newInstanceForEditView(formulario.getIdProyecto(),formulario.getId(),_id,false);
                    FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.formularios_activity_fragment_container, edicionFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }else{
            holder.resultados_listview_item_ivView.setVisibility(View.GONE);
        }
        if(formulario.getPropiedadesFormulario().isPermiteBorrado()){
            holder.resultados_listview_item_ivDel.setVisibility(View.VISIBLE);
            holder.resultados_listview_item_ivDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(context,formulario.getIdProyecto());
                    SQLiteDatabase projectDatabase = projectDatabaseHelper.getWritableDatabase();
                    String whereClause = "_id = ?";
                    String[] whereArgs = new String[]{_id};
                    // Removes the row from the form's local table by _id; the cursor isn't
                    // requeried here.
                    projectDatabase.delete(formulario.getPropiedadesTablaLocal().getNombre(),whereClause,whereArgs);
                    projectDatabase.close();

                    // Only a fragment that implements OnModificarListener is told of the delete;
                    // otherwise the deleted row stays listed.
                    if(fragment instanceof OnModificarListener){
                        OnModificarListener onModificarListener = (OnModificarListener) fragment;
                        onModificarListener.onModificar();
                    }
                }
            });
        }else{
            holder.resultados_listview_item_ivDel.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Follows the cursor, so an empty result gives an empty list.
        return cursor.getCount();
    }
}
