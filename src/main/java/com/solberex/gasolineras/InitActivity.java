/*
 * A splash screen that shows a dated loading message and animates the logo while a background task
 * loads or refreshes station and price data, then opens MainActivity. Two flags, datosCargados and
 * animacionRealizada, are set on their own by the animation callbacks and by the task's
 * onPostExecute. avanzarPantalla launches MainActivity only once both flags are true, so whichever
 * side finishes second triggers navigation. Before querying, the task runs a one-time preference
 * migration that also resets the stored load time. It downloads through ApiGasolinera when the
 * station table is missing or empty, or when the last successful load fell on a different calendar
 * day.
 */
package com.solberex.gasolineras;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.snackbar.Snackbar;
import com.solberex.gasolineras.apigas.ApiGasolinera;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraContract.PrecioEntry;
import com.solberex.gasolineras.data.Preferencias;
import com.solberex.gasolineras.dialogo.DialogoMensaje;
import com.solberex.gasolineras.rater.Rater;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class InitActivity extends AppCompatActivity {
    /**
     * Holds this activity itself, used as the Context by the background task and its helpers.
     */
    private Context mContext;
    private ImageView ivLogo;
    /**
     * Set true only after the background load finishes and any error message has been dismissed or
     * shown; one of the two conditions that avanzarPantalla checks.
     */
    private boolean datosCargados;
    /**
     * Set true when the logo animation ends, is cancelled or cannot run, or right away on devices
     * older than Lollipop.
     */
    private boolean animacionRealizada;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        mContext = this;
        datosCargados = false;
        animacionRealizada = false;

        ivLogo = findViewById(R.id.init_logo);
        TextView tvMsg = findViewById(R.id.init_mensaje);

        Date dateHoy = new Date(System.currentTimeMillis());
        Calendar calHoy = new GregorianCalendar();
        calHoy.setTime(dateHoy);

        // Calendar.MONTH is zero-based, so 1 is added (month index 0 is shown as 1), giving a
        // day/month/year string.
        String strMsg = calHoy.get(Calendar.DAY_OF_MONTH) + "/" + (calHoy.get(Calendar.MONTH) + 1) + "/" + calHoy.get(Calendar.YEAR);
        tvMsg.setText(getString(R.string.cargando_precios_internet, strMsg));

        // The animation and the load started below run concurrently, and their completion order
        // does not matter because each sets its own flag.
        mostrarLogo();

        // Runs synchronously on the main thread before the task is started; a repairable Play
        // Services error shows its dialog while loading still proceeds.
        updateAndroidSecurityProvider();

        Rater.inicializarInAppRater(this);

        GetGasolinerasTask tarea = new GetGasolinerasTask();
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // queueing on the default serial executor.
        tarea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void mostrarLogo() {
        // ViewAnimationUtils circular reveal exists only from Lollipop (API 21), so older versions
        // show the logo at once and mark the animation as done.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The reveal needs the logo's measured size, so it waits for a layout pass instead of
            // starting directly in onCreate.
            ivLogo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int leftOld, int topOld, int rightOld, int bottomOld) {
                    // Removing the listener first keeps later layout changes, including those
                    // caused by the size animation's setLayoutParams calls, from restarting the
                    // reveal.
                    view.removeOnLayoutChangeListener(this);

                    // Set loading icon to expand.
                    ivLogo.post(new Runnable() {
                        @Override
                        public void run() {
                            enterReveal(ivLogo);
                        }
                    });
                }
            });
        }else{
            ivLogo.setVisibility(View.VISIBLE);
            animacionRealizada = true;
            // Can launch MainActivity here if the background load has already finished.
            avanzarPantalla();
        }
    }

    private void enterReveal( final View myView) {
        try {
            // The reveal is centred on the bottom-right corner and grows from radius 0 to the
            // view's diagonal, so the whole view is covered; for a 300x400 view the end radius is
            // 500.
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(myView,
                                                            myView.getWidth(),
                                                            myView.getHeight(),
                                                            0,
                                                            (float) Math.sqrt(Math.pow(myView.getMeasuredHeight(), 2) + Math.pow(myView.getMeasuredWidth(), 2)));

            anim.setDuration(1000);

            // The second phase grows the view from its measured height to 1.5 times that, e.g. 400
            // to 600 pixels, and applies the same value to width and height, so the logo ends
            // square.
            ValueAnimator vAnim = ValueAnimator.ofInt(myView.getMeasuredHeight(), (int)(myView.getMeasuredHeight() * 1.5));
            vAnim.setDuration(750);
            vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int val = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = myView.getLayoutParams();
                    layoutParams.height = val;
                    layoutParams.width = val;
                    myView.setLayoutParams(layoutParams);
                }
            });

            AnimatorSet animSet = new AnimatorSet();
            // The reveal (1000 ms) runs first, then the growth (750 ms), about 1.75 s in all
            // before the end callback fires.
            animSet.playSequentially(anim, vAnim);

            myView.setVisibility(View.VISIBLE);
            animSet.start();

            // End and cancel both count as finished, so a cancelled animation cannot block
            // navigation.
            animSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    animacionRealizada = true;
                    avanzarPantalla();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    animacionRealizada = true;
                    avanzarPantalla();
                }
            });
        }catch( Exception e ){
            animacionRealizada = true;
            avanzarPantalla();
        }
    }

    /**
     * Called from the animation path and from onPostExecute; earlier calls do nothing, and the
     * call that sets the last missing flag starts MainActivity.
     */
    private synchronized void avanzarPantalla(){
        if( datosCargados && animacionRealizada ) {
            Intent intent = new Intent(mContext, MainActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Instalamos o actualizamos el proveedor de seguridad mediante Google Play Services
     * si es necesario.
     */
    private void updateAndroidSecurityProvider() {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Error reparable de Google Play Services, se muestra el diálogo de error correspondiente.
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play Services no está disponible, no hay nada que podamos hacer.
        }
    }

    /**
     * Loads station data off the main thread; resultado and inicial are written in doInBackground
     * and read in onPostExecute to decide whether to show an error and which one.
     */
    private class GetGasolinerasTask extends AsyncTask<Void,Void,Void> {
        private boolean inicial;
        private boolean resultado;

        /**
         * Order matters: arranque runs before the query, so its reset of the stored load time is
         * seen by ejecutar in the same run.
         */
        protected Void doInBackground(Void... params) {
            resultado = false;
            inicial = false;

            /** Arranque unico */
            arranque();

            /** Tratamos los precios obteniendolos de la api */
            Cursor cursor = mContext.getContentResolver().query(GasolineraContract.GasolineraEntry.CONTENT_URI,
                                                                null,
                                                                null,
                                                                null,
                                                                null);

            // A null cursor from the provider is handled like an empty table: a full load, marked
            // inicial, so a failure reports the station download error.
            if( cursor == null ){
                inicial = true;
                try {
                    // Exceptions from the API are turned into false, so every failure takes the
                    // same error path in onPostExecute.
                    resultado = ApiGasolinera.getGasolineras(mContext);
                }catch( Exception e ){
                    resultado = false;
                }

                // The load time is stored only on success, so a failed download is retried on the
                // next launch.
                if( resultado ){
                    /** Proceso correcto, guardamos la fecha de la ultima ejecucion */
                    guardarFechaEjec();
                }
            }else if( cursor.getCount() == 0 ) {
                // Sin resultados, carga completa
                cursor.close();

                // An empty table means nothing has been stored yet, so this is also treated as an
                // initial load.
                inicial = true;

                try {
                    resultado = ApiGasolinera.getGasolineras(mContext);
                }catch( Exception e ){
                    resultado = false;
                }

                if( resultado ){
                    /** Proceso correcto, guardamos la fecha de la ultima ejecucion */
                    guardarFechaEjec();
                }
            }else if( ejecutar() ) {
                // Actualización
                inicial = false;

                // Rows exist but the last successful load was on another day, so this is a
                // refresh, and a failure reports the price download error instead.
                try {
                    resultado = ApiGasolinera.getGasolineras(mContext);
                }catch( Exception e ){
                    resultado = false;
                }

                if( resultado ){
                    guardarFechaEjec();
                }
            }else{
                // En último caso no ocurre nada, dejamos pasar
                resultado = true;
            }

            // The empty-table branch closes the cursor early; isClosed avoids closing it twice,
            // and the null check covers a missing cursor.
            if( cursor != null && !cursor.isClosed() ){
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread; on success navigation is tried at once, otherwise a message
            // is shown first.
            if ( !resultado ) {
                String msg;
                if( inicial ) {
                    msg = getString(R.string.error_descarga_gasolineras);
                }else{
                    msg = getString(R.string.error_descarga_precios);
                }

                // fault drives a fallback chain: custom dialog, then Snackbar, then Toast, then
                // silent continuation, where each stage runs only if the one before it threw.
                boolean fault = false;
                try {
                    DialogoMensaje dialogoMensaje = new DialogoMensaje(mContext);
                    dialogoMensaje.setDatos(msg, getString(R.string.aceptar));
                    // datosCargados is set only on dismissal, so the user sees the error before
                    // MainActivity opens.
                    dialogoMensaje.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            datosCargados = true;
                            avanzarPantalla();
                        }
                    });
                    dialogoMensaje.show();
                }catch( Exception e ){
                    fault = true;
                }

                if( fault ) {
                    try {
                        // Anchored to the activity's content view; the callback below advances
                        // once the Snackbar is dismissed for any reason.
                        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
                        snackbar.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snack, int event) {
                                datosCargados = true;
                                avanzarPantalla();
                            }

                            @Override
                            public void onShown(Snackbar snack) {
                            }
                        });
                        snackbar.show();
                        // Cleared so the Toast stage below is skipped once the Snackbar has been
                        // shown.
                        fault = false;
                    } catch (Exception e) {
                        fault = true;
                    }
                }

                // Last resort: whether or not the Toast can be shown, loading is marked done so
                // the splash screen can still advance.
                if( fault ) {
                    try {
                        // No dismissal callback is attached to the Toast, so the flag is set right
                        // after showing it.
                        Toast.makeText(InitActivity.this, msg, Toast.LENGTH_SHORT).show();
                        datosCargados = true;
                        avanzarPantalla();
                    } catch (Exception e) {
                        // No puede mostrarse ningún mensaje
                        datosCargados = true;
                        avanzarPantalla();
                    }
                }
            }else{
                datosCargados = true;
                avanzarPantalla();
            }
        }

        /**
         * A one-time migration keyed on the stored start value: any value other than 2, including
         * the default 0 on a fresh install, runs it, and storing 2 at the end keeps it from
         * running again.
         */
        private void arranque(){
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            int arranque = sharedPref.getInt(getString(R.string.pref_arranque_key), 0);
            if (arranque != 2) {
                // Reiniciamos la fecha de carga para forzar la descarga de precios
                // y actualizamos el tipo de combustible seleccionado al nuevo formato
                SharedPreferences.Editor sharedPrefEd = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // A load time of zero makes ejecutar see a year different from today, which forces
                // a download on this run even when the table already has rows.
                sharedPrefEd.putLong(getString(R.string.pref_fecha_carga_key), 0);
                sharedPrefEd.apply();

                // Old integer fuel codes 2 to 10 are rewritten to the PrecioEntry constants; any
                // other code, such as 1, is left as stored.
                switch( Preferencias.getTipoCombustible(mContext) ){
                    case 2:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.GASOLINA_98);
                        break;
                    case 3:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.DIESEL);
                        break;
                    case 4:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.DIESEL_PREMIUM);
                        break;
                    case 5:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.GASOLEO_B);
                        break;
                    case 6:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.BIODIESEL);
                        break;
                    case 7:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.BIOETANOL);
                        break;
                    case 8:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.GNL);
                        break;
                    case 9:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.GNC);
                        break;
                    case 10:
                        Preferencias.setTipoCombustible(mContext, PrecioEntry.GLP);
                        break;
                    default:
                        break;
                }

                // Written after the fuel type update, so if the process stops before this point
                // the migration runs again on the next start.
                sharedPrefEd = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                sharedPrefEd.putInt(getString(R.string.pref_arranque_key), 2);
                sharedPrefEd.apply();
            }
        }

        /**
         * Stores the current time in milliseconds as the last successful load, which ejecutar
         * reads back.
         */
        private void guardarFechaEjec(){
            Date dateHoy = new Date( System.currentTimeMillis());

            SharedPreferences.Editor sharedPrefEd = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            sharedPrefEd.putLong(getString(R.string.pref_fecha_carga_key),dateHoy.getTime());
            sharedPrefEd.apply();
        }

        /**
         * Returns true when the stored load time and the current time fall on different calendar
         * days in the default time zone; a stored 0 lies decades back, so the year differs and it
         * returns true.
         */
        private boolean ejecutar(){
            Date dateHoy = new Date(System.currentTimeMillis());

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            long milisUltimaEjec = sharedPref.getLong(getString(R.string.pref_fecha_carga_key), 0);
            Date dateUltimaEjec = new Date(milisUltimaEjec);

            Calendar calHoy = new GregorianCalendar();
            calHoy.setTime(dateHoy);

            Calendar calUltimaEjec = new GregorianCalendar();
            calHoy.setTime(dateUltimaEjec);

            // Checked from the largest field to the smallest, because the same day of month in
            // another month or year must also count as a different day.
            if( calHoy.get(Calendar.YEAR) != calUltimaEjec.get(Calendar.YEAR) ){
                return true;
            }

            if( calHoy.get(Calendar.MONTH) != calUltimaEjec.get(Calendar.MONTH) ){
                return true;
            }

            if( calHoy.get(Calendar.DAY_OF_MONTH) != calUltimaEjec.get(Calendar.DAY_OF_MONTH) ){
                return true;
            }

            return false;
        }
    }
}
