/*
 * Appends timestamped lines to a log file named qself.log in the shared Downloads directory. The
 * file is opened in append mode on every call, so entries build up across runs. Write failures are
 * logged to logcat and not rethrown, so callers never see an IOException.
 */
package fr.inria.mimove.quantifiedself.commons.helpers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingHelper {

    static final String Tag = "LoggingHelper";


    public static void appendToLogFile(Context context, String text) {
        String output;
        SimpleDateFormat postFormater = new SimpleDateFormat(
                "yyyy-MM-dd' @ 'HH:mm:ss.SSS");
        String newDateStr = postFormater.format(new Date());

        // The leading newline puts each entry on its own line: the timestamp, then " : ", then the
        // caller's text.
        output = "\n" + newDateStr + " : " + text;

        try {
            File logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"qself.log");

            OutputStreamWriter osw = new OutputStreamWriter(
                    new FileOutputStream(logFile, true));
            osw.append(output);
            osw.flush();
            osw.close();
        } catch (IOException e) {
            Log.e(Tag, "Error in opening log file", e);
        }
    }
}
