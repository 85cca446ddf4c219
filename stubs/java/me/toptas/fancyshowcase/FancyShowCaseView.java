/*
 * STAND-IN (stubs/): a small replacement for the FancyShowCaseView library (not served here). It
 * lays a dimmed overlay over the activity with a title, marks the focused view's area, and goes
 * away on a touch.
 */
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Marks the focused view with a translucent white rectangle laid over the dimmed backdrop, where
 * the FancyShowCaseView library cuts a hole, circular by default, through its overlay; the title
 * sits at the given gravity, and a finger lift anywhere removes the overlay.
 */
public class FancyShowCaseView extends FrameLayout {
    private final Activity activity;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        setBackgroundColor(Color.argb(0xB0, 0, 0, 0));
        if (builder.foco != null) {
            int[] enVentana = new int[2];
            builder.foco.getLocationInWindow(enVentana);
            View marca = new View(activity);
            marca.setBackgroundColor(Color.argb(0x60, 0xFF, 0xFF, 0xFF));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(builder.foco.getWidth(), builder.foco.getHeight());
            lp.leftMargin = enVentana[0];
            lp.topMargin = enVentana[1];
            addView(marca, lp);
        }
        TextView titulo = new TextView(activity);
        titulo.setText(builder.titulo);
        if (builder.estilo != 0) {
            titulo.setTextAppearance(builder.estilo);
        }
        addView(titulo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.gravedad));
    }

    public void show() {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            ((ViewGroup) getParent()).removeView(this);
        }
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private View foco;
        private String titulo;
        private int estilo;
        private int gravedad;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder focusOn(View view) {
            foco = view;
            return this;
        }

        public Builder title(String title) {
            titulo = title;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            estilo = style;
            gravedad = gravity;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
