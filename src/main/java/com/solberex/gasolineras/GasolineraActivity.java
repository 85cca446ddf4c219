/*
 * Shows the detail screen of one gas station identified by the content URI in the launching
 * intent. A CursorLoader reads that station together with its favorite and logo data, and
 * onLoadFinished copies the row into the shared Gasolinera object and the views, then starts
 * background tasks for the price list and, when needed, a downloaded logo. The options menu
 * toggles the favorite (asking for an alias first), saves or deletes it through the content
 * resolver, and opens Google Maps navigation. The menu helpers and tasks all read the same
 * Gasolinera object, and onBackPressed returns the alias, logo and favorite flag to the caller.
 */
package com.solberex.gasolineras;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solberex.gasolineras.adapters.PreciosListAdapter;
import com.solberex.gasolineras.apigas.ApiGasolinera;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.dialogo.DialogoInputAlias;
import com.solberex.gasolineras.dialogo.DialogoMensaje;
import com.solberex.gasolineras.pojo.Gasolinera;
import com.solberex.gasolineras.pojo.Precio;
import com.solberex.gasolineras.utils.DatosUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

public class GasolineraActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader id passed to initLoader; it only has to be distinct among this activity's loaders.
     */
    private final static int ID_DETAIL_LOADER = 353;
    /**
     * The station's content URI, taken from the intent data; onCreate throws if it is absent, so
     * it is never null afterwards.
     */
    private Uri mUri;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why ponerFavorito and sePuedeNavegar
     * check it before touching menu items.
     */
    private Menu menu;
    /**
     * White-tinted heart icons built once in cargarIconosMenu and swapped by ponerFavorito
     * according to the favorite flag.
     */
    private Drawable drawableCorazonSelec;
    private Drawable drawableCorazon;
    /**
     * Starts empty in onCreate and is filled in onLoadFinished; the menu actions, ponerFavorito
     * and the background tasks all read their data from it.
     */
    private Gasolinera gasolinera;

    private Toolbar appbar;
    private TextView tvDireccion;
    private TextView tvMargen;
    private TextView tvMunicipio;
    private TextView tvProvincia;
    private TextView tvHorario;
    private TextView tvHorarioAbierto;
    private TextView tvTipoVenta;
    private TextView tvFechaPrecio;

    private LinearLayout llHorarioAbierto;
    private LinearLayout llTipoVenta;

    private ImageView ivLogo;
    private TextView tvTitulo;

    private RecyclerView rvPrecios;
    private ProgressBar pbLoadingIndicator;
    private TextView tvSinDatos;
    private PreciosListAdapter mAdapter;

    private FrameLayout flShadowTop;
    /**
     * True while the first price row is fully visible, so the scroll listener starts or reverses
     * the shadow transition only when this state changes, not on every scroll event.
     */
    private boolean shadowLow;

    private Context mContext;

    /**
     * The RES_ constants are the extra keys of the result intent built in onBackPressed.
     */
    public static final String RES_ALIAS = "ALIAS";
    /**
     * Null until the user toggles the favorite; onBackPressed sends it as it is, so the caller
     * receives null when the alias was never touched.
     */
    private String resultadoAlias;
    public static final String RES_LOGO = "LOGO";
    /**
     * Written by ImagenesTask in the background; it stays null unless a logo download was started.
     */
    private String resultadoLogo;
    public static final String RES_FAVORITO = "FAVORITO";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUri = getIntent().getData();
        // The URI is the only input that says which station to show, so nothing can load without
        // it.
        if (null == mUri) { throw new NullPointerException("URI for DetailActivity cannot be null"); }

        mContext = this;

        setContentView(R.layout.activity_gasolinera);

        appbar = findViewById(R.id.gasolinera_appbar);
        ivLogo = findViewById(R.id.gasolinera_logo);
        tvTitulo = findViewById(R.id.gasolinera_titulo);
        tvDireccion = findViewById(R.id.gasolinera_direccion);
        tvMargen = findViewById(R.id.gasolinera_margen);
        tvMunicipio = findViewById(R.id.gasolinera_muncipio);
        tvProvincia = findViewById(R.id.gasolinera_provincia);
        tvHorario = findViewById(R.id.gasolinera_horario);
        tvHorarioAbierto = findViewById(R.id.gasolinera_horario_abierto);
        llHorarioAbierto = findViewById(R.id.gasolinera_horario_abierto_layout);
        llTipoVenta = findViewById(R.id.gasolinera_tipo_venta_layout);
        tvTipoVenta = findViewById(R.id.gasolinera_tipo_venta);
        tvFechaPrecio = findViewById(R.id.gasolinera_fecha_precio);
        flShadowTop = findViewById(R.id.gasolinera_shadow_top);
        rvPrecios = findViewById(R.id.gasolinera_lista_precios);
        pbLoadingIndicator = findViewById(R.id.gasolinera_pb_loading_indicator);
        tvSinDatos = findViewById(R.id.gasolinera_sin_datos);

        // Empty placeholder, so menu callbacks that run before the loader finishes still have an
        // object to read.
        gasolinera = new Gasolinera();

        // Built before the action bar is set up because onCreateOptionsMenu assigns
        // drawableCorazon to the favorite item.
        cargarIconosMenu();
        setSupportActionBar(appbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        rvPrecios.setLayoutManager(layoutManager);
        rvPrecios.setHasFixedSize(true);
        mAdapter = new PreciosListAdapter(mContext);
        rvPrecios.setAdapter(mAdapter);

        shadowLow = true;
        // The shadow frame's foreground is cast to TransitionDrawable. When the list scrolls away
        // from its first row, the shadow fades in over 200 ms, and it fades back out when row 0 is
        // fully visible again.
        rvPrecios.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    if (shadowLow == false) {
                        TransitionDrawable tsup = (TransitionDrawable) flShadowTop.getForeground();
                        tsup.reverseTransition(200);
                        shadowLow = true;
                    }
                } else {
                    if (shadowLow == true) {
                        TransitionDrawable tsup = (TransitionDrawable) flShadowTop.getForeground();
                        tsup.startTransition(200);
                        shadowLow = false;
                    }
                }
            }
        });

        // The spinner stays up until PreciosTask fills the adapter and calls showData.
        showLoading();
        // Reuses an existing loader with this id if there is one; otherwise onCreateLoader builds
        // it and the result arrives in onLoadFinished.
        getSupportLoaderManager().initLoader(ID_DETAIL_LOADER, null, this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation goes through onBackPressed so the result intent is still set.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_favorito) {
            // The flag is flipped first. Becoming a favorite opens the alias dialog and delays the
            // save until it is dismissed; removing a favorite clears the alias and deletes the row
            // at once.
            gasolinera.setFavorito(!gasolinera.isFavorito());
            if (gasolinera.isFavorito()) {
                // Preguntar por el alias
                final DialogoInputAlias dialogInput = new DialogoInputAlias(this);
                dialogInput.setConfirmText(getString(R.string.aceptar));
                dialogInput.setCancelText(getString(R.string.omitir));
                dialogInput.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Acción 1: el usuario ha confirmado el alias
                        if (dialogInput.getAccion() == 1) {
                            resultadoAlias = dialogInput.getInput();
                            gasolinera.setAlias(resultadoAlias);
                        } else {
                            resultadoAlias = "";
                            gasolinera.setAlias(resultadoAlias);
                        }
                        // Refresh the icon and title first, then FavoritoTask inserts the row with
                        // the station number and alias.
                        ponerFavorito();
                        FavoritoTask favoritoTask = new FavoritoTask();
                        favoritoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                });
                dialogInput.show();
            } else {
                // Dejar el alias vacío
                resultadoAlias = "";
                gasolinera.setAlias(resultadoAlias);
                ponerFavorito();

                // Borrar el favorito de la BBDD
                FavoritoTask favoritoTask = new FavoritoTask();
                favoritoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (id == R.id.action_navegar) {
            try {
                // Builds a turn-by-turn URI from the stored coordinates, for example
                // q=40.4,-3.7&mode=d for driving. Limiting it to the Maps package means that when
                // Maps is not installed resolveActivity returns null and a message dialog is shown
                // instead.
                Uri gmmIntentUri= Uri.parse("google.navigation:q=" + gasolinera.getLatitud() + "," + gasolinera.getLongitud() + "&mode=d");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    DialogoMensaje mensaje = new DialogoMensaje(this);
                    mensaje.setDatos(
                            getString(R.string.error_navegacion),
                            getString(R.string.aceptar));
                    mensaje.show();
                    showData();
                }
            } catch (Exception e) { }
        }

        // Only the home item returns early; the favorite and navigation items also fall through to
        // the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // RESULT_OK is always set, even when nothing changed, so the caller must handle a null
        // alias and a null logo.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RES_ALIAS, resultadoAlias);
        resultIntent.putExtra(RES_LOGO, resultadoLogo);
        resultIntent.putExtra(RES_FAVORITO, gasolinera.isFavorito());
        setResult(RESULT_OK, resultIntent);
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gasolinera_appbar, menu);

        MenuItem itemFavorito = menu.findItem(R.id.action_favorito);
        // Starts with the unselected heart; ponerFavorito below switches it if the data has
        // already loaded.
        itemFavorito.setIcon(drawableCorazon);

        // The navigation icon is wrapped and tinted white each time the menu is inflated.
        Drawable mapaPos = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_menu_navegar));
        DrawableCompat.setTint(mapaPos, Color.WHITE);
        MenuItem itemNavegar = menu.findItem(R.id.action_navegar);
        itemNavegar.setIcon(mapaPos);

        // The menu is stored before calling the helpers because both need it; this covers a loader
        // that finished before the menu existed.
        this.menu = menu;
        sePuedeNavegar();
        ponerFavorito();

        int TIME_DELAY = 50;
        // One-time help overlay. The preference flag is written before the overlay is built, so it
        // is shown at most once even if showing it fails.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_ayuda_gas_key), false)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean(getString(R.string.pref_ayuda_gas_key), true);
            editor.apply();
            // Posting with a 50 ms delay runs the showcase after this method returns, when the
            // navigation item's view can be looked up; any exception from the showcase is
            // swallowed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        new FancyShowCaseView.Builder(GasolineraActivity.this)
                                .focusOn(findViewById(R.id.action_navegar))
                                .title(getResources().getString(R.string.ayuda_gasolinera))
                                .titleStyle(R.style.AyudaTitleStyle, Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                                .build()
                                .show();
                    } catch (Exception e) { }
                }
            }, TIME_DELAY);
        }
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the activity's URI with the join projection from the contract. There is no
        // selection or sort order because the URI itself identifies the station.
        return new CursorLoader(this,
                mUri,
                GasolineraContract.GasolineraFavLogoEntry.crearProjectionJoinGasolinera(),
                null,
                null,
                null);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is used. If the cursor is empty, the views stay as they were, no
        // price task starts and the loading indicator stays visible.
        if (data.moveToNext()) {
            // Columns are looked up by the prefixed names that addAliasPrefix builds from a table
            // alias and a column name, matching the join projection.
            String numero = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "numero")));
            String nombre = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "nombre")));
            String direccion = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "direccion")));
            String margen = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "margen")));
            String municipio = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "municipio")));
            String provincia = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "provincia")));
            String horario = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "horario")));
            String tipoVenta = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "tipo_venta")));
            String fechaPrecio = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "fecha_precio")));
            double latitud = data.getDouble(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "coord_lat")));
            double longitud = data.getDouble(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("gasolinera", "coord_lon")));
            String numeroFavorito = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("favorito", "numero")));
            // The station counts as a favorite only when the joined favorite number is non-null
            // and non-empty.
            boolean esFavorito = (numeroFavorito != null && !numeroFavorito.isEmpty());
            String alias = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("favorito", "alias")));
            String logo = data.getString(data.getColumnIndex(GasolineraContract.GasolineraFavLogoEntry.addAliasPrefix("logo", "logo")));

            gasolinera.setNumero(numero);
            gasolinera.setNombre(nombre);
            gasolinera.setDireccion(direccion);
            gasolinera.setMargen(margen);
            gasolinera.setMunicipio(municipio);
            gasolinera.setProvincia(provincia);
            gasolinera.setFavorito(esFavorito);
            gasolinera.setAlias(alias);
            gasolinera.setLatitud(latitud);
            gasolinera.setLongitud(longitud);

            // The title is the station name here; ponerFavorito below replaces it with the alias
            // when there is one.
            appbar.setTitle(nombre);
            tvTitulo.setText(nombre);
            tvDireccion.setText(direccion);
            tvMunicipio.setText(municipio);
            tvProvincia.setText(provincia);
            tvHorario.setText(horario);
            Calendar calendario = Calendar.getInstance();
            // Uses the device's current day and time; a null result means the schedule has no
            // entry for today, and the open/closed row is then hidden.
            Boolean abierto = verificarHorario(horario, calendario.get(Calendar.DAY_OF_WEEK), calendario.get(Calendar.HOUR_OF_DAY), calendario.get(Calendar.MINUTE));
            if (abierto == null) {
                llHorarioAbierto.setVisibility(View.GONE);
            } else {
                if (abierto) {
                    llHorarioAbierto.setVisibility(View.VISIBLE);
                    tvHorarioAbierto.setText(R.string.abierto);
                    tvHorarioAbierto.setTextColor(getResources().getColor(R.color.colorVerde));
                } else if (!abierto) {
                    llHorarioAbierto.setVisibility(View.VISIBLE);
                    tvHorarioAbierto.setText(R.string.cerrado);
                    tvHorarioAbierto.setTextColor(getResources().getColor(R.color.colorRojo));
                }
            }
            tvFechaPrecio.setText(fechaPrecio);

            // Only "D" and "I" set a margin text; any other value leaves the view unchanged.
            if (margen.equals("D")) { tvMargen.setText(R.string.margen_D); }
            else if (margen.equals("I")) { tvMargen.setText(R.string.margen_I); }
            // "P" hides the sale-type row; any other value shows the members-only label.
            if (tipoVenta.equals("P")) { llTipoVenta.setVisibility(View.GONE); }
            else {
                llTipoVenta.setVisibility(View.VISIBLE);
                tvTipoVenta.setText(R.string.solo_socios);
            }

            // The generic diesel icon is the brand lookup's fallback. Only when no brand matched
            // is the stored base64 logo used; if there is none, the fallback is shown and a
            // download by station number starts in the background.
            int imagen = DatosUtils.getMarcaImagen(nombre);
            if (imagen != R.drawable.ic_combustible_diesel) { ivLogo.setImageResource(imagen); }
            else {
                // A stored logo that fails to decode, or decodes to null, also falls back to the
                // generic icon.
                if (logo == null || logo.isEmpty()) {
                    ivLogo.setImageResource(imagen);
                    ImagenesTask imagenesTask = new ImagenesTask();
                    imagenesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, numero);
                } else {
                    try {
                        Bitmap img = DatosUtils.getBitmapBase64(logo);
                        if (img != null) { ivLogo.setImageBitmap(img); }
                        else { ivLogo.setImageResource(imagen); }
                    } catch (Exception e) {
                        ivLogo.setImageResource(imagen);
                    }
                }
            }
            // Run again now that the coordinates, number and alias are known, then start loading
            // prices for this number.
            sePuedeNavegar();
            ponerFavorito();
            PreciosTask preciosTask = new PreciosTask();
            preciosTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears every text view and empties the adapter.
        appbar.setTitle("");
        tvTitulo.setText("");
        tvDireccion.setText("");
        tvMargen.setText("");
        tvMunicipio.setText("");
        tvProvincia.setText("");
        tvHorario.setText("");
        tvHorarioAbierto.setText("");
        llTipoVenta.setVisibility(View.GONE);
        tvTipoVenta.setText("");
        tvFechaPrecio.setText("");
        mAdapter.setData(null);
    }


    // Oculta el item NAVEGAR del menu si la latitud y longitud de la gasolinera son 0
    private void sePuedeNavegar() {
        // Acts only once a station number is loaded and the menu exists. It can hide the item but
        // never shows it again.
        if (menu != null && gasolinera != null && gasolinera.getNumero() != null && !gasolinera.getNumero().isEmpty()) {
            if (gasolinera.getLongitud() == 0 && gasolinera.getLatitud() == 0) { menu.findItem(R.id.action_navegar).setVisible(false); }
        }
    }


    private void showLoading() {
        rvPrecios.setVisibility(View.INVISIBLE);
        pbLoadingIndicator.setVisibility(View.VISIBLE);
        tvSinDatos.setVisibility(View.INVISIBLE);
    }

    /**
     * An empty adapter shows the no-data text instead of the list.
     */
    private void showData() {
        pbLoadingIndicator.setVisibility(View.INVISIBLE);
        if (mAdapter.getItemCount() == 0) {
            tvSinDatos.setVisibility(View.VISIBLE);
            rvPrecios.setVisibility(View.INVISIBLE);
        } else {
            tvSinDatos.setVisibility(View.INVISIBLE);
            rvPrecios.setVisibility(View.VISIBLE);
        }
    }


    // Comprueba si la gasolinera está abierta según su horario. Retorna true, false o null
    private Boolean verificarHorario(String horario, int dia, int hora, int min) {
        // Only the entry for today, index d - 1, is ever filled.
        String dfsemana[] = new String[7];                      // Array con los días de la semana, consolidado en cada entrada
        int d = dia - 1;
        // Calendar counts Sunday as 1 through Saturday as 7; after this step Monday is 1 and
        // Sunday is 7, matching the L M X J V S D letters below.
        if (d == 0) { d = 7; }                                  // d ajusta el día de la semana a los días usados por el sistema de la gasolinera
        String horarioMayus = horario.toUpperCase();            // Se convierte para asegurar que está en mayúsculas
        String bloques[] = horarioMayus.split(";");             // Array con los bloques horarios de días de la semana, eliminando el ";"
        for (String bloque : bloques) {
            // The limit of 2 splits on the first colon only, so the hours part keeps its own
            // colons; for example "L-V: 07:00-22:00" becomes "L-V" and "07:00-22:00".
            String diasHoras[] = bloque.trim().split(":", 2);
            if (diasHoras.length == 2) {                        // Permitimos solamente las unidades que tienen 2 partes
                // The letters map to 1 through 7, so "L-V" becomes "1-5". Days are single digits,
                // which is what makes the string comparisons below work as numeric ones.
                String dias = diasHoras[0].replace("L", "1").replace("M", "2").replace("X", "3").replace("J", "4").replace("V", "5").replace("S","6").replace("D","7").trim();  // Días
                String dhours = diasHoras[1].trim();            // Horas
                String numdias[] = dias.split("-");             // Array con los días
                if (numdias.length == 1) {                      // Una parte, se trata de rellenar el horario para el día
                    if (numdias[0].equals("" + d)) { dfsemana[d - 1] = dhours; }
                }
                if (numdias.length == 2) {                      // Dos partes, se trata de rellenar el horario para un rango de días
                    // For example, on Wednesday d is 3 and "1" <= "3" <= "5", so today gets
                    // "07:00-22:00". A later block that also covers today overwrites an earlier
                    // one.
                    if (numdias[0].compareTo("" + d) <= 0 && numdias[1].compareTo("" + d) >= 0) { dfsemana[d - 1] = dhours; }
                }
            }
        }
        if (dfsemana[d - 1] == null) { return null; }
        // "24H" means open all day.
        if (dfsemana[d - 1].equals("24H")) { return true; }
        // Zero-padded "HH:MM", so 9:05 becomes "09:05" and compares correctly as a string against
        // the range limits.
        String hactual = String.format("%02d", hora) + ":" + String.format("%02d", min);
        // Ranges are separated by "Y", for example "07:00-13:00 Y 16:00-20:00"; the time is open
        // if it falls inside any of them.
        String franjas[] = dfsemana[d - 1].split("Y");          // Array con las franjas horarias
        for (String franja : franjas) {
            String fh[] = franja.trim().split("-");             // Desdoblamos franja en inicial y final
            if (fh.length == 2) {
                String inicio = fh[0].trim();
                String fin = fh[1].trim();
                // A single-digit hour such as "7:00" is padded to "07:00" so the string comparison
                // is not thrown off.
                if (inicio.length() == 4) { inicio = "0" + inicio; }
                if (fin.length() == 4) { fin = "0" + fin; }
                // A closing time of midnight is treated as 24:00, so 06:00-00:00 still covers
                // 23:30.
                if (fin.equals("00:00")) { fin = "24:00"; }
                if (inicio.equals(fin)) { return true; }        // 10:00 - 10:00 significa 24 horas
                // Both limits are inclusive; with "07:00-22:00", the time "09:05" gives true and
                // "22:01" does not.
                if (inicio.compareTo(hactual) <= 0 && fin.compareTo(hactual) >= 0) { return true; }
            }
        }
        // Reached when no range matches, including when today's text contains no range that can be
        // parsed.
        return false;
    }


    /**
     * Each icon is wrapped so the white tint can be applied through DrawableCompat; both are built
     * once and reused by ponerFavorito.
     */
    private void cargarIconosMenu() {
        drawableCorazonSelec = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_menu_corazon_selec));
        DrawableCompat.setTint(drawableCorazonSelec, Color.WHITE);

        drawableCorazon = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.ic_menu_corazon));
        DrawableCompat.setTint(drawableCorazon, Color.WHITE);
    }


    /**
     * Keeps the heart icon in step with the favorite flag and sets the title to the alias when it
     * is non-empty, otherwise to the station name. It is called after menu creation, after loading
     * and after each toggle.
     */
    private void ponerFavorito() {
        if (menu != null) {
            if (gasolinera.isFavorito()) { menu.findItem(R.id.action_favorito).setIcon(drawableCorazonSelec); }
            else { menu.findItem(R.id.action_favorito).setIcon(drawableCorazon); }
        }
        if (gasolinera.getAlias() != null && !gasolinera.getAlias().isEmpty()) { appbar.setTitle(gasolinera.getAlias()); }
        else { appbar.setTitle(gasolinera.getNombre()); }
    }


    /**
     * Queries the prices for the current station number, all columns, ordered by fuel type
     * ascending. The number is read when the task runs and was set in onLoadFinished before the
     * task started.
     */
    private class PreciosTask extends AsyncTask<Void, Integer, Cursor> {
        @Override
        protected Cursor doInBackground(Void... voids) {
            String numero = gasolinera.getNumero();
            String[] columnas = null;
            String seleccion = "numero = ?";
            String args[] = { numero };
            String orden = "tipo ASC";

            return getContentResolver().query(
                    GasolineraContract.PrecioEntry.CONTENT_URI,
                    columnas,
                    seleccion,
                    args,
                    orden);
        }

        @Override
        protected void onPostExecute(Cursor data) {
            int itipo;
            double precio;

            List<Precio> listaPrecios = new ArrayList<>();
            while (data.moveToNext()) {
                itipo = data.getInt(data.getColumnIndex("tipo"));
                precio = data.getDouble(data.getColumnIndex("precio"));
                listaPrecios.add(new Precio(itipo, precio));
            }
            data.close();

            mAdapter.setData(listaPrecios.toArray(new Precio[listaPrecios.size()]));
            showData();
        }
    }


    /**
     * Takes exactly one parameter, the station number, and stores the downloaded base64 logo in
     * resultadoLogo, which onBackPressed also returns to the caller.
     */
    private class ImagenesTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length != 1) { return false; }
            resultadoLogo = ApiGasolinera.getImagen(mContext, params[0]);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // A null or empty result leaves the generic icon that onLoadFinished already set; a
            // logo that fails to decode also falls back to that icon.
            if (resultadoLogo != null && !resultadoLogo.isEmpty()) {
                try {
                    Bitmap img = DatosUtils.getBitmapBase64(resultadoLogo);
                    if (img != null) { ivLogo.setImageBitmap(img); }
                    else { ivLogo.setImageResource(R.drawable.ic_combustible_diesel); }
                } catch (Exception e) {
                    ivLogo.setImageResource(R.drawable.ic_combustible_diesel);
                }
            }
        }
    }


    /**
     * Reads the favorite flag when it runs. If set, it inserts the station number and alias;
     * otherwise it deletes every favorite row with that number. The return value is always true
     * and nothing is done after it finishes.
     */
    private class FavoritoTask extends AsyncTask<Void, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            if (gasolinera.isFavorito()) {
                // es un favorito, lo inserta
                Uri uri = GasolineraContract.FavoritoEntry.CONTENT_URI;
                ContentValues cv = new ContentValues();
                cv.put("numero", gasolinera.getNumero());
                cv.put("alias", gasolinera.getAlias());
                getContentResolver().insert(uri, cv);
            } else {
                // ya no es un favorito, lo borra
                Uri uri = GasolineraContract.FavoritoEntry.CONTENT_URI;
                String args[] = { gasolinera.getNumero() };
                getContentResolver().delete(uri, "numero = ?", args);
            }
            return true;
        }
    }
}
