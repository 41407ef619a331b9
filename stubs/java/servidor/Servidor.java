package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the project's server, which can't be had here (README). It speaks the app's
 * protocol over HTTP on 127.0.0.1 and does the work for real from stubs/datos.json: users, the
 * forms it serves and the seed rows of the remote tables; files come from stubs/ficheros.
 */
public class Servidor {

    private final HttpServer http;
    private final JSONObject datos;
    private final File carpetaFicheros;
    private final Set<String> tokens = new HashSet<>();
    // tabla -> _id -> registro
    private final Map<String, Map<String, JSONObject>> tablas = new HashMap<>();

    private Servidor(int puerto, File carpeta) throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(new File(carpeta, "datos.json").toPath()), StandardCharsets.UTF_8));
        carpetaFicheros = new File(carpeta, "ficheros");
        JSONObject semillas = datos.getJSONObject("registros");
        for (Iterator<String> it = semillas.keys(); it.hasNext(); ) {
            String tabla = it.next();
            JSONArray filas = semillas.getJSONArray(tabla);
            for (int i = 0; i < filas.length(); i++) {
                filas(tabla).put(filas.getJSONObject(i).getString("_id"), filas.getJSONObject(i));
            }
        }

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/login", post(this::login, false));
        http.createContext("/proyecto", post(this::proyecto, true));
        http.createContext("/sync", post(this::sync, true));
        http.createContext("/consulta", post(this::consulta, true));
        http.createContext("/fichero", this::fichero);
        http.start();
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: a free one), with its data from stubs/. */
    public static Servidor iniciar(int puerto) throws IOException, JSONException {
        return new Servidor(puerto, new File("stubs"));
    }

    /** What to type as a project's "Servidor". */
    public String getDireccion() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void detener() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Servidor servidor = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor: " + servidor.getDireccion());
        Thread.currentThread().join();
    }

    private interface Operacion {
        JSONObject ejecutar(JSONObject peticion) throws JSONException;
    }

    /** A POST of a JSON object that answers one; any call with an unknown token gets errCode 2. */
    private HttpHandler post(final Operacion operacion, final boolean pideToken) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                JSONObject respuesta;
                try {
                    JSONObject peticion = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    synchronized (Servidor.this) {
                        if (pideToken && !tokens.contains(peticion.optString("token"))) {
                            respuesta = new JSONObject().put("errCode", 2);
                        } else {
                            respuesta = operacion.ejecutar(peticion);
                        }
                    }
                } catch (JSONException e) {
                    respuesta = new JSONObject();
                    try {
                        respuesta.put("errCode", 3).put("error", e.getMessage());
                    } catch (JSONException ignorada) {
                        // no puede fallar con claves no nulas
                    }
                }
                responder(exchange, 200, "application/json; charset=utf-8", respuesta.toString().getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    private JSONObject login(JSONObject peticion) throws JSONException {
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int i = 0; i < usuarios.length(); i++) {
            JSONObject usuario = usuarios.getJSONObject(i);
            if (usuario.getString("usuario").equals(peticion.optString("usuario"))
                    && usuario.getString("password").equals(peticion.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                return new JSONObject().put("errCode", 0).put("token", token);
            }
        }
        return new JSONObject().put("errCode", 1);
    }

    /** The forms of the data file, with their JSON parts as JSON text, for the project asked. */
    private JSONObject proyecto(JSONObject peticion) throws JSONException {
        JSONArray formularios = new JSONArray();
        JSONArray definiciones = datos.getJSONArray("formularios");
        for (int i = 0; i < definiciones.length(); i++) {
            JSONObject definicion = definiciones.getJSONObject(i);
            JSONObject formulario = new JSONObject()
                    .put("id", definicion.getString("id"))
                    .put("idProyecto", peticion.getString("idProyecto"))
                    .put("nombre", definicion.getString("nombre"))
                    .put("version", definicion.getInt("version"));
            for (String parte : new String[]{"jsonBusqueda", "jsonResultados", "jsonEdicion", "jsonPropiedades", "jsonPropiedadesTabla"}) {
                formulario.put(parte, definicion.getJSONObject(parte).toString());
            }
            formularios.put(formulario);
        }
        return new JSONObject().put("errCode", 0).put("formularios", formularios);
    }

    /** Keeps each row; one whose field values equal another kept row's is refused. */
    private JSONObject sync(JSONObject peticion) throws JSONException {
        Map<String, JSONObject> filas = filas(peticion.getString("tabla"));
        JSONArray registros = peticion.getJSONArray("registros");
        JSONArray estados = new JSONArray();
        for (int i = 0; i < registros.length(); i++) {
            JSONObject registro = registros.getJSONObject(i);
            String id = registro.getString("_id");
            boolean duplicado = false;
            for (JSONObject otra : filas.values()) {
                if (!otra.getString("_id").equals(id) && mismosCampos(registro, otra)) {
                    duplicado = true;
                }
            }
            JSONObject estado = new JSONObject().put("_id", id);
            if (duplicado) {
                estado.put("sync_state", 2).put("sync_flags", "111").put("sync_desc", "Registro duplicado");
            } else {
                filas.put(id, registro);
                estado.put("sync_state", 1).put("sync_flags", "").put("sync_desc", "");
            }
            estados.put(estado);
        }
        return new JSONObject().put("errCode", 0).put("registros", estados);
    }

    private static boolean mismosCampos(JSONObject a, JSONObject b) throws JSONException {
        Set<String> campos = new HashSet<>();
        for (JSONObject fila : new JSONObject[]{a, b}) {
            for (Iterator<String> it = fila.keys(); it.hasNext(); ) {
                campos.add(it.next());
            }
        }
        campos.remove("_id");
        campos.remove("cre_dattim");
        campos.remove("cre_geoloc");
        for (String campo : campos) {
            if (!a.optString(campo).equals(b.optString(campo))) {
                return false;
            }
        }
        return true;
    }

    /** The rows of the table that meet every condition (like, >=, <=, =). */
    private JSONObject consulta(JSONObject peticion) throws JSONException {
        JSONArray campos = peticion.getJSONArray("campos");
        JSONArray operadores = peticion.getJSONArray("operadores");
        JSONArray valores = peticion.getJSONArray("valores");
        JSONArray registros = new JSONArray();
        for (JSONObject fila : filas(peticion.getString("tabla")).values()) {
            boolean cumple = true;
            for (int i = 0; i < campos.length() && cumple; i++) {
                cumple = cumple(fila.optString(campos.getString(i)), operadores.getString(i), valores.getString(i));
            }
            if (cumple) {
                registros.put(fila);
            }
        }
        return new JSONObject().put("errCode", 0).put("registros", registros);
    }

    static boolean cumple(String valor, String operador, String buscado) {
        switch (operador) {
            case "like":
                StringBuilder regex = new StringBuilder();
                for (char c : buscado.toCharArray()) {
                    regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
                }
                return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                        .matcher(valor).matches();
            case ">=":
                return comparar(valor, buscado) >= 0;
            case "<=":
                return comparar(valor, buscado) <= 0;
            case "=":
                return valor.equals(buscado);
            default:
                return false;
        }
    }

    private static int comparar(String a, String b) {
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    /** GET /fichero?token=T&amp;ruta=R: the bytes of R from stubs/ficheros. */
    private void fichero(HttpExchange exchange) throws IOException {
        Map<String, String> parametros = new HashMap<>();
        String consulta = exchange.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] claveValor = par.split("=", 2);
            parametros.put(URLDecoder.decode(claveValor[0], "UTF-8"),
                    claveValor.length > 1 ? URLDecoder.decode(claveValor[1], "UTF-8") : "");
        }
        boolean autorizado;
        synchronized (this) {
            autorizado = tokens.contains(parametros.get("token"));
        }
        File fichero = new File(carpetaFicheros, String.valueOf(parametros.get("ruta")));
        if (!autorizado) {
            responder(exchange, 401, "text/plain", new byte[0]);
        } else if (fichero.isFile()) {
            responder(exchange, 200, "application/pdf", Files.readAllBytes(fichero.toPath()));
        } else {
            responder(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private Map<String, JSONObject> filas(String tabla) {
        return tablas.computeIfAbsent(tabla, t -> new LinkedHashMap<>());
    }

    private static void responder(HttpExchange exchange, int estado, String tipo, byte[] cuerpo) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
