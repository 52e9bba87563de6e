/*
 * Helpers that join labels into a readable list and check that a string consists only of
 * characters from a fixed class.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;

import fr.inria.mimove.quantifiedself.R;

public class StringUtils {
    /**
     * Joins the labels with commas and puts the localized R.string.et between the last two. For
     * example, {a, b, c} gives "a, b", then a space, that string, a space, and "c". An empty array
     * returns the initial empty text.
     */
    public String getHashtagListValues(Context context, String[] labels){
        String labelsList = "";

        if(labels.length==1){
            labelsList = labels[0];
        }else if(labels.length==2){
            labelsList = labels[0] +" "+context.getResources().getString(R.string.et)+" "+labels[1];
        }else {
            for (int i = 0; i < labels.length; i++) {
                if (i == labels.length - 2) {
                    labelsList += labels[i] + " "+context.getResources().getString(R.string.et)+" ";
                } else if (i == labels.length - 1) {
                    labelsList += labels[i];
                } else {
                    labelsList += labels[i] + ", ";
                }
            }
        }

        return labelsList;
    }

    public boolean isHashtag(String tag) {
        String stringPattern = "[A-Za-z0-9-_]+";
        return tag.matches(stringPattern);
    }
}
