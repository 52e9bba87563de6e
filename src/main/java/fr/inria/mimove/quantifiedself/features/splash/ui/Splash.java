/*
 * Shows a splash screen with a custom-font logo and an HTML-styled slogan while app-wide setup
 * runs on the main thread. The setup covers crowdsourcing, a sensor interface scan, directories,
 * bias defaults, and city and area lists. After Constants.SPLASH_TIME milliseconds it starts Main
 * with a fade transition.
 */
package fr.inria.mimove.quantifiedself.features.splash.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.AirVisualSensorConnector;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.FileUtils;
import fr.inria.mimove.quantifiedself.features.main.ui.Main;

public class Splash extends FragmentActivity {
    private static final String TAG = "Splash";
    public SharedPreferences.Editor editor;
    private TextView _TV_Logo;
    private TextView _TV_Slogan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        _TV_Logo = (TextView) findViewById(R.id._TV_Logo);
        _TV_Slogan = (TextView) findViewById(R.id._TV_Slogan);
        // The slogan resource is parsed as HTML so markup inside it renders as styled text.
        _TV_Slogan.setText(Html.fromHtml(getResources().getString(R.string.slogan)));

        // A failed font load is only logged, and the logo keeps its default typeface.
        try {
            Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
            _TV_Logo.setTypeface(type);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // These calls run in this fixed order before the delayed launch is posted, each with the
        // application context, which outlives this activity.
        SendDataHelper.getInstance().initCrowdsourcing(this.getApplicationContext());
        AirVisualSensorConnector.getInstance().scanInterfaces(true);
        FileUtils.createDirs();
        ApplicationUtils.initDefaultBias(this.getApplicationContext());
        ApplicationUtils.initCityList(this.getApplicationContext());
        ApplicationUtils.initAreasList();
        ApplicationUtils.initCityNamesList();

        //move to home
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Splash.this, Main.class);
                startActivity(intent);
                // Called right after startActivity so the fade animations apply to that
                // transition.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }, Constants.SPLASH_TIME);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen name is reported each time the activity becomes visible, not only on
        // creation.
        AnalyticsUtils.sendScreenStatistic(this.getApplicationContext(), "Splash Fragment");
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
