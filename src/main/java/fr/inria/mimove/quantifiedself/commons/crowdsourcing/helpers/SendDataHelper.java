/*
 * Process-wide entry point that wraps crowd-sourced values (activities, measurements, experiments,
 * opt-in flags) with a shared station as their location and hands them to GoFlow push tasks.
 * initCrowdsourcing must run first: it stores the context, creates the station and starts GoFlow,
 * and the send methods dereference that station. Measurement sends are paced by the static
 * cptBufferingSend counter. connectCrowdsourcing advances it, and it decides both when
 * sendMeasurementToServer sends right away and when the connection opens and closes.
 * sendContinuousSendTask uploads a list of pending measurements within its own connect, send and
 * disconnect cycle.
 */
package fr.inria.mimove.quantifiedself.commons.crowdsourcing.helpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.dalrebex.crowdsource.core.GoFlowException;
import com.dalrebex.crowdsource.core.GoFlowFactory;
import com.dalrebex.crowdsource.core.GoFlowPushTask;
import com.google.android.gms.maps.model.LatLng;

import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.ActivityData;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSActivityData;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSExperiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSMeasurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.CSOptIn;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.DataTransferOptIn;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Experiment;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Station;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.features.journey.controlers.ExperimentHelper;

import java.util.HashMap;
import java.util.List;

public class SendDataHelper {

    private static final String Tag = "SendDataHelper";
    /**
     * Created lazily by getInstance; every caller then shares this one object, its station and its
     * push tasks.
     */
    private static SendDataHelper _instance;

    /**
     * Each task is bound to the station id and value class it was built with; the measurement,
     * experiment and opt-in tasks are replaced on each call of their send method.
     */
    private GoFlowPushTask<CSActivityData> _pushTaskActivity;
    private GoFlowPushTask<CSMeasurement> _pushTaskMeasurment;
    private GoFlowPushTask<CSExperiment> _pushTaskExperiment;
    private GoFlowPushTask<CSOptIn> _pushTaskOptIn;

    /**
     * Single location attached to every value sent; the measurement, experiment, opt-in and
     * continuous sends set its address to null, so no address travels with those values.
     */
    private Station _station ;

    private CrowdsourcingMonitor _monitor = null;

    private SendDataHelper() {
    }
    private Context context;

    public static SendDataHelper getInstance() {
        if (SendDataHelper._instance == null) {
            SendDataHelper._instance = new SendDataHelper();
        }

        return SendDataHelper._instance;
    }

