package com.solberex.gasolineras.pojo;

/**
 * Precio de un combustible: tipo es un código de PrecioEntry (1 a 16) y precio el importe en euros.
 */
public class Precio {
    private final int tipo;
    private final double precio;

    public Precio(int tipo, double precio) {
        this.tipo = tipo;
        this.precio = precio;
    }

    public int getTipo() {
        return tipo;
    }

    public double getPrecio() {
        return precio;
    }
}
