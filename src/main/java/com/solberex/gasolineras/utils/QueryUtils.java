package com.solberex.gasolineras.utils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Peticiones HTTP de las clases apigas, hechas con OkHttp.
 */
public class QueryUtils {

    /**
     * Propiedad del sistema que, si existe (por ejemplo "http://127.0.0.1:8080"), sustituye el
     * esquema, el servidor y el puerto de cada URL que construye createUrl.
     */
    public static final String PROPIEDAD_SERVIDOR = "gasolineras.servidor";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    private QueryUtils() {
    }

    /**
     * Construye la URL con los parámetros de consulta codificados; null significa sin parámetros.
     * Devuelve null si la URL no es válida.
     */
    public static URL createUrl(String url, Map<String, String> queryParams) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) return null;
        HttpUrl.Builder builder = httpUrl.newBuilder();
        String servidor = System.getProperty(PROPIEDAD_SERVIDOR);
        if (servidor != null && !servidor.isEmpty()) {
            HttpUrl base = HttpUrl.parse(servidor);
            if (base != null) builder.scheme(base.scheme()).host(base.host()).port(base.port());
        }
        if (queryParams != null) {
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                builder.addQueryParameter(e.getKey(), e.getValue());
            }
        }
        return builder.build().url();
    }

    private static Response ejecutar(Request.Builder builder, URL url, Map<String, String> headers) throws IOException {
        if (url == null) throw new IOException("URL no válida");
        builder.url(url);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                builder.header(e.getKey(), e.getValue());
            }
        }
        return client.newCall(builder.build()).execute();
    }

    private static String cuerpo(Response response) throws IOException {
        try {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }

    /**
     * Devuelve un Reader UTF-8 que lee la respuesta a medida que llega, o null si el servidor
     * responde con un error HTTP.
     */
    public static Reader makeHttpGetRequestOKHTTP_Reader(URL url, Map<String, String> headers) throws IOException {
        Response response = ejecutar(new Request.Builder().get(), url, headers);
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            return null;
        }
        return response.body().charStream();
    }

    /**
     * Devuelve el cuerpo de la respuesta; cualquier fallo, un error HTTP incluido, lanza IOException.
     */
    public static String makeHttpGetRequestOKHTTP_String(URL url, Map<String, String> headers) throws IOException {
        return cuerpo(ejecutar(new Request.Builder().get(), url, headers));
    }

    /**
     * Envía el mapa como un objeto JSON y devuelve el cuerpo de la respuesta; cualquier fallo lanza
     * IOException.
     */
    public static String makeHttpPostRequestOKHTTP(URL url, Map<String, String> body) throws IOException {
        String json = body == null ? "{}" : new JSONObject(body).toString();
        return cuerpo(ejecutar(new Request.Builder().post(RequestBody.create(JSON, json)), url, null));
    }
}
