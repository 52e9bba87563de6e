/*
 * Keeps the calibration series only in the file, with no list held in the object. Each public
 * method reads the whole file through readSeries, changes that list in memory and, if it changed,
 * rewrites the whole file through writeSeries. getMeasurements adds the unit for display only,
 * while addMeasurementToSeries and removeCalibrationMeasurement work on the raw values.
 * clearCalibration deletes the file, so the next read starts from an empty series.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import fr.inria.mimove.quantifiedself.R;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The calibration series, kept in order in calibration.xml in the app's storage dir:
 * <calibration><measurement noise="65.3" reference="62.0" difference="3.3"/>...</calibration>
 * Values are in dB. The file is only touched by the methods, never by the constructor, since
 * the storage permission may not be granted yet.
 */
public class XmlUtils {

    private static final String Tag = "XmlUtils";
    private static final String CALIBRATION_FILE = "calibration.xml";
    private static final String ROOT = "calibration";
    private static final String ITEM = "measurement";
    private static final String[] KEYS = {"noise", "reference", "difference"};

    private Context context;

    public XmlUtils(Context context) {
        this.context = context;
    }

    /**
     * Every stored point as a map from "noise", "reference" and "difference" to "<value> <unit>".
     * Never null: empty when nothing is stored or the file cannot be read.
     */
    public ArrayList<HashMap<String, String>> getMeasurements() {
        // readSeries builds a new list on each call, so adding the unit below changes neither the
        // file nor later reads.
        ArrayList<HashMap<String, String>> measurements = readSeries();
        String unit = context.getResources().getString(R.string.decibels);
        for (HashMap<String, String> m : measurements) {
            for (String key : KEYS) {
                // A stored "3.3" comes back as "3.3" followed by a space and the unit string.
                m.put(key, m.get(key) + " " + unit);
            }
        }
        return measurements;
    }

    /**
     * Appends the measurement's noise (rounded to 0.1 dB, as shown on the calibration screen), its
     * reference and their difference.
     */
    public void addMeasurementToSeries(Measurement measurement) {
        ArrayList<HashMap<String, String>> series = readSeries();
        // The difference is taken from the rounded noise: an average of 65.27 with a reference of
        // 62.0 gives noise 65.3 and difference 3.3.
        float noise = NumberUtils.round(measurement.get_noiseAverage(), 1);
        float reference = measurement.get_referenceAverage();
        HashMap<String, String> m = new HashMap<>();
        m.put("noise", String.valueOf(noise));
        m.put("reference", String.valueOf(reference));
        m.put("difference", String.valueOf(NumberUtils.round(noise - reference, 1)));
        series.add(m);
        writeSeries(series);
    }

    /**
     * Removes the point at that position of the list getMeasurements returns; other indexes are
     * ignored.
     */
    public void removeCalibrationMeasurement(int index) {
        ArrayList<HashMap<String, String>> series = readSeries();
        // The bounds check keeps a stale index from throwing and avoids rewriting the file when
        // nothing was removed.
        if (index >= 0 && index < series.size()) {
            series.remove(index);
            writeSeries(series);
        }
    }

    public void clearCalibration() {
        File file = getCalibrationFile();
        // A missing file is not an error, and a failed delete is only logged.
        if (file.exists() && !file.delete()) {
            Log.e(Tag, "unable to delete " + file);
        }
    }

    private File getCalibrationFile() {
        // Reads, writes and deletes all use this path, so every method works on the same file.
        return new File(Environment.getExternalStorageDirectory() + FileUtils.AMBICITI_STORAGE_DIR, CALIBRATION_FILE);
    }

    private ArrayList<HashMap<String, String>> readSeries() {
        ArrayList<HashMap<String, String>> series = new ArrayList<>();
        File file = getCalibrationFile();
        if (!file.exists()) {
            return series;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // Only measurement start tags are kept, so the root and any other element are
                // skipped. The list keeps file order, which is the index
                // removeCalibrationMeasurement uses.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && ITEM.equals(parser.getName())) {
                        HashMap<String, String> m = new HashMap<>();
                        for (String key : KEYS) {
                            // getAttributeValue returns null for an absent attribute, so such a
                            // key maps to null.
                            m.put(key, parser.getAttributeValue(null, key));
                        }
                        series.add(m);
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(Tag, "unable to read the calibration series: " + e.getMessage());
            // A file that fails to parse reads as an empty series rather than a partial one. A
            // following addMeasurementToSeries then writes just the new point.
            series.clear();
        }
        return series;
    }

    private void writeSeries(ArrayList<HashMap<String, String>> series) {
        File file = getCalibrationFile();
        try {
            // Creates the storage directory on first write. Its result is ignored because a
            // failure to open the file is caught below.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates the file, so the series written replaces it entirely.
            OutputStream out = new FileOutputStream(file);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, ROOT);
                for (HashMap<String, String> m : series) {
                    serializer.startTag(null, ITEM);
                    for (String key : KEYS) {
                        serializer.attribute(null, key, m.get(key));
                    }
                    serializer.endTag(null, ITEM);
                }
                serializer.endTag(null, ROOT);
                serializer.endDocument();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Write failures are only logged, and the caller is not told.
            Log.e(Tag, "unable to write the calibration series: " + e.getMessage());
        }
    }
}
