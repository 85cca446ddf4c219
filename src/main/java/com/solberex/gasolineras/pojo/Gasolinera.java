package com.solberex.gasolineras.pojo;

import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Una gasolinera con sus precios. Latitud y longitud 0 indican que no hay coordenadas, y una
 * distancia 0 que no se conoce.
 */
public class Gasolinera {
    private long id;
    private String numero;
    private String nombre;
    private String direccion;
    private String margen;
    private String municipio;
    private String provincia;
    private String horario;
    private double latitud;
    private double longitud;
    private String tipoVenta;
    private String fecha_precio;
    private String alias;
    private String logo;
    private boolean favorito;
    private double distancia;
    private final List<Precio> precios = new ArrayList<>();

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getNumero() { return numero; }
    public void setNumero(String numero) { this.numero = numero; }

    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getDireccion() { return direccion; }
    public void setDireccion(String direccion) { this.direccion = direccion; }

    public String getMargen() { return margen; }
    public void setMargen(String margen) { this.margen = margen; }

    public String getMunicipio() { return municipio; }
    public void setMunicipio(String municipio) { this.municipio = municipio; }

    public String getProvincia() { return provincia; }
    public void setProvincia(String provincia) { this.provincia = provincia; }

    public String getHorario() { return horario; }
    public void setHorario(String horario) { this.horario = horario; }

    public double getLatitud() { return latitud; }
    public void setLatitud(double latitud) { this.latitud = latitud; }

    public double getLongitud() { return longitud; }
    public void setLongitud(double longitud) { this.longitud = longitud; }

    public String getTipoVenta() { return tipoVenta; }
    public void setTipoVenta(String tipoVenta) { this.tipoVenta = tipoVenta; }

    public String getFecha_precio() { return fecha_precio; }
    public void setFecha_precio(String fecha_precio) { this.fecha_precio = fecha_precio; }

    public String getAlias() { return alias; }
    public void setAlias(String alias) { this.alias = alias; }

    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }

    public boolean isFavorito() { return favorito; }
    public void setFavorito(boolean favorito) { this.favorito = favorito; }

    public double getDistancia() { return distancia; }
    public void setDistancia(double distancia) { this.distancia = distancia; }

    /**
     * Añade un único precio a la lista.
     */
    public void addPrecios(Precio precio) { precios.add(precio); }

    /**
     * Nunca es null: una gasolinera sin precios devuelve una lista vacía.
     */
    public List<Precio> getPrecios() { return precios; }

    /**
     * Precio para un código de combustible, o 0 si no lo hay. GASOLINA_95 (1) es el más bajo de los
     * tipos 2, 3 y 4, y GASOLINA_98 (5) el más bajo de 6 y 7, la misma agrupación que usa el mapa.
     * Cualquier otro código da su propio precio.
     */
    public double getPrecio(int tipo) {
        double resultado = 0;
        for (Precio p : precios) {
            boolean cuenta = p.getTipo() == tipo
                    || (tipo == PrecioEntry.GASOLINA_95 && p.getTipo() >= PrecioEntry.GASOLINA_95_E5 && p.getTipo() <= PrecioEntry.GASOLINA_95_E5_PREMIUM)
                    || (tipo == PrecioEntry.GASOLINA_98 && p.getTipo() >= PrecioEntry.GASOLINA_98_E5 && p.getTipo() <= PrecioEntry.GASOLINA_98_E10);
            if (cuenta && p.getPrecio() != 0 && (resultado == 0 || p.getPrecio() < resultado)) {
                resultado = p.getPrecio();
            }
        }
        return resultado;
    }
}
