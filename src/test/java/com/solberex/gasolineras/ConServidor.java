package com.solberex.gasolineras;

import static org.junit.Assert.assertTrue;

import com.solberex.gasolineras.apigas.ApiGasolinera;
import com.solberex.gasolineras.utils.QueryUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorGasolineras;

/**
 * Runs the replacement server for one test, with QueryUtils pointed at it.
 */
public class ConServidor extends ExternalResource {
    public ServidorGasolineras servidor;

    @Override
    protected void before() throws Throwable {
        servidor = ServidorGasolineras.iniciar(0);
        System.setProperty(QueryUtils.PROPIEDAD_SERVIDOR, servidor.url());
    }

    @Override
    protected void after() {
        System.clearProperty(QueryUtils.PROPIEDAD_SERVIDOR);
        servidor.parar();
    }

    /** Loads the feed into the provider the way InitActivity does. */
    public void cargarDatos() {
        assertTrue(ApiGasolinera.getGasolineras(RuntimeEnvironment.getApplication()));
    }
}
