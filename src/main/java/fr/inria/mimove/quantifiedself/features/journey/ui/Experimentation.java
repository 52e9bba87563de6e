/*
 * Lists the user's journeys from the local database and lets the user open one, add one, or select
 * several to delete or export as CSV. ExperimentHelper loads the experiments,
 * convertToExperimentsObjects turns them into rows with measurement counts, and setListAdapter
 * hands those rows to a static ExperimentsAdapter. The static fields activity, simpleAdpt and
 * listItems are shared with the nested action-mode callback and the background tasks, so
 * onCreateView must have run before a selection is made. On first start it shows an intro, names a
 * default journey after the nearest city, stores it and sends it to the server. Results from the
 * activities it starts come back to onActivityResult, which tells them apart by request code.
 */
package fr.inria.mimove.quantifiedself.features.journey.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers.SendDataHelper;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.sensing.helpers.LocationManagerHelper;
import fr.inria.mimove.quantifiedself.commons.utils.AnalyticsUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.ExperimentUtils;
import fr.inria.mimove.quantifiedself.commons.utils.XmlUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentsAdapter;
import fr.inria.mimove.quantifiedself.features.journey.models.ExperimentObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Experimentation extends Fragment {
    /**
     * Exports one experiment's measurements off the UI thread, with a progress dialog before and a
     * result dialog after. ctx is used to build and show dialogs, so it needs to be a context that
     * can show windows, such as an Activity.
     */
    public static class ExportDataCSVTask extends AsyncTask<String, Void, Boolean> {
        Context ctx;
        private ProgressDialog dialog;
        ExperimentObject experimentObject;
        private String filename;

        public ExportDataCSVTask(Context ctx, ExperimentObject experimentObject) {
            this.ctx = ctx;
            this.experimentObject = experimentObject;
            // Built in the constructor so that onPreExecute only has to set the message and show
            // it.
            this.dialog = new ProgressDialog(ctx);
        }

        @Override
        protected void onPreExecute() {
            this.dialog.setMessage(this.ctx.getResources().getString(R.string.data_export_progress));
            this.dialog.show();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // The numeric id becomes a String by concatenation with "". The returned path is
                // kept in filename so that onPostExecute can show it; an IOException turns into a
                // false result instead.
                this.filename = MeasurementManager.getInstance().exportExperiementData(this.experimentObject.getExperimentId()+"");
                Log.d("Experimentation", "filename" + this.filename);
                return Boolean.valueOf(true);
            } catch (IOException e) {
                e.printStackTrace();
                return Boolean.valueOf(false);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The progress dialog may already be gone, for example cancelled with Back, so it is
            // dismissed only if it is still showing.
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // The two outcomes are exclusive: the success branch returns early, so the failure
            // dialog below never shows after a successful export.
            if (result.booleanValue()) {
                AlertDialog builder = new AlertDialog.Builder(this.ctx, R.style.AppCompatAlertDialogStyle).create();
                builder.setTitle(this.ctx.getResources().getString(R.string.successfull_export));
                builder.setMessage(Html.fromHtml("<p>" + this.ctx.getResources().getString(R.string.successfull_export_message) + "</p>" + "<p ><font color=\"#C08080\">" + this.filename + "</p>"));
                // -1 is DialogInterface.BUTTON_POSITIVE. The listener is empty because pressing
                // the button only needs to close the dialog.
                builder.setButton(-1, this.ctx.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
                return;
            }
            AlertDialog builder2 = new AlertDialog.Builder(this.ctx, R.style.AppCompatAlertDialogStyle).create();
            builder2.setTitle(this.ctx.getResources().getString(R.string.failed_export));
            builder2.setMessage(this.ctx.getResources().getString(R.string.failed_export_message));
            // -2 is DialogInterface.BUTTON_NEGATIVE, so the single button on the failure dialog
            // sits in the negative slot.
            builder2.setButton(-2, this.ctx.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder2.show();
        }
    }

    /**
     * Contextual action bar for multi-selection. It reads the checked rows from the static
     * simpleAdpt and listItems, so it depends on setListAdapter having filled them.
     */
    public static final class AnActionModeOfEpicProportions implements ActionMode.Callback {
        Context ctx;

        public AnActionModeOfEpicProportions(Context context) {
            this.ctx = context;
        }

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // setShowAsAction(1) is SHOW_AS_ACTION_IF_ROOM. onActionItemClicked tells the two
            // items apart by title text, not by id, so the two strings must stay different.
            menu.add(this.ctx.getResources().getString(R.string.delete)).setShowAsAction(1);
            menu.add(this.ctx.getResources().getString(R.string.export_data)).setShowAsAction(1);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            // Collects the checked rows in list order, which is also the order of the titles shown
            // in the confirmation message.
            ArrayList<ExperimentObject> selectedListItems = new ArrayList<>();
            String names = "";
            for (ExperimentObject object : Experimentation.simpleAdpt.experimentObjects) {
                if (object.isChecked()) {
                    selectedListItems.add(object);
                    names = names + object.getTitle() + ", ";
                }
            }
            // Final copy so that the anonymous dialog listeners and tasks below can capture the
            // selection as it was when the item was clicked.
            final ArrayList<ExperimentObject> selectedListItem = selectedListItems;
            String names2;
            int i;
            // Builds a readable list of titles: one title on its own, two joined by the "et"
            // string, and for three or more, commas with "et" before the last. For titles A, B, C:
            // i=0 gives "A, ", i=1 (size-2) gives "A, B et ", and i=2 gives "A, B et C". With
            // nothing selected the loop does not run and the text stays "".
            if (selectedListItems.size() == 1) {
                names2 = (selectedListItems.get(0)).getTitle();
            } else if (selectedListItems.size() == 2) {
                names2 = (selectedListItems.get(0)).getTitle() + " " + this.ctx.getResources().getString(R.string.et) + " " + (selectedListItems.get(1)).getTitle();
            } else {
                names2 = "";
                i = 0;
                while (i < selectedListItems.size()) {
                    if (i == selectedListItems.size() - 2) {
                        names2 = names2 + (selectedListItems.get(i)).getTitle() + " " + this.ctx.getResources().getString(R.string.et) + " ";
                    } else if (i == selectedListItems.size() - 1) {
                        names2 = names2 + (selectedListItems.get(i)).getTitle();
                    } else {
                        names2 = names2 + (selectedListItems.get(i)).getTitle() + ", ";
                    }
                    i++;
                }
            }
            // Delete asks for confirmation first. Both answers end the action mode, and
            // onDestroyActionMode then clears every check mark.
            if (item.getTitle().equals(this.ctx.getResources().getString(R.string.delete))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx, R.style.AppCompatAlertDialogStyle);
                builder.setTitle(R.string.remove_experiment);
                builder.setMessage(this.ctx.getResources().getString(R.string.remove_experiments_message) + " " + names2 + " ?");
                builder.setNegativeButton(this.ctx.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mode.finish();
                    }
                });
                // Final copy of mode for use inside the positive-button listener and its task.
                final ActionMode actionMode = mode;
                builder.setPositiveButton(this.ctx.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs in the background behind a progress dialog. Each adapter
                        // removal is posted to the UI thread, because the adapter must only be
                        // changed there, while the database removal stays on the worker thread.
                        new AsyncTask<String, Void, Boolean>() {
                            ProgressDialog dialog;

                            {
                                this.dialog = new ProgressDialog(AnActionModeOfEpicProportions.this.ctx);
                            }

                            @Override
                            protected void onPreExecute() {
                                this.dialog.setMessage(AnActionModeOfEpicProportions.this.ctx.getResources().getString(R.string.experiments_delete_progress_dialog));
                                this.dialog.show();
                            }

                            @Override
                            protected Boolean doInBackground(String... params) {
                                for (final ExperimentObject experiment : selectedListItem) {
                                    Experimentation.activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            Experimentation.simpleAdpt.remove(experiment);
                                        }
                                    });
                                    ExperimentHelper.getInstance().removeExperiment(experiment.getExperimentId());
                                }
                                return Boolean.valueOf(true);
                            }

                            @Override
                            protected void onPostExecute(Boolean result) {
                                // Finishing the mode triggers onDestroyActionMode, which resets
                                // the selection state and refreshes the list.
                                actionMode.finish();
                                this.dialog.dismiss();
                            }
                        }.execute(new String[]{""});
                    }
                });
                builder.create().show();
            }
            // Export starts one ExportDataCSVTask per selected experiment. Each task shows its own
            // progress dialog and its own result dialog, and the mode is finished at once without
            // waiting for them.
            if (item.getTitle().equals(this.ctx.getResources().getString(R.string.export_data))) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this.ctx, R.style.AppCompatAlertDialogStyle);
                builder2.setTitle(R.string.export_data);
                builder2.setMessage(this.ctx.getResources().getString(R.string.export_experiments_message));
                builder2.setNegativeButton(this.ctx.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mode.finish();
                    }
                });
                final ActionMode actionMode2 = mode;
                builder2.setPositiveButton(this.ctx.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (ExperimentObject experiment : selectedListItem) {
                            new ExportDataCSVTask(AnActionModeOfEpicProportions.this.ctx, experiment).execute(new String[0]);
                        }
                        actionMode2.finish();
                    }
                });
                builder2.create().show();
            }
            // Returning true marks the click as handled, whichever item was pressed.
            return true;
        }

        /**
         * Runs whenever the mode ends, from a dialog button or from the user closing the bar. It
         * clears the adapter's count and flag and each row's check mark so that the next selection
         * starts empty. listItems is the same list object that setListAdapter gave to simpleAdpt.
         */
        public void onDestroyActionMode(ActionMode mode) {
            Experimentation.simpleAdpt.checkedCount = 0;
            Experimentation.simpleAdpt.isActionModeShowing = false;
            for (ExperimentObject p : Experimentation.listItems) {
                p.setIsChecked(false);
            }
            Experimentation.simpleAdpt.notifyDataSetChanged();
        }
    }

    /**
     * The request codes must stay distinct. onActivityResult tells results apart by these values.
     */
    private static final int ADD_EXPERIMENT_REQUEST = 21;
    private static final int EXPERIMENT_INTRO = 23;
    private static final int LOC_SETTING_RES = 22;
    /**
     * Put before the letters-only city name to form the default journey's hashtag; for example,
     * "New York" becomes "CollabNewYork".
     */
    private static final String PREFIX_DEFAULT_JOURNEY = "Collab";
    private static final int REQ_CODE = 20;
    private static final String Tag = "Experimentation";
    /**
     * These are set in onCreateView and shared with the static nested classes, so they always hold
     * the values of the most recently created view.
     */
    public static Activity activity;
    private static Context context;
    public static boolean experimentationInProgress = false;
    public static ActionMode mode;
    public static ExperimentsAdapter simpleAdpt;
    /**
     * The list shown by simpleAdpt. setListAdapter replaces it, and onActivityResult adds to its
     * front.
     */
    private static List<ExperimentObject> listItems = new ArrayList<>();
    public static Measurement lastJourneyMeasurement = null;
    public ArrayList<HashMap<String, String>> experiments = new ArrayList();
    public ListView lvExperiments;
    private View lastSelectedView;
    private View rootView;
    private XmlUtils xmlUtils = null;

    /**
     * The singletons are given the context before any database access below. On first start the
     * default journey is set up in the background; otherwise the location check runs straight
     * away.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        context = getContext();
        this.rootView = inflater.inflate(R.layout.experiments, container, false);
        MeasurementManager.getInstance().init(context);
        ExperimentHelper.getInstance().init(context);
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is cleared at once, so the default-journey setup runs only once, even if the
        // task later fails.
        if (settings.getBoolean("first_start_experimentation", true)) {
            settings.edit().putBoolean("first_start_experimentation", false).commit();
            // Location tracking starts here so a fix may be available when doInBackground asks for
            // one; onPostExecute stops it.
            final LocationManagerHelper locMgr = LocationManagerHelper.getInstance(context);
            locMgr.start();
            // When the intro closes, onActivityResult with EXPERIMENT_INTRO runs
            // checkLocationAvailable, so on first start the location check waits until after the
            // intro.
            startActivityForResult(new Intent(context,ExperimentationIntro.class), EXPERIMENT_INTRO);
            AsyncTask<Object, Object, Void> configueDefaultJourney = new AsyncTask<Object, Object, Void>() {
                // Starts as the fallback name, and keeps it when there is no known location, no
                // address, or the geocoder throws.
                String cityName = context.getResources().getString(R.string.default_experiment_tag_city);
                private final ProgressDialog dialog = new ProgressDialog(Experimentation.context);

                @Override
                protected void onPreExecute() {
                    this.dialog.setMessage(context.getString(R.string.configue_default_journey_message));
                    this.dialog.show();
                }

                @Override
                protected Void doInBackground(Object... arg0) {
                    try {
                        Location bestLoc = locMgr.getBestLastKnownLocation();
                        if (bestLoc != null) {
                            // Reverse geocoding may use the network, so it runs here on the worker
                            // thread and asks for at most one result. The name falls back from
                            // locality to admin area and then to the default string.
                            List<Address> addresses = new Geocoder(Experimentation.context, Locale.ENGLISH).getFromLocation(bestLoc.getLatitude(), bestLoc.getLongitude(), 1);
                            if (addresses != null && addresses.size() >= 1) {
                                Address address = addresses.get(0);
                                this.cityName = address.getLocality();
                                if (this.cityName == null) {
                                    this.cityName = address.getAdminArea();
                                    if (this.cityName == null) {
                                        this.cityName = context.getResources().getString(R.string.default_experiment_tag_city);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    this.dialog.dismiss();
                    locMgr.stop();
                    // A French device puts the journey name before the city; other languages put
                    // the city first.
                    String hashTagEnglish = Locale.getDefault().getLanguage().equals("fr") ? context.getResources().getString(R.string.default_experiment_name) + " " + this.cityName : this.cityName + " " + context.getResources().getString(R.string.default_experiment_name);
                    // Only ASCII letters are kept for the hashtag. If none remain, for example
                    // with a city name in a non-Latin script, the default tag city is used
                    // instead.
                    String trimedCityName = this.cityName.replaceAll("[^a-zA-Z]", "");
                    String hashTagOfDefaultJourney = Experimentation.PREFIX_DEFAULT_JOURNEY + (trimedCityName.length() == 0 ? context.getResources().getString(R.string.default_experiment_tag_city) : trimedCityName);
                    // Registered in the background; nothing here waits for it or checks its
                    // result.
                    registerHashtagTask(hashTagOfDefaultJourney);
                    String[] tags = {hashTagOfDefaultJourney};
                    // The tags array holds only the default hashtag. The third string argument is
                    // the first group of a random UUID, which is eight hex characters.
                    Experiment defaultExperiment = new Experiment(0, hashTagEnglish, context.getResources().getString(R.string.default_experiment_description), UUID.randomUUID().toString().split("-")[0], "", 0, tags, 5000L, 5000L, true, 0, "", "", false, true);
                    ExperimentHelper.getInstance().insertExperiment(defaultExperiment);
                    SendDataHelper.getInstance().sendExperimentToServer(defaultExperiment);
                    settings.edit().putBoolean("first_experimentation_sent", true).commit();
                    // Reloads the list so that the new default journey appears. onPostExecute is
                    // posted to the UI thread after onCreateView has returned, so uiInit has
                    // already set lvExperiments.
                    Experimentation.this.setListAdapter();
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                    if (!settings.getBoolean("first_experimentation_sent", false)) {
                        settings.edit().putBoolean("first_experimentation_sent", true).commit();
                        ExperimentObject defaultJourney = Experimentation.listItems.get(Experimentation.listItems.size() - 1);
                        SendDataHelper.getInstance().sendExperimentToServer(ExperimentHelper.getInstance().getExperimentById(defaultJourney.getExperimentId()));
                    }
                }
            };
            String[] strArr = new String[1];
            // The single empty string is only there to satisfy execute; doInBackground ignores its
            // arguments.
            strArr[0] = "";
            configueDefaultJourney.execute(strArr);
        } else {
            checkLocationAvailable();
        }
        // Must run on both paths, because setListAdapter needs the lvExperiments reference that
        // uiInit sets.
        uiInit();
        return this.rootView;
    }

    public void onResume() {
        Log.d(Tag, "onResume");
        super.onResume();
        // Reports a screen view each time the fragment resumes, not only when it is first created.
        AnalyticsUtils.sendScreenStatistic(context, "Journeys view Fragment");
    }

    /**
     * Any open action mode is closed first, so no stale selection survives a return from another
     * screen. resultCode -1 is Activity.RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mode != null) {
            mode.finish();
        }
        if (resultCode == -1) {
            // Coming back from ExperimentView reloads the whole list from the database.
            if (requestCode == REQ_CODE && data != null) {
                setListAdapter();
            }
            if (requestCode == ADD_EXPERIMENT_REQUEST && data != null) {
                // The new journey is put at the top without reloading the database, and a fresh
                // adapter is attached over the updated list.
                ExperimentObject experimentObject = (ExperimentObject) data.getExtras().get("experiment_object");
                if (experimentObject != null) {
                    listItems.add(0, experimentObject);
                    simpleAdpt = new ExperimentsAdapter(context, listItems);
                    this.lvExperiments.setAdapter(simpleAdpt);
                }
            }
        }
        // Handled whatever the result code, because the intro closes with finish() and no result,
        // which arrives as RESULT_CANCELED.
        if (requestCode == EXPERIMENT_INTRO) {
           checkLocationAvailable();
        }
    }

    /**
     * Keeps the input order. An empty description and a null start time are left unset on the row.
     * Each experiment costs one measurement-count query.
     */
    public List<ExperimentObject> convertToExperimentsObjects(List<Experiment> experimentList) {
        List<ExperimentObject> experimentsObjects = new ArrayList<>();
        for (Experiment exp : experimentList) {
            ExperimentObject o = new ExperimentObject();
            o.setTitle(exp.getName());
            if (!(exp.getDescription() == null || exp.getDescription().isEmpty())) {
                o.setDescription(exp.getDescription());
            }
            Log.d(Tag, "experiment.getExperimentId()=" + exp.getExperimentId());
            o.setExperimentId(exp.getExperimentId());
            o.setMeasurementsNb(MeasurementManager.getInstance().getMeasurementsSizeForExperiment(exp));
            o.setLastMeasurementDate(exp.getLastMeasurementDate());
            if (exp.getStartTime() != null) {
                o.setStart_date(exp.getStartTime());
            }
            experimentsObjects.add(o);
        }
        return experimentsObjects;
    }

    /**
     * Replaces both listItems and the adapter with fresh ones built from the database, and
     * attaches the click listener again each time.
     */
    private void setListAdapter() {
        listItems = convertToExperimentsObjects(ExperimentHelper.getInstance().loadExperimentsFromDatabase());
        simpleAdpt = new ExperimentsAdapter(context, listItems);
        this.lvExperiments.setAdapter(simpleAdpt);
        this.lvExperiments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
                view.setSelected(true);
                Experimentation.this.lastSelectedView = view;
                // The measurement count is read back from the row's text, whose first
                // space-separated word must be an integer; for example, "12 measures" gives 12,
                // while any other text throws NumberFormatException. The result returns with
                // REQ_CODE, which reloads the list.
                int nbMeasuremnts = Integer.parseInt(((TextView) view.findViewById(R.id.mesurementsNb)).getText().toString().split(" ")[0]);
                Intent intent = new Intent(Experimentation.context, ExperimentView.class);
                intent.putExtra("experimentId", ((TextView) view.findViewById(R.id.experimentId)).getText().toString());
                intent.putExtra("nbMeasuremnts", nbMeasuremnts);
                Experimentation.this.startActivityForResult(intent, REQ_CODE);
            }
        });
    }

    /**
     * Wires up the add button, whose result returns with ADD_EXPERIMENT_REQUEST, and the HTML
     * empty-view text. setListAdapter comes last because it needs the list view found here.
     */
    private void uiInit() {
        ((FloatingActionButton) this.rootView.findViewById(R.id.addJourney)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsUtils.sendEventStatistic(Experimentation.context, "Clicks", "Add journey", null);
                Intent intent = new Intent(Experimentation.context, AddExperimentActivity.class);
                Experimentation.this.startActivityForResult(intent, ADD_EXPERIMENT_REQUEST);
            }
        });
        ExperimentHelper.getInstance().init(context);
        if (this.xmlUtils == null) {
            this.xmlUtils = new XmlUtils(context);
        }
        this.lvExperiments = (ListView) this.rootView.findViewById(R.id.listView);
        TextView empty = (TextView) this.rootView.findViewById(R.id.empty);
        empty.setText(Html.fromHtml(context.getResources().getString(R.string.empty_experiment_list_text)));
        this.lvExperiments.setEmptyView(empty);
        setListAdapter();
    }

    /**
     * Prompts only when high-accuracy location is off. "Let's go" opens the system location
     * settings, and Cancel just closes the dialog.
     */
    private void checkLocationAvailable() {
        if (!ApplicationUtils.isHighAccuracyLocationEnabled(context)) {
            new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle).setTitle(R.string.dialog_location_title).setCancelable(true).setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setPositiveButton(context.getResources().getString(R.string.lets_go), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), LOC_SETTING_RES);
                }
            }).setMessage(R.string.dialog_location_message_highaccur).create().show();
        }
    }

    /**
     * Registers the hashtag in the background without waiting for the result, so the UI thread
     * is not held. An IOException gives a null result.
     */
    private void registerHashtagTask(final String groupHashTag) {
            new AsyncTask<String, Boolean, Boolean>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Boolean doInBackground(String... message) {
                    try {
                        // Runs on the worker thread; whatever it returns is dropped, since
                        // onPostExecute does nothing with it.
                        return new ExperimentUtils().createNewExperimentHashtag(groupHashTag);
                    } catch (IOException e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Boolean result) {
                }
            }.execute(new String[]{""});
    }
}
