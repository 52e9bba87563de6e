package fr.inria.mimove.quantifiedself.elements.controlers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import fr.inria.mimove.quantifiedself.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for an AutoCompleteTextView. Each row is the item layout, with the address
 * in its R.id.autocompleteText view; the suggestions come from the Geocoder for the typed text.
 */
public class PlacesAutoCompletAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String Tag = "PlacesAutoCompletAdapter";
    /**
     * Upper bound on the geocoder's answers, so on the dropdown rows.
     */
    private static final int MAX_RESULTS = 5;

    public PlacesAutoCompletAdapter(Context context, int itemLayout) {
        // The address goes in that text view of each row, not in the whole layout.
        super(context, itemLayout, R.id.autocompleteText);
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call, with no state kept between filterings.
        return new Filter() {
            /**
             * Runs on a worker thread, so the blocking geocoder call is made here.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> suggestions = new ArrayList<>();
                // Blank text gives an empty list, which clears the dropdown.
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    try {
                        Geocoder geocoder = new Geocoder(getContext());
                        // Blocks on the network; this is allowed only because it runs on the
                        // filter's worker thread.
                        List<Address> addresses = geocoder.getFromLocationName(constraint.toString(), MAX_RESULTS);
                        if (addresses != null) {
                            for (Address address : addresses) {
                                suggestions.add(describe(address));
                            }
                        }
                    } catch (Exception e) {
                        // No geocoder or no network: no suggestion
                        Log.d(Tag, "geocoding failed: " + e.getMessage());
                    }
                }
                FilterResults results = new FilterResults();
                results.values = suggestions;
                results.count = suggestions.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Turned off so clear() and addAll() produce a single refresh instead of one each.
                setNotifyOnChange(false);
                clear();
                if (results != null && results.values != null) {
                    addAll((List<String>) results.values);
                }
                // ArrayAdapter turns notify-on-change back on here.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * The address lines joined with ", ", or the feature name when the address has no line.
     */
    private static String describe(Address address) {
        StringBuilder text = new StringBuilder();
        // getMaxAddressLineIndex() is -1 when there is no line, so the loop never runs then.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        // Empty string when there is neither a line nor a feature name.
        if (text.length() == 0 && address.getFeatureName() != null) {
            text.append(address.getFeatureName());
        }
        return text.toString();
    }
}
