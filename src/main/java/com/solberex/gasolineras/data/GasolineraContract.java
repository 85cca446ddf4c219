/*
 * Defines the names shared by the storage layer: one content authority and base URI, one path
 * segment per table plus one for a joined view, and a nested entry class per table holding its
 * content URI, its list and single-row MIME types, its table name and its column names.
 * GasolineraProvider registers these paths in its UriMatcher. For the joined view it uses the path
 * strings directly as table names, so each PATH_ value must stay equal to the matching TABLE_
 * constant. GasolineraFavLogoEntry also builds the aliased projection that reads the joined tables
 * without column name clashes.
 */
package com.solberex.gasolineras.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class GasolineraContract {

	/**
	 * Private so the class is never instantiated; it only groups constants.
	 */
	private GasolineraContract() { }
	
	/**
	 * Must match the authority declared for the provider; every CONTENT_URI below is built from
	 * it.
	 */
	public static final String CONTENT_AUTHORITY = "com.solberex.gasolineras.gasolinera";
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

	/**
	 * Each path is both a URI segment and, in the join query and its projection, a table name, so
	 * renaming one breaks the join unless the table is renamed too.
	 */
	public static final String PATH_GASOLINERA = "gasolinera";
	public static final String PATH_FAVORITO = "favorito";
	public static final String PATH_LOGO = "logo";
	public static final String PATH_PRECIO = "precio";
	/**
	 * Names a resource with no table of its own: the provider answers it with a join of
	 * gasolinera, favorito and logo.
	 */
	public static final String PATH_GASOLINERA_FAVORITO_LOGO = "gasolinera_fav_logo";

	/**
	 * Contract for the joined view; the provider only queries this URI, and its insert, update and
	 * delete reject it with IllegalArgumentException.
	 */
	public static final class GasolineraFavLogoEntry implements BaseColumns {

		public static final Uri CONTENT_URI = 
				Uri.withAppendedPath(BASE_CONTENT_URI, GasolineraContract.PATH_GASOLINERA_FAVORITO_LOGO);

		/**
		 * Yields vnd.android.cursor.dir/ followed by authority and path, which getType returns for
		 * the URI without an id; CONTENT_ITEM_TYPE is the single-row counterpart.
		 */
		public static final String CONTENT_LIST_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_GASOLINERA_FAVORITO_LOGO;

		public static final String CONTENT_ITEM_TYPE =
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_GASOLINERA_FAVORITO_LOGO;

		/**
		 * Separator between the table name and the column name in projection aliases.
		 */
		public static final String ALIAS_JOINER = "_";
		
		// Nombre de columnas de la tabla de gasolineras
		public static final String[] TABLE_COLUMNS_GASOLINERA = { BaseColumns._ID, 
				GasolineraContract.GasolineraEntry.COLUMN_NUMERO, 
				GasolineraContract.GasolineraEntry.COLUMN_NOMBRE,
				GasolineraContract.GasolineraEntry.COLUMN_DIRECCION,
				GasolineraContract.GasolineraEntry.COLUMN_MARGEN,
				GasolineraContract.GasolineraEntry.COLUMN_MUNICIPIO,
				GasolineraContract.GasolineraEntry.COLUMN_PROVINCIA,
				GasolineraContract.GasolineraEntry.COLUMN_HORARIO,
				GasolineraContract.GasolineraEntry.COLUMN_LONGITUD, 
				GasolineraContract.GasolineraEntry.COLUMN_LATITUD,
				GasolineraContract.GasolineraEntry.COLUMN_TIPO_VENTA,
				GasolineraContract.GasolineraEntry.COLUMN_FECHA_PRECIO};
		
		/**
		 * The order in these arrays fixes the order of the projection entries that follow the
		 * gasolinera ones.
		 */
		public static final String[] TABLE_COLUMNS_FAVORITO = { BaseColumns._ID, 
				GasolineraContract.FavoritoEntry.COLUMN_NUMERO, 
				GasolineraContract.FavoritoEntry.COLUMN_ALIAS};
		
		public static final String[] TABLE_COLUMNS_LOGO = { BaseColumns._ID, 
				GasolineraContract.LogoEntry.COLUMN_NOMBRE, 
				GasolineraContract.LogoEntry.COLUMN_LOGO};

		/**
		 * Qualifies a column with its table; the join needs this because _id, numero and nombre
		 * exist in more than one table. For example, addPrefix("favorito", "alias") gives
		 * favorito.alias.
		 */
		public static String addPrefix(String tablename, String column) {
			return tablename + "." + column;
		}

		/**
		 * Builds the flat name a cursor column gets. With _ID it gives a double underscore:
		 * gasolinera + _ + _id = gasolinera__id.
		 */
		public static String addAliasPrefix(String tablename, String column) {
			return tablename + ALIAS_JOINER + column;
		}

		/**
		 * Returns one "table.column AS table_column" entry per column of the three tables,
		 * gasolinera first, then favorito, then logo. A caller can then read each table's _id or
		 * nombre under a distinct name, for example "logo.nombre AS logo_nombre".
		 */
		public static String[] crearProjectionJoinGasolinera() {

			// 12 gasolinera columns + 3 favorito + 3 logo = 18 slots. Adding a column to any
			// TABLE_COLUMNS array grows this automatically.
			int size = TABLE_COLUMNS_GASOLINERA.length + TABLE_COLUMNS_FAVORITO.length + TABLE_COLUMNS_LOGO.length;
			String[] projection = new String[size];   

			// Shared write position across the three loops, so each loop continues where the
			// previous one stopped: favorito starts at 12 and logo at 15.
			int index = 0;
			for (int i = 0; i < TABLE_COLUMNS_GASOLINERA.length; i++) {
				projection[index++] = addPrefix(GasolineraContract.PATH_GASOLINERA, TABLE_COLUMNS_GASOLINERA[i]) + 
						" AS " + addAliasPrefix(GasolineraContract.PATH_GASOLINERA, TABLE_COLUMNS_GASOLINERA[i]);
			}

			for (int i = 0; i < TABLE_COLUMNS_FAVORITO.length; i++) {
				projection[index++] = addPrefix(GasolineraContract.PATH_FAVORITO, TABLE_COLUMNS_FAVORITO[i]) + 
						" AS " + addAliasPrefix(GasolineraContract.PATH_FAVORITO, TABLE_COLUMNS_FAVORITO[i]); 
			}

			for (int i = 0; i < TABLE_COLUMNS_LOGO.length; i++) {
				projection[index++] = addPrefix(GasolineraContract.PATH_LOGO, TABLE_COLUMNS_LOGO[i]) + 
						" AS " + addAliasPrefix(GasolineraContract.PATH_LOGO, TABLE_COLUMNS_LOGO[i]); 
			}
			
			return projection;
		}

	}

	/**
	 * Prices per station and fuel: each row links a station numero to one of the fuel codes below
	 * and a price.
	 */
	public static final class PrecioEntry implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, GasolineraContract.PATH_PRECIO);

		public static final String CONTENT_LIST_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_PRECIO;

		public static final String CONTENT_ITEM_TYPE =
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_PRECIO;

		/**
		 * Fuel codes 1 to 16, stored in the INTEGER tipo column; Preferencias uses GASOLINA_95 as
		 * the default fuel.
		 */
		public final static int GASOLINA_95 = 1;
		public final static int GASOLINA_95_E5 = 2;
		public final static int GASOLINA_95_E10 = 3;
		public final static int GASOLINA_95_E5_PREMIUM = 4;
		public final static int GASOLINA_98 = 5;
		public final static int GASOLINA_98_E5 = 6;
		public final static int GASOLINA_98_E10 = 7;
		public final static int DIESEL = 8;
		public final static int DIESEL_PREMIUM = 9;
		public final static int GASOLEO_B = 10;
		public final static int BIODIESEL = 11;
		public final static int BIOETANOL = 12;
		public final static int GNL = 13;
		public final static int GNC = 14;
		public final static int GLP = 15;
		public final static int HIDROGENO = 16;

		public static final String TABLE_PRECIOS = "precio";

		public static final String _ID = BaseColumns._ID;
		public static final String COLUMN_NUMERO  = "numero"; 
		public static final String COLUMN_TIPO  = "tipo"; 
		public static final String COLUMN_PRECIO  = "precio"; 

		/**
		 * Single-table versions of the join helpers. For example, addPrefix(COLUMN_PRECIO) gives
		 * precio.precio and addAliasPrefix(COLUMN_PRECIO) gives precio_precio.
		 */
		public static String addPrefix(String column) {
			return TABLE_PRECIOS + "." + column;
		}

		public static String addAliasPrefix(String column) {
			return TABLE_PRECIOS + PrecioEntry.ALIAS_JOINER + column;
		}

		public static final String ALIAS_JOINER = "_";

		/**
		 * Lists _id, numero, tipo and precio, in the order the table is created.
		 */
		public static final String[] TABLE_COLUMNS = { _ID, 
				COLUMN_NUMERO, 
				COLUMN_TIPO,
				COLUMN_PRECIO };

	}

	/**
	 * Logo rows are matched to stations by nombre in the join, not by numero.
	 */
	public static final class LogoEntry implements BaseColumns {

		public static final Uri CONTENT_URI =  Uri.withAppendedPath(BASE_CONTENT_URI, GasolineraContract.PATH_LOGO);

		public static final String CONTENT_LIST_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_LOGO;

		public static final String CONTENT_ITEM_TYPE =
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_LOGO;

		public static final String TABLE_LOGO = "logo";

		public static final String _ID = BaseColumns._ID;
		public static final String COLUMN_NOMBRE  = "nombre"; 
		public static final String COLUMN_LOGO  = "logo"; 

	}

	/**
	 * A favorite points at a station through numero, which the join compares with
	 * gasolinera.numero; alias is stored alongside it.
	 */
	public static final class FavoritoEntry implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, GasolineraContract.PATH_FAVORITO);

		public static final String CONTENT_LIST_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_FAVORITO;

		public static final String CONTENT_ITEM_TYPE =
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_FAVORITO;

		public static final String TABLE_FAVORITO = "favorito";

		public static final String _ID = BaseColumns._ID;
		public static final String COLUMN_NUMERO  = "numero"; 
		public static final String COLUMN_ALIAS  = "alias"; 

	}

	/**
	 * numero is the value that favorito and precio rows refer to; _id is only the local row id
	 * used in item URIs.
	 */
	public static final class GasolineraEntry implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, GasolineraContract.PATH_GASOLINERA);

		public static final String CONTENT_LIST_TYPE =
				ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_GASOLINERA;

		public static final String CONTENT_ITEM_TYPE =
				ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + GasolineraContract.CONTENT_AUTHORITY +
				"/" + GasolineraContract.PATH_GASOLINERA;

		public static final String TABLE_GASOLINERA = "gasolinera";

		public static final String _ID = BaseColumns._ID;
		public static final String COLUMN_NUMERO  = "numero"; 
		public static final String COLUMN_NOMBRE  = "nombre"; 
		public static final String COLUMN_DIRECCION = "direccion";
		public static final String COLUMN_MARGEN = "margen";
		public static final String COLUMN_MUNICIPIO = "municipio";
		public static final String COLUMN_PROVINCIA = "provincia";
		/**
		 * Stored as REAL; the SQL column names (coord_lon, coord_lat) differ from the constant
		 * names.
		 */
		public static final String COLUMN_LONGITUD = "coord_lon"; 
		public static final String COLUMN_LATITUD = "coord_lat";
		public static final String COLUMN_HORARIO = "horario";
		public static final String COLUMN_TIPO_VENTA = "tipo_venta";
		public static final String COLUMN_FECHA_PRECIO = "fecha_precio";

	}

}
