/*
 * Feeds GasolineraCursorAdapter cursors from the gasolinera_fav_logo join of the content provider
 * and checks the cards it binds and the click it reports. Before the first query, the rule's data
 * is loaded, one logo is fetched through ApiGasolinera.getImagen and one favourite with an alias
 * is inserted, so the join carries both. Cards are created and bound by hand on a plain
 * FrameLayout parent, without a RecyclerView.
 */
package com.solberex.gasolineras.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.solberex.gasolineras.ConServidor;
import com.solberex.gasolineras.Posicion;
import com.solberex.gasolineras.R;
import com.solberex.gasolineras.apigas.ApiGasolinera;
import com.solberex.gasolineras.data.GasolineraContract;
import com.solberex.gasolineras.data.GasolineraContract.GasolineraFavLogoEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Station cards from a cursor of the join. */
@RunWith(RobolectricTestRunner.class)
public class GasolineraCursorAdapterTest {
    @Rule
    public ConServidor servidor = new ConServidor();

    @Test
    public void tarjetasDeLaUnionYClic() {
        Context ct = RuntimeEnvironment.getApplication();
        servidor.cargarDatos();
        // Fetching the image of 1004 stores its logo, which later gives that card a bitmap.
        ApiGasolinera.getImagen(ct, "1004");
        ContentValues favorito = new ContentValues();
        favorito.put("numero", "1003");
        favorito.put("alias", "Casa");
        ct.getContentResolver().insert(GasolineraContract.FavoritoEntry.CONTENT_URI, favorito);

        long[] clic = new long[2];
        // The listener writes the clicked id and position into an array, because a lambda cannot
        // assign captured locals.
        GasolineraCursorAdapter adapter = new GasolineraCursorAdapter(ct, (id, pos) -> { clic[0] = id; clic[1] = pos; });
        // Ordering by gasolinera._id keeps positions fixed, so position 2 holds 1003 and position
        // 3 holds the row with id 4.
        Cursor primero = ct.getContentResolver().query(GasolineraFavLogoEntry.CONTENT_URI, GasolineraFavLogoEntry.crearProjectionJoinGasolinera(), null, null, "gasolinera._id");
        adapter.swapCursor(primero);
        // All 12 stations are in the join, not only the favourite.
        assertEquals(12, adapter.getItemCount());

        FrameLayout padre = new FrameLayout(ct);
        GasolineraCursorAdapter.GasolineraViewHolder bp = adapter.onCreateViewHolder(padre, 0);
        adapter.onBindViewHolder(bp, 2);
        // The favourite's alias takes the place of the name, while the address stays.
        assertEquals("Casa", ((TextView) bp.itemView.findViewById(R.id.lista_gasolinera_nombre)).getText().toString());
        assertEquals("CALLE DE TOLEDO, 50", ((TextView) bp.itemView.findViewById(R.id.lista_gasolinera_direccion)).getText().toString());
        // A station without a stored logo shows a drawable resource, here the BP one.
        assertEquals(R.drawable.ic_gas_bp, shadowOf(((ImageView) bp.itemView.findViewById(R.id.lista_gasolinera_logo)).getDrawable()).getCreatedFromResId());

        GasolineraCursorAdapter.GasolineraViewHolder estrella = adapter.onCreateViewHolder(padre, 0);
        adapter.onBindViewHolder(estrella, 3);
        assertEquals("GASOLINERA LA ESTRELLA", ((TextView) estrella.itemView.findViewById(R.id.lista_gasolinera_nombre)).getText().toString());
        // The stored logo is shown as a BitmapDrawable.
        assertTrue(((ImageView) estrella.itemView.findViewById(R.id.lista_gasolinera_logo)).getDrawable() instanceof BitmapDrawable);

        Posicion.tocar(estrella.itemView.findViewById(R.id.lista_gasolinera_ripple));
        // The listener gets the row id 4 and the adapter position 3.
        assertEquals(4, clic[0]);
        assertEquals(3, clic[1]);

        adapter.swapCursor(ct.getContentResolver().query(GasolineraFavLogoEntry.CONTENT_URI, GasolineraFavLogoEntry.crearProjectionJoinGasolinera(), "gasolinera.numero = ?", new String[]{"1001"}, null));
        // swapCursor closes the cursor it replaces, and the count follows the new one-row cursor.
        assertTrue(primero.isClosed());
        assertEquals(1, adapter.getItemCount());
    }
}
