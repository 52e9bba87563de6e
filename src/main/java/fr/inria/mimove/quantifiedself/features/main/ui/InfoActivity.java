/*
 * Shows the about screen: HTML info text, and a toolbar whose title joins the app name and the
 * version name returned by ApplicationUtils. The toolbar also has a tinted back arrow that
 * finishes the activity.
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
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;

public class InfoActivity extends AppCompatActivity {

    ApplicationUtils applicationUtils = new ApplicationUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView infoMsg = (TextView) findViewById(R.id.aboutText);
        infoMsg.setText(Html.fromHtml(getString(R.string.info_msg)));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is the app name, a single space, then the version name.
        toolbar.setTitle(getString(R.string.app_name) + " " + applicationUtils.getAppVersionName(this));
        // A tap on the navigation icon finishes the activity, returning to the screen that opened
        // it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //change back icon color
        toolbar.getNavigationIcon().mutate().setColorFilter(ContextCompat.getColor(InfoActivity.this, R.color.text), PorterDuff.Mode.SRC_IN);

        // Setting the mutated icon back makes the toolbar display the tinted copy. The tint step
        // above needs the toolbar to have a navigation icon.
        toolbar.setNavigationIcon(toolbar.getNavigationIcon());
    }


}
