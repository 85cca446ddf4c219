/*
 * Reads and writes three integer settings, the chosen fuel, the sort order and the filter, in the
 * app's default SharedPreferences, each under a key taken from string resources. The getters fall
 * back to GASOLINA_95, SIN_ORDEN and FILTRO_TODAS when nothing is stored. The setters store any
 * int without checking it.
 */
package com.solberex.gasolineras.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solberex.gasolineras.R;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;

public class Preferencias {
	
	/*
	 *  Constantes para manejar el filtrado de las gasolineras
	 */
	public final static int FILTRO_TODAS = 1;
	/**
	 * These filter values are stored under a different key from the ORDEN_ values, so the shared
	 * numbers 1 and 2 don't clash.
	 */
	public final static int FILTRO_COMBUSTIBLE = 2;
	
	/*
	 *  Constantes para manejar la ordenación de las gasolineras
	 */
	public final static int ORDEN_PRECIO = 1;
	public final static int ORDEN_DISTANCIA = 2;
	public final static int SIN_ORDEN = 0;
	
	public static int getTipoCombustible(Context ct) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		// Returns PrecioEntry code 1 until a fuel has been saved.
		return sp.getInt(ct.getString(R.string.pref_combustible_key), PrecioEntry.GASOLINA_95);
	}
	
	public static void setTipoCombustible(Context ct, int tipo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ct).edit();
		editor.putInt(ct.getString(R.string.pref_combustible_key), tipo);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after sees the new value.
		editor.apply();
	}
	
	public static int getTipoOrden(Context ct) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		return sp.getInt(ct.getString(R.string.pref_orden_key), SIN_ORDEN);
	}
	
	public static void setTipoOrden(Context ct, int tipo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ct).edit();
		editor.putInt(ct.getString(R.string.pref_orden_key), tipo);
		editor.apply();
	}
	
	public static int getTipoFiltro(Context ct) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ct);
		return sp.getInt(ct.getString(R.string.pref_filtro_key), FILTRO_TODAS);
	}
	
	public static void setTipoFiltro(Context ct, int tipo) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ct).edit();
		editor.putInt(ct.getString(R.string.pref_filtro_key), tipo);
		editor.apply();
	}

}
