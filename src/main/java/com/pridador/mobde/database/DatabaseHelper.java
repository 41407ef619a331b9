/*
 * Opens the app's shared mobde.db at version 1 and hands table creation and upgrades to
 * ProyectosTable and FormulariosTable.
 */
package com.pridador.mobde.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mobde.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ProyectosTable.onCreate(db);
        FormulariosTable.onCreate(db);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ProyectosTable.onUpgrade(db, oldVersion, newVersion);
        // Raising DATABASE_VERSION makes both tables drop and recreate, which erases the stored
        // projects and form definitions.
        FormulariosTable.onUpgrade(db, oldVersion, newVersion);

    }

}
