package com.pridador.mobde;

import android.app.Activity;
import android.os.Bundle;

import com.pridador.mobde.help.Help;

/**
 * Shows the user manual in a PDF viewer, as the documentation buttons do, and closes.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Help.ShowHelp(this);
        finish();
    }
}
