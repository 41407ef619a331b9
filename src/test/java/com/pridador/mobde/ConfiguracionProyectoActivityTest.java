/*
 * Robolectric tests of the project settings screen. They use app, servidor, click, guardarProyecto
 * and acceder, which are inherited from PruebaMobde. Each test fills the form through rellenar,
 * presses the save or empty button, and then checks the next started activity and what
 * ProyectosTable or the project database holds. Two tests recreate the activity first, as a
 * rotation would.
 */
package com.pridador.mobde;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Switch;

import com.pridador.mobde.database.DatabaseHelper;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.models.Proyecto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConfiguracionProyectoActivityTest extends PruebaMobde {

    /**
     * Fills in the name, the test server's address, the user name and the given password, and
     * turns on only the remember-user switch. Between tests only the password changes, and it
     * decides which path saving takes.
     */
    private ConfiguracionProyectoActivity rellenar(ConfiguracionProyectoActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.configuracion_proyecto_activity_et_nombre)).setText("Nuevo");
        ((EditText) activity.findViewById(R.id.configuracion_proyecto_activity_et_servidor)).setText(servidor.getDireccion());
        ((EditText) activity.findViewById(R.id.configuracion_proyecto_activity_et_usuario)).setText("tecnico");
        ((EditText) activity.findViewById(R.id.configuracion_proyecto_activity_et_password)).setText(password);
        ((Switch) activity.findViewById(R.id.configuracion_proyecto_activity_sw_recordar_usuario)).setChecked(true);
        return activity;
    }

    @Test
    public void grabarConLoginCorrectoGuardaYAbreElProyecto() {
        ConfiguracionProyectoActivity activity = rellenar(Robolectric.buildActivity(ConfiguracionProyectoActivity.class).setup().get(), "campo2026");
        click(activity.findViewById(R.id.configuracion_proyecto_activity_btn_guardar));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProyectoActivity.class.getName(), intent.getComponent().getClassName());
        Proyecto guardado = ProyectosTable.getProyecto(app, intent.getStringExtra("idProyecto"));
        assertEquals("Nuevo", guardado.getNombre());
        // This matches rellenar: the user switch was turned on and the password switch left alone,
        // so only recordarUsuario is true.
        assertTrue(guardado.isRecordarUsuario() && !guardado.isRecordarPassword());
    }

    @Test
    public void grabarConLoginFallidoPreguntaYGuardaIgualmente() {
        ConfiguracionProyectoActivity activity = rellenar(Robolectric.buildActivity(ConfiguracionProyectoActivity.class).setup().get(), "mala");
        click(activity.findViewById(R.id.configuracion_proyecto_activity_btn_guardar));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button saves anyway but opens no screen, so no activity is started and the
        // wrong password is still stored.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The test reads activity.proyecto directly; it can do so because it shares the activity's
        // package.
        assertEquals("mala", ProyectosTable.getProyecto(app, activity.proyecto.getId()).getPassword());
    }

    @Test
    public void losValoresTecleadosSobrevivenAUnGiro() {
        ActivityController<ConfiguracionProyectoActivity> controller = Robolectric.buildActivity(ConfiguracionProyectoActivity.class).setup();
        rellenar(controller.get(), "abc");
        // recreate destroys and rebuilds the activity as a rotation would, so the typed text and
        // the switch must come back from saved state.
        ConfiguracionProyectoActivity girada = controller.recreate().get();
        assertEquals("Nuevo", ((EditText) girada.findViewById(R.id.configuracion_proyecto_activity_et_nombre)).getText().toString());
        assertEquals("abc", ((EditText) girada.findViewById(R.id.configuracion_proyecto_activity_et_password)).getText().toString());
        assertTrue(((Switch) girada.findViewById(R.id.configuracion_proyecto_activity_sw_recordar_usuario)).isChecked());
    }

    @Test
    public void editarTrasUnGiroRenombraElMismoProyecto() {
        String id = guardarProyecto("Campo", "campo2026", true).getId();
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // Counted before editing so that the last assertion can show that saving after recreation
        // updated the row and did not insert a second project.
        long proyectos = android.database.DatabaseUtils.queryNumEntries(db, "proyectos");
        Intent intent = new Intent(app, ConfiguracionProyectoActivity.class).putExtra("idProyecto", id);
        ActivityController<ConfiguracionProyectoActivity> controller = Robolectric.buildActivity(ConfiguracionProyectoActivity.class, intent).setup();
        ((EditText) controller.get().findViewById(R.id.configuracion_proyecto_activity_et_nombre)).setText("Renombrado");
        ConfiguracionProyectoActivity girada = controller.recreate().get();
        click(girada.findViewById(R.id.configuracion_proyecto_activity_btn_guardar));

        // The idProyecto extra survives recreation, so the rebuilt activity still edits the same
        // project.
        assertEquals(id, shadowOf(girada).getNextStartedActivity().getStringExtra("idProyecto"));
        assertEquals("Renombrado", ProyectosTable.getProyecto(app, id).getNombre());
        assertEquals(proyectos, android.database.DatabaseUtils.queryNumEntries(db, "proyectos"));
    }

    @Test
    public void vaciarProyectoDejaLasTablasVacias() {
        String idProyecto = acceder("campo2026").getStringExtra("idProyecto");
        SQLiteDatabase db = new ProjectDatabaseHelper(app, idProyecto).getWritableDatabase();
        // "clientes" es el primer formulario por nombre
        db.execSQL("insert into clientes (_id, nombre, sync_state) values ('c1', 'Ana', 1)");
        // These inserts need the clientes and visitas tables to exist already in the project
        // database opened above.
        db.execSQL("insert into visitas (_id, notas, sync_state) values ('v1', 'x', 1)");

        Intent intent = new Intent(app, ConfiguracionProyectoActivity.class).putExtra("idProyecto", idProyecto);
        ConfiguracionProyectoActivity activity = Robolectric.buildActivity(ConfiguracionProyectoActivity.class, intent).setup().get();
        // The name field is filled from the stored project, which is named Campo here.
        assertEquals("Campo", ((EditText) activity.findViewById(R.id.configuracion_proyecto_activity_et_nombre)).getText().toString());
        click(activity.findViewById(R.id.configuracion_proyecto_activity_btn_vaciar));

        // Read through the same connection used for the inserts; both tables must end with zero
        // rows, not only the first form's.
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "clientes"));
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "visitas"));
    }
}
