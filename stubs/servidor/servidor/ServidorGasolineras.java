/*
 * REPLACEMENT SERVER (stubs/): stands in for the remote services the app reads and that cannot be
 * reached here: the ministry's station and price feed, the geoportal's product list, station
 * image, city and address search and stations on a route, and the reverse geocoder. It answers
 * their paths on 127.0.0.1, computing each reply from the request and the sample data file
 * stubs/datos/gasolineras.json. QueryUtils' setting (system property gasolineras.servidor) points
 * the app at it.
 *
 * From the command line: java -cp <test-classes>:<gson.jar> servidor.ServidorGasolineras [port]
 */
package servidor;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One handler picks the reply by request path and sends it as JSON, or sends a 404 with no body
 * for any other path; the sample file is read once at construction, so edits to it need a restart.
 * Route stations come from a straight 21-point line between the two places, and a station is kept
 * when its flat-projection distance to that segment is within the detour, where the geoportal
 * follows roads. The reverse geocoder answers with the nearest station's address split at its last
 * comma, and the feed always gives an empty postal code, where the ministry's gives each
 * station's.
 */
public final class ServidorGasolineras {

    public static final String DATOS = "stubs/datos/gasolineras.json";
    private static final Pattern IMAGEN = Pattern.compile("/rest/([^/]+)/busquedaEstacion");
    private static final int PUNTOS_RUTA = 20;

    private final HttpServer http;
    private final JsonArray gasolineras;
    private final JsonArray productos;

