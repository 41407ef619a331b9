/*
 * Tests the project screen reached after logging in. It covers drawer navigation between fragments
 * and to other activities, the documentation button, synchronization of a pending record depending
 * on when location permission is granted, and the forms list that opens each form on its first
 * screen. Tests get the screen through PruebaMobde's entrar or acceder, which log in against the
 * test server. titulo reads the window title, and elegirEnCajon fires a drawer item and drains the
 * main looper so that the fragment change has happened before any assertion.
 */
package com.pridador.mobde;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.fragments.BusquedaFragment;
import com.pridador.mobde.fragments.ConflictosFragment;
import com.pridador.mobde.fragments.EdicionFragment;
import com.pridador.mobde.fragments.FormulariosFragment;
import com.pridador.mobde.fragments.ResultadosFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProyectoActivityTest extends PruebaMobde {

    private static String titulo(ProyectoActivity activity) {
        return ((TextView) activity.findViewById(R.id.formularios_activity_tv_nombre_ventana)).getText().toString();
    }

    /**
     * performIdentifierAction calls the navigation listener as if the item had been tapped; the
     * drawer does not need to be open.
     */
    private static void elegirEnCajon(ProyectoActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.formularios_activity_nav_view)).getMenu().performIdentifierAction(id, 0);
        // Fragment transactions and activity starts are posted, so the looper must run before the
        // result can be seen.
        idle();
    }

    @Test
    public void elCajonCambiaDePantalla() {
        ProyectoActivity activity = entrar();
        // The screen starts on the forms list.
        assertEquals("Formularios", titulo(activity));

        // The home item is the drawer toggle, so this starts opening the drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        DrawerLayout drawer = activity.findViewById(R.id.formularios_activity_drawer_layout);
        // The drawer slides open through scroll animation. Each step advances the clock 50 ms and
        // lets computeScroll move it, so 20 steps give one second of simulated time for it to
        // settle fully open.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        elegirEnCajon(activity, R.id.conflictos_nav);
        assertTrue(actual(activity) instanceof ConflictosFragment);
        assertEquals("Conflictos", titulo(activity));
        elegirEnCajon(activity, R.id.formularios_nav);
        assertTrue(actual(activity) instanceof FormulariosFragment);

        // Configuración starts a separate activity instead of swapping a fragment.
        elegirEnCajon(activity, R.id.configuracion_nav);
        Intent configuracion = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfiguracionProyectoActivity.class.getName(), configuracion.getComponent().getClassName());
        // The project id travels as a String extra, the same value the screen holds in idProyecto.
        assertEquals(activity.idProyecto, configuracion.getStringExtra("idProyecto"));
    }

    @Test
    public void acercaDeYAyudaAbrenSusPantallas() {
        ProyectoActivity activity = entrar();
        elegirEnCajon(activity, R.id.acercade_nav);
        Intent acercade = shadowOf(activity).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, acercade).setup().get();
        // The About screen's text is the first child of its content view.
        TextView acercaDe = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Mobde\nVersión 1.0", acercaDe.getText().toString());

        elegirEnCajon(activity, R.id.ayuda_nav);
        // HelpActivity opens the PDF manual itself and then finishes, so it only passes the user
        // on to the viewer.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("application/pdf", shadowOf(help).getNextStartedActivity().getType());
        assertTrue(help.isFinishing());

        // The documentation button is not looked up by id; it is the first child of the OK
        // button's parent.
        ViewGroup botones = (ViewGroup) activity.findViewById(R.id.formularios_activity_btn_ok).getParent();
        View documentacion = botones.getChildAt(0);
        assertEquals("Documentación", ((TextView) documentacion).getText().toString());
        click(documentacion);
        assertEquals("com.pridador.mobde.com.pridador.mobde.provider", shadowOf(activity).getNextStartedActivity().getData().getAuthority());
        // As on the login screen, unresolvable intents now throw, so the second click must show
        // the no-viewer toast.
        shadowOf(app).checkActivities(true);
        click(documentacion);
        assertEquals(activity.getString(R.string.no_pdf_viewer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void conPermisoDeUbicacionSincronizaAlEmpezar() {
        Intent intent = acceder("campo2026");
        // The project database is opened directly, before the project screen exists, to seed one
        // visit with sync_state 0 (pending).
        SQLiteDatabase db = new ProjectDatabaseHelper(app, intent.getStringExtra("idProyecto")).getWritableDatabase();
        db.execSQL("insert into visitas (_id, notas, sync_state) values ('v1', 'pendiente', 0)");

        // With permission granted before creation, synchronization runs at startup and the row
        // moves to sync_state 1.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ProyectoActivity activity = Robolectric.buildActivity(ProyectoActivity.class, intent).setup().get();
        assertEquals(1, consultar(activity, "select sync_state from visitas").getInt(0));
    }

    @Test
    public void sinPermisoSincronizaTrasLaRespuestaYLaUbicacionSigueAlGiro() {
        Intent intent = acceder("campo2026");
        SQLiteDatabase db = new ProjectDatabaseHelper(app, intent.getStringExtra("idProyecto")).getWritableDatabase();
        db.execSQL("insert into visitas (_id, notas, sync_state) values ('v1', 'pendiente', 0)");
        // Without permission nothing is synced at startup; synchronization waits for the answer to
        // the permission request.
        controlador = Robolectric.buildActivity(ProyectoActivity.class, intent).setup();
        assertEquals(0, consultar(controlador.get(), "select sync_state from visitas").getInt(0));

        // the screen turns while the permission dialog is up, then the user grants it
        ProyectoActivity activity = controlador.recreate().get();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(activity.MY_PERMISSIONS_REQUEST_FINE_LOCATION,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(1, consultar(activity, "select sync_state from visitas").getInt(0));
        LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Exactly one location listener, the current activity, must be registered; the destroyed
        // instance must not remain.
        assertEquals(Collections.singletonList(activity), shadowOf(ubicacion).getLocationUpdateListeners());

        // A second recreation replaces the listener instead of adding another one.
        ProyectoActivity girada = controlador.recreate().get();
        assertEquals(Collections.singletonList(girada), shadowOf(ubicacion).getLocationUpdateListeners());
    }

    @Test
    public void cadaFormularioAbreSuPrimeraPantalla() {
        ProyectoActivity activity = entrar();
        ListView lv = actual(activity).getView().findViewById(android.R.id.list);
        // Rows are built fresh with a null convertView; position 0 is Clientes and position 2 is
        // the row this test takes as Provincias.
        View clientes = lv.getAdapter().getView(0, null, lv);
        View provincias = lv.getAdapter().getView(2, null, lv);
        assertEquals("Clientes", ((TextView) clientes.findViewById(R.id.formularios_listview_item_tvNombre)).getText().toString());
        // Clientes, which opens a search, shows the edit icon; Provincias, which opens straight to
        // results, shows the eye icon.
        assertEquals(R.drawable.ic_action_edit, shadowOf(((ImageView) clientes.findViewById(R.id.formularios_listview_item_ivAccion)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_action_eye_open, shadowOf(((ImageView) provincias.findViewById(R.id.formularios_listview_item_ivAccion)).getDrawable()).getCreatedFromResId());

        abrir(activity, "Clientes");
        assertTrue(actual(activity) instanceof BusquedaFragment);
        assertEquals("Clientes - Búsqueda", titulo(activity));
        // Popping back returns to the forms list, where abrir expects the ListView.
        activity.getSupportFragmentManager().popBackStackImmediate();
        abrir(activity, "Provincias");
        assertTrue(actual(activity) instanceof ResultadosFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        abrir(activity, "Visitas");
        // Visitas opens directly on its edit screen, where the Nuevo button is hidden.
        assertTrue(actual(activity) instanceof EdicionFragment);
        assertFalse(activity.findViewById(R.id.formularios_activity_btn_nuevo).getVisibility() == View.VISIBLE);
    }
}
