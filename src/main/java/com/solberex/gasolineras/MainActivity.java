/*
 * Runs the app's main screen, with a side drawer that switches between a list of screens and a
 * fuel-type list and shows the chosen screen's fragment in the content frame. onCreate sets up the
 * toolbar, drawer and header selector, then inicio checks Favoritos and loads it. Once the appbar
 * menu exists, onCreateOptionsMenu loads the checked screen again so the sort, map and filter
 * actions can be shown or hidden. Picking a screen swaps the fragment; picking a fuel stores it in
 * Preferencias and tells the visible fragment to refresh. itemMenu and itemSubMenu remember the
 * checked item of each drawer menu, because every toggle clears and re-inflates the drawer.
 */
package com.solberex.gasolineras;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.dialogo.DialogoLista;
import com.solberex.gasolineras.rater.Rater;
import com.solberex.gasolineras.utils.DatosUtils;

import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;

/**
 * Activity that owns the drawer, the appbar actions and the fragment shown in the content frame.
 */
public class MainActivity extends AppCompatActivity {

    //============================== ATRIBUTOS ====================================================

    private static final String LIFECYCLE_CALLBACKS_KEY = "lc_callback";

    /**
     * Toolbar used as the action bar; its subtitle shows the current fuel name on fuel-aware
     * screens.
     */
    private Toolbar appbar;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    /**
     * Header row that toggles the drawer between the screens menu and the fuel menu, with its
     * label and arrow image.
     */
    private LinearLayout llSelector; private TextView llSelectorTexto; private ImageView llSelectorImagen;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why mostrarMenu and setIconoFiltro check
     * it before touching any action.
     */
    private Menu menu;

    /**
     * submenu is true while the drawer shows the fuel list. itemMenu and itemSubMenu hold the
     * checked id of each list, since cargarSubmenu rebuilds the menu and the check would otherwise
     * be lost.
     */
    private boolean submenu; private int itemMenu, itemSubMenu;
    /**
     * White-tinted arrows for the selector: dUp while the fuel list is open, dDown while the
     * screens list is shown.
     */
    private Drawable dUp, dDown;

    /**
     * Passed to cargarPantallaSelec as ignorarSensor, so a recreated activity reloads its screen
     * without locking orientation.
     */
    private boolean actividadIniciada = false;

