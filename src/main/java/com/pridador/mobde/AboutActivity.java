/*
 * Builds one padded TextView in code, with no layout resource, that holds the app name and a
 * version line formatted from the package's versionName.
 */
package com.pridador.mobde;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty so that the version line is still shown, with an empty version, when the
        // package lookup throws.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView tvAcercaDe = new TextView(this);
        tvAcercaDe.setPadding(32, 32, 32, 32);
        tvAcercaDe.setText(getString(R.string.app_name) + "\n" + getString(R.string.version, version));
        setContentView(tvAcercaDe);
    }
}