    private ServidorGasolineras(int puerto, String datos) throws IOException {
        JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(datos)), StandardCharsets.UTF_8)).getAsJsonObject();
        gasolineras = json.getAsJsonArray("gasolineras");
        productos = json.getAsJsonArray("productos");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        http.createContext("/", this::atender);
        http.start();
    }

    /** Starts the server on the port (0: a free one) with the sample data. */
    public static ServidorGasolineras iniciar(int puerto) throws IOException {
        return new ServidorGasolineras(puerto, DATOS);
    }

    /** What QueryUtils' setting takes: scheme, host and port of this server. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void parar() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ServidorGasolineras s = iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Serving " + DATOS + " at " + s.url());
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Object respuesta;
        Matcher imagen = IMAGEN.matcher(ruta);
        if (ruta.equals("/ServiciosRESTCarburantes/PreciosCarburantes/EstacionesTerrestres")) {
            respuesta = feed();
        } else if (ruta.equals("/rest/productosTerrestres")) {
            respuesta = productos();
        } else if (imagen.matches()) {
            respuesta = imagen(imagen.group(1));
        } else if (ruta.equals("/geoportal-geography/rest/autocompletar")) {
            respuesta = municipios(cuerpo(ex).get("municipio").getAsString());
        } else if (ruta.equals("/geoportal-geography/rest/autocompletarDireccionByString")) {
            respuesta = direcciones(cuerpo(ex).get("municipio").getAsString());
        } else if (ruta.equals("/geoportal-geography/rest/calcularEESSenRutaBis")) {
            respuesta = enRuta(cuerpo(ex));
        } else if (ruta.equals("/arcgis/rest/services/World/GeocodeServer/reverseGeocode")) {
            respuesta = direccionDe(JsonParser.parseString(parametro(ex.getRequestURI().getRawQuery(), "location")).getAsJsonObject());
        } else {
            respuesta = null;
        }
        byte[] bytes = respuesta == null ? new byte[0] : new Gson().toJson(respuesta).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(respuesta == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JsonObject cuerpo(HttpExchange ex) throws IOException {
        try (InputStream is = ex.getRequestBody()) {
            return JsonParser.parseString(new String(is.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static String parametro(String query, String nombre) {
        for (String par : query.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv[0].equals(nombre)) return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        return "{}";
    }

    private static String coma(double valor, String formato) {
        return String.format(Locale.ROOT, formato, valor).replace('.', ',');
    }

    private static String texto(JsonObject g, String campo) {
        return g.get(campo).getAsString();
    }

    private static String normalizar(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** 1. The ministry's feed: every station with the ministry's keys, decimal commas, "" for no price. */
    private Map<String, Object> feed() {
        List<Map<String, String>> lista = new ArrayList<>();
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            Map<String, String> s = new LinkedHashMap<>();
            s.put("C.P.", "");
            s.put("Dirección", texto(g, "direccion"));
            s.put("Horario", texto(g, "horario"));
            s.put("Latitud", coma(g.get("latitud").getAsDouble(), "%.6f"));
            s.put("Localidad", texto(g, "municipio").toUpperCase(Locale.ROOT));
            s.put("Longitud (WGS84)", coma(g.get("longitud").getAsDouble(), "%.6f"));
            s.put("Margen", texto(g, "margen"));
            s.put("Municipio", texto(g, "municipio"));
            JsonObject precios = g.getAsJsonObject("precios");
            for (JsonElement p : productos) {
                JsonObject producto = p.getAsJsonObject();
                JsonElement precio = precios.get(texto(producto, "nombre"));
                s.put(texto(producto, "clave"), precio == null ? "" : coma(precio.getAsDouble(), "%.3f"));
            }
            s.put("Provincia", texto(g, "provincia"));
            s.put("Rótulo", texto(g, "rotulo"));
            s.put("Tipo Venta", texto(g, "venta"));
            s.put("IDEESS", texto(g, "id"));
            lista.add(s);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("Fecha", new SimpleDateFormat("dd/MM/yyyy H:mm:ss", Locale.ROOT).format(new Date()));
        r.put("ListaEESSPrecio", lista);
        r.put("ResultadoConsulta", "OK");
        return r;
    }

    /** 2. The product list: name and id of each product. */
    private JsonArray productos() {
        JsonArray r = new JsonArray();
        for (JsonElement p : productos) {
            JsonObject o = new JsonObject();
            o.add("id", p.getAsJsonObject().get("id"));
            o.add("nombre", p.getAsJsonObject().get("nombre"));
            r.add(o);
        }
        return r;
    }

    /** 3. A station's brand and image; null (404) for an unknown station. */
    private JsonObject imagen(String id) {
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            if (texto(g, "id").equals(id)) {
                JsonObject r = new JsonObject();
                r.add("rotulo", g.get("rotulo"));
                r.add("imagenEESS", g.has("imagen") ? g.get("imagen") : null);
                return r;
            }
        }
        return null;
    }

    /** 4. Municipalities whose name contains the text. */
    private JsonObject municipios(String buscado) {
        JsonArray lista = new JsonArray();
        List<String> vistos = new ArrayList<>();
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            String municipio = texto(g, "municipio");
            if (normalizar(municipio).contains(normalizar(buscado)) && !vistos.contains(municipio)) {
                vistos.add(municipio);
                JsonArray m = new JsonArray();
                for (String campo : new String[]{municipio, "", "", texto(g, "provincia"), "España"}) m.add(campo);
                lista.add(m);
            }
        }
        JsonObject r = new JsonObject();
        r.add("listMunicipios", lista);
        return r;
    }

    private static String descripcion(JsonObject g) {
        return texto(g, "direccion") + ", " + texto(g, "municipio");
    }

    /** 5. Addresses that contain the text. */
    private JsonArray direcciones(String buscado) {
        JsonArray r = new JsonArray();
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            if (normalizar(texto(g, "direccion")).contains(normalizar(buscado))) {
                JsonObject o = new JsonObject();
                o.addProperty("descripcion", descripcion(g));
                r.add(o);
            }
        }
        return r;
    }

    /** A suggestion of 4 or 5 as {lat, lon}: an address is its station, a municipality the mean of its stations. */
    private double[] lugar(String texto) {
        String municipio = texto.split(", ")[0];
        double lat = 0, lon = 0;
        int n = 0;
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            if (descripcion(g).equals(texto)) {
                return new double[]{g.get("latitud").getAsDouble(), g.get("longitud").getAsDouble()};
            }
            if (texto(g, "municipio").equalsIgnoreCase(municipio)) {
                lat += g.get("latitud").getAsDouble();
                lon += g.get("longitud").getAsDouble();
                n++;
            }
        }
        return n == 0 ? null : new double[]{lat / n, lon / n};
    }

    /** Kilometres from p to the segment a-b, on a local flat projection ({lat, lon} in degrees). */
    static double distanciaASegmento(double[] p, double[] a, double[] b) {
        double kx = 111.32 * Math.cos(Math.toRadians((a[0] + b[0]) / 2)), ky = 110.57;
        double bx = (b[1] - a[1]) * kx, by = (b[0] - a[0]) * ky;
        double px = (p[1] - a[1]) * kx, py = (p[0] - a[0]) * ky;
        double largo = bx * bx + by * by;
        double t = largo == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / largo));
        return Math.hypot(px - t * bx, py - t * by);
    }

    /** 6. The straight route between the two places and the stations with the fuel within the detour. */
    private JsonObject enRuta(JsonObject peticion) {
        double[] origen = lugar(texto(peticion, "latLogOrigen"));
        double[] destino = lugar(texto(peticion, "latLogDestino"));
        JsonArray rutas = new JsonArray();
        JsonArray estaciones = new JsonArray();
        String producto = null;
        for (JsonElement p : productos) {
            if (texto(p.getAsJsonObject(), "id").equals(texto(peticion, "idCombustible"))) producto = texto(p.getAsJsonObject(), "nombre");
        }
        if (origen != null && destino != null) {
            StringBuilder linea = new StringBuilder();
            for (int i = 0; i <= PUNTOS_RUTA; i++) {
                double f = (double) i / PUNTOS_RUTA;
                if (i > 0) linea.append(',');
                linea.append(String.format(Locale.ROOT, "%.6f %.6f", origen[1] + f * (destino[1] - origen[1]), origen[0] + f * (destino[0] - origen[0])));
            }
            JsonObject ruta = new JsonObject();
            ruta.addProperty("polilinea", linea.toString());
            rutas.add(ruta);
            double desvio = Double.parseDouble(texto(peticion, "maximoDesvioKM"));
            for (JsonElement e : gasolineras) {
                JsonObject g = e.getAsJsonObject();
                double[] pos = {g.get("latitud").getAsDouble(), g.get("longitud").getAsDouble()};
                if (producto != null && g.getAsJsonObject("precios").has(producto) && distanciaASegmento(pos, origen, destino) <= desvio) {
                    JsonObject o = new JsonObject();
                    o.add("eess_id", g.get("id"));
                    estaciones.add(o);
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("rutas", rutas);
        r.add("listEstacioesServicioEnRuta", estaciones);
        return r;
    }

    /** 7. The address of the station nearest to {"x": lon, "y": lat}: street, number and town. */
    private JsonObject direccionDe(JsonObject posicion) {
        double lon = posicion.get("x").getAsDouble(), lat = posicion.get("y").getAsDouble();
        JsonObject cercana = null;
        double mejor = Double.MAX_VALUE;
        for (JsonElement e : gasolineras) {
            JsonObject g = e.getAsJsonObject();
            double d = distanciaASegmento(new double[]{lat, lon}, new double[]{g.get("latitud").getAsDouble(), g.get("longitud").getAsDouble()},
                    new double[]{g.get("latitud").getAsDouble(), g.get("longitud").getAsDouble()});
            if (d < mejor) {
                mejor = d;
                cercana = g;
            }
        }
        String direccion = texto(cercana, "direccion");
        int coma = direccion.lastIndexOf(", ");
        JsonObject address = new JsonObject();
        address.addProperty("Address", coma < 0 ? direccion : direccion.substring(0, coma));
        address.addProperty("AddNum", coma < 0 ? "" : direccion.substring(coma + 2));
        address.addProperty("City", texto(cercana, "municipio"));
        JsonObject r = new JsonObject();
        r.add("address", address);
        return r;
    }
}