    //============================== MÉTODOS ======================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // appbar.
        appbar = findViewById(R.id.main_appbar); setSupportActionBar(appbar); getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_nav); getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // drawerlayout + navview.
        drawerLayout = findViewById(R.id.main_drawer_layout);
        // Drawer item clicks are not forced, so tapping the item that is already current only
        // closes the drawer or folds the fuel list.
        navView = findViewById(R.id.main_navview); llSelector = navView.getHeaderView(0).findViewById(R.id.navheader_selector); llSelectorTexto = navView.getHeaderView(0).findViewById(R.id.navheader_selector_texto); llSelectorImagen = navView.getHeaderView(0).findViewById(R.id.navheader_selector_imagen); navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() { @Override public boolean onNavigationItemSelected(MenuItem menuItem) { cargarPantallaMenu(menuItem, false, false);  return true; }});

        // imagenes.
        cargarImagenes();

        // submenu.
        cargarSubmenu(false); llSelector.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { cargarSubmenu(!(submenu)); }});
        // Closing the drawer always puts the screens menu back, so the next opening never starts
        // on the fuel list.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() { @Override public void onDrawerClosed(View dw) { cargarSubmenu(false); } @Override public void onDrawerOpened(View dw) { } @Override public void onDrawerSlide(View dw, float s) { } @Override public void onDrawerStateChanged(int s) { }});

        // estado inicial.
        if(savedInstanceState != null && savedInstanceState.containsKey(LIFECYCLE_CALLBACKS_KEY)) actividadIniciada = true; inicio();

        // app rater.
        Rater.app_launched_InAppRater(this);
    }

    /**
     * The saved flag is the only thing that makes actividadIniciada true. After a recreation,
     * inicio then reloads the screen without locking orientation, so a rotation the map allowed is
     * not undone.
     */
    @Override protected void onSaveInstanceState(Bundle outState) { super.onSaveInstanceState(outState); outState.putBoolean(LIFECYCLE_CALLBACKS_KEY, true); }

    /**
     * Must run before the first cargarSubmenu call in onCreate, which sets one of these arrows as
     * the selector background.
     */
    private void cargarImagenes(){

        // imagenes de la flecha del desplegable del menú.
        Drawable ddu = AppCompatResources.getDrawable(this, R.drawable.ic_dropdown_up); dUp = DrawableCompat.wrap(ddu); DrawableCompat.setTint(dUp, Color.WHITE);
        Drawable ddd = AppCompatResources.getDrawable(this, R.drawable.ic_dropdown_down); dDown = DrawableCompat.wrap(ddd); DrawableCompat.setTint(dDown, Color.WHITE);

    }

    /**
     * Checks Favoritos and force-loads it. Because menu is still null here, the actions keep their
     * default visibility until onCreateOptionsMenu repeats the load. It then shows the stored fuel
     * in the selector label and works out which fuel item to check.
     */
    private void inicio(){

        // menú.
        itemMenu = R.id.menu_favoritos; navView.setCheckedItem(R.id.menu_favoritos); cargarPantallaSelec(true, actividadIniciada);

        // submenu.
        llSelectorTexto.setText(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)));
        // Several stored codes share one submenu item: 1 to 4 check G95, and 5 to 7 check G98. A
        // code with no case leaves itemSubMenu as it was, which is 0 on a fresh activity.
        switch(Preferencias.getTipoCombustible(this)){
            case PrecioEntry.GASOLINA_95: case PrecioEntry.GASOLINA_95_E5: case PrecioEntry.GASOLINA_95_E10: case PrecioEntry.GASOLINA_95_E5_PREMIUM: itemSubMenu = R.id.menu_g95; break;
            case PrecioEntry.GASOLINA_98: case PrecioEntry.GASOLINA_98_E5: case PrecioEntry.GASOLINA_98_E10: itemSubMenu = R.id.menu_g98; break;
            case PrecioEntry.DIESEL: itemSubMenu = R.id.menu_diesel; break;
            case PrecioEntry.DIESEL_PREMIUM: itemSubMenu = R.id.menu_diesel_premium; break;
            case PrecioEntry.GASOLEO_B: itemSubMenu = R.id.menu_gasoleo_b; break;
            case PrecioEntry.BIODIESEL: itemSubMenu = R.id.menu_biodiesel; break;
            case PrecioEntry.BIOETANOL: itemSubMenu = R.id.menu_bioetanol; break;
            case PrecioEntry.GNL: itemSubMenu = R.id.menu_gnl; break;
            case PrecioEntry.GNC: itemSubMenu = R.id.menu_gnc; break;
            case PrecioEntry.GLP: itemSubMenu = R.id.menu_glp; break;
            case PrecioEntry.HIDROGENO: itemSubMenu = R.id.menu_hidrogeno; break;
        }

    }

    /**
     * Clears the drawer menu before inflating the other resource, so items from the two lists
     * never pile up. It then swaps the arrow and re-checks the id remembered for that list.
     */
    private void cargarSubmenu(boolean s){
        submenu = s; if(s){ navView.getMenu().clear(); navView.inflateMenu(R.menu.submenu_gasolina_main_navview); llSelectorImagen.setBackground(dUp); navView.setCheckedItem(itemSubMenu); } else{ navView.getMenu().clear(); navView.inflateMenu(R.menu.menu_main_navview); llSelectorImagen.setBackground(dDown); navView.setCheckedItem(itemMenu); }
    }

    /**
     * Inflates the actions, tints their icons white, keeps the menu and force-loads the checked
     * screen again so mostrarMenu can now set the actions. The one-time help sets its flag before
     * it shows anything, so it appears at most once. It is posted 50 ms later so the toolbar child
     * it points at exists, and any failure to show it is swallowed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        // inflar menú menu_main_appbar.
        getMenuInflater().inflate(R.menu.menu_main_appbar, menu);

        // obtener elementos del menú y colorearles.
        Drawable d;
        // Each icon is wrapped before tinting, so the tint applies to the wrapped drawable that
        // the action then uses.
        d = AppCompatResources.getDrawable(this, R.drawable.ic_menu_sort); d = DrawableCompat.wrap(d); DrawableCompat.setTint(d, Color.WHITE); menu.findItem(R.id.action_ordenar).setIcon(d);
        d = AppCompatResources.getDrawable(this, R.drawable.ic_menu_mapa); d = DrawableCompat.wrap(d); DrawableCompat.setTint(d, Color.WHITE); menu.findItem(R.id.action_mapa).setIcon(d);

        // guardar referencia al menú.
        this.menu = menu;

        // cargar la vista inicial.
        cargarPantallaSelec(true, actividadIniciada);

        // ayuda inicial.
        if(!PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getBoolean(getString(R.string.pref_ayuda_ini_key), false)) { SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit(); e.putBoolean(getString(R.string.pref_ayuda_ini_key), true); e.apply(); (new Handler()).postDelayed(new Runnable() { @Override public void run() { try { FancyShowCaseView fsc = new FancyShowCaseView.Builder(MainActivity.this).focusOn(appbar.getChildAt(1)).title(getResources().getString(R.string.ayuda_inicial)).titleStyle(R.style.AyudaTitleStyle, Gravity.TOP | Gravity.CENTER_HORIZONTAL).build(); fsc.show(); } catch (Exception e) { }  }}, 50); }

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){

            // abrir cajón de menú.
            case android.R.id.home:
                // The home button shows the menu icon set in onCreate and opens the drawer from
                // the start edge.
                drawerLayout.openDrawer(GravityCompat.START);
                return true;

            // mapa.
            case R.id.action_mapa: {
                // Only Favoritos and Cerca respond to the map action; on any other screen, or with
                // no visible fragment, the tap does nothing.
                final Fragment ff = this.getVisibleFragment(); if(ff != null){ if(ff instanceof FavoritosFragment){ ((FavoritosFragment)ff).mostrarMapa(); } else if(ff instanceof CercaFragment){ ((CercaFragment)ff).mostrarMapa(); } }
                return true;
            }

            // filtro.
            case R.id.action_filtro:{
                final Fragment ff = this.getVisibleFragment();
                // Starts at 0 unless the map is visible, so the dialog then preselects whatever
                // option 0 means to DialogoLista.
                int filtroActual = 0;
                if(ff != null && ff instanceof MapaFragment) { filtroActual = ((MapaFragment)ff).getCriterioFiltro(); }
                final DialogoLista dialogoLista = new DialogoLista(this);
                dialogoLista.setTitleText(getString(R.string.filtro_titulo));
                dialogoLista.setConfirmText(getString(R.string.aceptar));
                dialogoLista.setCancelText(getString(R.string.cancelar));
                dialogoLista.setOpciones(R.menu.menu_filtro_popup, filtroActual);
                dialogoLista.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) {
                    // Changes apply only when the dialog reports action 1; any other way of
                    // closing it leaves the filter as it was.
                    if(dialogoLista.getAccion() == 1) {
                        final int op = dialogoLista.getOption();
                        // The map gets the raw option id, while only the two known options below
                        // are also saved to Preferencias.
                        if(ff != null && ff instanceof MapaFragment) { ((MapaFragment)ff).setCriterioFiltro(op); };
                        switch (op) {
                            case R.id.action_mapa_filtro_combustible: Preferencias.setTipoFiltro(MainActivity.this, Preferencias.FILTRO_COMBUSTIBLE); break;
                            case R.id.action_mapa_filtro_todas: Preferencias.setTipoFiltro(MainActivity.this, Preferencias.FILTRO_TODAS); break;
                        }
                        // Runs for any confirmed option; an id other than the two known ones gets
                        // the plain filter icon.
                        setIconoFiltro(op);
                    }
                }});
                dialogoLista.show();
                return true;
            }

            // ordenar.
            case R.id.action_ordenar:{
                // Favoritos and Cerca each get the same sort dialog, preselected with their
                // current order. On confirmation (action 1) the chosen option id goes back through
                // setOrden; other screens ignore the action.
                final Fragment ff = this.getVisibleFragment(); if(ff != null){ if(ff instanceof FavoritosFragment){ final FavoritosFragment act = ((FavoritosFragment)ff); final DialogoLista dialogoLista = new DialogoLista(this); dialogoLista.setTitleText(getString(R.string.orden_titulo)); dialogoLista.setConfirmText(getString(R.string.aceptar)); dialogoLista.setCancelText(getString(R.string.cancelar)); dialogoLista.setOpciones(R.menu.menu_orden_popup, act.getOrden()); dialogoLista.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { if(dialogoLista.getAccion() == 1) { act.setOrden(dialogoLista.getOption()); } }}); dialogoLista.show(); } else if(ff instanceof CercaFragment){ final CercaFragment act = ((CercaFragment)ff); final DialogoLista dialogoLista = new DialogoLista(this); dialogoLista.setTitleText(getString(R.string.orden_titulo)); dialogoLista.setConfirmText(getString(R.string.aceptar)); dialogoLista.setCancelText(getString(R.string.cancelar)); dialogoLista.setOpciones(R.menu.menu_orden_popup, act.getOrden()); dialogoLista.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { if(dialogoLista.getAccion() == 1) { act.setOrden(dialogoLista.getOption()); }  }}); dialogoLista.show(); } }
                return true;
            }

        }
        // Ids not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back leaves the activity only from Favoritos or when no fragment is visible. Anywhere else
     * it puts the main menu back in the drawer, checks Favoritos and forces a load of its first
     * item, Favoritos.
     */
    @Override public void onBackPressed() { final Fragment ff = this.getVisibleFragment(); if(ff != null){ if(ff instanceof FavoritosFragment) { super.onBackPressed(); } else { itemMenu = R.id.menu_favoritos; if(submenu) cargarSubmenu(false); navView.setCheckedItem(R.id.menu_favoritos); cargarPantallaMenu(navView.getMenu().getItem(0), true, false); } } else super.onBackPressed(); }

    /**
     * Returns the first fragment the manager reports as visible, or null if none is visible.
     */
    private Fragment getVisibleFragment(){ List<Fragment> fragments = getSupportFragmentManager().getFragments(); for(Fragment f : fragments)  if(f.isVisible()) return f; return null; }

    /**
     * Loads every checked item of the menu now in the drawer. With forzar true the current screen
     * is rebuilt even though it is already selected.
     */
    private void cargarPantallaSelec(final boolean forzar, final boolean ignorarSensor) { final Menu m = navView.getMenu(); for (int i = 0; i < m.size(); i++) { final MenuItem mi = m.getItem(i); if (mi.isChecked()) cargarPantallaMenu(mi, forzar, ignorarSensor); } }

    /**
     * Unless forzar is set, picking the current item closes the drawer or, in the fuel list, folds
     * it and returns. Unless ignorarSensor is set, rotation is locked first; the map case then
     * unlocks it again. After that the item decides between a new fragment, a fuel change, or
     * neither.
     */
    private void cargarPantallaMenu(final MenuItem menuItem, final boolean forzar, final boolean ignorarSensor) {

        // comprobaciones.
        if (!forzar) { if (!submenu) { if (itemMenu == menuItem.getItemId()) { drawerLayout.closeDrawers(); return; } } else { if (itemSubMenu == menuItem.getItemId()) { cargarSubmenu(false); return; } } }

        // desactivar el giro por sensor.
        if(!ignorarSensor) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

        // selección de pantalla.
        Fragment fg = null; boolean cargarFragmento = false; boolean cambiarFragmento = false;
        // Screen items set cargarFragmento, fuel items set cambiarFragmento, and contacto or any
        // other id sets neither, so the drawer just closes.
        switch (menuItem.getItemId()) {

            // menú.
            case R.id.menu_busq_avanzada: { itemMenu = menuItem.getItemId(); appbar.setSubtitle(""); fg = new BusquedaFragment(); cargarFragmento = true; mostrarMenu(false, false, false); break; }
            // Cerca and Favoritos show the fuel subtitle and enable sort and map. Mapa enables
            // only the filter, Búsqueda and Ruta enable no actions.
            case R.id.menu_cerca: { itemMenu = menuItem.getItemId(); appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); fg = new CercaFragment(); cargarFragmento = true; mostrarMenu(true, true, false); break; }
            case R.id.menu_favoritos: { itemMenu = menuItem.getItemId(); appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); fg = new FavoritosFragment(); cargarFragmento = true; mostrarMenu(true, true, false); break; }
            // The one screen that asks for sensor rotation, which replaces the NOSENSOR lock set
            // above.
            case R.id.menu_mapa: { itemMenu = menuItem.getItemId(); appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); fg = new MapaFragment(); cargarFragmento = true; mostrarMenu(false, false, true); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); break; }
            case R.id.menu_ruta: { itemMenu = menuItem.getItemId(); appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); fg = new RutaFragment(); cargarFragmento = true; mostrarMenu(false, false, false); break; }

            // submenú.
            case R.id.menu_g95: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GASOLINA_95); cambiarFragmento = true; break; }
            // Stores code 5, which the startup mapping turns back into this item, as it does 6 and 7.
            case R.id.menu_g98: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GASOLINA_98); cambiarFragmento = true; break; }
            // Each fuel item remembers its id, copies its title to the selector and stores its
            // fuel code. The visible fragment is not replaced here, only refreshed below.
            case R.id.menu_diesel: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.DIESEL); cambiarFragmento = true; break; }
            case R.id.menu_diesel_premium: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.DIESEL_PREMIUM); cambiarFragmento = true; break; }
            case R.id.menu_gasoleo_b: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GASOLEO_B); cambiarFragmento = true; break; }
            case R.id.menu_biodiesel: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.BIODIESEL); cambiarFragmento = true; break; }
            case R.id.menu_bioetanol: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.BIOETANOL); cambiarFragmento = true; break; }
            case R.id.menu_gnl: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GNL); cambiarFragmento = true; break; }
            case R.id.menu_gnc: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GNC); cambiarFragmento = true; break; }
            case R.id.menu_glp: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.GLP); cambiarFragmento = true; break; }
            case R.id.menu_hidrogeno: { itemSubMenu = menuItem.getItemId(); llSelectorTexto.setText(menuItem.getTitle()); Preferencias.setTipoCombustible(this, PrecioEntry.HIDROGENO); cambiarFragmento = true; break; }

            // This is the last case, so it has no break; with both flags false, control reaches
            // the final branch and the drawer closes.
            case R.id.menu_contacto: { startActivity(new Intent(MainActivity.this, ContactoActivity.class)); }

        }

        // cargar fragmento.
        if (cargarFragmento) {

            // commitAllowingStateLoss does not throw if the state has already been saved, as
            // commit would; the change may then be lost on recreation.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fg).commitAllowingStateLoss();
            menuItem.setChecked(true);
            // The action bar title follows the drawer item's title.
            getSupportActionBar().setTitle(menuItem.getTitle());
            drawerLayout.closeDrawers();

        } else if (cambiarFragmento) {

            // A fuel choice always folds the drawer back to the screens menu and re-checks
            // itemMenu.
            cargarSubmenu(false);

            final Fragment ff = this.getVisibleFragment(); if(ff != null){

                // Favoritos, Cerca and Mapa get the new subtitle and reload for the new fuel. Ruta
                // only updates its subtitle, and Búsqueda is left unchanged.
                if(ff instanceof FavoritosFragment){ appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); ((FavoritosFragment)ff).cambiarCombustible(); } else if(ff instanceof CercaFragment){ appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); ((CercaFragment)ff).cambiarCombustible(); } else if(ff instanceof RutaFragment){ appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); } else if(ff instanceof MapaFragment){ appbar.setSubtitle(getString(DatosUtils.getCombustibleNombre(Preferencias.getTipoCombustible(this)))); ((MapaFragment)ff).cambiarCombustible(); }

            }

        } else {

            // Reached for contacto or any unmatched id, so no fragment change happens.
            drawerLayout.closeDrawers();

        }

    }

    /**
     * Does nothing until the appbar menu exists. When the filter is shown, its icon follows the
     * stored filter type; any other stored value leaves the icon unchanged.
     */
    private void mostrarMenu(final boolean ordenar, final boolean mapa, final boolean filtrar){
        if(menu != null) {
            menu.findItem(R.id.action_ordenar).setVisible(ordenar);
            menu.findItem(R.id.action_mapa).setVisible(mapa);
            menu.findItem(R.id.action_filtro).setVisible(filtrar);
            if (filtrar) {
                int ultimoFiltro = Preferencias.getTipoFiltro(this);
                switch (ultimoFiltro){
                    case Preferencias.FILTRO_COMBUSTIBLE: setIconoFiltro(R.id.action_mapa_filtro_combustible); break;
                    case Preferencias.FILTRO_TODAS: setIconoFiltro(R.id.action_mapa_filtro_todas); break;
                }
            }
        }
    }

    /**
     * The fuel-only filter shows the filter-remove icon, while "all" and any other id show the
     * plain filter icon. A null menu skips the update.
     */
    private void setIconoFiltro(int filtro){
        Drawable d;
        if(menu != null) switch (filtro){
            case R.id.action_mapa_filtro_todas: d = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_menu_filtro); d = DrawableCompat.wrap(d); DrawableCompat.setTint(d, Color.WHITE); menu.findItem(R.id.action_filtro).setIcon(d); break;
            case R.id.action_mapa_filtro_combustible: d = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_menu_filtro_quitar); d = DrawableCompat.wrap(d); DrawableCompat.setTint(d, Color.WHITE); menu.findItem(R.id.action_filtro).setIcon(d); break;
            default: d = AppCompatResources.getDrawable(MainActivity.this, R.drawable.ic_menu_filtro); d = DrawableCompat.wrap(d); DrawableCompat.setTint(d, Color.WHITE); menu.findItem(R.id.action_filtro).setIcon(d); break;
        }
    }

    //=============================================================================================

}
