/*
 * Stores form definitions in the formularios table of the shared mobde.db and keeps a data table
 * for each form in the project's own database, opened through ProjectDatabaseHelper.
 * saveFormulario writes the definition and rebuilds the data table only when the incoming version
 * is newer. getFormulario and getFormulariosParaLista read definitions back, and vaciarTablas uses
 * the list to delete the rows of each form's data table while keeping the tables. Table and field
 * names come from form properties and pass through quoteIdentifier before they enter SQL.
 */
package com.pridador.mobde.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pridador.mobde.models.Formulario;
import com.pridador.mobde.models.PropiedadesCampo;

import org.json.JSONException;

public class FormulariosTable {
    // Table name
    public static final String TABLE_NAME = "formularios";

    // Columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ID_PROYECTO = "idProyecto";
    public static final String COLUMN_NOMBRE = "nombre";
    public static final String COLUMN_JSON_BUSQUEDA = "jsonBusqueda";
    public static final String COLUMN_JSON_RESULTADOS = "jsonResultados";
    public static final String COLUMN_JSON_EDICION = "jsonEdicion";
    public static final String COLUMN_JSON_PROPIEDADES = "jsonPropiedades";
    public static final String COLUMN_JSON_TABLA_LOCAL = "jsonTablaLocal";
    public static final String COLUMN_VERSION = "version";

    /**
     * These sync column names are not part of the formularios table; they match the literal sync
     * columns that saveFormulario adds to each form's data table.
     */
    public static final String COLUMN_SYNC_STATE = "sync_state";
    public static final String COLUMN_CRE_GEOLOC = "cre_geoloc";
    public static final String COLUMN_CRE_DATTIM = "cre_dattim";
    public static final String COLUMN_SYNC_FLAGS = "sync_flags";
    public static final String COLUMN_SYNC_DESC = "sync_desc";

    // SQL statement of the formularios table creation
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID + " text primary key, "
            + COLUMN_ID_PROYECTO + " text not null, "
            + COLUMN_NOMBRE + " text not null, "
            + COLUMN_JSON_BUSQUEDA + " text not null, "
            + COLUMN_JSON_RESULTADOS + " text not null, "
            + COLUMN_JSON_EDICION + " text not null, "
            + COLUMN_JSON_PROPIEDADES + " text not null, "
            + COLUMN_JSON_TABLA_LOCAL + " text not null, "
            + COLUMN_VERSION + " int not null"
            + ");";

    // Method to create our FormulariosTable
    public static void onCreate(SQLiteDatabase database) {
        // _id alone is the primary key, so a form id is unique across projects even though lookups
        // also filter by idProyecto.
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // An upgrade drops the table with every stored definition and recreates it empty.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    // Delimita un nombre de tabla o columna para usarlo en una sentencia SQL.
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Returns an open cursor with idProyecto, _id, nombre and jsonPropiedades, sorted by name and
     * moved to the first row. The caller must close the cursor, and the database stays open
     * because the cursor reads from it.
     */
    public static Cursor getFormulariosParaLista(Context context, String idProyecto) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String formulariosForProyectoQuery = "SELECT " +
                COLUMN_ID_PROYECTO + ", " +
                COLUMN_ID + ", " +
                COLUMN_NOMBRE + ", " +
                COLUMN_JSON_PROPIEDADES +
                " FROM " + TABLE_NAME + " WHERE " + COLUMN_ID_PROYECTO + " = ? " +
                " ORDER BY " + COLUMN_NOMBRE;

        Cursor cursorFormularios = database.rawQuery(formulariosForProyectoQuery, new String[]{String.valueOf(idProyecto)});

        cursorFormularios.moveToFirst();
        return cursorFormularios;
    }

    public static Formulario getFormulario(Context context, String idProyecto, String idFormulario) throws JSONException {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        String formularioQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +  COLUMN_ID  + " = ? " +
                                                                   " AND " + COLUMN_ID_PROYECTO + " = ? ";
        Cursor result = database.rawQuery(formularioQuery,
                new String[]{String.valueOf(idFormulario), String.valueOf(idProyecto)});
        // getCount is checked instead of the result of moveToFirst; with no rows the method
        // returns null.
        result.moveToFirst();

        Formulario formulario = null;
        // Formulario.newInstance reads the current row and can throw JSONException, which this
        // method passes on to its caller.
        if ( result.getCount() > 0)
            formulario = Formulario.newInstance(result);
        result.close();
        database.close();

        return formulario;
    }

    public static boolean saveFormulario(Context context, Formulario formulario) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();

        // The project database is opened writable up front because the form's data table may be
        // dropped and recreated there.
        ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(context, formulario.getIdProyecto());
        SQLiteDatabase projectDatabase = projectDatabaseHelper.getWritableDatabase();

