package com.solberex.gasolineras.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.solberex.gasolineras.data.GasolineraContract.FavoritoEntry;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraEntry;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraFavLogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.LogoEntry;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;

/**
 * ContentProvider over gasolinera.db. Each request is routed by its UriMatcher code.
 */
public class GasolineraProvider extends ContentProvider {

	public static final String LOG_TAG = "GasolineraProvider";

	private GasolineraDbHelper mDbHelper;

	/**
	 * The hundreds digit picks the table. +1 is the "/#" form, which addresses one row by _id.
	 */
	private static final int GASOLINERA = 100;
	private static final int GASOLINERA_ID = 101;
	private static final int FAVORITO = 200;
	private static final int FAVORITO_ID = 201;
	private static final int LOGO = 300;
	private static final int LOGO_ID = 301;
	private static final int PRECIO = 400;
	private static final int PRECIO_ID = 401;
	private static final int GASOLINERA_FAV_LOGO = 500;
	private static final int GASOLINERA_FAV_LOGO_ID = 501;

	/**
	 * Unregistered URIs match NO_MATCH (-1) and reach each method's default branch.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_GASOLINERA, 
				GASOLINERA);

		// "#" matches digits only, so "gasolinera/abc" is not matched.
		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_GASOLINERA + "/#", 
				GASOLINERA_ID);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_FAVORITO, 
				FAVORITO);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_FAVORITO + "/#", 
				FAVORITO_ID);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_LOGO, 
				LOGO);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_LOGO + "/#", 
				LOGO_ID);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_PRECIO, 
				PRECIO);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY,
				GasolineraContract.PATH_PRECIO + "/#",
				PRECIO_ID);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY, 
				GasolineraContract.PATH_GASOLINERA_FAVORITO_LOGO, 
				GASOLINERA_FAV_LOGO);

		sUriMatcher.addURI(GasolineraContract.CONTENT_AUTHORITY,
				GasolineraContract.PATH_GASOLINERA_FAVORITO_LOGO + "/#",
				GASOLINERA_FAV_LOGO_ID);
	}

	@Override
	public boolean onCreate() {
		// Constructing the helper does not open the database. That happens on the first
		// getReadableDatabase or getWritableDatabase call.
		mDbHelper = new GasolineraDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor cursor;

		// List and id forms go to the same helper, which matches the URI again to decide whether
		// to filter by _id.
		int match = sUriMatcher.match(uri);
		switch(match) {

		case GASOLINERA:
			cursor = queryGasolinera(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case GASOLINERA_ID:
			cursor = queryGasolinera(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case FAVORITO:
			cursor = queryFavorito(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case FAVORITO_ID:
			cursor = queryFavorito(uri, projection, selection, selectionArgs, sortOrder);

			break;


		case LOGO:
			cursor = queryLogo(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case LOGO_ID:
			cursor = queryLogo(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case PRECIO:
			cursor = queryPrecio(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case PRECIO_ID:
			cursor = queryPrecio(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case GASOLINERA_FAV_LOGO:
			cursor = queryGasolineraFavLogo(uri, projection, selection, selectionArgs, sortOrder);

			break;

		case GASOLINERA_FAV_LOGO_ID:
			cursor = queryGasolineraFavLogo(uri, projection, selection, selectionArgs, sortOrder);

			break;

		default:

			throw new IllegalArgumentException("Cannot query unknown URI " + uri);
		}
		
		// Establecer la uri de notificación del cursor
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * LEFT OUTER JOINs keep stations that have no favourite or logo; their favorito_ and logo_
	 * columns come back null. A projection with bare _id, numero or nombre is ambiguous here, so
	 * callers use crearProjectionJoinGasolinera().
	 */
	public Cursor queryGasolineraFavLogo(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		queryBuilder.setTables(GasolineraContract.PATH_GASOLINERA + 
				" LEFT OUTER JOIN " + 
				GasolineraContract.PATH_FAVORITO + " ON (" + 
				GasolineraFavLogoEntry.addPrefix(GasolineraContract.PATH_GASOLINERA, GasolineraEntry.COLUMN_NUMERO) + 
				" = " + 
				GasolineraFavLogoEntry.addPrefix(GasolineraContract.PATH_FAVORITO, FavoritoEntry.COLUMN_NUMERO) + ")" + 
				" LEFT OUTER JOIN " +
				GasolineraContract.PATH_LOGO + " ON (" + 
				GasolineraFavLogoEntry.addPrefix(GasolineraContract.PATH_GASOLINERA, GasolineraEntry.COLUMN_NOMBRE) + 
				" = " + 
				GasolineraFavLogoEntry.addPrefix(GasolineraContract.PATH_LOGO, LogoEntry.COLUMN_NOMBRE) + ")");

		// Para el id que viene en la uri estableceremos gasolinera.[columna]=[valor]
		int match = sUriMatcher.match(uri);
		switch(match) {

		case GASOLINERA_FAV_LOGO_ID:
			// The id is ANDed with the caller's selection. Only digits get here, because "#"
			// matched.
			queryBuilder.appendWhere(GasolineraContract.PATH_GASOLINERA + "." + GasolineraEntry._ID + "=" + uri.getLastPathSegment());
			break;
		}

		return queryBuilder.query(mDbHelper.getReadableDatabase(), projection, selection, selectionArgs,
				null, null, sortOrder);
	}

