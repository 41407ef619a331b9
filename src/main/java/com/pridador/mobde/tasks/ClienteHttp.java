/*
 * Wraps HttpURLConnection for the tasks. abrir builds a connection with fixed timeouts. post sends
 * a JSON body and parses the whole reply as one JSON object. copiar streams bytes from one stream
 * to the other. The finally block in post disconnects even when writing, reading or parsing
 * throws.
 */
package com.pridador.mobde.tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The HTTP calls that the tasks share: every call goes to "http://" + servidor + ruta, a POST
 * carries a JSON object and answers one.
 */
class ClienteHttp {

    static HttpURLConnection abrir(String servidor, String ruta) throws IOException {
        HttpURLConnection conexion = (HttpURLConnection) new URL("http://" + servidor + ruta).openConnection();
        // 10 s to connect and 30 s between reads; when either expires an exception is thrown,
        // which the calling tasks catch and turn into errCode -1.
        conexion.setConnectTimeout(10000);
        conexion.setReadTimeout(30000);
        return conexion;
    }

    static JSONObject post(String servidor, String ruta, JSONObject peticion) throws IOException, JSONException {
        HttpURLConnection conexion = abrir(servidor, ruta);
        try {
            conexion.setRequestMethod("POST");
            conexion.setDoOutput(true);
            conexion.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conexion.getOutputStream()) {
                out.write(peticion.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
            // getInputStream throws an IOException for an HTTP error status (400 or above), so
            // such a reply reaches the caller as an exception and not as JSON.
            try (InputStream in = conexion.getInputStream()) {
                copiar(in, respuesta);
            }
            return new JSONObject(respuesta.toString("UTF-8"));
        } finally {
            conexion.disconnect();
        }
    }

    static void copiar(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = in.read(buffer)) != -1) {
            out.write(buffer, 0, leidos);
        }
    }
}
