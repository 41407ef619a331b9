/*
 * Holds one saved project: its name, server address and login, plus two flags that say whether the
 * user name and the password are remembered. newInstance maps the current row of a cursor over the
 * projects table to a new instance, using the ProyectosTable column names. The other members are
 * plain accessors.
 */
package com.pridador.mobde.models;

import android.database.Cursor;

import com.pridador.mobde.database.ProyectosTable;

/***
 * Modelo para los datos de un proyecto: servidor y credenciales del usuario
 */
public class Proyecto {
    private String id;
    private String nombre;
    private String servidor;
    private String usuario;
    private String password;
    /**
     * Both flags are false on an instance built with the empty constructor.
     */
    private boolean recordarUsuario;
    private boolean recordarPassword;

    public Proyecto(){

    }

    //Devuelve una nueva instancia con los datos de un proyecto desde un cursor
    public static Proyecto newInstance(Cursor cursor) {
        // Reads only the cursor's current row and never moves the cursor, so the caller must place
        // it on a row first.
        Proyecto proyecto = new Proyecto();
        // Each column is looked up by name, so the cursor must include every column read here, in
        // any order.
        proyecto.setId(cursor.getString(cursor.getColumnIndex(ProyectosTable.COLUMN_ID)));
        proyecto.setNombre(cursor.getString(cursor.getColumnIndex(ProyectosTable.COLUMN_NOMBRE)));
        proyecto.setServidor(cursor.getString(cursor.getColumnIndex(ProyectosTable.COLUMN_SERVIDOR)));
        proyecto.setUsuario(cursor.getString(cursor.getColumnIndex(ProyectosTable.COLUMN_USUARIO)));
        proyecto.setPassword(cursor.getString(cursor.getColumnIndex(ProyectosTable.COLUMN_PASSWORD)));
        // Las columnas de recordar guardan 1 o 0
        proyecto.setRecordarUsuario(cursor.getInt(cursor.getColumnIndex(ProyectosTable.COLUMN_RECORDAR_USUARIO)) == 1);
        // Only a stored 1 gives true; a stored 2, for example, also reads as false.
        proyecto.setRecordarPassword(cursor.getInt(cursor.getColumnIndex(ProyectosTable.COLUMN_RECORDAR_PASSWORD)) == 1);
        return proyecto;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getServidor() {
        return servidor;
    }

    public void setServidor(String servidor) {
        this.servidor = servidor;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isRecordarUsuario() {
        return recordarUsuario;
    }

    public void setRecordarUsuario(boolean recordarUsuario) {
        this.recordarUsuario = recordarUsuario;
    }

    public boolean isRecordarPassword() {
        return recordarPassword;
    }

    public void setRecordarPassword(boolean recordarPassword) {
        this.recordarPassword = recordarPassword;
    }
}
