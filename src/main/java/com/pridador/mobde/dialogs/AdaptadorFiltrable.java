/*
 * Shows a list of items as rows of one text line and filters them by a case-insensitive prefix of
 * their name. Rows are built in getView and text is set only when tipo is "Auxiliar", by casting
 * each item to Auxiliar. The filter copies the current list into mOriginalValues the first time it
 * runs and always filters that copy. publishResults then swaps the matching items into arrayList,
 * which getCount, getItem and getView read.
 */
package com.pridador.mobde.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pridador.mobde.R;
import com.pridador.mobde.models.Auxiliar;

import java.util.ArrayList;

public class AdaptadorFiltrable <T> extends BaseAdapter implements Filterable {
    private ArrayList<T> arrayList;
    private LayoutInflater inflater;
    private ArrayList<T> mOriginalValues;
    private String tipo;

    /**
     * The list is kept by reference and is what the adapter shows until the first filter result
     * replaces it.
     */
    AdaptadorFiltrable(Context context, String tipo, ArrayList<T> arrayList) {
        this.arrayList = arrayList;
        this.tipo = tipo;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the list shown now, so the same item gets another id after
        // filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view, and its holder travels in the
        // view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.itemlist_string, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView = (TextView) convertView.findViewById(R.id.content);

        // For any other tipo the text is left as inflated, or as a recycled row left it.
        switch (tipo) {
            case "Auxiliar":
                holder.textView.setText(((Auxiliar) getItem(position)).getNombre());
                break;
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // After an empty constraint this is mOriginalValues itself, not a copy.
                arrayList = (ArrayList<T>) results.values;
                notifyDataSetChanged();
                notifyDataSetInvalidated();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<T> FilteredArrList = new ArrayList<>();

                // The copy is taken once, so every later filter starts from the list as it was at
                // the first call.
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(arrayList);
                }

                if ((constraint == null) || (constraint.length() == 0)) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    // Both sides are lowercased and matched with startsWith, so "an" keeps "Ana"
                    // and "ANDRES" but not "Juana".
                    constraint = constraint.toString().toLowerCase();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        T data = mOriginalValues.get(i);

                        switch (tipo) {
                            case "Auxiliar":
                                if (((Auxiliar) data).getNombre().toLowerCase().startsWith(constraint.toString())) {
                                    FilteredArrList.add(data);
                                }
                                break;
                        }
                    }

                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
                return results;
            }
        };
    }

    private class ViewHolder {
        TextView textView;
    }
}
