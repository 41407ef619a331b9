/*
 * Shows sync conflicts in a RecyclerView, one row per Conflicto, with the record's field values,
 * its conflict description and up to three action buttons. onCreateViewHolder inflates an empty
 * row and keeps the parent's Context, and onBindViewHolder hands the Conflicto at that position to
 * the holder, which fills the row and wires the buttons. Edit opens EdicionFragment for the record
 * in the activity's fragment container. Resend clears the record's sync columns and delete removes
 * the record, both in the project's local database, and then both call onModificar on the owning
 * fragment when it implements OnModificarListener.
 */
package com.pridador.mobde.adapters;

import android.content.ContentValues;
import android.content.Context;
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
import android.widget.TextView;

import com.pridador.mobde.R;
import com.pridador.mobde.controles.MobdeTextView;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.fragments.EdicionFragment;
import com.pridador.mobde.fragments.OnModificarListener;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.Conflicto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConflictosAdapter extends RecyclerView.Adapter<ConflictosAdapter.ConflictosViewHolder>{

    /**
     * Set in onCreateViewHolder rather than in the constructor, and used by the resend and delete
     * clicks to open the project database, so it stays null until a first row has been created.
     */
    private Context context;
    /**
     * Held by reference: the adapter reads it by position and size, so the caller's changes show
     * only after the adapter is notified.
     */
    private ArrayList<Conflicto> conflictoArrayList;
    private FragmentActivity fragmentActivity;
    /**
     * Receives onModificar after a resend or delete, but only if it implements
     * OnModificarListener; any other fragment gets no callback.
     */
    private Fragment fragment;
    /**
     * Handed to every MobdeTextView built for a row.
     */
    private String token;

    public ConflictosAdapter(ArrayList<Conflicto> conflictoArrayList, FragmentActivity fragmentActivity, Fragment fragment, String token){
        this.conflictoArrayList = conflictoArrayList;
        this.fragmentActivity = fragmentActivity;
        this.fragment = fragment;
        this.token = token;
    }

    @NonNull
    @Override
    public ConflictosViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The constructor takes no Context, so the one the click handlers need comes from the
        // parent here.
        context = parent.getContext();
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.conflictos_listview_item, parent, false);
        return new ConflictosViewHolder(convertView);
    }

    class ConflictosViewHolder extends RecyclerView.ViewHolder{

        /**
         * Same object as itemView; the method below uses both names for the one row.
         */
        View view;

        ConflictosViewHolder(View convertView) {
            super(convertView);
            view = convertView;
        }

        /**
         * Adds one MobdeTextView per entry of the form's "campos" and takes each value from the
         * record under the same "campo" key. The row is emptied first, as a recycled holder still
         * shows the conflict it had; if any step throws, the catch ends the method and what comes
         * after it stays empty or hidden.
         */
        void mostrarConflicto(final Conflicto conflicto){

            LinearLayout conflictos_listview_item_llValores = (LinearLayout) view.findViewById(R.id.conflictos_listview_item_llValores);
            conflictos_listview_item_llValores.removeAllViews();
            ((TextView) itemView.findViewById(R.id.conflictos_listview_item_tv_desc)).setText("");
            itemView.findViewById(R.id.conflictos_listview_item_ivEdit).setVisibility(View.GONE);
            itemView.findViewById(R.id.conflictos_listview_item_ivSend).setVisibility(View.GONE);
            itemView.findViewById(R.id.conflictos_listview_item_ivDel).setVisibility(View.GONE);

            try{
                JSONArray campos = conflicto.getFormulario().getJsonResultado().getJSONArray("campos");
                for(int i = 0; i < campos.length(); i++){
                    JSONObject jsonObject = campos.getJSONObject(i);
                    String campo = jsonObject.getString("campo");

                    // The field's properties are looked up in the form's local table by the same
                    // campo name, so a field missing from that map yields null here.
                    MobdeTextView mobdeTextView = MobdeTextView.newInstance(itemView.getContext(), fragmentActivity, jsonObject.getString("titulo"), conflicto.getFormulario(),
                            new CampoRelacionado(campo,"","",""), conflicto.getFormulario().getPropiedadesTablaLocal().getCampos().get(campo));
                    mobdeTextView.setToken(token);
                    // getString throws when the record has no value under this key, which ends the
                    // method through the catch and leaves the remaining fields, the description
                    // and every button unset.
                    mobdeTextView.setValue(conflicto.getJsonRegistro().getString(campo));
                    conflictos_listview_item_llValores.addView(mobdeTextView);
                }
                TextView conflictos_listview_item_tv_desc = (TextView) itemView.findViewById(R.id.conflictos_listview_item_tv_desc);
                conflictos_listview_item_tv_desc.setText(conflicto.getJsonRegistro().getString("sync_desc"));

                ImageView conflictos_listview_item_ivEdit =  (ImageView) itemView.findViewById(R.id.conflictos_listview_item_ivEdit);
                ImageView conflictos_listview_item_ivSend =  (ImageView) itemView.findViewById(R.id.conflictos_listview_item_ivSend);
                ImageView conflictos_listview_item_ivDel =  (ImageView) itemView.findViewById(R.id.conflictos_listview_item_ivDel);

                // Each character of sync_flags enables an action: edit, resend, delete
                String flags = conflicto.getJsonRegistro().getString("sync_flags");

                // sync_flags needs at least three characters. A shorter string makes substring
                // throw, and the buttons not reached stay hidden. For example, "101" shows edit and
                // delete and hides resend.
                if(flags.substring(0,1).equals("1")){
                    conflictos_listview_item_ivEdit.setVisibility(View.VISIBLE);
                    conflictos_listview_item_ivEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes true, the same flag the results list's edit button uses; its
                            // view button passes false.
                            EdicionFragment edicionFragment = EdicionFragment.newInstanceForEditView(conflicto.getFormulario().getIdProyecto(),conflicto.getFormulario().getId(),conflicto.getIdRegistro(), true);
                            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            // replace plus addToBackStack lets Back return to the conflict list.
                            fragmentTransaction.replace(R.id.formularios_activity_fragment_container, edicionFragment);
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    });
                }else{
                    conflictos_listview_item_ivEdit.setVisibility(View.GONE);
                }

                if(flags.substring(1,2).equals("1")){
                    conflictos_listview_item_ivSend.setVisibility(View.VISIBLE);
                    conflictos_listview_item_ivSend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new helper and database connection are opened on each click and
                            // closed after the update.
                            ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(context,conflicto.getFormulario().getIdProyecto());
                            SQLiteDatabase projectDatabase = projectDatabaseHelper.getWritableDatabase();
                            ContentValues contentValues = new ContentValues();
                            // With sync_flags now empty, binding this record again would throw at
                            // the first substring, so it would show no buttons.
                            contentValues.put("sync_flags","");
                            contentValues.put("sync_state",-1);
                            contentValues.put("sync_desc","");
                            String whereClause = "_id = ?";
                            // The record id is bound as a whereArgs value rather than written into
                            // the clause.
                            String[] whereArgs = new String[]{conflicto.getIdRegistro()};
                            // The target table is the form's local table, not a fixed name.
                            projectDatabase.update(conflicto.getFormulario().getPropiedadesTablaLocal().getNombre(),contentValues,whereClause,whereArgs);
                            projectDatabase.close();
                            // Without the callback nothing refreshes: this adapter's list is not
                            // changed, so the row keeps showing the conflict.
                            if(fragment instanceof OnModificarListener){
                                OnModificarListener onModificarListener = (OnModificarListener) fragment;
                                onModificarListener.onModificar();
                            }
                        }
                    });
                }else{
                    conflictos_listview_item_ivSend.setVisibility(View.GONE);
                }

                if(flags.substring(2,3).equals("1")){
                    conflictos_listview_item_ivDel.setVisibility(View.VISIBLE);
                    conflictos_listview_item_ivDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(context,conflicto.getFormulario().getIdProyecto());
                            SQLiteDatabase projectDatabase = projectDatabaseHelper.getWritableDatabase();
                            String whereClause = "_id = ?";
                            String[] whereArgs = new String[]{conflicto.getIdRegistro()};
                            // Removes the whole record, not only its sync data.
                            projectDatabase.delete(conflicto.getFormulario().getPropiedadesTablaLocal().getNombre(),whereClause,whereArgs);
                            projectDatabase.close();

                            if(fragment instanceof OnModificarListener){
                                OnModificarListener onModificarListener = (OnModificarListener) fragment;
                                onModificarListener.onModificar();
                            }
                        }
                    });
                }else{
                    conflictos_listview_item_ivDel.setVisibility(View.GONE);
                }



            }catch (Exception ex){
                // Errors are only printed; the row shows whatever was filled before the failure.
                ex.printStackTrace();
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull ConflictosViewHolder holder, int position) {
        // Rows map one-to-one to list positions.
        holder.mostrarConflicto(this.conflictoArrayList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.conflictoArrayList.size();
    }
}
