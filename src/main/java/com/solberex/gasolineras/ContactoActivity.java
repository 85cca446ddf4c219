/*
 * Builds the contact screen: a toolbar with an up arrow and the contact title, and a version line
 * filled from the app name and BuildConfig.VERSION_NAME. Tapping the up arrow acts like back.
 */
package com.solberex.gasolineras;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Pantalla de contacto: cómo hacernos llegar dudas y sugerencias, con el nombre y la versión de
 * la app.
 */
public class ContactoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacto);

        Toolbar appbar = findViewById(R.id.contacto_appbar);
        // The getSupportActionBar() calls below act on this toolbar, so it has to be installed
        // first.
        setSupportActionBar(appbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contacto);

        TextView tvVersion = findViewById(R.id.contacto_version);
        // The contacto_version format string takes two arguments: first the app name, then the
        // version name.
        tvVersion.setText(getString(R.string.contacto_version, getString(R.string.app_name), BuildConfig.VERSION_NAME));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
