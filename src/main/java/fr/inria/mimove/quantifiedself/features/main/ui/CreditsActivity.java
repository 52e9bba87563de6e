/*
 * Displays the credits screen: a toolbar with a tinted back arrow that closes the activity, and
 * four text views filled from HTML string resources. Only the links section gets a movement
 * method, so it is the only section whose links respond to taps.
 */
package fr.inria.mimove.quantifiedself.features.main.ui;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;

public class CreditsActivity extends AppCompatActivity {

    ApplicationUtils applicationUtils = new ApplicationUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.credits));

        // Requires the toolbar layout to supply a navigation icon. mutate keeps the tint from
        // spreading to other users of the same drawable.
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(CreditsActivity.this, R.color.text), PorterDuff.Mode.SRC_IN);

        // Setting the tinted icon back makes the toolbar show the recolored drawable.
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView content1 = (TextView) findViewById(R.id._TV_DevTeamText);
        // Html.fromHtml turns the markup in the resource into styled text.
        content1.setText(Html.fromHtml(getResources().getString(R.string.partners_list)));

        TextView content2 = (TextView) findViewById(R.id._TV_ResearchTeamText);
        content2.setText(Html.fromHtml(getResources().getString(R.string.supporters_list)));

        TextView content3 = (TextView) findViewById(R.id._TV_GraphicsCreditsText);
        content3.setText(Html.fromHtml(getResources().getString(R.string.data_providers_list)));

        TextView content4 = (TextView) findViewById(R.id._TV_LinksText);
        // Without LinkMovementMethod, link spans would be drawn but would ignore taps.
        content4.setMovementMethod(LinkMovementMethod.getInstance());
        content4.setText(Html.fromHtml(getResources().getString(R.string.links_content)));

    }
}
