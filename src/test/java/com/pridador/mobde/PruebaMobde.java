package com.pridador.mobde;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.pridador.mobde.controles.MobdeEditText;
import com.pridador.mobde.controles.MobdeTextView;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.database.ProyectosTable;
import com.pridador.mobde.models.Proyecto;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import servidor.Servidor;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in on a free port, tasks run at once (their results still
 * arrive through the main looper), and the user's steps from the login screen on.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaMobde {
    protected Servidor servidor;
    protected ActivityController<ProyectoActivity> controlador;
    protected Application app;

    @Before
    public void iniciarServidor() throws Exception {
        servidor = Servidor.iniciar(0);
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileProvider keeps each authority's roots in a static cache; every test has its own files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        view.performClick();
        idle();
    }

    protected Proyecto guardarProyecto(String nombre, String password, boolean recordar) {
        Proyecto proyecto = new Proyecto();
        proyecto.setNombre(nombre);
        proyecto.setServidor(servidor.getDireccion());
        proyecto.setUsuario("tecnico");
        proyecto.setPassword(password);
        proyecto.setRecordarUsuario(recordar);
        proyecto.setRecordarPassword(recordar);
        ProyectosTable.saveProyecto(app, proyecto);
        return proyecto;
    }

    /** Picks the project by name in the login spinner. */
    protected static void elegir(LoginActivity login, String nombre) {
        Spinner spinner = login.findViewById(R.id.login_activity_s_proyectos);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((Cursor) spinner.getItemAtPosition(i)).getString(1).equals(nombre)) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError("sin proyecto " + nombre);
    }

    /** Logs in on the login screen; answers the intent of the ProyectoActivity that login starts. */
    protected Intent acceder(String password) {
        guardarProyecto("Campo", password, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        elegir(login, "Campo");
        click(login.findViewById(R.id.login_activity_btn_acceder));
        return shadowOf(login).getNextStartedActivity();
    }

    protected ProyectoActivity entrar() {
        controlador = Robolectric.buildActivity(ProyectoActivity.class, acceder("campo2026")).setup();
        // the location permission request that the screen starts with
        shadowOf(controlador.get()).clearNextStartedActivities();
        return controlador.get();
    }

    /** The rows of the shown results or conflicts list, laid out. */
    protected static RecyclerView lista(ProyectoActivity activity) {
        RecyclerView rv = actual(activity).getView().findViewById(android.R.id.list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The value shown for a field in a row of a results or conflicts list, or null. */
    protected static MobdeTextView campo(View vista, String nombre) {
        if (vista instanceof MobdeTextView) {
            return ((MobdeTextView) vista).getPropiedadesCampo().getNombre().equals(nombre) ? (MobdeTextView) vista : null;
        }
        for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
            MobdeTextView campo = campo(((ViewGroup) vista).getChildAt(i), nombre);
            if (campo != null) {
                return campo;
            }
        }
        return null;
    }

    protected static Fragment actual(ProyectoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.formularios_activity_fragment_container);
    }

    /** Picks a form in the forms list. */
    protected static void abrir(ProyectoActivity activity, String nombre) {
        ListView lv = actual(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getCount(); i++) {
            if (((Cursor) lv.getItemAtPosition(i)).getString(2).equals(nombre)) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("sin formulario " + nombre);
    }

    /** The field controls of the shown search or edit screen, in order. */
    protected static List<MobdeEditText> controles(ProyectoActivity activity) {
        List<MobdeEditText> controles = new ArrayList<>();
        GridLayout grid = (GridLayout) ((ViewGroup) actual(activity).getView()).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof MobdeEditText) {
                controles.add((MobdeEditText) grid.getChildAt(i));
            }
        }
        return controles;
    }

    protected static Cursor consultar(ProyectoActivity activity, String sql, String... args) {
        Cursor cursor = new ProjectDatabaseHelper(activity, activity.idProyecto).getReadableDatabase().rawQuery(sql, args);
        cursor.moveToFirst();
        return cursor;
    }

    protected static long contar(ProyectoActivity activity, String tabla) {
        return DatabaseUtils.queryNumEntries(new ProjectDatabaseHelper(activity, activity.idProyecto).getReadableDatabase(), tabla);
    }
}
