/*
 * Displays a read-only form field as a labelled value, with an icon beside the text that acts on
 * the value according to the field's type. newInstance builds the view and sets the field
 * properties, which setValue reads to choose between two paths: a display specific to the type, or
 * a lookup of a description in the project's Aux table. setIdProyecto and setToken supply the
 * project whose database and server the lookup and the PDF icon use. Instance state keeps the
 * value, the shown text and the operator, so a recreated view shows the same text.
 */
package com.pridador.mobde.controles;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridador.mobde.R;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.models.CampoRelacionado;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.PropiedadesCampo;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.tasks.DownloadFileTask;

public class MobdeTextView extends LinearLayout implements MobdeControl {
    /**
     * tv shows the title and value; iv is the action icon, which stays hidden unless setValue
     * picks pdf, phone or email.
     */
    TextView tv;
    ImageView iv;
    /**
     * Label prefix; newInstance sets it to the given title plus ": ", so texts read like "Total:
     * 42".
     */
    String titulo = "";
    String operador = "";
    String value = "";
    String idProyecto = "";
    FragmentManager fragmentManager;
    /**
     * Needed by the phone icon to request the call permission, because requestPermissions takes
     * this Activity rather than the view's Context.
     */
    Activity activity = null;
    CampoRelacionado campoRelacionado = null;
    PropiedadesCampo propiedadesCampo = null;
    /**
     * Passed to DownloadFileTask, together with the server and the file path, when the PDF icon is
     * tapped.
     */
    String token = "";
    /**
     * Request code sent with the CALL_PHONE permission request, so that the permission result can
     * be matched to it.
     */
    final int MY_PERMISSIONS_PHONE = 9001;

    public CampoRelacionado getCampoRelacionado() {
        return campoRelacionado;
    }

    public void setCampoRelacionado(CampoRelacionado campoRelacionado) {
        this.campoRelacionado = campoRelacionado;
    }

    public PropiedadesCampo getPropiedadesCampo() {
        return propiedadesCampo;
    }

    public void setPropiedadesCampo(PropiedadesCampo propiedadesCampo) {
        this.propiedadesCampo = propiedadesCampo;
    }

    @Override
    public void setOperador(String operador) {
        this.operador = operador;
    }

    @Override
    public String getOperador() {
        return operador;
    }

