// Stand-in for Google Analytics' StandardExceptionParser (not served on Maven Central): describes
// an exception by its root cause, the first frame in the app's packages and the thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StandardExceptionParser {
    private final List<String> packages = new ArrayList<>();

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
        packages.add(context.getPackageName());
        if (additionalPackages != null) {
            packages.addAll(additionalPackages);
        }
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StackTraceElement[] stack = cause.getStackTrace();
        StackTraceElement frame = stack.length > 0 ? stack[0] : null;
        search:
        for (StackTraceElement e : stack) {
            for (String p : packages) {
                if (e.getClassName().startsWith(p)) {
                    frame = e;
                    break search;
                }
            }
        }
        String where = frame == null ? "" : " (@" + frame.getClassName() + ":"
                + frame.getMethodName() + ":" + frame.getLineNumber() + ")";
        return cause.getClass().getSimpleName() + where + " {" + threadName + "}";
    }
}
