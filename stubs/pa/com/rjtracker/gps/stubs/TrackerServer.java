/*
 * Stand-in for the socket.io tracker behind AppConfig.GTRACKER_SERVER_URL and for the GPS devices
 * that report to it (neither is available here). Built on netty-socketio; units and the command
 * password come from unidades.txt. Events: "unidades" {"id"} answers that user's units;
 * "solicitar_ubicacion" {"gps_id"} makes the device report; "procesar_salida" {gps_id, pass,
 * comando, action} sets the ignicion (first) or puertas (second) bit of entradas when pass is
 * right, then the device reports. reportar(line) is the device stand-in: a line
 * "id,lat,lng,rumbo,velocidad,entradas,senial_int" becomes that unit's report. Every report sets
 * time and fecha_activo to now and goes as "posicion" to the sockets of the unit's user.
 */
package pa.com.rjtracker.gps.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackerServer {
    private static final String[] CAMPOS = {"usuario", "id", "nombre", "lat", "lng", "rumbo", "velocidad", "entradas", "senial_int", "time", "fecha_activo"};
    private static final String[] REPORTE = {"id", "lat", "lng", "rumbo", "velocidad", "entradas", "senial_int"};
    private final Map<String, Map<String, String>> unidades = new LinkedHashMap<>();
    private String claveComandos = "";
    private final SocketIOServer server;

    public TrackerServer(int puerto) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                TrackerServer.class.getResourceAsStream("/unidades.txt"), StandardCharsets.UTF_8))) {
            for (String linea; (linea = in.readLine()) != null; ) {
                if (linea.startsWith("clave_comandos=")) claveComandos = linea.substring(15);
                if (linea.startsWith("#") || !linea.contains(";")) continue;
                String[] valores = linea.split(";", -1);
                Map<String, String> unidad = new HashMap<>();
                for (int i = 0; i < CAMPOS.length; i++) unidad.put(CAMPOS[i], valores[i]);
                if (unidad.get("time").isEmpty()) sellar(unidad);
                unidades.put(unidad.get("id"), unidad);
            }
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(puerto);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("unidades", Map.class, (cliente, datos, ack) -> {
            String usuario = String.valueOf(datos.get("id"));
            cliente.joinRoom(usuario);
            cliente.sendEvent("unidades", unidadesDe(usuario));
        });
        server.addEventListener("solicitar_ubicacion", Map.class, (cliente, datos, ack) ->
                reportar(unidades.get(String.valueOf(datos.get("gps_id")))));
        server.addEventListener("procesar_salida", Map.class, (cliente, datos, ack) -> procesarSalida(datos));
        server.start();
    }

    public void detener() {
        server.stop();
    }

    private synchronized List<Map<String, String>> unidadesDe(String usuario) {
        List<Map<String, String>> lista = new ArrayList<>();
        for (Map<String, String> unidad : unidades.values()) {
            if (unidad.get("usuario").equals(usuario)) lista.add(new HashMap<>(unidad));
        }
        return lista;
    }

    private synchronized void procesarSalida(Map<?, ?> datos) {
        Map<String, String> unidad = unidades.get(String.valueOf(datos.get("gps_id")));
        if (unidad == null || !claveComandos.equals(datos.get("pass"))) {
            System.out.println("[tracker] comando rechazado: " + datos.get("comando") + " " + datos.get("gps_id"));
            return;
        }
        int bit = "ignicion".equals(datos.get("comando")) ? 0 : 1;
        StringBuilder entradas = new StringBuilder(unidad.get("entradas"));
        while (entradas.length() < 2) entradas.append('0');
        entradas.setCharAt(bit, "on".equals(datos.get("action")) ? '1' : '0');
        unidad.put("entradas", entradas.toString());
        reportar(unidad);
    }

    /** The device stand-in: one report line "id,lat,lng,rumbo,velocidad,entradas,senial_int". */
    public synchronized void reportar(String linea) {
        String[] valores = linea.trim().split(",");
        Map<String, String> unidad = unidades.get(valores[0]);
        if (unidad == null || valores.length != REPORTE.length) {
            System.out.println("[dispositivo] reporte no válido: " + linea);
            return;
        }
        for (int i = 1; i < REPORTE.length; i++) unidad.put(REPORTE[i], valores[i]);
        reportar(unidad);
    }

    private synchronized void reportar(Map<String, String> unidad) {
        if (unidad == null) return;
        sellar(unidad);
        server.getRoomOperations(unidad.get("usuario")).sendEvent("posicion", new HashMap<>(unidad));
    }

    private static void sellar(Map<String, String> unidad) {
        Date ahora = new Date();
        unidad.put("time", new SimpleDateFormat("yyyyMMddHHmmss").format(ahora));
        unidad.put("fecha_activo", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ahora));
    }
}