    /**
     * Returns the event id from sendData, or 0 when no activity task is set or any step throws;
     * every send method here returns 0 on failure.
     */
    public long sendActivityToServer(ActivityData activity) {
        try {

            CSActivityData cs = new CSActivityData();
            cs.setCrowdSourcedValue(activity);
            cs.setCrowdSourcedLocation(this._station);

            if (this._pushTaskActivity != null) {
                return this._pushTaskActivity.sendData(cs);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Kept across calls, so a later continuous run reuses the same task together with the callback
     * whose id map it fills.
     */
    private GoFlowPushTask<CSMeasurement> _pushTaskMeasurmentContinuous = null;
    private CSExpMeasurementPushCallback _cbmContinuous = null;
    public long sendMeasurementToServer(Measurement measurement) {
        try{
            // A new task and callback replace the previous ones on every call. On a
            // GoFlowException the field keeps its previous task, and a second attempt is made
            // below only if that is null.
            CSMeasurementPushCallback cbm = new CSMeasurementPushCallback();
            _pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(this._station.getId(),
                    CSMeasurement.class, cbm);
            cbm.setTask(_pushTaskMeasurment);
        } catch (GoFlowException e1) {
            Log.d(Tag, "unable to create push task "+ e1.getMessage());
        }
        try {
            CSMeasurement cs = new CSMeasurement();
            cs.setCrowdSourcedValue(measurement);
            this._station.setAddress(null);
            cs.setCrowdSourcedLocation(this._station);
            if (_pushTaskMeasurment == null) {
                try{
                    CSMeasurementPushCallback cbm = new CSMeasurementPushCallback();
                    _pushTaskMeasurment = new GoFlowPushTask<CSMeasurement>(this._station.getId(),
                            CSMeasurement.class, cbm);
                    cbm.setTask(_pushTaskMeasurment);
                } catch (GoFlowException e1) {
                    Log.d(Tag, "unable to create push task "+ e1.getMessage());
                }
            }
            // Example: connectCrowdsourcing raises the counter to 1 on its first call, and 1 % 10
            // == 1, so that value is sent. Counts 2 to 10 are buffered and 11 sends again; with
            // the counter still at 0 the value is buffered.
            if (_pushTaskMeasurment != null) {
                // only every SEND_BUFFERING_MAX-th call sends right away, the others are buffered
                if(cptBufferingSend%SEND_BUFFERING_MAX == 1)
                    return this._pushTaskMeasurment.sendData(cs);
                else
                    return this._pushTaskMeasurment.bufferData(cs);
            }
            else {
                Log.d(Tag, "sendMeasurementToServer failed CS not yet initialized" );
            }
        } catch (Exception e) {
            Log.d(Tag, "sendMeasurementToServer failed " + e.getMessage() );
        }
        return 0;
    }

    /**
     * Receives the zero-based count of items sent so far by sendContinuousSendTask, once after
     * each item that is sent.
     */
    public interface ContinuousProgressCallback {
        void processed(int currentItem);
    }
    /**
     * Static, so the pacing is shared by all code using the helper; only connectCrowdsourcing
     * changes it.
     */
    static int cptBufferingSend = 0;
    static final int SEND_BUFFERING_MAX = 10;

    /**
     * Same flow as sendMeasurementToServer, but it always sends right away. The callback gets the
     * context stored by initCrowdsourcing so it can show a dialog when the push fails or is
     * delayed.
     */
    public long sendExperimentToServer(Experiment experiment) {

        try{

            CSExperimentPushCallback cbm = new CSExperimentPushCallback(context);
            _pushTaskExperiment = new GoFlowPushTask<>(this._station.getId(),
                    CSExperiment.class, cbm);
            cbm.setTask(_pushTaskExperiment);
        } catch (GoFlowException e1) {
            Log.d(Tag, "unable to create push task "+ e1.getMessage());
        }
        try {

            CSExperiment cs = new CSExperiment();
            cs.setCrowdSourcedValue(experiment);
            this._station.setAddress(null);
            cs.setCrowdSourcedLocation(this._station);
            if (_pushTaskExperiment == null) {
                try{

                    CSExperimentPushCallback cbm = new CSExperimentPushCallback(context);
                    _pushTaskExperiment = new GoFlowPushTask<>(this._station.getId(),
                            CSExperiment.class, cbm);
                    cbm.setTask(_pushTaskExperiment);
                } catch (GoFlowException e1) {
                    Log.d(Tag, "unable to create push task "+ e1.getMessage());
                }
            }
            if (this._pushTaskExperiment != null) {
                return this._pushTaskExperiment.sendData(cs);
            }
            else {
                Log.d(Tag, "_pushTaskExperiemnt failed CS not yet initialized" );
            }
        } catch (Exception e) {
            Log.d(Tag, "_pushTaskExperiemnt failed " + e.getMessage() );
        }
        return 0;
    }

    /**
     * Sends the opt-in flag paired with this device's GoFlow UID; its callback drops its reference
     * to the task once the push succeeds or fails.
     */
    public long snedOptInToServer(boolean pOptIn) {

        try{

            CSOptInCallback cbm = new CSOptInCallback();
            _pushTaskOptIn = new GoFlowPushTask<>(this._station.getId(),
                    CSOptIn.class, cbm);
            cbm.setTask(_pushTaskOptIn);
        } catch (GoFlowException e1) {
            Log.d(Tag, "unable to create push task "+ e1.getMessage());
        }
        try {

            CSOptIn cs = new CSOptIn();
            cs.setCrowdSourcedValue(new DataTransferOptIn(
                    GoFlowFactory.getSingleton().getDeviceInfo().getDeviceUID().toString(), pOptIn));
            this._station.setAddress(null);
            cs.setCrowdSourcedLocation(this._station);
            if (this._pushTaskOptIn != null) {
                return this._pushTaskOptIn.sendData(cs);
            }
            else {
                Log.d(Tag, "_pushTaskExperiemnt failed CS not yet initialized" );
            }
        } catch (Exception e) {
            Log.d(Tag, "_pushTaskExperiemnt failed " + e.getMessage() );
        }
        return 0;
    }

    /**
     * Only valid after sendContinuousSendTask has created the continuous task; before that the
     * field is null.
     */
    public void stopContinuousSendTask(){
        _pushTaskMeasurmentContinuous.terminate();
    }


    /**
     * Blocks the calling thread for at least 7 s through its two sleeps, so calling it on the UI
     * thread would stall the UI. An exception from connect, the lookup or sendData ends the run at
     * the outer catch and skips the disconnect.
     */
    public void sendContinuousSendTask(List<Measurement> _items, ContinuousProgressCallback actListener) {

        // The stored callback is reused only when both it and the continuous task exist, which
        // keeps the task paired with the callback whose id map it fills.
        CSExpMeasurementPushCallback cbmcontinuous = (_pushTaskMeasurmentContinuous != null && _cbmContinuous != null)
                ? _cbmContinuous : new CSExpMeasurementPushCallback();
        try {

            GoFlowFactory.getSingleton().connect();

            try {
                // Waits 5 s after connect before any value is built or sent.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // One CSMeasurement is reused for every item; each pass overwrites its value,
            // timestamp and time zone before sending.
            CSMeasurement cs = new CSMeasurement();
            cs.setCrowdSourcedLocation(this._station);

            if (_pushTaskMeasurmentContinuous == null) {
                try {
                    _pushTaskMeasurmentContinuous = new GoFlowPushTask<CSMeasurement>(
                            this._station.getId(), CSMeasurement.class, cbmcontinuous);
                    _cbmContinuous = cbmcontinuous;
                } catch (GoFlowException e1) {
                    Log.d(Tag, "unable to create push task " + e1.getMessage());
                }
            }


            int indexItemProcessed = 0;

            // Each item is looked up again by experiment id and id, so the stored pending record
            // is what gets sent, not the passed copy.
            for (Measurement item : _items) {
                // An item without a pending record is skipped and the loop goes on.
                Measurement actualItem = MeasurementManager.getInstance().getPendingMeasurementById(item.getExperimentId(),item.get_id());
                if (actualItem == null) {
                    Log.d(Tag, "no pending measurement for " + item.get_id());
                    continue;
                }
                Log.d(Tag,"Got pending json for measurement"+item.get_id() +" compare the exp ids "+item.getExperimentId()+" "+actualItem.getExperimentId());
                // Sensors are cleared on the record before it becomes the value, so they are left
                // out of the upload.
                actualItem.setSensors(null);
                cs.setCrowdSourcedValue(actualItem);
                try {
                    // The start time is read as a database-format string whose characters 19 to 23
                    // hold a sign and four digits. Example: "+0130" gives sign 1 and 1*(3600*1 +
                    // 60*30) = 5400 s, stored as 5,400,000 ms. If parsing throws, cs keeps the
                    // timestamp and zone of the previous item.
                    cs.setClientTimestamp(DateUtils.parseDateInDBFormat(actualItem.get_startTime()).getTime());
                    //we need to compenate for the time difference.
                    int hours = (actualItem.get_startTime().charAt(19) == '-')? -1 : 1;

                    int offset = hours * (3600 * Integer.parseInt(actualItem.get_startTime().substring(20, 22)) + 60 * Integer.parseInt(actualItem.get_startTime().substring(22, 24)));
                    cs.setClient_tz(offset*1000);
                }catch(Exception e){}
                this._station.setAddress(null);

                if (this._pushTaskMeasurmentContinuous != null) {

                    long eventId = _pushTaskMeasurmentContinuous.sendData(cs);

                    // Maps the event id to the measurement id so successPush can name the entry.
                    // The item is then marked uploaded as soon as sendData returns, before any
                    // success callback arrives.
                    cbmcontinuous.setIdMap(eventId, cs.getCrowdSourcedValue().get_id());
                    //update the msg status
                    ExperimentHelper.getInstance().updateUploadStatusForExpMeasurement(item.get_id());

                    // The index counts only items actually sent: with items a, b, c and no pending
                    // record for b, processed receives 0 for a and 1 for c.
                    actListener.processed(indexItemProcessed);
                    indexItemProcessed++;
                } else {
                    Log.d(Tag, "sendMeasurementToServer failed CS not yet initialized");
                }
            }

            try {
                // Waits 2 s after the last send before disconnecting.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            GoFlowFactory.getSingleton().disconnect();


        } catch (Exception e) {
            Log.d(Tag, "sendMeasurementToServer failed " + e.getMessage());
        }
    }
    /**
     * Advances the shared counter, then connects only when forced or on counts 1, 11, 21 and so
     * on. These are the calls whose measurement sendMeasurementToServer sends right away.
     */
    public void connectCrowdsourcing(boolean force){
        cptBufferingSend++;
        if(force || cptBufferingSend%SEND_BUFFERING_MAX == 1) {
            GoFlowFactory.getSingleton().connect();
        }


    }


    /**
     * Does not advance the counter, so when called after the matching connect it sees the same
     * count and disconnects on the same counts, after a 1 s wait. With force it disconnects
     * regardless.
     */
    public void disconnectCrowdsourcing(boolean force){
        if(force || cptBufferingSend%SEND_BUFFERING_MAX == 1) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            GoFlowFactory.getSingleton().disconnect();
        }
    }

    /**
     * Must run before any send: it stores the context used by the experiment dialogs, creates the
     * shared station and monitor, and starts GoFlow with zero heartbeats. Failures are logged, not
     * thrown.
     */
    public void initCrowdsourcing(Context context){
        this.context =context;
        try {
            this._station = new Station("_station", 0.0, 0.0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this._monitor = new CrowdsourcingMonitor();

        this.context = context;
        this.geocode = null;

        try {
            GoFlowFactory.getSingleton().setHeartbeats(0);
            Object[] params = {context, _monitor};
            GoFlowFactory.getSingleton().initCrowdsourcing(params,false);
            Log.d(Tag, "goflow initialized");
        } catch (Exception e) {
            Log.e(Tag, "unable to init goflow "+ e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Returns at once; GoFlow is terminated on a background thread 2 s later.
     */
    public void terminateCrowdsourcing(){
        new Thread(){
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                GoFlowFactory.getSingleton().terminateCrowdsourcing();
            }
        }.start();
    }
    Geocoder geocode = null;
    HashMap<LatLng,Address> geocodingMap = new HashMap<>();

}
