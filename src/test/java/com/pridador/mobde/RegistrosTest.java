/*
 * Tests work on records inside forms: searching Clientes by name pattern and age range, choosing
 * codes from auxiliary lookup lists, creating, validating, editing and viewing records, sync
 * conflicts with resend and delete, the date and time pickers, and keeping typed input through
 * recreation. conClientes seeds provinces and three clients directly into the project database
 * before opening Clientes. buscar and nuevo fill grid controls by position and press OK, and
 * conflictos switches to the conflicts screen through the drawer. The helpers depend on the order
 * of controls in the grid.
 */
package com.pridador.mobde;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pridador.mobde.controles.MobdeEditText;
import com.pridador.mobde.database.ProjectDatabaseHelper;
import com.pridador.mobde.fragments.BusquedaFragment;
import com.pridador.mobde.fragments.EdicionFragment;
import com.pridador.mobde.fragments.ResultadosFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RegistrosTest extends PruebaMobde {

    /** Clientes: nombre, edad, email, telefono, alta, provincia (aux of provincias). */
    private ProyectoActivity conClientes() {
        ProyectoActivity activity = entrar();
        SQLiteDatabase db = new ProjectDatabaseHelper(activity, activity.idProyecto).getWritableDatabase();
        // The province codes M, B and BA are what clientes.provincia stores. The rows are inserted
        // with sync_state 1, the state a record has after syncing.
        db.execSQL("insert into provincias (_id, nombre, sync_state) values ('M', 'Madrid', 1), ('B', 'Barcelona', 1), ('BA', 'Badajoz', 1)");
        // Three clients, c1 to c3, aged 25, 45 and 30, each linked to one province code.
        db.execSQL("insert into clientes (_id, nombre, edad, email, telefono, provincia, cre_dattim, sync_state) values "
                + "('c1', 'Ana', 25, 'ana@campo.es', '600100200', 'M', '2026-01-01T10:00:00Z', 1), "
                + "('c2', 'Andrés', 45, 'andres@campo.es', '600300400', 'B', '2026-01-02T10:00:00Z', 1), "
                + "('c3', 'Beatriz', 30, 'bea@campo.es', '600500600', 'BA', '2026-01-03T10:00:00Z', 1)");
        // The form is opened only after seeding, so its screens read rows that already exist.
        abrir(activity, "Clientes");
        return activity;
    }

    /**
     * Search controls 0 to 2 are the name pattern, the lower age bound and the upper age bound. OK
     * must switch to the results fragment.
     */
    private static RecyclerView buscar(ProyectoActivity activity, String nombre, String edadDesde, String edadHasta) {
        List<MobdeEditText> controles = controles(activity);
        controles.get(0).setText(nombre);
        controles.get(1).setText(edadDesde);
        controles.get(2).setText(edadHasta);
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        assertTrue(actual(activity) instanceof ResultadosFragment);
        return lista(activity);
    }

    /**
     * On the edit screen, controls 0 to 2 are name, age and email. The email is always filled with
     * a fixed value so the record can pass validation.
     */
    private static void nuevo(ProyectoActivity activity, String nombre, String edad) {
        click(activity.findViewById(R.id.formularios_activity_btn_nuevo));
        List<MobdeEditText> controles = controles(activity);
        controles.get(0).setText(nombre);
        controles.get(1).setText(edad);
        controles.get(2).setText("x@campo.es");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
    }

    private static void conflictos(ProyectoActivity activity) {
        ((NavigationView) activity.findViewById(R.id.formularios_activity_nav_view)).getMenu().performIdentifierAction(R.id.conflictos_nav, 0);
        idle();
    }

    @Test
    public void buscarListaLasFilasQueCumplenYBorrarRecarga() {
        ProyectoActivity activity = conClientes();
        // The search grid has four controls: name, age from, age to and provincia.
        assertEquals(4, controles(activity).size());
        // The pattern %a% with ages 20 to 40 keeps c1 (25) and c3 (30). c2 has an "a" in its name
        // but is excluded by its age of 45, which leaves 2 rows.
        RecyclerView rv = buscar(activity, "%a%", "20", "40");
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Ana", campo(rv.getChildAt(0), "nombre").getValue());
        // The provincia cell shows the auxiliary description with its label, not the stored code
        // M.
        assertEquals("Provincia: Madrid", ((TextView) campo(rv.getChildAt(0), "provincia").getChildAt(0)).getText().toString());

        // Deleting c1 removes it from the table, 3 rows down to 2, and reloads the results, which
        // leaves only c3.
        click(rv.getChildAt(0).findViewById(R.id.resultados_listview_item_ivDel));
        rv = lista(activity);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Beatriz", campo(rv.getChildAt(0), "nombre").getValue());
        assertEquals(2, contar(activity, "clientes"));
    }

    @Test
    public void buscarPorAuxiliarUsaElCodigoElegido() {
        ProyectoActivity activity = conClientes();
        // Index 3 is the provincia search control; clicking it opens the filter dialog.
        MobdeEditText provincia = controles(activity).get(3);
        click(provincia);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.filter_dialog_lv);
        // Position 2 in the dialog list is the third province. The control shows its description
        // but holds the code BA, and searching by that code matches only c3.
        lv.performItemClick(null, 2, 2);
        idle();
        assertEquals("Badajoz", provincia.getText().toString());
        assertEquals("BA", provincia.getValue());
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        RecyclerView rv = lista(activity);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Beatriz", campo(rv.getChildAt(0), "nombre").getValue());
    }

    @Test
    public void nuevoGuardaElRegistroYSincroniza() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Clientes");
        // The default zone is moved to GMT+05:00 while saving to check that cre_dattim is written
        // in UTC with the Z suffix. A local time labelled Z would be five hours off and fail the
        // 60-second check below. The zone is restored in finally so later tests are unaffected.
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            nuevo(activity, "Carmen", "40");
        } finally {
            TimeZone.setDefault(zona);
        }
        assertTrue(actual(activity) instanceof BusquedaFragment);
        Cursor fila = consultar(activity, "select _id, cre_dattim, sync_state from clientes where nombre = ?", "Carmen");
        // 36 characters is the length of a hyphenated UUID string: 32 hex digits plus 4 hyphens.
        assertEquals(36, fila.getString(0).length());
        assertTrue(fila.getString(1).matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        assertTrue(Math.abs(Instant.parse(fila.getString(1)).toEpochMilli() - System.currentTimeMillis()) < 60000);
        // A successful save returns to the search screen and the new row is already synced (state
        // 1).
        assertEquals(1, fila.getInt(2));
    }

    @Test
    public void unaEdadFueraDeLimitesNoSeGuarda() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Clientes");
        // Age 15 is below the minimum of 18, so the save stays on the edit screen with the error
        // on the age control.
        nuevo(activity, "Niño", "15");
        assertTrue(actual(activity) instanceof EdicionFragment);
        assertEquals("El valor mínimo es 18", controles(activity).get(1).getError().toString());

        MobdeEditText edad = controles(activity).get(1);
        // Clearing the error before each retry ensures the next assertion sees the message from
        // this attempt, not the previous one.
        edad.setError(null);
        edad.setText("120");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        assertEquals("El valor máximo es 99", edad.getError().toString());
        edad.setError(null);
        // A number too long to be a valid value is reported as invalid rather than as above the
        // maximum.
        edad.setText("12345678901");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        assertEquals("El valor no es válido", edad.getError().toString());
        // None of the three rejected attempts wrote a row.
        assertEquals(0, contar(activity, "clientes"));
    }

    @Test
    public void editarConservaIdYFechaYVerNoDejaEditar() {
        ProyectoActivity activity = conClientes();
        // Ana% with empty age bounds matches only c1; c2's name starts with "And", not "Ana".
        RecyclerView rv = buscar(activity, "Ana%", "", "");
        click(rv.getChildAt(0).findViewById(R.id.resultados_listview_item_ivEdit));
        List<MobdeEditText> controles = controles(activity);
        assertEquals("Ana", controles.get(0).getText().toString());
        // Edit controls are name, age, email, telephone, alta and provincia; index 5 shows the
        // description Madrid for code M.
        assertEquals("Madrid", controles.get(5).getText().toString());
        controles.get(0).setText("Ana María");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));

        // Saving is an update: the id c1, the seeded creation time and the code M must all survive
        // the name change.
        Cursor fila = consultar(activity, "select _id, cre_dattim, provincia from clientes where nombre = ?", "Ana María");
        assertEquals("c1", fila.getString(0));
        assertEquals("2026-01-01T10:00:00Z", fila.getString(1));
        assertEquals("M", fila.getString(2));

        // Saving returns to the results list, so its first row can be opened in view mode.
        rv = lista(activity);
        click(rv.getChildAt(0).findViewById(R.id.resultados_listview_item_ivView));
        assertFalse(controles(activity).get(0).isEnabled());
    }

    @Test
    public void unDuplicadoEsUnConflictoQueSePuedeReenviarYBorrar() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Clientes");
        nuevo(activity, "Luis", "50");
        // The second identical record is saved but comes back from synchronization as a conflict
        // (state 2) with the server's flags and description.
        nuevo(activity, "Luis", "50");
        Cursor conflicto = consultar(activity, "select _id, sync_state, sync_flags, sync_desc from clientes where sync_state = 2");
        assertEquals(1, conflicto.getCount());
        assertEquals("111", conflicto.getString(2));
        assertEquals("Registro duplicado", conflicto.getString(3));
        String id = conflicto.getString(0);

        conflictos(activity);
        RecyclerView rv = lista(activity);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Registro duplicado", ((TextView) rv.getChildAt(0).findViewById(R.id.conflictos_listview_item_tv_desc)).getText().toString());
        // The edit icon is shown on this conflict row.
        assertTrue(rv.getChildAt(0).findViewById(R.id.conflictos_listview_item_ivEdit).isShown());

        // reenviar: queda en -1 y la sincronización lo devuelve rechazado
        click(rv.getChildAt(0).findViewById(R.id.conflictos_listview_item_ivSend));
        // After the resend the row leaves the conflicts list at once.
        assertEquals(0, lista(activity).getAdapter().getItemCount());
        // Synchronization then rejects it again with the same description.
        assertEquals("Registro duplicado", consultar(activity, "select sync_desc from clientes where _id = ?", id).getString(0));

        // Leaving and re-entering the conflicts screen reloads it, so the rejected row appears
        // again.
        activity.getSupportFragmentManager().popBackStackImmediate();
        conflictos(activity);
        click(lista(activity).getChildAt(0).findViewById(R.id.conflictos_listview_item_ivDel));
        assertEquals(0, lista(activity).getAdapter().getItemCount());
        // Deleting the conflict leaves only the first saved record.
        assertEquals(1, contar(activity, "clientes"));
    }

    @Test
    public void unaFilaRecicladaMuestraSoloSuConflicto() {
        ProyectoActivity activity = entrar();
        SQLiteDatabase db = new ProjectDatabaseHelper(activity, activity.idProyecto).getWritableDatabase();
        // Two conflict rows are inserted directly, each with its own flags and description.
        db.execSQL("insert into clientes (_id, nombre, edad, email, telefono, provincia, sync_state, sync_flags, sync_desc) values "
                + "('k1', 'Luis', 50, 'l@campo.es', '600', 'M', 2, '111', 'Registro duplicado'), ('k2', 'Marta', 60, 'm@campo.es', '700', 'M', 2, '1', 'Edad no válida')");
        conflictos(activity);
        RecyclerView rv = lista(activity);
        View fila = rv.getChildAt(0);
        ViewGroup valores = fila.findViewById(R.id.conflictos_listview_item_llValores);
        // The number of value views bound for k1 is recorded to compare after rebinding.
        int campos = valores.getChildCount();

        // on scrolling, the row that showed k1 is bound to k2
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(rv.getChildViewHolder(fila), 1);
        // Rebinding must replace the row's value views, not append k2's after k1's.
        assertEquals(campos, valores.getChildCount());
        assertEquals("Marta", campo(fila, "nombre").getValue());
        assertEquals("Edad no válida", ((TextView) fila.findViewById(R.id.conflictos_listview_item_tv_desc)).getText().toString());
        assertTrue(fila.findViewById(R.id.conflictos_listview_item_ivEdit).isShown());
        // k2's conflict hides the delete icon, so binding must set the icon's visibility for each
        // record rather than keep whatever the row had before.
        assertFalse(fila.findViewById(R.id.conflictos_listview_item_ivDel).isShown());
    }

    @Test
    public void losSelectoresDeFechaYHoraMuestranLoElegido() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Visitas");
        List<MobdeEditText> controles = controles(activity);
        click(controles.get(0));
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, so month 2 is shown as 3.
        fecha.updateDate(2026, 2, 5);
        click(fecha.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("5 / 3 / 2026", controles.get(0).getText().toString());
        click(controles.get(1));
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hours and minutes are not zero-padded, so 9 and 5 give "9:5".
        hora.updateTime(9, 5);
        click(hora.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("9:5", controles.get(1).getText().toString());
        click(controles.get(0));
        fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 11 is December of the year before the form's minimum date, so OK is rejected with
        // the minimum message and nothing is saved.
        fecha.updateDate(2025, 11, 31);
        click(fecha.getButton(DialogInterface.BUTTON_POSITIVE));
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        assertEquals("El valor mínimo es 1 / 1 / 2026", controles.get(0).getError().toString());
        assertEquals(0, contar(activity, "visitas"));

        // Popping back to the forms list lets abrir find Clientes.
        activity.getSupportFragmentManager().popBackStackImmediate();
        abrir(activity, "Clientes");
        click(activity.findViewById(R.id.formularios_activity_btn_nuevo));
        // On the Clientes edit screen, index 4 is alta, a date-time field: accepting the date
        // picker opens the time picker. The value is shown with dashes and the month is shifted by
        // one, so 11 is shown as 12.
        MobdeEditText alta = controles(activity).get(4);
        click(alta);
        fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(2026, 11, 24);
        click(fecha.getButton(DialogInterface.BUTTON_POSITIVE));
        hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(18, 30);
        click(hora.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("24-12-2026 18:30", alta.getText().toString());
    }

    @Test
    public void laListaAuxiliarSeFiltraPorPrefijo() throws Exception {
        ProyectoActivity activity = conClientes();
        click(activity.findViewById(R.id.formularios_activity_btn_nuevo));
        MobdeEditText provincia = controles(activity).get(5);
        click(provincia);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView lv = dialog.findViewById(R.id.filter_dialog_lv);
        // Unfiltered, the dialog lists all three provinces.
        assertEquals(3, lv.getCount());
        ((EditText) dialog.findViewById(R.id.filter_dialog_et_filtro)).setText("ba");
        // Filtering runs on a worker thread and posts its results to the main looper. The loop
        // therefore sleeps and drains the looper, up to 100 times 20 ms (two seconds), until the
        // list shrinks to 2.
        for (int i = 0; i < 100 && lv.getAdapter().getCount() != 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, lv.getAdapter().getCount());
        // In the filtered list, position 1 is the province whose code is BA. Choosing it closes
        // the dialog and sets both the text and the value.
        lv.performItemClick(null, 1, 1);
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Badajoz", provincia.getText().toString());
        assertEquals("BA", provincia.getValue());
    }

    @Test
    public void busquedaYEdicionConservanLoTecleadoAlGirar() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Clientes");
        // Search controls 0 and 2 are the name pattern and the upper age bound.
        controles(activity).get(0).setText("Ros%");
        controles(activity).get(2).setText("60");
        // recreate() stands for a rotation; the search screen must restore what was typed.
        activity = controlador.recreate().get();
        assertEquals("Ros%", controles(activity).get(0).getText().toString());
        assertEquals("60", controles(activity).get(2).getText().toString());

        click(activity.findViewById(R.id.formularios_activity_btn_nuevo));
        // Index 3 on the edit screen is the telephone. After recreation the edit fragment must
        // still be shown with the number kept.
        controles(activity).get(3).setText("600700800");
        activity = controlador.recreate().get();
        assertTrue(actual(activity) instanceof EdicionFragment);
        assertEquals("600700800", controles(activity).get(3).getText().toString());
    }
}
