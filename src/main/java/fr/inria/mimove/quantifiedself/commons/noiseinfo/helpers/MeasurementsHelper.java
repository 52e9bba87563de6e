package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import fr.inria.mimove.quantifiedself.commons.exceptions.AudioException;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the microphone (mono, 16 bit PCM) on its own thread for a given duration and measures
 * the noise level in dB: 20 * log10 of the RMS of the raw sample values (Noise.pcmToDB), so a
 * full-scale signal gives about 90 dB. No bias is removed. The recording is also cut into
 * subwindows of SUBWINDOW_DURATION ms, each with its own level.
 *
 * Listeners get NEW_VALUES after each subwindow, then COMPLETED, or CANCELLED after stop();
 * recordingError() when the microphone fails while recording. Every call is made on the main
 * thread.
 */
public class MeasurementsHelper {

    private static final String Tag = "MeasurementsHelper";

    /**
     * Rates tried in turn; 44100 Hz is the one every device is required to accept.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000, 22050, 16000, 11025, 8000};
    private static final long SUBWINDOW_DURATION = 1000;

    private final long recordingDuration;
    private final List<NoiseChangedListener> listeners = new CopyOnWriteArrayList<NoiseChangedListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read by the recording thread before every buffer, so a stop takes effect within one buffer.
     */
    private volatile boolean stopRequested = false;

    private volatile float avgNoise = 0;
    private volatile long realRecordingTime = 0;
    /**
     * Replaced, never changed in place, so an array a reader holds stays consistent.
     */
    private volatile float[] subwindowingValues = new float[0];

    /**
     * recordingDuration is in ms: the length of a recording, or of each window in continuous
     * mode. The context is not needed by the recorder.
     */
    public MeasurementsHelper(long recordingDuration, Context context) {
        this.recordingDuration = recordingDuration;
    }

