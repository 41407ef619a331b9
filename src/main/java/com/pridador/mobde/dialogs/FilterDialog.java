/*
 * Shows the items of a list in a ListView under a text box. Each keystroke passes the whole
 * current text to the adapter's filter, which narrows the rows. A tap on a row passes that row to
 * the listener and dismisses the dialog. The listener is a public field that the caller sets after
 * construction; while it is null, a tap only closes the dialog.
 */
package com.pridador.mobde.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.pridador.mobde.R;
import com.pridador.mobde.models.Auxiliar;

import java.util.ArrayList;

/**
 * A list with a filter box: typing keeps the rows whose name starts with the text, and picking a
 * row hands it to listener.onOk and closes the dialog.
 */
public class FilterDialog<T> extends Dialog {

    public DialogListener listener;
    private ArrayList<T> lista;

    public interface DialogListener {
        void onOk(Auxiliar auxiliar);
    }

    public FilterDialog(Context context, ArrayList<T> lista) {
        super(context);
        this.lista = lista;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_dialog);

        // Built in onCreate from the list given to the constructor. The string argument is passed
        // to AdaptadorFiltrable as it stands.
        final AdaptadorFiltrable<T> adaptador = new AdaptadorFiltrable<>(getContext(), "Auxiliar", lista);
        ListView lv = (ListView) findViewById(R.id.filter_dialog_lv);
        lv.setAdapter(adaptador);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    // position indexes the adapter that the ListView shows, so the row is read
                    // from the adapter and not from lista. The cast needs each item to be an
                    // Auxiliar, whatever T is.
                    listener.onOk((Auxiliar) adaptador.getItem(position));
                }
                dismiss();
            }
        });

        EditText etFiltro = (EditText) findViewById(R.id.filter_dialog_et_filtro);
        etFiltro.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adaptador.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }
}
