/*
 * Information screen for the map. It reuses the journey info layout, titles the toolbar and tints
 * its back arrow, which closes the screen, then fills the text view with the map help string
 * rendered as HTML.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;

/**
 * Information screen for the map. It shows a single block of HTML text, in the same layout as the
 * journey information.
 */
public class MapInfoActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_info_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.information));
        // mutate() gives this toolbar its own copy of the icon drawable, so the tint does not
        // reach other users of the same drawable.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(MapInfoActivity.this, R.color.text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView content = (TextView) findViewById(R.id.useText);
        content.setText(Html.fromHtml(getResources().getString(R.string.map_info_text)));
    }
}
