/*
 * Feeds MeasurementsHelper a synthetic microphone through ShadowAudioRecord and checks a 5000 ms
 * recording. The listener must see exactly one COMPLETED event, delivered on the main looper. The
 * test also checks the energy-mean level, the real recording time and one level per second.
 * tearDown clears the source so later tests do not inherit it.
 */
package fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.events.NoiseChangedEvent;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.interfaces.NoiseChangedListener;
import fr.inria.mimove.quantifiedself.services.MeasurementsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsHelperTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * One second at amplitude 10000 (80 dB) then four at 100 (40 dB): the level is the energy mean,
     * 10*log10((1e8 + 4*1e4) / 5) = 73.01 dB, not the 48 dB mean of the levels.
     */
    @Test
    public void levelIsTheEnergyMeanOfTheSubwindows() throws Exception {
        final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            // The count runs across all reads, so the switch from loud to quiet falls at sample
            // 44100 however the recorder splits its reads.
            long read = 0;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, read++)
                    data[offset + i] = (short) ((read % 2 == 0 ? 1 : -1) * (read < 44100 ? 10000 : 100));
                return size;
            }
        };
        ShadowAudioRecord.setSourceProvider(audioRecord -> source);
        final List<Boolean> completedOnMain = new ArrayList<>();
        // 5000 is the recording length that getRealRecordingTime reports back below.
        MeasurementsHelper helper = new MeasurementsHelper(5000, RuntimeEnvironment.getApplication());
        helper.addNoiseChangedListener(new NoiseChangedListener() {
            @Override
            public void noiseChanged(NoiseChangedEvent event) {
                if (event.getType() == MeasurementsService.NoiseChangeType.COMPLETED)
                    completedOnMain.add(Looper.myLooper() == Looper.getMainLooper());
            }

            @Override
            public void recordingError() {
            }
        });

        helper.start();
        // Polls up to 500 rounds of 10 ms, running the main looper each round so posted events are
        // delivered, and stops at the first completion.
        for (int i = 0; i < 500 && completedOnMain.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, completedOnMain.size());
        assertTrue(completedOnMain.get(0));
        assertEquals(73.01f, helper.getAvgNoise(), 0.01f);
        assertEquals(5000, helper.getRealRecordingTime());
        // One level per second of the recording: the loud second, then the four quiet ones.
        assertArrayEquals(new float[]{80, 40, 40, 40, 40}, helper.getSubwindowing_values(), 0.01f);
    }
}
