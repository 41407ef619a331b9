/*
 * Edits the settings of one stored project: name, server, user, password and the two remember
 * switches. onCreate reads the project id from the launching intent, then fills the fields either
 * from the database (first start) or from the saved Bundle (recreation). Saving copies the fields
 * into proyecto and starts a login against the entered server. When the login reports back,
 * success stores the record, runs the project update, and then opens ProyectoActivity with the
 * token and id. On failure a dialog offers to store the record anyway, without the update.
 */
package com.pridador.mobde;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.pridador.mobde.database.FormulariosTable;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.models.LoginResult;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.models.UpdateProjectResult;
import com.pridador.mobde.tasks.LoginTask;
import com.pridador.mobde.tasks.OnLoginListener;
import com.pridador.mobde.tasks.OnUpdateProjectListener;
import com.pridador.mobde.tasks.UpdateProjectTask;

public class ConfiguracionProyectoActivity extends Activity implements OnLoginListener,
		OnUpdateProjectListener {

	/**
	 * Taken from the "idProyecto" extra, or set to an empty string when the intent carries no
	 * extras at all.
	 */
	String idProyecto;
	EditText etNombre;
	EditText etServidor;
	EditText etUsuario;
	EditText etPassword;
	Switch swRecordarUsuario;
	Switch swRecordarPassword;
	RelativeLayout rl_progress_bar;
	
	/**
	 * Working copy of the project. Its id is what the update task and ProyectoActivity receive.
	 */
	Proyecto proyecto;
	/**
	 * Token from the last successful login, passed on to the update task and then to
	 * ProyectoActivity.
	 */
	String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.configuracion_proyecto_activity);

		// Cargamos el layout
		etNombre = (EditText) findViewById(R.id.configuracion_proyecto_activity_et_nombre);
		etServidor = (EditText) findViewById(R.id.configuracion_proyecto_activity_et_servidor);
		etUsuario = (EditText) findViewById(R.id.configuracion_proyecto_activity_et_usuario);
		etPassword = (EditText) findViewById(R.id.configuracion_proyecto_activity_et_password);
		swRecordarUsuario = (Switch) findViewById(R.id.configuracion_proyecto_activity_sw_recordar_usuario);
		swRecordarPassword = (Switch) findViewById(R.id.configuracion_proyecto_activity_sw_recordar_password);
		rl_progress_bar = (RelativeLayout) findViewById(R.id.rl_progress_bar);
		
		// Starts with an empty model so grabarProyecto has an object to fill when nothing is
		// loaded from the table.
		proyecto = new Proyecto();
		
		// Obtengo el ID del proyecto desde el bundle
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			idProyecto = bundle.getString("idProyecto");
			
			// On recreation the fields come from the saved Bundle below, so the database read is
			// skipped and proyecto keeps only the id set there.
			if (savedInstanceState == null) {
				// Cargamos los datos del proyecto en los campos
				cargarProyecto();
			}
		}
		else {
			idProyecto = "";
		}
		
		if (savedInstanceState != null) {
			// The recreated screen edits the same project; an empty id still gets a new one on saving
			proyecto.setId(idProyecto);
			// Cargo los contenidos guardados en Bundle
			etNombre.setText(savedInstanceState.getString("nombre"));
			etServidor.setText(savedInstanceState.getString("servidor"));
			etUsuario.setText(savedInstanceState.getString("usuario"));
			etPassword.setText(savedInstanceState.getString("password"));
			swRecordarUsuario.setChecked(savedInstanceState.getBoolean("recordarUsuario"));
			swRecordarPassword.setChecked(savedInstanceState.getBoolean("recordarPassword"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Guardo en el Bundle los valores de los campos
		outState.putString("nombre", etNombre.getText().toString());
		outState.putString("servidor", etServidor.getText().toString());
		outState.putString("usuario", etUsuario.getText().toString());
		outState.putString("password", etPassword.getText().toString());
		outState.putBoolean("recordarUsuario", swRecordarUsuario.isChecked());
		outState.putBoolean("recordarPassword", swRecordarPassword.isChecked());
	}	
	
	/**
	 * Replaces proyecto with the stored record, so idProyecto must already be set.
	 */
	public void cargarProyecto () {
		proyecto = ProyectosTable.getProyecto(this, idProyecto);
		etNombre.setText(proyecto.getNombre());
		etServidor.setText(proyecto.getServidor());
		etUsuario.setText(proyecto.getUsuario());
		etPassword.setText(proyecto.getPassword());
		swRecordarUsuario.setChecked(proyecto.isRecordarUsuario());
		swRecordarPassword.setChecked(proyecto.isRecordarPassword());
	}
	
	/**
	 * Passes this project's id to FormulariosTable.vaciarTablas. The project record in
	 * ProyectosTable is not touched here.
	 */
	public void vaciarProyecto(View view) {
		FormulariosTable.vaciarTablas(this, this.idProyecto);
	}
	
	/**
	 * Button handler. Nothing is stored yet: the record is written only when the login result
	 * arrives in onLoginFinalizado.
	 */
	public void grabarProyecto(View view) {
		proyecto.setNombre(etNombre.getText().toString());
		proyecto.setServidor(etServidor.getText().toString());
		proyecto.setUsuario(etUsuario.getText().toString());
		proyecto.setPassword(etPassword.getText().toString());
		proyecto.setRecordarUsuario(swRecordarUsuario.isChecked());
		proyecto.setRecordarPassword(swRecordarPassword.isChecked());
		
		// Ejecuto la tarea de Login
		LoginTask loginTask = new LoginTask(this, rl_progress_bar);
		// Arguments go in the order server, user, password.
		loginTask.execute(proyecto.getServidor(), proyecto.getUsuario(), proyecto.getPassword());
	}
	
	private void ejecutarGrabacion() {
		ProyectosTable.saveProyecto(this, proyecto);
	}

	@Override
	public void onLoginFinalizado(LoginResult loginResult) {
		boolean loginOk = false;
		// An error code of 0 means success. Any other code is a failure and leaves token as it
		// was.
		if (loginResult.getErrCode() == 0) {
			loginOk = true;
			token = loginResult.getToken();
		}
		
		if (loginOk) {
			// Graba el registro
			ejecutarGrabacion();
			
			// Ejecuto la tarea de update project
			UpdateProjectTask updateProjectTask = new UpdateProjectTask(this, rl_progress_bar);
			updateProjectTask.execute(proyecto.getServidor(), token, proyecto.getId());
		} 
		else {
			// After a failed login the user may still store the settings. In that case no update
			// task runs and this screen stays open.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.config_proy_guardar_igualmente);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					ejecutarGrabacion();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			builder.create().show();
		}
		
	}
	
	@Override
	public void onUpdateProjectFinalizado(UpdateProjectResult updateProjectResult) {
		
		Intent intent = new Intent(getApplicationContext(), ProyectoActivity.class);
	
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("idProyecto", proyecto.getId());
		intent.putExtras(bundle);
		
		startActivity(intent);
	}
}
