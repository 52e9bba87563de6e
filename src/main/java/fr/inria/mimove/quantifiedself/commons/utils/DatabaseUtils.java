/*
 * Checks whether the app database file exists at a fixed absolute path, and asks the
 * MeasurementManager singleton to correct the measurements already stored in it.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import android.content.Context;

import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;

import java.io.File;

/**
 * Class to manage and update the data stored in the database.
 */
public class DatabaseUtils {


    public boolean databaseExists() {
        File dbFile = new File("/data/data/fr.inria.mimove.quantifiedself/databases/quantifiedself");

        return dbFile.exists();
    }


    public void correctOldData(Context context) {
        MeasurementManager measurementManager = MeasurementManager.getInstance();
        measurementManager.correctMeasurementsStoredInDB();
    }




}
