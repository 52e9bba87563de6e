/*
 * Shows an information screen whose toolbar is titled with the information string and whose tinted
 * navigation icon closes the activity, with a text view filled from the credits list that the
 * shared RoutingManager instance loads.
 */
package fr.inria.mimove.quantifiedself.features.routes.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.features.routes.controlers.RoutingManager;

public class RouteInfoActivity extends AppCompatActivity {
    private static final String Tag = "RouteInfoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routes_info_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.information));
        // mutate() gives this icon its own drawable state, so the color filter does not tint other
        // users of the same drawable.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(RouteInfoActivity.this, R.color.text), PorterDuff.Mode.SRC_IN);
        // The tinted icon is set back on the toolbar so it shows the tinted drawable.
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView creditsText = (TextView)findViewById(R.id.creditsText);
        creditsText.setText(RoutingManager.getInstance().loadCreditsList());


    }
}
