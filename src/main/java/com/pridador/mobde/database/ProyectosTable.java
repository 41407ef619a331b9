/*
 * Keeps the list of projects in the proyectos table of mobde.db, each with its server, user,
 * password and remember flags. saveProyecto inserts or replaces a row by _id and assigns a random
 * UUID when the project has no id. getProyecto reads one row back into a Proyecto.
 * getProyectosParaDesplegable first saves a fixed demo project and then returns ids and names for
 * a drop-down list.
 */
package com.pridador.mobde.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridador.mobde.models.Proyecto;

import java.util.UUID;

public class ProyectosTable {
    // Table name
    private static final String TABLE_NAME = "proyectos";

    // Columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NOMBRE = "nombre";
    public static final String COLUMN_SERVIDOR = "servidor";
    public static final String COLUMN_USUARIO = "usuario";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_RECORDAR_USUARIO = "recordarUsario";
    public static final String COLUMN_RECORDAR_PASSWORD = "recordarPassword";

    // SQL statement of the proyectos table creation
    private static final String DATABASE_CREATE  = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID + " text primary key, "
            + COLUMN_NOMBRE + " text not null, "
            + COLUMN_SERVIDOR + " text not null, "
            + COLUMN_USUARIO + " text, "
            + COLUMN_PASSWORD + " text, "
            + COLUMN_RECORDAR_USUARIO + " int not null, "
            + COLUMN_RECORDAR_PASSWORD + " int not null"
            + ");";

    // Method to create our ProyectosTable
    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    // Method to perform database upgrades
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade drops all stored projects and recreates the table empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    public static Cursor getProyectosParaDesplegable(Context context) {

        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        // Proyecto de demostración, se guarda siempre antes de listar los proyectos.
        Proyecto proyectoDemo = new Proyecto();
        // The fixed id makes each save replace the same demo row, so repeated calls never
        // duplicate it.
        proyectoDemo.setId("c50b0afa-9cd8-4b0c-a5de-8ecf10320dfa");
        proyectoDemo.setNombre("Master");
        proyectoDemo.setServidor("demo-server.example");
        proyectoDemo.setUsuario("demo_user");
        proyectoDemo.setPassword("PASSWORD_PLACEHOLDER");
        proyectoDemo.setRecordarPassword(true);
        proyectoDemo.setRecordarUsuario(true);

        // saveProyecto opens and closes its own connection; the query below uses the connection
        // opened above.
        saveProyecto(context, proyectoDemo);

        // Query to assemble the projects set
        String ProyectosQuery = "SELECT '' AS " + COLUMN_ID + ", '' AS " + COLUMN_NOMBRE + " UNION " +
                "SELECT " +
                COLUMN_ID + ", " +
                COLUMN_NOMBRE +
                    " FROM " + TABLE_NAME +
                    " ORDER BY " + COLUMN_NOMBRE;

        // The query puts a row with empty _id and nombre in front of the projects. ORDER BY
        // applies to the whole UNION, so this blank entry sorts first and gives the list an empty
        // choice, and UNION also drops duplicate rows. The cursor is returned at its first row,
        // and the database stays open for it.
        Cursor cursorProyectos = database.rawQuery(ProyectosQuery, null);

        cursorProyectos.moveToFirst();
        return cursorProyectos;
    }

    public static Proyecto getProyecto(Context context, String proyectoId) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String ProyectoQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +  COLUMN_ID  + " = ? ";

        Cursor result = database.rawQuery(ProyectoQuery, new String[]{String.valueOf(proyectoId)});

        result.moveToFirst();

        // moveToFirst places the cursor on the matching row before Proyecto.newInstance reads it.
        Proyecto proyecto = Proyecto.newInstance(result);
        result.close();
        database.close();
        return proyecto;

    }

    public static boolean saveProyecto(Context context, Proyecto proyecto) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // A null or empty id gets a random UUID, written back into the passed object so the caller
        // can read the id that was stored.
        if ( proyecto.getId() == null || proyecto.getId().equals("") )
            proyecto.setId(UUID.randomUUID().toString());

        ContentValues values = new ContentValues();
        values.put(ProyectosTable.COLUMN_ID, proyecto.getId());
        values.put(ProyectosTable.COLUMN_NOMBRE, proyecto.getNombre());
        values.put(ProyectosTable.COLUMN_SERVIDOR, proyecto.getServidor());
        values.put(ProyectosTable.COLUMN_USUARIO, proyecto.getUsuario());
        values.put(ProyectosTable.COLUMN_PASSWORD, proyecto.getPassword());
        // Booleans are stored as 1 or 0 in the int columns.
        values.put(ProyectosTable.COLUMN_RECORDAR_USUARIO, proyecto.isRecordarUsuario() ? 1 : 0);
        values.put(ProyectosTable.COLUMN_RECORDAR_PASSWORD, proyecto.isRecordarPassword() ? 1 : 0);

        try {
            // CONFLICT_REPLACE makes this an insert-or-replace keyed on _id.
            if (database.insertWithOnConflict(ProyectosTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }

        }
        catch (Exception e) {
            // An insert failure, thrown or returned as -1, returns false. The database is closed in
            // either case.
            return false;
        }
        finally {
            if (database != null) {
                database.close();
            }
        }

        return true;
    }

}
