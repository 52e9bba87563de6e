/*
 * Lets the user choose a route's start or end address from an autocomplete field placed in the
 * toolbar, then writes the choice into the route screen's static state and closes. The
 * "SELECT_ADDRESS_ORIGIN" extra picks the side: 0 means the start address and any other value
 * means the destination. When a suggestion is clicked, its row text is geocoded and saved. It is
 * then inserted at position 1 of the matching spinner and selected, and a flag is drawn when
 * geocoding returned a point. Finally the route controls are hidden, the current route is cleared,
 * and the activity finishes through onBackPressed, which also hides the keyboard.
 */
package fr.inria.mimove.quantifiedself.features.routes.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.models.LatLon;
import fr.inria.mimove.quantifiedself.commons.utils.AndroidUtils;
import fr.inria.mimove.quantifiedself.commons.utils.GeoUtils;
import fr.inria.mimove.quantifiedself.elements.controlers.PlacesAutoCompletAdapter;
import fr.inria.mimove.quantifiedself.features.routes.models.RouteSpinnerRow;

public class SearchAddressActivity extends AppCompatActivity {

    private static final String Tag = "SearchAddressActivity";

    AutoCompleteTextView address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_address_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Defaults to 0 when the extra is absent, so an intent without it edits the start address.
        final int origin = getIntent().getIntExtra("SELECT_ADDRESS_ORIGIN", 0);

        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        // The title shows which end of the route is being edited, following the same 0 / non-zero
        // rule used in the click handler.
        if (origin == 0)
            toolbar.setTitle(getString(R.string.route_from));
        else
            toolbar.setTitle(getString(R.string.route_to));

        toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));

        // The up arrow goes through onBackPressed so the keyboard is hidden before the activity
        // finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              		onBackPressed();
            }
        });

        // mutate() gives this drawable its own state, so the tint does not spread to other users
        // of the same icon resource.
        final Drawable upArrow = toolbar.getNavigationIcon();
        upArrow.mutate().setColorFilter(ContextCompat.getColor(this, R.color.text), PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(upArrow);

        LayoutInflater inflator = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; it is attached as the action bar's custom view further down.
        final View v = inflator.inflate(R.layout.actionbar, null);

        address = (AutoCompleteTextView) v.findViewById(R.id.address);
        // Suggestions come from PlacesAutoCompletAdapter, and each row uses the
        // autoplete_list_item layout, which holds the autocompleteText view read on click.
        address.setAdapter(new PlacesAutoCompletAdapter(this, R.layout.autoplete_list_item));
        address.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick (AdapterView < ? > adapterView, View view,int i, long l){
                // The address is read from the clicked row's view rather than looked up by
                // position i.
                TextView autocompleteText = (TextView)view.findViewById(R.id.autocompleteText);
                String addressString = autocompleteText.getText().toString();
                // placeLatLng may be null; the address is still saved and added to the spinner,
                // but no flag is drawn.
                LatLon placeLatLng = GeoUtils.getLocationFromAddress(getBaseContext(), addressString);
                if ( origin == 0) {
                    // Route From
                    MapRouteInfoMenuFragment.saveFromAddress(placeLatLng, getBaseContext(), autocompleteText.getText().toString());
                    MapRouteInfoMenuFragment.RouteSpinnerArrayAdapter adapter = ((MapRouteInfoMenuFragment.RouteSpinnerArrayAdapter) MapRouteInfoMenuFragment.fromSpinner.getAdapter());
                    // Index 1 shifts the existing rows down and is then selected, so each new pick
                    // adds another row at that position.
                    adapter.insert(new RouteSpinnerRow(5L, R.drawable.ic_action_get_my_location,
                            autocompleteText.getText().toString()), 1);
                    MapRouteInfoMenuFragment.fromSpinner.setSelection(1);
                    if (placeLatLng != null) MapRouteInfoMenuFragment.displayStartFlag(placeLatLng);
                } else {
                    // Route To
                    MapRouteInfoMenuFragment.saveToAddress(placeLatLng, getBaseContext(), autocompleteText.getText().toString());
                    MapRouteInfoMenuFragment.RouteSpinnerArrayAdapter toAdapter = ((MapRouteInfoMenuFragment.RouteSpinnerArrayAdapter) MapRouteInfoMenuFragment.toSpinner.getAdapter());
                    toAdapter.insert(new RouteSpinnerRow(5L, R.drawable.ic_action_get_my_location,
                            autocompleteText.getText().toString()), 1);
                    MapRouteInfoMenuFragment.toSpinner.setSelection(1);
                    if (placeLatLng != null) MapRouteInfoMenuFragment.displayEndFlag(placeLatLng);
                }

                // An endpoint changed, so any route already shown is cleared and its controls are
                // hidden until it is computed again.
                RoutesFragment.routeInfoControls.setVisibility(View.GONE);
                RoutesFragment.clearCurrentRoute();
                onBackPressed();
            }
        });

        actionBar.setCustomView(v);
        AndroidUtils.showSoftKeyboard(this);
    }

    @Override
    public void onBackPressed() {
        // The address field is passed so the keyboard opened for it is the one dismissed.
        AndroidUtils.hideSoftKeyboard(this, address);
        finish();
    }
}
