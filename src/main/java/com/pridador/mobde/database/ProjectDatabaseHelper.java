package com.pridador.mobde.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database of one project, one file per project id. It creates no tables of its own:
 * FormulariosTable.saveFormulario adds a table for each form.
 */
public class ProjectDatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    public ProjectDatabaseHelper(Context context, String idProyecto) {
        super(context, "proyecto_" + idProyecto + ".db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