	/**
	 * The list form passes the caller's selection through. The id form replaces it. The result
	 * stays null for any other code, and query only calls this method with those two.
	 */
	public Cursor queryGasolinera(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase database = mDbHelper.getReadableDatabase();
		Cursor cursor = null;

		int match = sUriMatcher.match(uri);
		switch(match) {

		case GASOLINERA:
			cursor = database.query(GasolineraEntry.TABLE_GASOLINERA, projection, 
					selection, selectionArgs, null, null, sortOrder);

			break;

		case GASOLINERA_ID:
			// The caller's selection and arguments are discarded here, not combined.
			selection = GasolineraEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

			cursor = database.query(GasolineraEntry.TABLE_GASOLINERA, projection, 
					selection, selectionArgs, null, null, sortOrder);
			break;

		}

		return cursor;
	}

	/**
	 * Same pattern as queryGasolinera, for the favorito table.
	 */
	public Cursor queryFavorito(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase database = mDbHelper.getReadableDatabase();

		// Obtendremos un cursor que nos permita recorer los resultados
		Cursor cursor = null;

		// Con el UriMatcher vamos a determinar que estamos solicitando
		int match = sUriMatcher.match(uri);
		switch(match) {

		case FAVORITO:
			cursor = database.query(FavoritoEntry.TABLE_FAVORITO, projection, 
					selection, selectionArgs, null, null, sortOrder);

			break;

		case FAVORITO_ID:
			selection = FavoritoEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

			cursor = database.query(FavoritoEntry.TABLE_FAVORITO, projection, 
					selection, selectionArgs, null, null, sortOrder);
			break;


		}

		return cursor;
	}

