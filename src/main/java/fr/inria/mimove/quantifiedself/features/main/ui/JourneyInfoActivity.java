/*
 * Shows journey information: a toolbar titled with the information string and a tinted back arrow
 * that closes the activity, plus a text view filled from an HTML string resource.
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

public class JourneyInfoActivity extends AppCompatActivity {

    private static final String Tag = "JourneyInfoActivity";

    /**
     * Overrides Activity.onCreate by matching its name and signature. The layout is set first so
     * that the views looked up below exist.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.journey_info_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.information));

        // Requires a navigation icon from the layout. mutate gives this screen its own drawable,
        // so the tint stays local.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(JourneyInfoActivity.this, R.color.text), PorterDuff.Mode.SRC_IN);

        toolbar.setNavigationIcon(toolbar.getNavigationIcon());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends this activity, returning to the one that started it.
                finish();
            }
        });

        TextView content1 = (TextView) findViewById(R.id.useText);
        // fromHtml renders the markup in the string resource as styled text.
        content1.setText(Html.fromHtml(getResources().getString(R.string.journey_info_use_text)));

    }
}
