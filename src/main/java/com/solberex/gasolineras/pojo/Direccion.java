package com.solberex.gasolineras.pojo;

/**
 * Dirección de una posición: calle, número y municipio. Los campos no informados quedan a null.
 */
public class Direccion {
    private String calle;
    private String numero;
    private String municipio;

    public String getCalle() {
        return calle;
    }

    public void setCalle(String calle) {
        this.calle = calle;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }
}