	/**
	 * Same pattern as queryGasolinera, for the logo table.
	 */
	public Cursor queryLogo(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {

		SQLiteDatabase database = mDbHelper.getReadableDatabase();

		// Obtendremos un cursor que nos permita recorer los resultados
		Cursor cursor = null;

		// Con el UriMatcher vamos a determinar que estamos solicitando
		int match = sUriMatcher.match(uri);
		switch(match) {

		case LOGO:
			cursor = database.query(LogoEntry.TABLE_LOGO, projection, 
					selection, selectionArgs, null, null, sortOrder);

			break;

		case LOGO_ID:
			selection = LogoEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

			cursor = database.query(LogoEntry.TABLE_LOGO, projection, 
					selection, selectionArgs, null, null, sortOrder);
			break;

		}

		return cursor;
	}

	/**
	 * Same pattern as queryGasolinera, for the precio table.
	 */
	public Cursor queryPrecio(Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {

		// Obtendremos un cursor que nos permita recorer los resultados
		Cursor cursor = null;

		SQLiteDatabase database = mDbHelper.getReadableDatabase();

		// Con el UriMatcher vamos a determinar que estamos solicitando
		int match = sUriMatcher.match(uri);
		switch(match) {

		case PRECIO:
			cursor = database.query(PrecioEntry.TABLE_PRECIOS, projection, 
					selection, selectionArgs, null, null, sortOrder);

			break;

		case PRECIO_ID:
			selection = PrecioEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

			cursor = database.query(PrecioEntry.TABLE_PRECIOS, projection, 
					selection, selectionArgs, null, null, sortOrder);
			break;

		}

		return cursor;
	}


	/**
	 * Only the list URIs of gasolinera, favorito and logo accept inserts. Id URIs, precio and the
	 * join throw.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		final int match = sUriMatcher.match(uri);

		switch (match) {
		case GASOLINERA:
			return insertGasolinera(uri, contentValues);

		case FAVORITO:
			return insertFavorito(uri, contentValues);

		case LOGO:
			return insertLogo(uri, contentValues);

		default:
			throw new IllegalArgumentException("Insertion is not supported for " + uri);
		}
	}

	/**
	 * A missing nombre key also fails, because getAsString returns null for it. On a database
	 * failure this logs, returns null and sends no notification.
	 */
	private Uri insertGasolinera(Uri uri, ContentValues values) {

		// Check that the name is not null
		String name = values.getAsString(GasolineraEntry.COLUMN_NOMBRE);
		if (name == null) {
			throw new IllegalArgumentException("La gasolinera requiere un nombre");
		}

		// Get writeable database
		SQLiteDatabase database = mDbHelper.getWritableDatabase();

		// SQLiteDatabase.insert reports failure as -1 instead of throwing.
		long id = database.insert(GasolineraContract.GasolineraEntry.TABLE_GASOLINERA, null, values);

		// Notify all listeners that the data at the given URI has changed
		if (id != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		if (id == -1) {
			Log.e(LOG_TAG, "Failed to insert row for " + uri);
			return null;
		}

		// Return the new URI with the ID (of the newly inserted row) appended at the end
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Stores the values without any check.
	 */
	private Uri insertFavorito(Uri uri, ContentValues values) {

		// Get writeable database
		SQLiteDatabase database = mDbHelper.getWritableDatabase();

		long id = database.insert(FavoritoEntry.TABLE_FAVORITO, null, values);

		// Notify all listeners that the data at the given URI has changed
		if (id != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		if (id == -1) {
			Log.e(LOG_TAG, "Failed to insert row for " + uri);
			return null;
		}

		// Return the new URI with the ID (of the newly inserted row) appended at the end
		return ContentUris.withAppendedId(uri, id);

	}

	private Uri insertLogo(Uri uri, ContentValues values) {

		// Get writeable database
		SQLiteDatabase database = mDbHelper.getWritableDatabase();

		long id = database.insert(LogoEntry.TABLE_LOGO, null, values);

		// Notify all listeners that the data at the given URI has changed
		if (id != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		if (id == -1) {
			Log.e(LOG_TAG, "Failed to insert row for " + uri);
			return null;
		}

		// Return the new URI with the ID (of the newly inserted row) appended at the end
		return ContentUris.withAppendedId(uri, id);

	}

	/**
	 * Only the gasolinera table can be updated. For the id form, the caller's selection is
	 * replaced by _id=?.
	 */
	@Override
	public int update(Uri uri, ContentValues contentValues, String selection,
			String[] selectionArgs) {

		final int match = sUriMatcher.match(uri);

		switch (match) {
		case GASOLINERA:
			return updateGasolinera(uri, contentValues, selection, selectionArgs);

		case GASOLINERA_ID:
			selection = GasolineraEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };

			return updateGasolinera(uri, contentValues, selection, selectionArgs);

		default:
			throw new IllegalArgumentException("Update is not supported for " + uri);

		}
	}

	/**
	 * nombre is checked only when the key is present, so partial updates may leave it out but
	 * cannot set it to null.
	 */
	private int updateGasolinera(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// Check that the name is not null
		if (values.containsKey(GasolineraEntry.COLUMN_NOMBRE)) {
			String name = values.getAsString(GasolineraEntry.COLUMN_NOMBRE);

			if (name == null) {
				throw new IllegalArgumentException("La gasolinera requiere un nombre");
			}
		}

		// Returns before opening the database, because SQLiteDatabase.update rejects empty values.
		if (values.size() == 0) {
			return 0;
		}

		// Get writeable database
		SQLiteDatabase database = mDbHelper.getWritableDatabase();

		int rowsUpdated = database.update(GasolineraEntry.TABLE_GASOLINERA, values, selection, selectionArgs);

		// Notify all listeners that the data at the given URI has changed
		if (rowsUpdated != 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// Return the number of rows updated
		return rowsUpdated;
	}

	/**
	 * Logo rows cannot be deleted here. A null selection on a list URI deletes every row of that
	 * table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Get writeable database
		SQLiteDatabase database = mDbHelper.getWritableDatabase();

		// Track the number of rows that were deleted
		int rowsDeleted;

		final int match = sUriMatcher.match(uri);
		switch (match) {
		case GASOLINERA:
			// Delete all rows that match the selection and selection args
			rowsDeleted = database.delete(GasolineraEntry.TABLE_GASOLINERA, selection, selectionArgs);
			break;

		case GASOLINERA_ID:
			// Delete a single row given by the ID in the URI
			selection = GasolineraEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
			rowsDeleted = database.delete(GasolineraEntry.TABLE_GASOLINERA, selection, selectionArgs);
			break;

		case FAVORITO:
			// Delete all rows that match the selection and selection args
			rowsDeleted = database.delete(FavoritoEntry.TABLE_FAVORITO, selection, selectionArgs);
			break;

		case FAVORITO_ID:
			// Delete a single row given by the ID in the URI
			selection = FavoritoEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
			rowsDeleted = database.delete(FavoritoEntry.TABLE_FAVORITO, selection, selectionArgs);
			break;

		case PRECIO:
			// Delete all rows that match the selection and selection args
			rowsDeleted = database.delete(PrecioEntry.TABLE_PRECIOS, selection, selectionArgs);
			break;

		case PRECIO_ID:
			// Delete a single row given by the ID in the URI
			selection = PrecioEntry._ID + "=?";
			selectionArgs = new String[] { String.valueOf(ContentUris.parseId(uri)) };
			rowsDeleted = database.delete(PrecioEntry.TABLE_PRECIOS, selection, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Deletion is not supported for " + uri);
		}

		// Notify all listeners that the data at the given URI has changed
		if (rowsDeleted != 0) {
			// Observers of this URI and of its ancestors are notified, but cursors from the
			// gasolinera_fav_logo path are not.
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// Return the number of rows deleted
		return rowsDeleted;
	}

	/**
	 * Unknown URIs throw IllegalStateException here, not IllegalArgumentException as in the other
	 * methods.
	 */
	@Override
	public String getType(Uri uri) {
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case GASOLINERA:
			return GasolineraEntry.CONTENT_LIST_TYPE;
		case GASOLINERA_ID:
			return GasolineraEntry.CONTENT_ITEM_TYPE;
		case FAVORITO:
			return FavoritoEntry.CONTENT_LIST_TYPE;
		case FAVORITO_ID:
			return FavoritoEntry.CONTENT_ITEM_TYPE;
		case LOGO:
			return LogoEntry.CONTENT_LIST_TYPE;
		case LOGO_ID:
			return LogoEntry.CONTENT_ITEM_TYPE;
		case PRECIO:
			return PrecioEntry.CONTENT_LIST_TYPE;
		case PRECIO_ID:
			return PrecioEntry.CONTENT_ITEM_TYPE;
		case GASOLINERA_FAV_LOGO:
			return GasolineraFavLogoEntry.CONTENT_LIST_TYPE;
		case GASOLINERA_FAV_LOGO_ID:
			return GasolineraFavLogoEntry.CONTENT_ITEM_TYPE;
		default:
			throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
		}
	}

}
