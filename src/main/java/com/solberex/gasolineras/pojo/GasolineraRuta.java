package com.solberex.gasolineras.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * Números de las gasolineras (IDEESS) y, tras una búsqueda de ruta, los puntos de la ruta
 * ("longitud latitud"). Viaja como extra Serializable de un Intent.
 */
public class GasolineraRuta implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> gasolineras;
    private List<String> coordenadas;

    /**
     * Devuelve la lista tal cual, sin copia: quien la recibe puede añadirle gasolineras.
     */
    public List<String> getGasolineras() {
        return gasolineras;
    }

    public void setGasolineras(List<String> gasolineras) {
        this.gasolineras = gasolineras;
    }

    public List<String> getCoordenadas() {
        return coordenadas;
    }

    public void setCoordenadas(List<String> coordenadas) {
        this.coordenadas = coordenadas;
    }
}
