package com.pridador.mobde;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.fragments.BusquedaFragment;
import com.pridador.mobde.fragments.ConflictosFragment;
import com.pridador.mobde.fragments.EdicionFragment;
import com.pridador.mobde.fragments.FormulariosFragment;
import com.pridador.mobde.fragments.OnBuscarFragmentoListener;
import com.pridador.mobde.fragments.OnCargarFragmentoListener;
import com.pridador.mobde.fragments.OnFormularioSeleccionadoListener;
import com.pridador.mobde.fragments.OnGrabarRegistroListener;
import com.pridador.mobde.fragments.ResultadosFragment;
import com.pridador.mobde.help.Help;
import com.pridador.mobde.models.DownloadFileResult;
import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.models.SyncResult;
import com.pridador.mobde.tasks.OnDownloadFileListener;
import com.pridador.mobde.tasks.OnSyncTaskListener;
import com.pridador.mobde.tasks.SyncTask;

import org.json.JSONException;

/**
 * Hosts every project screen in one fragment container and receives the callbacks from those
 * fragments, the location provider, sync and file downloads.
 */
public class ProyectoActivity extends AppCompatActivity implements OnFormularioSeleccionadoListener,
    OnCargarFragmentoListener, OnBuscarFragmentoListener, OnGrabarRegistroListener, OnSyncTaskListener,
    LocationListener, OnDownloadFileListener {

    String idProyecto;
    String token;
    Formulario formulario;
    Proyecto proyecto;

    private DrawerLayout drawerLayout;
    LocationManager locationManager;
    /**
     * Request code used only to match the answer in onRequestPermissionsResult.
     */
    final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 9000;

    public Location currentLocation;
    TextView tvNombreVentana;

    /**
     * Only the form id is saved. The Formulario itself is reloaded from FormulariosTable in
     * onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no form selected nothing is stored, and the restored activity starts with
        // formulario null.
        if(formulario != null){
            outState.putString("idFormulario", formulario.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.proyecto_activity);

        //Obtener el id del proyecto y el token
        idProyecto = getIntent().getExtras().getString("idProyecto");
        // Both extras are required. getExtras() is dereferenced without a null check.
        token = getIntent().getExtras().getString("token");

        //Obtener el proyecto
        proyecto = ProyectosTable.getProyecto(this, idProyecto);

        //Obtener el textview del nombre del proyecto
        TextView tvNombreProyecto = findViewById(R.id.formularios_activity_tv_nombre_proyecto);
        tvNombreProyecto.setText(proyecto.getNombre());

        //Obtener el textview del nombre de lu ventana
        tvNombreVentana = findViewById(R.id.formularios_activity_tv_nombre_ventana);

        //obtener el layout
        drawerLayout = findViewById(R.id.formularios_activity_drawer_layout);

        //obtener el navigation view del layout del activity
        NavigationView navigationView = findViewById(R.id.formularios_activity_nav_view);
        //Añadir el listener para el click en el menu
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                //cerrar el menu
                drawerLayout.closeDrawers();
                //crear la transaccion para poder hacer el cambio del fragment
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                //acciones basadas en la opcion de menu que se eligió
                switch (menuItem.getItemId()){
                    // Each screen change is added to the back stack, so Back returns to the
                    // previous fragment.
                    case R.id.formularios_nav: {
                        //construir el fragment con los formularios
                        FormulariosFragment formulariosFragment = FormulariosFragment.newInstance(idProyecto);
                        //reemplazar el fragment en el contenedor
                        fragmentTransaction.replace(R.id.formularios_activity_fragment_container,formulariosFragment);
                        //agregar la transaccion al back stack
                        fragmentTransaction.addToBackStack(null);
                        //ejecutar el cambio
                        fragmentTransaction.commit();
                        break;
                    }
                    case R.id.conflictos_nav: {
                        ConflictosFragment conflictosFragment = ConflictosFragment.newInstance(idProyecto, token);
                        fragmentTransaction.replace(R.id.formularios_activity_fragment_container, conflictosFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        break;
                    }
                    // Only the project id is passed to the configuration screen, not the token.
                    case R.id.configuracion_nav: {
                        Intent intent = new Intent(getApplicationContext(), ConfiguracionProyectoActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("idProyecto", idProyecto);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;
                    }
                    case R.id.acercade_nav: {
                        Intent acercade = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(acercade);
                        break;
                    }
                    case R.id.ayuda_nav: {
                        Intent ayuda = new Intent(getApplicationContext(), HelpActivity.class);
                        startActivity(ayuda);
                        break;
                    }
                }
                // Returning true marks the drawer item as handled for every id, including
                // unmatched ones.
                return true;
            }
        });
        //obtener el toolbar
        Toolbar toolbar = findViewById(R.id.formularios_activity_toolbar);
        //iniciar el toolbar
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        //poner el icono del "hamburger"
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        //obtener acceso al location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //Validar si se proviene de un estado previo de la aplicacion (por ejemplo, cambio de orientacion
        if(savedInstanceState != null){
            if(savedInstanceState.containsKey("idFormulario")){
                try {
                    // On JSONException the error is only printed and formulario stays null.
                    this.formulario = FormulariosTable.getFormulario(this, idProyecto, savedInstanceState.getString("idFormulario"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The permission is not asked again; without it the answer to the first request starts
            // the updates.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this);
            }
        }else {
            //construir el fragment con los formularios
            FormulariosFragment formulariosFragment = FormulariosFragment.newInstance(idProyecto);
            //añadir el fragment en el contenedor
            getSupportFragmentManager().beginTransaction().add(
                    R.id.formularios_activity_fragment_container, formulariosFragment).commit();

            //realizar el request para permiso a la ubicación actual del equipo
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //el resultado se recibe en onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_FINE_LOCATION);
                // When permission has to be requested, onCreate ends here, and the SyncTask below
                // runs once the answer arrives in onRequestPermissionsResult.
                return;
            }else{
                // getLastKnownLocation returns null until the GPS provider has a fix, so
                // currentLocation may be null until onLocationChanged runs.
                currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // minTime 100 ms and minDistance 0 ask for updates as often as every 100 ms, even
                // without movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this);
            }

            SyncTask syncTask = new SyncTask(this, proyecto, token);
            syncTask.execute();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case MY_PERMISSIONS_REQUEST_FINE_LOCATION:{
                // The first sync waited in onCreate for this answer, whatever it is.
                SyncTask syncTask = new SyncTask(this, proyecto, token);
                syncTask.execute();
                // grantResults is empty when the permission dialog is dismissed without an answer.
                if(grantResults.length > 0){
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                        // All required permissions granted, proceed with the request
                        // Now you can call code that relies on having this permission
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                           return;
                        }
                        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the location updates that onCreate or the permission answer asked for.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            //si se seleccionó el item "home", y mostrar el menu del DrawerLayout
            case android.R.id.home:{
                // The "home" item opens the drawer from the start edge instead of navigating up.
                drawerLayout.openDrawer(Gravity.START);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    //Métodos callbacks de las interfaces para implementarlas
    public void verDocumentacion(View v){
        Help.ShowHelp(this);
    }
    @Override
    public void onFormularioSeleccionado(String idFormulario) {
        // formulario is kept on the activity so onCargarFragmento and onBuscarFragmento use the
        // form chosen here.
        try {
            formulario = FormulariosTable.getFormulario(
                    this, idProyecto, idFormulario);

            // Priority is search, then results, then add. A form allowing none of these changes
            // formulario but opens nothing.
            if(formulario.getPropiedadesFormulario().isPermiteBusqueda()) {
                //construir el fragment de búsqueda
                BusquedaFragment busquedaFragment = BusquedaFragment.newInstance(idProyecto, idFormulario);
                //Obtener la transacción desde el fragment manager
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                //reemplazar el fragment en el contenedor
                fragmentTransaction.replace(R.id.formularios_activity_fragment_container, busquedaFragment);
                //agregar la transaccion al back stack
                fragmentTransaction.addToBackStack(null);
                //ejecutar el cambio
                fragmentTransaction.commit();
            }else if (formulario.getPropiedadesFormulario().isPermiteResultados()){
                // Three empty arrays give zero fields, operators and values, the same shape
                // onBuscarFragmento passes from a search.
                ResultadosFragment resultadosFragment = ResultadosFragment.newInstance(idProyecto, idFormulario, token, new String[0], new String[0], new String[0]);
                //Obtener la transacción desde el fragment manager
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                //reemplazar el fragment en el contenedor
                fragmentTransaction.replace(R.id.formularios_activity_fragment_container, resultadosFragment);
                //agregar la transaccion al back stack
                fragmentTransaction.addToBackStack(null);
                //ejecutar el cambio
                fragmentTransaction.commit();
            }else if (formulario.getPropiedadesFormulario().isPermiteAñadir()){
                //constuir el fragment de edicion
                EdicionFragment edicionFragment = EdicionFragment.newInstanceForAdd(idProyecto, idFormulario);
                //obtener la transacción desde el fragment manager
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                //reemplazar el fragment en el contenedor
                fragmentTransaction.replace(R.id.formularios_activity_fragment_container, edicionFragment);
                //agregar la transaccion al back stack
                fragmentTransaction.addToBackStack(null);
                //ejecutar el cambio
                fragmentTransaction.commit();
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCargarFragmento(String titulo) {

        // The container's current fragment decides the title and buttons, so this callback expects
        // a fragment to be attached there when it runs.
        final Fragment currentFragment =  getSupportFragmentManager().findFragmentById(R.id.formularios_activity_fragment_container);
        // proyecto is reloaded if it is null when a fragment reports loading.
        if(proyecto == null){
            proyecto = ProyectosTable.getProyecto(this, idProyecto);
        }
        // The form name is prefixed except on the form list, on conflicts, or when no form is
        // selected. For example, name "A" and titulo "B" give "A - B".
        if(formulario == null || currentFragment.getClass().getSimpleName().equals("FormulariosFragment")){
            //Establecer el nombre del proyecto y del formulario
            tvNombreVentana.setText(titulo);
        } else if(currentFragment.getClass().getSimpleName().equals("ConflictosFragment")){
            tvNombreVentana.setText(titulo);
        }else{
           tvNombreVentana.setText(formulario.getNombre() + " - " + titulo);
        }

        final Button btnOk = findViewById(R.id.formularios_activity_btn_ok);
        final Button btnNuevo = findViewById(R.id.formularios_activity_btn_nuevo);

        // Listeners from the previously shown fragment are dropped first, so a button never calls
        // into a fragment that has been replaced.
        if(btnNuevo.hasOnClickListeners()){
            btnNuevo.setOnClickListener(null);
        }
        if(btnOk.hasOnClickListeners()){
            btnOk.setOnClickListener(null);
        }
        // Dispatch is by the fragment's simple class name, so renaming one of these fragment
        // classes makes it match no case and leaves both buttons as they were.
        switch (currentFragment.getClass().getSimpleName()){
            //Si se abrió el fragment de formularios, se oculta el boton de Ok y nuevo
            case "FormulariosFragment":{
                btnOk.setVisibility(View.INVISIBLE);
                btnNuevo.setVisibility(View.INVISIBLE);
                break;
            }
            //Si se abrió el formulario de búsqueda, se limpia el onclick del botón y se establece uno para el botón de OK.
            //Si el formulario permite el nuevo, se muestra
            case "BusquedaFragment":{
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setText(R.string.buscar);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BusquedaFragment)currentFragment).buscar();
                    }
                });
                if(this.formulario.getPropiedadesFormulario().isPermiteAñadir()){
                    btnNuevo.setVisibility(View.VISIBLE);
                }
                break;
            }
            //se abrió el formualrio de resultados. Se ocultad el boton OK; si el formulario lo permite, se muestra el botón nuevo
            case "ResultadosFragment":{
                btnOk.setVisibility(View.INVISIBLE);
                if(this.formulario.getPropiedadesFormulario().isPermiteAñadir()){
                    btnNuevo.setVisibility(View.VISIBLE);
                }
                break;
            }
            //Se abrió el formulario de edición, se muestra el botón con el texto para edición.
            //Se remueve el OnClick y se oculta el botón nuevo
            case "EdicionFragment":{
                btnOk.setVisibility(View.VISIBLE);
                btnOk.setText(R.string.guardar);
                // guardar runs before the pop, while EdicionFragment is still the current
                // fragment. Only a saved record pops back to the screen that opened the edit.
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (((EdicionFragment)currentFragment).guardar()) {
                            //hacer un pop del back stack
                            getSupportFragmentManager().popBackStack();
                        }
                    }
                });
                btnNuevo.setVisibility(View.INVISIBLE);
                break;
            }
            case "ConflictosFragment": {
                btnOk.setVisibility(View.INVISIBLE);
                btnNuevo.setVisibility(View.INVISIBLE);
                break;
            }
        }
        // The add listener is attached only after the switch has settled visibility. It reads
        // formulario when clicked, not when attached.
        if(btnNuevo.getVisibility() == View.VISIBLE){
            btnNuevo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //constuir el fragment de edicion
                    EdicionFragment edicionFragment = EdicionFragment.newInstanceForAdd(idProyecto, formulario.getId());
                    //obtener la transacción desde el fragment manager
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    //reemplazar el fragment en el contenedor
                    fragmentTransaction.replace(R.id.formularios_activity_fragment_container, edicionFragment);
                    //agregar la transaccion al back stack
                    fragmentTransaction.addToBackStack(null);
                    //ejecutar el cambio
                    fragmentTransaction.commit();
                }
            });
        }
    }

    /**
     * formulario must already be set, either by onFormularioSeleccionado or by restore in
     * onCreate.
     */
    @Override
    public void onBuscarFragmento(String[] fields, String[] operators, String[] values) {
        //cargar el fragmento de resultados
        ResultadosFragment resultadosFragment = ResultadosFragment.newInstance(idProyecto, formulario.getId(), token, fields, operators, values);
        //Obtener la transacción desde el fragment manager
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        //reemplazar el fragment en el contenedor
        fragmentTransaction.replace(R.id.formularios_activity_fragment_container, resultadosFragment);
        //agregar la transaccion al back stack
        fragmentTransaction.addToBackStack(null);
        //ejecutar el cambio
        fragmentTransaction.commit();
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) { }

    @Override
    public void onProviderEnabled(String s) { }

    @Override
    public void onProviderDisabled(String s) { }

    @Override
    public void onGrabarRegistro() {
        // A sync is started after every saved record.
        SyncTask syncTask = new SyncTask(this, proyecto, token);
        syncTask.execute();
    }

    /**
     * The sync result is not used here.
     */
    @Override
    public void onSyncFinalizado(SyncResult syncResult) {

    }

    @Override
    public void onDownloadFinalizado(DownloadFileResult result) {
        try{
            // The authority is the package name plus ".com.pridador.mobde.provider". Package
            // "com.pridador.mobde" gives "com.pridador.mobde.com.pridador.mobde.provider", and it must
            // equal the provider authority declared for the app.
            Uri pdfUri = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getApplicationContext().getPackageName() + ".com.pridador.mobde.provider",
                    result.getFile());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(pdfUri, "application/pdf");
            // Without this grant the viewer app cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.no_pdf_viewer, Toast.LENGTH_SHORT).show();
        }
    }
}
