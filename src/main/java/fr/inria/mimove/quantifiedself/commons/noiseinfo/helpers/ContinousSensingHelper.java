/*
 * Runs noise sensing through one MeasurementsHelper at a time and reports what it gets to a
 * NoiseMonitoringCallback. Each sense call drops any earlier helper and starts a fresh one, with
 * this object registered as its noise listener. A completed reading becomes a Measurement that
 * holds only the average volume. Errors raised while starting or reported by the helper go to
 * onRecordingError. Cancelling sets a flag that makes later sense calls return at once.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.util.Log;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.MeasurementsChangedListener;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

public class ContinousSensingHelper implements MeasurementsChangedListener, NoiseChangedListener {

    private static String Tag = "fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.ContinousSensingHelper";
    Context context;
    NoiseMonitoringCallback callback;
    public MeasurementsHelper _measurementsHelper = null;
    /**
     * Nothing in this class resets it, so after a cancel this instance cannot sense again.
     */
    public boolean isCancelled = false;
    protected ApplicationUtils applicationUtils;
    private DateUtils dateUtils;

    public ContinousSensingHelper(Context context, NoiseMonitoringCallback callback) {
        this.context = context;
        this.callback = callback;

        if (this.dateUtils == null)
        {
            this.dateUtils = new DateUtils();
        }

        if (this.applicationUtils == null)
        {
            this.applicationUtils = new ApplicationUtils();
        }
    }


    /**
     * The flag is set before stopping, so a sense call that comes after returns early. Reading the
     * field into a local means the null check and stop act on the same helper.
     */
    public void cancel() {
        isCancelled = true;
        MeasurementsHelper helper = _measurementsHelper;
        if (helper != null) {
            helper.stop();
        }
    }

    public synchronized void sense() {
        if (isCancelled)
            return;

        senseCore();
    }

    public synchronized void senseCore() {
        if (isCancelled)
            return;

        if (_measurementsHelper == null) {
            _measurementsHelper = new MeasurementsHelper(Constants.PHOTO_SENSING_DURATION, this.context);
            _measurementsHelper.addNoiseChangedListener(this);
        } else {
            // The listener is detached before the old helper is stopped and dropped, so that
            // helper no longer reports to this object.
            _measurementsHelper.removeNoiseChangedListener(this);
            _measurementsHelper.stop();
            _measurementsHelper = null;
            _measurementsHelper = new MeasurementsHelper(Constants.PHOTO_SENSING_DURATION, this.context);
            _measurementsHelper.addNoiseChangedListener(this);
        }

        // Both kinds of failure are logged and reported through onRecordingError without being
        // rethrown; the new helper stays in the field.
        try {
            _measurementsHelper.startContinuous();
        } catch (AudioException ex) {
            Log.e(Tag, "Audio Exception: " + ex.getMessage());
            callback.onRecordingError();
        } catch (Exception ex) {
            Log.e(Tag, "Exception: " + ex.getMessage());
            callback.onRecordingError();
        }
    }


    @Override
    public void onChange(MeasurementManager.ChangeType changeType, Measurement measurement) {

    }

    public void pause() {

    }

    public void resume() {

    }

    /**
     * Stopping is the same as cancelling, so it is permanent for this instance.
     */
    public void stop() {
        this.cancel();
    }

    @Override
    public void recordingError() {
        callback.onRecordingError();
    }

    @Override
    public void noiseChanged(NoiseChangedEvent evt) {
        MeasurementsHelper measurementsHelper = evt.getMeasurementsHelper();
        // Only COMPLETED events produce a result. The helper is taken from the event rather than
        // the field, so the average comes from whichever helper raised it.
        if (evt.getType() == MeasurementsService.NoiseChangeType.COMPLETED) {
            float avgNoise = measurementsHelper.getAvgNoise();
            Measurement measurement = new Measurement();
            measurement.set_volumeAverage(avgNoise);
            // The measurement is reported as MeasurementAdded with updateBadge false.
            callback.onChange(MeasurementManager.ChangeType.MeasurementAdded, measurement, false);
        }
    }

    public interface NoiseMonitoringCallback {
        void onChange(MeasurementManager.ChangeType changeType, Measurement measurement, boolean updateBadge);

        void onRecordingError();
    }

}
