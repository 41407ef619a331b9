/*
 * Robolectric tests that drive a ProyectoActivity through remote forms: listing a table's rows,
 * filtering them with a like pattern, and using the action icons of a result row. Each test signs
 * in with entrar(), opens a form by name and reads results from the RecyclerView adapter. Launched
 * activities are read back through the activity's shadow, so each check sees only the next intent
 * started since the last read.
 */
package com.pridador.mobde;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pridador.mobde.controles.MobdeEditText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class RemotosTest extends PruebaMobde {

    /**
     * Finds the view with id iv inside the given field of a result row; the tests click it to fire
     * the "fichero", "telefono" and "email" actions.
     */
    private static View icono(View fila, String campo) {
        return campo(fila, campo).findViewById(R.id.iv);
    }

    @Test
    public void unFormularioRemotoMuestraLasFilasDelServidor() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Provincias");
        assertEquals(5, lista(activity).getAdapter().getItemCount());
        // The 5 rows shown must match the 5 that contar reports for "provincias".
        assertEquals(5, contar(activity, "provincias"));

        // Goes back to the previous screen so that another form can be opened from the same
        // activity.
        activity.getSupportFragmentManager().popBackStackImmediate();
        abrir(activity, "Documentos");
        MobdeEditText titulo = controles(activity).get(0);
        // % matches any run of characters, so "cat%" selects only the title starting "Catálogo";
        // the match ignores case because the pattern is lower case.
        titulo.setText("cat%");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        RecyclerView rv = lista(activity);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Catálogo 2026", campo(rv.getChildAt(0), "titulo").getValue());
    }

    @Test
    public void elIconoPdfDescargaYAbreElFichero() throws Exception {
        ProyectoActivity activity = entrar();
        abrir(activity, "Documentos");
        // OK is pressed with no criteria, and rows 0 and 1 are both used below.
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        RecyclerView rv = lista(activity);

        click(icono(rv.getChildAt(0), "fichero"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The viewer gets a URI under this provider authority rather than a file path.
        assertEquals("com.pridador.mobde.com.pridador.mobde.provider", intent.getData().getAuthority());
        // The copy saved in the app's external files folder must equal the source PDF byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/ficheros/catalogo.pdf").toPath()),
                Files.readAllBytes(new File(activity.getExternalFilesDir(""), "catalogo.pdf").toPath()));

        // tarifas.pdf no está en el servidor
        click(icono(rv.getChildAt(1), "fichero"));
        // A missing file starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void telefonoPidePermisoYLlamaYEmailAbreElCorreo() {
        ProyectoActivity activity = entrar();
        abrir(activity, "Clientes");
        click(activity.findViewById(R.id.formularios_activity_btn_nuevo));
        controles(activity).get(0).setText("Eva");
        controles(activity).get(1).setText("33");
        controles(activity).get(2).setText("eva@campo.es");
        controles(activity).get(3).setText("600900900");
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        // OK is pressed twice, and the new row is then expected at position 0 of the list.
        click(activity.findViewById(R.id.formularios_activity_btn_ok));
        View fila = lista(activity).getChildAt(0);

        click(icono(fila, "telefono"));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission, the first click only requests CALL_PHONE and places no call.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same click starts ACTION_CALL with a tel: URI of the
        // number typed above.
        click(icono(fila, "telefono"));
        Intent llamada = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:600900900", llamada.getDataString());

        // The email icon needs no permission and starts ACTION_SENDTO with a mailto: URI.
        click(icono(fila, "email"));
        Intent correo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto:eva@campo.es", correo.getDataString());
    }
}
