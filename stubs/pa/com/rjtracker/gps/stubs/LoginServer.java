/*
 * Stand-in for the login server behind AppConfig.URL (not available here): a JDK HttpServer that
 * answers RestClient's form posts. action=login checks username and password (plain, or the stored
 * MD5 that auto-login resends) against usuarios.txt; action=forgot_password answers for a known
 * email. Replies are {"error":""...} on success, {"error":"<reason>"} otherwise.
 */
package pa.com.rjtracker.gps.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the user rows from usuarios.txt into maps keyed by CAMPOS, then serves every path on
 * localhost at the given port through atender. Each reply has status 200 and a single JSON object,
 * whatever the outcome; a failure is given only by a non-empty error field. A successful login
 * sends back the whole row, clave included, as the user object.
 */
public class LoginServer {
    private static final String[] CAMPOS = {"usuario", "clave", "id", "nombre", "perfil_id", "reg_id", "email", "telefono"};
    private final List<Map<String, String>> usuarios = new ArrayList<>();
    private final HttpServer server;

    public LoginServer(int puerto) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LoginServer.class.getResourceAsStream("/usuarios.txt"), StandardCharsets.UTF_8))) {
            for (String linea; (linea = in.readLine()) != null; ) {
                if (linea.startsWith("#") || linea.isBlank()) continue;
                String[] valores = linea.split(";", -1);
                Map<String, String> usuario = new HashMap<>();
                for (int i = 0; i < CAMPOS.length; i++) usuario.put(CAMPOS[i], valores[i]);
                usuarios.add(usuario);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public void detener() {
        server.stop(0);
    }

    private void atender(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String cuerpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) form.put(URLDecoder.decode(par.substring(0, igual), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        JSONObject respuesta = new JSONObject();
        try {
            respuesta.put("error", "");
            if ("login".equals(form.get("action"))) {
                login(form.getOrDefault("username", ""), form.getOrDefault("password", ""), respuesta);
            } else if ("forgot_password".equals(form.get("action"))) {
                String email = form.getOrDefault("email", "");
                if (email.isEmpty()) respuesta.put("error", "Ingrese su correo electrónico.");
                else if (buscar("email", email) == null) respuesta.put("error", "El correo " + email + " no está registrado.");
                else respuesta.put("mensaje", "Se enviaron las instrucciones para recuperar su contraseña a " + email + ".");
            } else {
                respuesta.put("error", "Acción desconocida.");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Non-ASCII characters go as \\u escapes, so the app's default-charset decoding keeps them.
        StringBuilder json = new StringBuilder();
        for (char c : respuesta.toString().toCharArray()) {
            json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void login(String username, String password, JSONObject respuesta) throws JSONException {
        if (username.isEmpty() || password.isEmpty()) {
            respuesta.put("error", "Ingrese su usuario y contraseña.");
            return;
        }
        Map<String, String> usuario = buscar("usuario", username);
        if (usuario == null || !(usuario.get("clave").equals(md5(password)) || usuario.get("clave").equals(password))) {
            respuesta.put("error", "Usuario o contraseña incorrectos.");
            return;
        }
        respuesta.put("user", new JSONObject(usuario));
    }

    private Map<String, String> buscar(String campo, String valor) {
        for (Map<String, String> usuario : usuarios) {
            if (usuario.get(campo).equalsIgnoreCase(valor)) return usuario;
        }
        return null;
    }

    private static String md5(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
