package com.solberex.gasolineras.pojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The price of a fuel code: 1 and 5 are groups, other codes their own price, no price gives 0. */
public class GasolineraTest {

    @Test
    public void precioPorCodigoConLosGrupos95y98() {
        Gasolinera g = new Gasolinera();
        assertEquals(0, g.getPrecio(1), 0);
        g.addPrecios(new Precio(2, 1.50));
        g.addPrecios(new Precio(3, 1.45));
        g.addPrecios(new Precio(4, 1.60));
        g.addPrecios(new Precio(7, 1.70));
        g.addPrecios(new Precio(8, 1.40));
        assertEquals(1.45, g.getPrecio(1), 0);
        assertEquals(1.70, g.getPrecio(5), 0);
        assertEquals(1.50, g.getPrecio(2), 0);
        assertEquals(1.40, g.getPrecio(8), 0);
        assertEquals(0, g.getPrecio(6), 0);
        assertEquals(0, g.getPrecio(0), 0);
        assertEquals(0, g.getPrecio(99), 0);
    }
}
