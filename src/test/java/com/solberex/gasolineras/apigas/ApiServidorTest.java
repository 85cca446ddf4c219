/*
 * Calls the app's Api classes against the server the ConServidor rule provides and checks what
 * each call returns or writes into the content provider. The feed test loads all stations and
 * their prices, and the image test stores a logo. The route tests query cities, addresses and
 * stations along a route. The fuel test maps app fuel codes to server ids, including one call made
 * after the server is stopped. Only the feed test calls cargarDatos, so the other tests do not
 * read the station table.
 */
package com.solberex.gasolineras.apigas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.solberex.gasolineras.ConServidor;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.pojo.Direccion;
import com.solberex.gasolineras.pojo.GasolineraRuta;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Each answer of the replacement server, through the app's own Api classes. */
@RunWith(RobolectricTestRunner.class)
public class ApiServidorTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    private final Context ct = RuntimeEnvironment.getApplication();

    @Test
    public void feedLlenaGasolinerasYPrecios() {
        servidor.cargarDatos();
        try (Cursor c = ct.getContentResolver().query(GasolineraContract.GasolineraEntry.CONTENT_URI, null, "numero = ?", new String[]{"1011"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The name column holds - for station 1011.
            assertEquals("-", c.getString(c.getColumnIndex("nombre")));
            assertEquals(36.72, c.getDouble(c.getColumnIndex("coord_lat")), 1e-6);
            assertEquals("Málaga", c.getString(c.getColumnIndex("municipio")));
        }
        try (Cursor c = ct.getContentResolver().query(GasolineraContract.PrecioEntry.CONTENT_URI, null, "numero = ?", new String[]{"1001"}, "tipo ASC")) {
            assertEquals(4, c.getCount());
            c.moveToFirst();
            assertEquals(2, c.getInt(c.getColumnIndex("tipo")));
            // Sorted by tipo, the first of 1001's four prices is type 2 at 1.459.
            assertEquals(1.459, c.getDouble(c.getColumnIndex("precio")), 1e-9);
        }
        try (Cursor c = ct.getContentResolver().query(GasolineraContract.GasolineraEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(12, c.getCount());
        }
    }

    @Test
    public void imagenDeUnaGasolineraSeGuardaConSuRotulo() {
        String imagen = ApiGasolinera.getImagen(ct, "1004");
        // The returned image text is checked only by its prefix.
        assertTrue(imagen.startsWith("iVBOR"));
        try (Cursor c = ct.getContentResolver().query(GasolineraContract.LogoEntry.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // Fetching the image also stores one logo row, named after the station's brand.
            assertEquals("GASOLINERA LA ESTRELLA", c.getString(c.getColumnIndex("nombre")));
        }
        // null comes back for a station without an image and for an unknown station number.
        assertNull(ApiGasolinera.getImagen(ct, "1001"));
        assertNull(ApiGasolinera.getImagen(ct, "9999"));
    }

    @Test
    public void municipiosYDireccionesSinAcentosNiMayusculas() {
        // Case and accents are ignored, so ALCALA finds Alcalá de Henares.
        assertEquals(Collections.singletonList("Alcalá de Henares, MADRID, España"), ApiRutas.getNodosCiudad(ct, "ALCALA"));
        assertEquals(Collections.singletonList("MADRID, España"), ApiRutas.getNodosCiudad(ct, "madrid"));
        // getNodosCiudad lists only towns, so the street is found through getNodosDireccion
        // instead.
        assertTrue(ApiRutas.getNodosCiudad(ct, "larios").isEmpty());
        assertEquals(Collections.singletonList("CALLE LARIOS, 1, Málaga"), ApiRutas.getNodosDireccion(ct, "larios"));
    }

    @Test
    public void rutaDevuelveSoloLasCercanasConElCombustible() {
        // The arguments are origin, destination, the server fuel id as text, a flag passed false
        // here, and a distance that narrows the result when smaller, as 1 drops 1007.
        GasolineraRuta goa = ApiRutas.getGasolinerasEnRuta(ct, "MADRID, España", "Zaragoza, ZARAGOZA, España", "4", false, 5);
        assertEquals(Arrays.asList("1001", "1002", "1003", "1007", "1008"), goa.getGasolineras());
        assertEquals(20, goa.getCoordenadas().size());
        // Coordinates are longitude then latitude with six decimals, and the last one is the
        // Zaragoza destination.
        assertEquals("-0.913000 41.656000", goa.getCoordenadas().get(19));

        GasolineraRuta glp = ApiRutas.getGasolinerasEnRuta(ct, "MADRID, España", "Zaragoza, ZARAGOZA, España", "17", false, 5);
        assertEquals(Collections.singletonList("1003"), glp.getGasolineras());

        GasolineraRuta corta = ApiRutas.getGasolinerasEnRuta(ct, "MADRID, España", "Zaragoza, ZARAGOZA, España", "4", false, 1);
        assertFalse(corta.getGasolineras().contains("1007"));

        // An unknown origin gives empty lists rather than null.
        GasolineraRuta desconocida = ApiRutas.getGasolinerasEnRuta(ct, "Nada, España", "Zaragoza, ZARAGOZA, España", "4", false, 5);
        assertTrue(desconocida.getGasolineras().isEmpty());
        assertTrue(desconocida.getCoordenadas().isEmpty());
    }

    @Test
    public void combustibleIdPorNombreYSinServicioPorTabla() {
        assertEquals("17", ApiCombustibles.getCombustibleId(15));
        assertEquals("18", ApiCombustibles.getCombustibleId(14));
        // App fuel codes differ from server ids, and code 1 maps to the empty string.
        assertEquals("", ApiCombustibles.getCombustibleId(1));
        servidor.servidor.parar();
        // The server is stopped first, yet code 3 still maps to 23.
        assertEquals("23", ApiCombustibles.getCombustibleId(3));
    }

    @Test
    public void direccionDeLaPosicionDada() {
        // getDireccion takes longitude before latitude, both as floats.
        Direccion malaga = ApiLocation.getDireccion(ct, -4.4205f, 36.7203f);
        assertEquals("CALLE LARIOS", malaga.getCalle());
        assertEquals("1", malaga.getNumero());
        assertEquals("Málaga", malaga.getMunicipio());
        assertEquals("Zaragoza", ApiLocation.getDireccion(ct, -0.91f, 41.65f).getMunicipio());
    }
}