    @Override
    public void setValue(String value) {

        // The raw value is kept for getValue even when the shown text is a description translated
        // from the Aux table.
        this.value = value;

        // Precondition: propiedadesCampo must already be set, as newInstance does, or this line
        // fails. An empty Aux name means the value is shown by type; otherwise the value is an _id
        // in the named table.
        if ( propiedadesCampo.getAux().equals("")  ) {
            switch ( propiedadesCampo.getTipo() ) {

                case "pdf":

                    // PDF fields show only the title; the value is treated as a file path that is
                    // fetched on tap rather than shown.
                    tv.setText(titulo);
                    iv.setVisibility( View.VISIBLE);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_picture_as_pdf));

                    // The value is copied into a final local so the anonymous listener captures
                    // the value passed to this call.
                    final String ruta = value;

                    iv.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // The project is looked up when the icon is tapped, to read its server
                            // using the idProyecto held at that moment.
                            Proyecto p = ProyectosTable.getProyecto(getContext(), idProyecto);

                            DownloadFileTask downloadFileTask = new DownloadFileTask(getContext());
                            downloadFileTask.execute(p.getServidor(), token, ruta);
                        }
                    });

                    break;

                case "phone":

                    tv.setText(titulo + value);
                    iv.setVisibility( View.VISIBLE);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_phone));

                    final String phone = value;

                    iv.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            // ACTION_CALL dials directly and needs the CALL_PHONE permission,
                            // hence the check below; when permission is missing only the request
                            // is made and the call is not started, so the user must tap again
                            // after granting it.
                            Intent intent = new Intent(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + phone));

                            // Hay que comprobar si se ha dado permiso a la app para llamar
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                // Si no tiene permiso se le pide
                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_PHONE);

                            } else {
                                getContext().startActivity(intent);
                            }
                        }
                    });

                    break;

                case "email":

                    tv.setText(titulo + value );
                    iv.setVisibility( View.VISIBLE);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_mail_outline));

                    final String email = value;

                    iv.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {

                            // ACTION_SENDTO with a mailto: URI limits the handlers to apps that
                            // can send email.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                            emailIntent.setData(Uri.parse("mailto:" + email));
                            getContext().startActivity(emailIntent);
                        }
                    });


                    break;

                default:
                    // Any other type shows title plus value and hides the icon, including an icon
                    // shown by an earlier setValue call.
                    tv.setText(titulo + value);
                    iv.setVisibility( View.GONE);
                    break;
            }


        }
        else {
            // Obtener la descripción de la tabla Aux.
            ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(getContext(), idProyecto);
            // The project's own database is opened by idProyecto; the cursor and the database are
            // both closed after the row is read.
            SQLiteDatabase projectDatabase = projectDatabaseHelper.getReadableDatabase();

            // The Aux name is quoted so it stays a single identifier, and the value is bound as
            // the _id argument instead of being concatenated into the SQL.
            Cursor traduceAux = projectDatabase.query(quoteIdentifier(propiedadesCampo.getAux()), null, "_id = ?", new String[]{value}, null, null, "");

            // When no row matches, only the title is shown, so an unknown _id appears blank on
            // screen.
            if (traduceAux.getCount() > 0) {
                traduceAux.moveToFirst();

                // Column index 1 is taken as the description, so the Aux table's second column
                // must hold it; if _id "3" maps to "Madrid", the text becomes "Zona: Madrid".
                tv.setText(titulo + traduceAux.getString(1));
            }
            else
                tv.setText(titulo);
            traduceAux.close();
            projectDatabase.close();

        }
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setIdProyecto(String id) {
        this.idProyecto = id;
    }

    @Override
    public String getIdProyecto() {
        return idProyecto;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public FragmentManager getFragmentManager() {
        return fragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    // El Constructor
    public MobdeTextView(Context context) {
        super(context);
        // Every constructor inflates the layout, so tv and iv exist before any setter or setValue
        // runs.
        initializeViews(context);

    }

    /**
     * Builds the control for one field and sets its Activity, title prefix, project id and field
     * properties; the token and the value are left to the caller through setToken and setValue.
     */
    public static MobdeTextView newInstance(Context context,
                                            Activity activity,
                                            String titulo,
                                            Formulario formulario,
                                            CampoRelacionado relacionado,
                                            PropiedadesCampo propiedadesCampo ) {

        // Crear la instancia
        MobdeTextView mobdeTextView = new MobdeTextView(context);
        mobdeTextView.setActivity(activity);

        // Título
        mobdeTextView.setTitulo(titulo + ": ");
        // The project id comes from the form, so Aux lookups and PDF downloads use that project's
        // database and server.
        mobdeTextView.setIdProyecto(formulario.getIdProyecto());
        mobdeTextView.setCampoRelacionado(relacionado);
        mobdeTextView.setPropiedadesCampo(propiedadesCampo);

        return mobdeTextView;
    }

    public MobdeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public MobdeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }


    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children to this
        // LinearLayout, so findViewById below finds them.
        inflater.inflate(R.layout.mobde_textview, this);

        tv = (TextView) findViewById(R.id.tv);
        iv = (ImageView) findViewById(R.id.iv);

        // The icon starts hidden until setValue picks a type that has an action.
        iv.setVisibility( View.GONE);
    }

    public Activity getActivity() {
        return activity;
    }

    // Delimita un nombre de tabla para usarlo en una consulta SQL.
    private static String quoteIdentifier(String name) {
        // Wraps the name in double quotes and doubles any quote inside it, so my"tab becomes
        // "my""tab".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean validar() {
        // The control only displays data, so it always reports valid.
        return true;
    }

    /*
     * Guarda el estado de la vista (valor, texto y operador) en un Parcelable
     * que envuelve el estado de la clase padre.
     *
     * Después se usa cuando se llama onRestoreInstanceState para restaurar el estado de la vista.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // The "value" key holds the value that getValue returns, the raw _id with an Aux table;
        // the displayed text goes under "text".
        final Bundle bundle = new Bundle();

        // Esto es específico, depende de lo que queramos conservar de la vista.
        bundle.putString("value", value);

        // The displayed text is saved on its own so that restoring does not have to repeat the Aux
        // query.
        bundle.putString("text", tv.getText().toString());
        bundle.putString("operador", operador);
        ss.bundle = bundle;
        return ss;
    }

    private static class SavedState extends BaseSavedState {
        /**
         * The framework rebuilds SavedState from a Parcel through CREATOR.
         */
        public static final Parcelable.Creator<MobdeTextView.SavedState> CREATOR =
                new Parcelable.Creator<MobdeTextView.SavedState>() {
                    @Override
                    public MobdeTextView.SavedState createFromParcel(Parcel in) {
                        return new MobdeTextView.SavedState(in);
                    }

                    @Override
                    public MobdeTextView.SavedState[] newArray(int size) {
                        return new MobdeTextView.SavedState[size];
                    }
                };
        Bundle bundle;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            // The bundle is read after the parent state, in the same order writeToParcel writes
            // it.
            super(in);
            // Esto es específico, depende de lo que queramos conservar de la vista.
            bundle = in.readBundle();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Esto es específico, depende de lo que queramos conservar de la vista.
            out.writeBundle(bundle);

        }
    }

    /*
     * Restaura el estado anterior (valor, texto y operador) de la vista.
     * Viene guardado en el Parcelable (ver onSaveInstanceState).
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above. The text is restored
        // directly rather than through setValue, so no database query runs here and the icon's
        // visibility and listener are not rebuilt.
        MobdeTextView.SavedState ss = (MobdeTextView.SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        // Esto es específico, depende de lo que queramos conservar de la vista.
        Bundle bundleTemp = ss.bundle;
        value = bundleTemp.getString("value");
        tv.setText(bundleTemp.getString("text"));
        operador = bundleTemp.getString("operador");

    }
}