    public void addNoiseChangedListener(NoiseChangedListener listener) {
        // A listener already present is not added a second time.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeNoiseChangedListener(NoiseChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts one recording of the set duration and returns at once; COMPLETED follows at its end.
     * Throws AudioException when the microphone cannot be opened or is used by another app.
     */
    public void start() throws AudioException {
        begin(false);
    }

    /**
     * Records window after window, with a COMPLETED event after each one, until stop().
     */
    public void startContinuous() throws AudioException {
        begin(true);
    }

    /**
     * Ends the recording within a buffer's time and frees the microphone. Can be called from any
     * thread and more than once; only a recording still running reports CANCELLED.
     */
    public void stop() {
        stopRequested = true;
    }

    /**
     * The level of the whole recording (or of the current window): the energy mean of all its
     * samples, in dB.
     */
    public float getAvgNoise() {
        return avgNoise;
    }

    /**
     * The length of audio actually recorded, in ms.
     */
    public long getRealRecordingTime() {
        return realRecordingTime;
    }

    public long getSubwindowDuration() {
        return SUBWINDOW_DURATION;
    }

    /**
     * The level of each subwindow recorded so far, in dB; a last shorter subwindow is included.
     */
    public float[] getSubwindowing_values() {
        return subwindowingValues;
    }

    private void begin(final boolean continuous) throws AudioException {
        // Cleared here, so a stop() made before start is forgotten. The results of an earlier
        // recording stay readable until the first subwindow is published.
        stopRequested = false;
        // Throws AudioException with nothing open, so there is nothing to release on that path.
        final AudioRecord recorder = openRecorder();
        try {
            recorder.startRecording();
        } catch (Exception e) {
            recorder.release();
            throw new AudioException("Unable to start recording: " + e.getMessage());
        }
        // startRecording can return without error while not recording when another app holds the
        // microphone.
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release();
            throw new AudioException("The microphone is used by another application");
        }
        // From here on the thread owns the recorder and always releases it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(recorder, continuous);
            }
        }, Tag).start();
    }

    private AudioRecord openRecorder() throws AudioException {
        for (int rate : SAMPLE_RATES) {
            int minBuffer = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code for a rate the device refuses.
            if (minBuffer <= 0)
                continue; // rate not supported
            try {
                // Room for at least half a second, so a slow reader loses nothing.
                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minBuffer, rate));
                // Construction can succeed with an uninitialised state. Such a recorder is
                // released before the next rate is tried.
                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    return recorder;
                recorder.release();
            } catch (Exception e) {
                // missing RECORD_AUDIO permission or parameters refused
                Log.e(Tag, "AudioRecord at " + rate + " Hz: " + e.getMessage());
            }
        }
        // Reached when every rate was refused or failed.
        throw new AudioException("Unable to initialise the microphone");
    }

    /**
     * Runs on the recording thread until the end, stop() or a read error, then frees the
     * microphone.
     */
    private void record(AudioRecord recorder, boolean continuous) {
        // The rate actually opened, which may not be the first one in SAMPLE_RATES.
        int rate = recorder.getSampleRate();
        // At 44100 Hz and 5000 ms, this is 220500 samples. The product is long, so it cannot
        // overflow.
        long windowSamples = rate * recordingDuration / 1000;
        long subwindowSamples = Math.max(1, rate * SUBWINDOW_DURATION / 1000);
        // A tenth of a second per read, 4410 samples at 44100 Hz. This bounds how late a stop is
        // noticed.
        short[] buffer = new short[Math.max(1, rate / 10)];
        boolean failed = false;
        try {
            do {
                double energy = 0;
                long count = 0;
                double subEnergy = 0;
                long subCount = 0;
                List<Float> subValues = new ArrayList<Float>();
                // count + subCount is the number of samples taken in this window so far.
                while (!stopRequested && count + subCount < windowSamples) {
                    // The read never passes the end of the window; the last read takes only what
                    // remains. The cast is safe because the value is at most buffer.length.
                    int read = recorder.read(buffer, 0, (int) Math.min(buffer.length, windowSamples - count - subCount));
                    // Negative values are error codes. A read of 0 simply loops again.
                    if (read < 0) {
                        Log.e(Tag, "AudioRecord read error " + read);
                        failed = true;
                        break;
                    }
                    for (int i = 0; i < read; i++) {
                        double sample = buffer[i];
                        subEnergy += sample * sample;
                        subCount++;
                        // A subwindow can close in the middle of a buffer; the remaining samples
                        // start the next one.
                        if (subCount == subwindowSamples) {
                            energy += subEnergy;
                            count += subCount;
                            subValues.add(toDB(subEnergy, subCount));
                            subEnergy = 0;
                            subCount = 0;
                            // Publishes the running totals, so getAvgNoise during a recording
                            // covers the samples taken so far.
                            publish(subValues, energy, count, rate);
                            notifyListeners(MeasurementsService.NoiseChangeType.NEW_VALUES);
                        }
                    }
                }
                // After a read error nothing more is published, and neither COMPLETED nor
                // CANCELLED is sent.
                if (failed)
                    break;
                // The last, shorter subwindow gets a value but no NEW_VALUES event. A 2500 ms
                // window gives values for 1 s, 1 s and 0.5 s.
                if (subCount > 0) {
                    energy += subEnergy;
                    count += subCount;
                    subValues.add(toDB(subEnergy, subCount));
                    publish(subValues, energy, count, rate);
                }
                // A stop() that arrives after the last sample still reports CANCELLED.
                notifyListeners(stopRequested ? MeasurementsService.NoiseChangeType.CANCELLED
                        : MeasurementsService.NoiseChangeType.COMPLETED);
            } while (continuous && !stopRequested);
        } finally {
            // stop() can throw if the recorder has already stopped; release must still run.
            try {
                recorder.stop();
            } catch (Exception e) {
                // already stopped
            }
            recorder.release();
        }
        // Posted after release, so the microphone is already free when listeners hear of the
        // error.
        if (failed)
            notifyError();
    }

    private void publish(List<Float> subValues, double energy, long count, int rate) {
        float[] values = new float[subValues.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = subValues.get(i);
        subwindowingValues = values;
        avgNoise = toDB(energy, count);
        // Truncated to whole ms: 66150 samples at 44100 Hz give 1500 ms.
        realRecordingTime = count * 1000 / rate;
    }

    /**
     * 20 * log10(RMS), i.e. 10 * log10 of the mean energy; silence gives negative infinity.
     */
    private static float toDB(double energy, long count) {
        return Noise.pcmToDB((float) Math.sqrt(energy / count));
    }

    private void notifyListeners(final MeasurementsService.NoiseChangeType type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Listeners read the values through the getters when the event is delivered, and
                // the recording may have moved on by then.
                NoiseChangedEvent event = new NoiseChangedEvent(MeasurementsHelper.this, type);
                // A copy-on-write list, so a listener may remove itself during the call.
                for (NoiseChangedListener listener : listeners)
                    listener.noiseChanged(event);
            }
        });
    }

    private void notifyError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NoiseChangedListener listener : listeners)
                    listener.recordingError();
            }
        });
    }
}
