/*
 * Checks the login screen against the test server through the helpers of PruebaMobde. It covers
 * picking a project that fills or clears remembered credentials, a login that opens the project
 * screen with its downloaded forms, refusal of empty fields or a wrong password, and the
 * documentation button's PDF intent with its toast when no viewer exists.
 */
package com.pridador.mobde;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends PruebaMobde {

    @Test
    public void elegirProyectoRellenaLoQueRecuerda() {
        // Saved with recordar false, so neither the user nor the password is remembered for this
        // project.
        guardarProyecto("Olvidadizo", "x", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        android.widget.Spinner spinner = login.findViewById(R.id.login_activity_s_proyectos);
        // The count is three although this test saves only one project, so the spinner also lists
        // entries this test did not create, among them Master.
        assertEquals(3, spinner.getCount());
        EditText usuario = login.findViewById(R.id.login_activity_et_usuario);
        EditText password = login.findViewById(R.id.login_activity_et_password);

        // Master has remembered credentials, so selecting it fills both fields.
        elegir(login, "Master");
        assertEquals("demo_user", usuario.getText().toString());
        assertEquals("PASSWORD_PLACEHOLDER", password.getText().toString());

        // Selecting a project that remembers nothing must clear the fields, not keep the values
        // Master left in them.
        elegir(login, "Olvidadizo");
        assertEquals("", usuario.getText().toString());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void accederDescargaLosFormulariosYAbreElProyecto() {
        // acceder saves Campo with this password and remembered credentials, logs in, and returns
        // the intent that login started. The password "mala" yields no intent at all.
        Intent intent = acceder("campo2026");
        assertEquals(ProyectoActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("token"));

        // The project screen is started with that same intent, so it receives the token and
        // idProyecto extras.
        ProyectoActivity activity = Robolectric.buildActivity(ProyectoActivity.class, intent).setup().get();
        assertEquals("Campo", ((TextView) activity.findViewById(R.id.formularios_activity_tv_nombre_proyecto)).getText().toString());
        ListView lv = actual(activity).getView().findViewById(android.R.id.list);
        // Four forms in the list show that login downloaded the project's form definitions.
        assertEquals(4, lv.getCount());
        // The clientes table exists but is empty: queryNumEntries would throw on a missing table,
        // and no records are downloaded with the forms.
        assertEquals(0, contar(activity, "clientes"));
    }

    @Test
    public void accederSinDatosOConPasswordMalaNoEntra() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Pressing Acceder with no data only shows a toast and starts nothing.
        click(login.findViewById(R.id.login_activity_btn_acceder));
        assertEquals(login.getString(R.string.debe_completar_datos), ShadowToast.getTextOfLatestToast());

        // getNextStartedActivity returns null when no activity was started, so a wrong password is
        // expected to leave the user on the login screen.
        assertNull(acceder("mala"));
    }

    @Test
    public void verDocumentacionAbreElManual() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login.findViewById(R.id.login_activity_btn_documentacion));
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // This is the FileProvider authority. PruebaMobde clears FileProvider's static cache
        // before each test, so this root resolves to the current test's files dir.
        assertEquals("com.pridador.mobde.com.pridador.mobde.provider", intent.getData().getAuthority());
        // Without the read grant the viewer app could not open the content URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] manual = Files.readAllBytes(new File("src/main/assets/usermanual.pdf").toPath());
        // The manual must have been copied from assets to the external files dir byte for byte
        // before being shared.
        assertArrayEquals(manual, Files.readAllBytes(new File(login.getExternalFilesDir(""), "usermanual.pdf").toPath()));

        // With checkActivities(true), startActivity throws ActivityNotFoundException for intents
        // no activity resolves, so the second click takes the no-viewer path.
        shadowOf(app).checkActivities(true);
        click(login.findViewById(R.id.login_activity_btn_documentacion));
        assertEquals(login.getString(R.string.no_pdf_viewer), ShadowToast.getTextOfLatestToast());
    }
}
