/*
 * Opens the local SQLite database and, when the file is first created, creates the four tables
 * whose names and columns come from GasolineraContract. Each table gets an autoincrement _id.
 * Stations are linked to favorites and prices through the text numero column and to logos through
 * nombre, with no foreign keys or unique constraints.
 */
package com.solberex.gasolineras.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solberex.gasolineras.data.GasolineraContract.FavoritoEntry;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraEntry;
import com.solberex.gasolineras.data.GasolineraContract.LogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;

public class GasolineraDbHelper extends SQLiteOpenHelper {

	// Datos de la base de datos y tablas
	private static final int DATABASE_VERSION = 1;

	/**
	 * Name of the file in the app's database directory; changing it starts a fresh, empty
	 * database.
	 */
	private static final String DATABASE_NAME = "gasolinera.db";

	/**
	 * Constructor
	 */
	public GasolineraDbHelper(Context context) {
		// null selects the default cursor factory; the version passed here decides whether
		// onCreate or onUpgrade runs.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Runs only when the database file doesn't exist yet, so a column added here reaches
		// existing installs only by raising DATABASE_VERSION.
		String CREATE_GASOLINERA_TABLE = "CREATE TABLE " + GasolineraEntry.TABLE_GASOLINERA + " (" +
				GasolineraEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				GasolineraEntry.COLUMN_NUMERO + " TEXT, " +
				GasolineraEntry.COLUMN_NOMBRE + " TEXT, " +  
				GasolineraEntry.COLUMN_DIRECCION + " TEXT, " +
				GasolineraEntry.COLUMN_MARGEN + " TEXT, " + 
				GasolineraEntry.COLUMN_MUNICIPIO + " TEXT, " + 
				GasolineraEntry.COLUMN_PROVINCIA + " TEXT, " + 
				GasolineraEntry.COLUMN_HORARIO + " TEXT, " + 
				GasolineraEntry.COLUMN_LONGITUD + " REAL, " +  
				GasolineraEntry.COLUMN_LATITUD + " REAL, " +
				GasolineraEntry.COLUMN_TIPO_VENTA + " TEXT, " +
				GasolineraEntry.COLUMN_FECHA_PRECIO + " TEXT " + ");";

		db.execSQL(CREATE_GASOLINERA_TABLE);

		String CREATE_FAVORITO_TABLE = "CREATE TABLE " + FavoritoEntry.TABLE_FAVORITO + " (" +
				FavoritoEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				FavoritoEntry.COLUMN_NUMERO + " TEXT, " +  
				FavoritoEntry.COLUMN_ALIAS + " TEXT " + ");";

		db.execSQL(CREATE_FAVORITO_TABLE);

		// tipo holds the PrecioEntry fuel codes and precio holds the REAL price.
		String CREATE_PRECIO_TABLE = "CREATE TABLE " + PrecioEntry.TABLE_PRECIOS + " (" +
				PrecioEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				PrecioEntry.COLUMN_NUMERO + " TEXT, " +  
				PrecioEntry.COLUMN_TIPO + " INTEGER, " + 
				PrecioEntry.COLUMN_PRECIO + " REAL " + ");";

		db.execSQL(CREATE_PRECIO_TABLE);

		// logo is a TEXT column, so each logo is kept as a string.
		String CREATE_LOGO_TABLE = "CREATE TABLE " + LogoEntry.TABLE_LOGO + " (" +
				LogoEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				LogoEntry.COLUMN_NOMBRE + " TEXT, " +  
				LogoEntry.COLUMN_LOGO + " TEXT " + ");";

		db.execSQL(CREATE_LOGO_TABLE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
