/*
 * Login screen where the user picks a project from a spinner filled by a ProyectosTable cursor.
 * Selecting a project loads its record and fills the username and password according to its
 * remember flags. acceder checks the input and logs in with the typed credentials. A successful
 * login keeps the token, runs the project update, and then opens ProyectoActivity. idRestaurado
 * keeps credentials restored after a recreation from being overwritten when the spinner reports
 * its selection again. The cursor is closed in onDestroy.
 */
package com.pridador.mobde;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.help.Help;
import com.pridador.mobde.models.LoginResult;
import com.pridador.mobde.models.Proyecto;
import com.pridador.mobde.models.UpdateProjectResult;
import com.pridador.mobde.tasks.LoginTask;
import com.pridador.mobde.tasks.OnLoginListener;
import com.pridador.mobde.tasks.OnUpdateProjectListener;
import com.pridador.mobde.tasks.UpdateProjectTask;

public class LoginActivity extends Activity implements OnLoginListener, OnUpdateProjectListener {
	EditText etUsername;	
	EditText etPassword;
	Spinner sProyectos;
	
	/**
	 * Project chosen in the spinner. It stays null until a row with a non-empty id is selected,
	 * which acceder and configurarProyecto both check.
	 */
	Proyecto proyecto;
	String token;
	RelativeLayout rl_progress_bar;
	// The project shown before a recreation: while it stays selected, the restored username and
	// password are kept
	String idRestaurado;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_activity);
		
		etUsername = (EditText) findViewById(R.id.login_activity_et_usuario);
		etPassword = (EditText) findViewById(R.id.login_activity_et_password);
		rl_progress_bar = (RelativeLayout) findViewById(R.id.rl_progress_bar);
		
		// Cargamos el container con el listado de proyectos
		sProyectos = (Spinner) findViewById(R.id.login_activity_s_proyectos);
		
		// Cargamos los proyectos
		Cursor cursorProyectos = ProyectosTable.getProyectosParaDesplegable(this);
	    
	    // Shows the "nombre" column in each row. The listener below also reads the cursor's "_id"
	    // column.
	    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursorProyectos, 
	    															new String[] {"nombre"}, new int[] {android.R.id.text1}, 0);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sProyectos.setAdapter(adapter);
	    
	    sProyectos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// Proceso los datos del proyecto seleccionado
				String idProyecto = adapter.getCursor().getString(adapter.getCursor().getColumnIndex("_id"));
	        	
	        	// An empty id is ignored, so proyecto and both fields keep their previous values.
	        	if (idProyecto.equals("")) {
	        		return;
	        	}
	        	
	        	// Buscamos los datos del proyecto
	        	
	        	proyecto = ProyectosTable.getProyecto(LoginActivity.this.getBaseContext(), idProyecto);
	        	// Example: project "3" was shown before the recreation. If "3" is selected again,
	        	// the restored fields are kept. If "5" is selected, idRestaurado is cleared and
	        	// both fields are refilled from project 5.
	        	if (idProyecto.equals(idRestaurado)) {
	        		return;
	        	}
	        	// Cleared so that any later selection, even of the same project, refills the
	        	// fields from the stored record.
	        	idRestaurado = null;
	        	
	        	// When a remember flag is off, the field is emptied so the previous project's
	        	// credentials do not remain.
	        	if(proyecto.isRecordarPassword()) {
	        		etPassword.setText(proyecto.getPassword());
	        	}
	        	else {
					etPassword.setText("");
				}
	        	
	        	if (proyecto.isRecordarUsuario()) {
	        		etUsername.setText(proyecto.getUsuario());
	        	}
	        	else {
	        		etUsername.setText("");
				}
	        	
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
				// With no selection there is no project whose credentials apply.
				etPassword.setText("");
				etUsername.setText("");
			}
	    	
	    });
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // This sets the restored id that onItemSelected compares against when the spinner reports
	    // its selection after onCreate.
	    if (savedInstanceState != null) {
	    	idRestaurado = savedInstanceState.getString("idProyecto");
	    	etPassword.setText(savedInstanceState.getString("password"));
	    	etUsername.setText(savedInstanceState.getString("username"));
	    }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((SimpleCursorAdapter) sProyectos.getAdapter()).getCursor().close();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putString("password", etPassword.getText().toString());
	    outState.putString("username", etUsername.getText().toString());
	    // With no project selected, no id is saved, so after recreation the first selection
	    // refills the fields.
	    if (proyecto != null) {
	    	outState.putString("idProyecto", proyecto.getId());
	    }
	}

	/**
	 * Without a selected project no extra is sent, so the configuration screen starts with an
	 * empty id.
	 */
	public void configurarProyecto(View view) {
		// Configurar el proyecto
		Intent intent = new Intent(getApplicationContext(), ConfiguracionProyectoActivity.class);
	    	
		if (proyecto != null) {
			Bundle bundle = new Bundle();
		    bundle.putString("idProyecto", proyecto.getId());
		    intent.putExtras(bundle);
		}
	    startActivity(intent);
	}

	public void acceder(View view) {
		// Validamos los datos
		if (proyecto == null 
				|| proyecto.getServidor().equals("") 
				|| etUsername.getText().toString().equals("") 
				|| etPassword.getText().toString().equals("")) {
			
			Toast.makeText(this, R.string.debe_completar_datos, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Ejecuto la tarea de Login
		LoginTask loginTask = new LoginTask(this, rl_progress_bar);
		// Uses the credentials typed on screen, not the ones stored in the project.
		loginTask.execute(proyecto.getServidor(), etUsername.getText().toString(), etPassword.getText().toString());
	}
	
	@Override
	public void onLoginFinalizado (LoginResult loginResult) {
		// A non-zero error code ends here without any message from this method.
		if (loginResult.getErrCode() == 0) {
			token = loginResult.getToken();
		} else {
			return;
		}
			
		// Ejecuto la tarea de update project
		UpdateProjectTask updateProjectTask = new UpdateProjectTask(this, rl_progress_bar);
		// Uses the selected project's stored server and id together with the new token.
		updateProjectTask.execute(proyecto.getServidor(), token, proyecto.getId());
	}

	@Override
	public void onUpdateProjectFinalizado(UpdateProjectResult updateProjectResult) {
		// Accedemos a los datos del proyecto
    	Intent intent = new Intent(getApplicationContext(), ProyectoActivity.class);
    	
		Bundle bundle = new Bundle();
		bundle.putString("token", token);
		bundle.putString("idProyecto", proyecto.getId());
		intent.putExtras(bundle);
		
    	startActivity(intent);
	}
	
	public void verDocumentacion(View view) {
		// Hands this activity to Help.ShowHelp.
		Help.ShowHelp(this);
	}

}
