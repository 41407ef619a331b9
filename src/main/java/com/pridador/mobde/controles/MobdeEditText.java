/*
 * Text field whose keyboard, click behaviour and stored value follow a field description.
 * setCampoRelacionado picks the input type from the field's tipo and hooks clicks for date-like
 * kinds. A non-empty aux table in PropiedadesCampo turns the field into a lookup: the text shows a
 * row's second column while value keeps its _id, filled either by setValue or by FilterDialog
 * through onOk. setPropiedadesCampo must run before setValue, getValue, onClick or state saving,
 * since each reads getAux. The project id must be set before any aux lookup, and the fragment
 * manager before a picker opens; newInstance sets all of these.
 */
package com.pridador.mobde.controles;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.dialogs.DatePickerFragment;
import com.pridador.mobde.dialogs.FilterDialog;
import com.pridador.mobde.dialogs.TimePickerFragment;
import com.pridador.mobde.models.Auxiliar;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.PropiedadesCampo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MobdeEditText extends AppCompatEditText implements MobdeControl, View.OnClickListener, FilterDialog.DialogListener {

    CampoRelacionado campoRelacionado = null;
    PropiedadesCampo propiedadesCampo = null;
    /**
     * Passed to ProjectDatabaseHelper to open the project's database for aux lookups.
     */
    String idProyecto = "";
    /**
     * Becomes "=" when a lookup entry is chosen in onOk, and survives save and restore through the
     * bundle.
     */
    String operador = "";
    /**
     * For aux-backed fields this holds the row code while the text shows its display name; for
     * plain fields getValue reads the text instead.
     */
    String value = "";
    FragmentManager fragmentManager;

    public MobdeEditText(Context context) {
        super(context);
    }

    public MobdeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobdeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The steps assign the fragment manager, project id, field and properties, then call
     * setSaveEnabled(true) so the framework asks this view for its state. A null field or
     * properties argument fails here, because both setters read from their argument.
     */
    public static MobdeEditText newInstance(Context context, FragmentManager fragmentManager, String idProyecto, CampoRelacionado campoRelacionado, PropiedadesCampo propiedadesCampo) {
        MobdeEditText mobdeEditText = new MobdeEditText(context);
        mobdeEditText.setFragmentManager(fragmentManager);
        mobdeEditText.setIdProyecto(idProyecto);
        mobdeEditText.setCampoRelacionado(campoRelacionado);
        mobdeEditText.setPropiedadesCampo(propiedadesCampo);
        mobdeEditText.setSaveEnabled(true);
        return mobdeEditText;
    }

    @Override
    public CampoRelacionado getCampoRelacionado() {
        return campoRelacionado;
    }

    @Override
    public void setCampoRelacionado(CampoRelacionado campoRelacionado) {
        this.campoRelacionado = campoRelacionado;

        // Tipos outside these cases keep the default input type. Only date, time and datetime also
        // register this view as click listener, so a tap opens a picker; "email" combines the text
        // class with the email variation.
        switch (campoRelacionado.getTipo()) {
            case "text":
                setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "email":
                setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS|InputType.TYPE_CLASS_TEXT);
                break;
            case "phone":
                setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "date":
                setInputType(InputType.TYPE_DATETIME_VARIATION_DATE|InputType.TYPE_CLASS_DATETIME);
                this.setClickable(true);
                this.setOnClickListener(this);
                break;
            case "time":
                setInputType(InputType.TYPE_DATETIME_VARIATION_TIME|InputType.TYPE_CLASS_DATETIME);
                this.setClickable(true);
                this.setOnClickListener(this);
                break;
            case "datetime":
                setInputType(InputType.TYPE_CLASS_DATETIME);
                this.setClickable(true);
                this.setOnClickListener(this);
                break;
            case "int":
                setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    @Override
    public PropiedadesCampo getPropiedadesCampo() {
        return propiedadesCampo;
    }

    @Override
    public void setPropiedadesCampo(PropiedadesCampo propiedadesCampo) {
        this.propiedadesCampo = propiedadesCampo;

        // A non-empty aux value names a table in the project database, and clicking the field then
        // opens a list drawn from that table.
        if (!this.propiedadesCampo.getAux().equals("")){
            this.setOnClickListener(this);
        }
    }

    @Override
    public void setValue(String value) {
        // The raw value is stored before any lookup. For an aux field the value must be an
        // existing _id of the aux table: for example, "7" selects the row with _id 7 and its
        // second column becomes the visible text.
        this.value = value;
        if (propiedadesCampo.getAux().equals("")){
            this.setText(value);
        }
        else {
            ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(getContext(), idProyecto);
            SQLiteDatabase projectDatabase = projectDatabaseHelper.getReadableDatabase();

            Cursor cursorTraduceAux = projectDatabase.query(this.propiedadesCampo.getAux(),
                    null, "_id = ?", new String[]{value}, null, null, "");
            cursorTraduceAux.moveToFirst();

            this.setText(cursorTraduceAux.getString(1));
            cursorTraduceAux.close();
            projectDatabase.close();
        }
    }

    @Override
    public String getValue() {
        // Plain fields return the live text so typed edits count, while aux fields return the
        // stored code, because their text is only the display name.
        if (propiedadesCampo.getAux().equals("")){
            return this.getText().toString();
        }
        else{
            return this.value;
        }
    }

    @Override
    public void setIdProyecto(String idProyecto) {
        this.idProyecto = idProyecto;
    }

    @Override
    public String getIdProyecto() {
        return idProyecto;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Value, visible text and operator go into a Bundle carried by SavedState on top of the
        // parent state. For plain fields the saved value is the current text.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        Bundle bundle = new Bundle();

        if(this.propiedadesCampo.getAux().equals("")){
            bundle.putString("value",this.getText().toString());
        }
        else{
            bundle.putString("value",this.value);
        }
        bundle.putString("text",this.getText().toString());
        bundle.putString("operador",this.operador);

        ss.bundle = bundle;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to come from this class's onSaveInstanceState. Restoring
        // value directly skips the database lookup that setValue would do.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        Bundle bundle = ss.bundle;

        this.value = bundle.getString("value");
        this.setText(bundle.getString("text"));
        this.operador = bundle.getString("operador");
    }

    /**
     * The parcel layout is the parent state followed by the bundle; the Parcel constructor reads
     * in the same order that writeToParcel writes.
     */
    private static class SavedState extends BaseSavedState {

        Bundle bundle;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            bundle = in.readBundle();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeBundle(bundle);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Runs the minimum check and then the maximum check, each only when its limit is non-empty and
     * only for int, date, time or datetime; other tipos return true. Example: int value "3" with
     * min "5" sets "El valor mínimo es 5" and returns false. A parse failure jumps to the catch,
     * which leaves an empty value passing.
     */
    public boolean validar(){
        boolean correcto=true;
        try{

            // Date-like values and limits must use the pattern that the picker of their kind writes:
            // "5 / 3 / 2026" for a date, "9:5" for a time, "05-03-2026 09:05" for a datetime.
            String tipo = this.campoRelacionado.getTipo();
            SimpleDateFormat sdf = new SimpleDateFormat(tipo.equals("date") ? "d / M / yyyy" : tipo.equals("time") ? "H:m" : "dd-MM-yyyy HH:mm");
            if(!this.campoRelacionado.getMin().equals("")){
                switch (this.campoRelacionado.getTipo()){
                    case "int":
                        int i_val = Integer.parseInt(getValue());
                        int i_valMin = Integer.parseInt(this.campoRelacionado.getMin());
                        if(i_val<i_valMin){
                            correcto=false;
                            // An earlier error is kept and the new message is appended after ". ",
                            // so a prior message and a limit message can show together.
                            if(this.getError() == null || this.getError().equals("")){
                                this.setError("El valor mínimo es " + i_valMin);
                            }
                            else{
                                this.setError(this.getError() + ". El valor mínimo es " + i_valMin);
                            }
                        }
                        break;
                    case "date":
                    case "time":
                    case "datetime":
                        Date d_val = sdf.parse(getValue());
                        Date d_valMin = sdf.parse(this.campoRelacionado.getMin());
                        // A negative difference in epoch milliseconds means the value is earlier
                        // than the minimum. For example, time "9:5" against min "10:0" parses both
                        // onto the same day, so 9:05 is earlier and fails.
                        if((d_val.getTime()-d_valMin.getTime())<0){
                            correcto=false;
                            if(this.getError() == null || this.getError().equals("")){
                                this.setError("El valor mínimo es " + this.campoRelacionado.getMin());
                            }
                            else{
                                this.setError(this.getError() + ". El valor mínimo es " + this.campoRelacionado.getMin());
                            }
                        }
                        break;
                }
            }
            if(!this.campoRelacionado.getMax().equals("")){
                switch (this.campoRelacionado.getTipo()){
                    case "int":
                        int i_val = Integer.parseInt(getValue());
                        int i_valMax = Integer.parseInt(this.campoRelacionado.getMax());
                        if(i_val>i_valMax){
                            correcto=false;
                            if(this.getError() == null || this.getError().equals("")){
                                this.setError("El valor máximo es " + i_valMax);
                            }
                            else{
                                this.setError(this.getError() + ". El valor máximo es " + i_valMax);
                            }
                        }
                        break;
                    case "date":
                    case "time":
                    case "datetime":
                        Date d_val = sdf.parse(getValue());
                        Date d_valMax = sdf.parse(this.campoRelacionado.getMax());
                        // A positive difference means the value is later than the maximum; a value
                        // equal to the limit passes.
                        if((d_val.getTime()-d_valMax.getTime())>0){
                            correcto=false;
                            if(this.getError() == null || this.getError().equals("")){
                                this.setError("El valor máximo es " + this.campoRelacionado.getMax());
                            }
                            else{
                                this.setError(this.getError() + ". El valor máximo es " + this.campoRelacionado.getMax());
                            }
                        }
                        break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
            // A value that can't be read against its limits fails; an empty one has nothing to check.
            if(!getValue().equals("")){
                correcto=false;
                this.setError("El valor no es válido");
            }
        }

        return correcto;
    }

    /**
     * Date and time pickers are shown through this manager, so it must be set before a date-like
     * field is tapped.
     */
    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public String getOperador() {
        return this.operador;
    }

    @Override
    public void setOperador(String operador) {
        this.operador = operador;
    }

    @Override
    public void onClick(View view) {
        // The kind is read from the properties here, while the input type comes from the related
        // field's tipo.
        switch (propiedadesCampo.getTipo()){
            case "date":
                DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The picker's month is zero-based, so 1 is added: March arrives as 2.
                        String selectedDate = day+" / "+(month+1)+" / "+year;
                        MobdeEditText.this.setText(selectedDate);
                    }
                });
                datePickerFragment.show(fragmentManager, "datePicker");
                break;
            case "time":
                TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Hour and minute have no zero padding, so 9:05 becomes "9:5", which
                        // validar reads with "H:m".
                        String selectedTime = hour+":"+minute;
                        MobdeEditText.this.setText(selectedTime);
                    }
                });
                timePickerFragment.show(fragmentManager, "timePicker");
                break;
            case "datetime":
                DatePickerFragment datetimePickerFragment = DatePickerFragment.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        // The datetime kind chains the two pickers: the date is stored in this
                        // Calendar, which the time listener then completes before formatting. It
                        // is final so the inner listener can capture it.
                        final Calendar fechaHora = Calendar.getInstance();
                        fechaHora.set(year, month, day);

                        TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                                fechaHora.set(Calendar.HOUR_OF_DAY, hour);
                                fechaHora.set(Calendar.MINUTE, minute);
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                MobdeEditText.this.setText(sdf.format(fechaHora.getTime()));
                            }
                        });

                        timePickerFragment.show(fragmentManager, "timePicker");
                    }
                });
                datetimePickerFragment.show(fragmentManager, "datePicker");
                break;
        }
        // This runs after the tipo switch, whatever the tipo. An empty selection string means no
        // WHERE clause, so every row of the aux table is listed, each built from its first two
        // columns.
        if (!propiedadesCampo.getAux().equals("")){
            ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(getContext(), idProyecto);
            SQLiteDatabase projectDatabase = projectDatabaseHelper.getReadableDatabase();

            Cursor cursor = null;
            try {
                cursor = projectDatabase.query(propiedadesCampo.getAux(),
                        null, "", null, null, null, "");

                ArrayList<Auxiliar> registros = new ArrayList<>();
                while (cursor.moveToNext()){
                    registros.add(new Auxiliar(cursor.getString(0), cursor.getString(1)));
                }

                FilterDialog<Auxiliar> filterDialog = new FilterDialog<>(getContext(), registros);
                filterDialog.listener = this;
                filterDialog.show();

            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onOk(Auxiliar auxiliar) {
        this.setText(auxiliar.nombre);
        this.operador = "=";
        this.value = auxiliar.codigo;
    }
}