        try {
            // The stored copy is read first so the version check below can decide; this call opens
            // and closes its own connection to mobde.db.
            Formulario formularioExistente = getFormulario(context, formulario.getIdProyecto(), formulario.getId());

            // Solo actualizar si es una versión más reciente
            if ( formularioExistente == null || formularioExistente.getVersion() < formulario.getVersion() ) {
                ContentValues values = new ContentValues();
                values.put(FormulariosTable.COLUMN_ID, formulario.getId());
                values.put(FormulariosTable.COLUMN_ID_PROYECTO, formulario.getIdProyecto());
                values.put(FormulariosTable.COLUMN_JSON_BUSQUEDA, formulario.getJsonBusqueda().toString());
                values.put(FormulariosTable.COLUMN_JSON_EDICION, formulario.getJsonEdicion().toString());
                values.put(FormulariosTable.COLUMN_JSON_PROPIEDADES, formulario.getPropiedadesFormulario().toJson().toString());
                values.put(FormulariosTable.COLUMN_JSON_RESULTADOS, formulario.getJsonResultado().toString());
                values.put(FormulariosTable.COLUMN_NOMBRE, formulario.getNombre());
                values.put(FormulariosTable.COLUMN_JSON_TABLA_LOCAL, formulario.getPropiedadesTablaLocal().toJson().toString());
                values.put(FormulariosTable.COLUMN_VERSION, formulario.getVersion());

                // Guardar la información del formulario en la tabla con la definición de formularios.
                database.insertWithOnConflict(FormulariosTable.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                // Crear la tabla correspondiente en la base de datos del proyecto.
                String drop = "drop table if exists " + quoteIdentifier(formulario.getPropiedadesTablaLocal().getNombre());
                // Because the table is dropped first, rows already in the form's data table are
                // lost whenever a newer version arrives.
                String create = " create table " + quoteIdentifier(formulario.getPropiedadesTablaLocal().getNombre()) + " (" + COLUMN_ID + " text primary key, ";

                // Columns follow the iteration order of getCampos(); a type not handled by the
                // switch leaves tipo empty, so that column is declared without a type.
                for ( PropiedadesCampo propiedadesCampo : formulario.getPropiedadesTablaLocal().getCampos().values() ) {
                    String tipo = "";

                    switch ( propiedadesCampo.getTipo() ) {
                        case "text":
                            tipo = "text";
                            break;
                        case "int":
                            tipo = "int";
                            break;
                        case "email":
                            tipo = "text";
                            break;
                        // phone has no break and falls into date, which sets the same text type.
                        case "phone":
                            tipo = "text";
                        case "date":
                            tipo = "text";
                            break;
                        case "time":
                            tipo = "text";
                            break;
                        case "datetime":
                            tipo = "text";
                            break;
                    }

                    // Each field ends with a comma, which the sync columns that follow absorb;
                    // fields nombre text and edad int give create table "clientes" (_id text
                    // primary key, "nombre" text, "edad" int, sync_state int, ...).
                    create = create + quoteIdentifier(propiedadesCampo.getNombre()) + " " + tipo + ", ";

                }

                // Campos para la sincronización.
                create = create +
                                "sync_state int, " +
                                "cre_geoloc string, " +
                                "cre_dattim string, " +
                                "sync_flags string, " +
                                "sync_desc string" +
                            ") ";

                // The drop runs before the create so that a table left by an earlier version does
                // not make the create fail.
                projectDatabase.execSQL(drop);
                projectDatabase.execSQL(create);

            }

        }
        catch (Exception e) {
            // Any failure, JSON errors included, is printed and reported as false; if the failure
            // came from the data table statements, the definition row may already be written.
            e.printStackTrace();
            return false;
        }
        finally {
            // Both databases are closed on every path, including the early return of false.
            if (database != null) {
                database.close();
            }

            if ( projectDatabase != null ) {
                projectDatabase.close();
            }
        }

        return true;
    }

    /**
     * Empties every form's data table in one project and leaves the definitions and the table
     * structures in place.
     */
    public static void vaciarTablas(Context context, String idProyecto) {

        ProjectDatabaseHelper projectDatabaseHelper = new ProjectDatabaseHelper(context, idProyecto);
        SQLiteDatabase projectDatabase = projectDatabaseHelper.getWritableDatabase();

        // try-with-resources closes the list cursor.
        try (Cursor cursorFormularios = getFormulariosParaLista(context, idProyecto)) {
            Formulario formulario;
            // getFormulariosParaLista has already moved to the first row, so the cursor is reset
            // to -1 so that moveToNext visits that row too.
            cursorFormularios.moveToPosition(-1);
            while ( cursorFormularios.moveToNext() ) {
                try {
                    formulario = FormulariosTable.getFormulario( context,
                            idProyecto,
                            cursorFormularios.getString( cursorFormularios.getColumnIndex( FormulariosTable.COLUMN_ID )));

                    // delete with a null where clause removes every row.
                    projectDatabase.delete(quoteIdentifier(formulario.getPropiedadesTablaLocal().getNombre()), null, null);

                } catch (JSONException e1) {
                    // A form whose JSON fails to parse is skipped, and the loop goes on to the
                    // next form.
                    e1.printStackTrace();
                }

            }
            projectDatabase.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            if ( projectDatabase != null ) {
                projectDatabase.close();
            }
        }
    }


}
