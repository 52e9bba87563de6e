/*
 * Builds one day's summary of noise and air-quality readings and caches it in the statistics
 * database once the day is more than 48 hours old. getStatsDataForDay first tries the cache and
 * otherwise calls computeDayStatistics. computeDayStatistics loads the day's measurements and
 * collects local air-quality locations for the day before, the day itself and the day after. It
 * then asks for any positions still uncovered, aggregates noise and AQI values per hour and for
 * the whole day, and serializes everything into one quoted-key text object. The instance flag
 * aqFetchFailed is reset before each computation and set by the fetch step, and it decides whether
 * the result may be saved.
 */
package fr.inria.mimove.quantifiedself.features.statistics.controlers;

import android.content.Context;

import fr.inria.mimove.quantifiedself.app.Constants;
import fr.inria.mimove.quantifiedself.commons.aqinfo.AQManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.AQLocation;
import fr.inria.mimove.quantifiedself.commons.crowdsourcing.models.Measurement;
import fr.inria.mimove.quantifiedself.commons.models.StatisticsData;
import fr.inria.mimove.quantifiedself.commons.noiseinfo.helpers.MeasurementManager;
import fr.inria.mimove.quantifiedself.commons.persistency.DatabaseStatisticsHandler;
import fr.inria.mimove.quantifiedself.commons.utils.ApplicationUtils;
import fr.inria.mimove.quantifiedself.commons.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Computes the daily noise and air quality statistics of the user and caches them in the database.
 */
public class StatisticsManager {
    /**
     * Used to reach the statistics database handler and to read the current noise bias.
     */
    private Context context;

    /**
     * Set to true when the remote air-quality fetch throws. getStatsDataForDay reads it after
     * computing, so a day computed with missing air-quality data is not cached.
     */
    private boolean aqFetchFailed = false;

    private static Object dayLock = new Object();

    private static Object monthLock = new Object();

    private static long  lastDldMonth = 0;

    private static long  lastDldDay = 0;

    private static Calendar lastMonth = null;

    private static Calendar lastDay = null;

    public StatisticsManager(Context context) {
        this.context = context;
    }

    /**
     * Only days more than 48 hours in the past are looked up in or written to the database. More
     * recent days are recomputed on every call. A cache miss for an old day is computed and
     * stored, unless the air-quality fetch failed during that computation.
     */
    public StatisticsData getStatsDataForDay(Calendar day) {
        StatisticsData sd = null;

        if (moreThanTwoDaysOld(day)) {
            sd = DatabaseStatisticsHandler.getInstance(context).getStatsForDay(DateUtils.dayToDBFormat(day.getTime()));
        }
        if (sd == null) {
            // Cleared here so that a failure left over from an earlier call on this instance does
            // not block saving this result.
            aqFetchFailed = false;
            sd = computeDayStatistics(day);
            if (sd != null)
                if (moreThanTwoDaysOld(day) && !aqFetchFailed) {
                    saveStatInDB(sd);
                }
        }

        return sd;
    }

    /**
     * Concatenates the locally known air-quality locations for the previous day, the given day and
     * the following day, in that order. Each copy keeps the time of day of the argument. Because
     * Calendar is lenient by default, subtracting one from DAY_OF_YEAR on January 1 rolls back to
     * December 31 of the previous year.
     */
    private ArrayList<AQLocation> getAllLocalAQIInformatioForDayn(Calendar day) {
        ArrayList<AQLocation> monthComputeLocInfo=new ArrayList<AQLocation>();

        Calendar dayprev = Calendar.getInstance();
        dayprev.setTime(day.getTime());
        dayprev.set(Calendar.DAY_OF_YEAR, dayprev.get(Calendar.DAY_OF_YEAR) - 1);

        final Calendar dayonly = Calendar.getInstance();
        dayonly.setTime(day.getTime());
        Calendar daynext = Calendar.getInstance();
        daynext.setTime(day.getTime());
        daynext.set(Calendar.DAY_OF_YEAR, daynext.get(Calendar.DAY_OF_YEAR) + 1);
        AQLocation[] dayPrev;
        dayPrev = AQManager.getInstance().getLocalAQLocations(dayprev.getTime());

        AQLocation[] dayNow = AQManager.getInstance().getLocalAQLocations(dayonly.getTime());
        AQLocation[] dayNext = AQManager.getInstance().getLocalAQLocations(daynext.getTime());


        for (AQLocation aqLoc : dayPrev) {
            monthComputeLocInfo.add(aqLoc);
        }
        for (AQLocation aqLoc : dayNow) {
            monthComputeLocInfo.add(aqLoc);
        }
        for (AQLocation aqLoc : dayNext) {
            monthComputeLocInfo.add(aqLoc);
        }

        return monthComputeLocInfo;
    }

    /**
     * For each measurement with non-zero latitude and longitude and no matching entry in
     * monthComputeLocInfo, queues day-plus-position requests and fetches them in one remote call.
     * Fetched locations are appended to the same list, so later lookups in computeDayStatistics
     * can find them. Every uncovered measurement queues its own entries, so two measurements at
     * the same place queue the same positions twice, and the length check below counts those
     * duplicates.
     */
    private boolean fetchMissingAQIInformation(ArrayList<Measurement> mea, ArrayList<AQLocation> monthComputeLocInfo,Calendar day) {
        Vector<AQManager.TimePosition> measurementsNeeded = new Vector<AQManager.TimePosition>();
        for (Measurement m : mea) {
            if ((m != null) && (m.get_location() != null) && (m.get_location().getLatitude() != 0.0) && (m.get_location().getLongitude() != 0.0)) {
                float lat = (float) m.get_location().getLatitude();
                float lng = (float) m.get_location().getLongitude();

                Date start_time = DateUtils.parseDateInDBFormat(m.get_startTime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(start_time);

                // A null result means no known location covers this position at the measurement's
                // time.
                if (AQManager.getInstance().getLocalTimezoneAQLocationInfos(monthComputeLocInfo, lat, lng, calendar.getTime()) == null) {
                    Calendar calendarPrev = Calendar.getInstance();
                    calendarPrev.setTime(calendar.getTime());
                    calendarPrev.set(Calendar.DAY_OF_YEAR, calendarPrev.get(Calendar.DAY_OF_YEAR) - 1);

                    Date datePrev = calendarPrev.getTime();
                    Calendar calendarLoc = Calendar.getInstance();
                    calendarLoc.setTime(calendar.getTime());
                    Date dateLoc = calendarLoc.getTime();
                    Calendar calendarNext = Calendar.getInstance();
                    calendarNext.setTime(calendar.getTime());
                    calendarNext.set(Calendar.DAY_OF_YEAR, calendarNext.get(Calendar.DAY_OF_YEAR) + 1);
                    Date dateNext = calendarNext.getTime();

                    AQManager.TimePosition tPosPrev = new AQManager.TimePosition();
                    tPosPrev.daydate = DateUtils.dayToDBFormat(datePrev);
                    tPosPrev.lat = lat;
                    tPosPrev.lng = lng;

                    AQManager.TimePosition tPosL = new AQManager.TimePosition();
                    tPosL.daydate = DateUtils.dayToDBFormat(dateLoc);
                    tPosL.lat = lat;
                    tPosL.lng = lng;

                    AQManager.TimePosition tPosNext = new AQManager.TimePosition();
                    tPosNext.daydate = DateUtils.dayToDBFormat(dateNext);
                    tPosNext.lat = lat;
                    tPosNext.lng = lng;

                    Calendar dayPrev = Calendar.getInstance();
                    dayPrev.setTime(day.getTime());
                    // The offset comes from a Calendar built with getInstance, so it is the
                    // device's default time zone and not the measurement's. Daylight saving is
                    // added when the default zone is in daylight time at the current moment.
                    int offdayprev = dayPrev.getTimeZone().getRawOffset();
                    int dstSavings = dayPrev.getTimeZone().getDSTSavings(); // in milliseconds

                    // Add the daylight savings offset
                    if (TimeZone.getDefault().inDaylightTime(new Date())) {
                        offdayprev += dstSavings;
                    }
                    // east of UTC also needs the previous day, west of UTC the next one
                    int diffh = Math.round(offdayprev / DateUtils.LENGTH_HOUR);
                    if (diffh > 0) {
                        measurementsNeeded.add(tPosPrev);
                        measurementsNeeded.add(tPosL);
                    } else if (diffh < 0) {
                        measurementsNeeded.add(tPosL);
                        measurementsNeeded.add(tPosNext);
                    } else {
                        measurementsNeeded.add(tPosL);
                    }
                }
            }
        }
        // Returns true when nothing was missing. Returns true after a fetch only if one location
        // came back per requested time position. If the fetch throws, the failure is recorded and
        // false is returned. Any locations fetched before a count mismatch are still appended to
        // the list.
        if (measurementsNeeded.size() > 0) {
            AQManager.TimePosition[] tPoss = null;
            // The Vector is turned into the array form the AQ manager expects.
            tPoss = measurementsNeeded.toArray( new AQManager.TimePosition[0] );
            try {
                AQLocation[] aqloc = AQManager.getInstance().getAQLocationInfos(null, tPoss);
                for (AQLocation aqLoc : aqloc) {
                    monthComputeLocInfo.add(aqLoc);
                }
                if (aqloc.length == measurementsNeeded.size()) {
                    return true;
                }

            } catch (Exception e) {
                // Only an exception sets the flag. A successful fetch with fewer or more results
                // than requested just returns false and does not block caching.
                aqFetchFailed = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the statistics object for one calendar day. Noise is averaged in the energy domain
     * for each hour and for the whole day. AQI is averaged per hour and for the whole day using
     * pollutant code 0 only. The most frequent rounded position gives the day's location, and two
     * five-bucket distributions are counted. The result always carries the day in database format;
     * its stats text may be unset if setJsonStats throws.
     */
    private StatisticsData computeDayStatistics(final Calendar day) {
        HashMap<Integer, Float> dayNoiseIndex=new HashMap<Integer, Float>();
        HashMap<String, Integer> hashMapCityName=new HashMap<String, Integer> ();
        List<Float> AQILevels=new ArrayList<Float>();
        HashMap<Integer,Integer> dayComputeHoursMeasurementList=new HashMap<Integer,Integer> ();
        HashMap<Integer,Float> dayComputeNoiseIndex=new HashMap<Integer,Float> ();
        float[] dayComputeAqi=new float[24];
        float[] hourlyAQITotals=new float[24];
        float[] hourlyAQICounts=new float[24];
        for (int i = 0; i<24; i++) {
            hourlyAQITotals[i] = 0;
            hourlyAQICounts[i] = 0;
            dayComputeAqi[i]=0;
        }
        float sumAQI = 0.0f;
        float sumAQIElems = 0.0f;

        // The list may contain measurements that are not on the requested day; the date check in
        // the loop filters them.
        ArrayList<Measurement> mea=MeasurementManager.getInstance().loadDailyMeasurementsFromDatabase(day);
        ArrayList<AQLocation> monthComputeLocInfo;

        monthComputeLocInfo = getAllLocalAQIInformatioForDayn(day);

        // Must run before the loop so that the lookups there can find the locations it appends.
        // Its boolean result is not used here; the only effect that matters is the aqFetchFailed
        // flag.
        fetchMissingAQIInformation(mea,monthComputeLocInfo,day);

        int count=0;
        float sommatoria=0;

        for (Measurement m:mea)
        {
            try {
                Date start_time = DateUtils.parseDateInDBFormat(m.get_startTime());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(start_time);

                // only measurements taken on the requested day are used

                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

                // Year and day-of-year are both compared in the default time zone, so together
                // they match the exact calendar date.
                boolean tYear = (calendar.get(Calendar.YEAR) == day.get(Calendar.YEAR));
                boolean tMonth = (calendar.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR));


                if (tYear && tMonth) {
                    // noise levels are summed as energies, not as decibels
                    if(dayComputeNoiseIndex.containsKey(hourOfDay)==true)
                    {
                        Float temp=dayComputeNoiseIndex.get(hourOfDay);
                        // Each level L in decibels adds 10^(L/10). For example, 60 dB adds
                        // 1,000,000 and 70 dB adds 10,000,000.
                        temp+=(float) Math.pow(10.0, m.get_noiseAverage() / 10f);
                        dayComputeNoiseIndex.put(hourOfDay,temp);
                        // Kept in step with dayComputeNoiseIndex so the same hour key always
                        // exists in both maps.
                        int meas_in_hour=dayComputeHoursMeasurementList.get(hourOfDay);
                        meas_in_hour++;
                        dayComputeHoursMeasurementList.put(hourOfDay,meas_in_hour);


                    } else
                    {
                        dayComputeNoiseIndex.put(hourOfDay,(float) Math.pow(10.0, m.get_noiseAverage() / 10f));
                        dayComputeHoursMeasurementList.put(hourOfDay,1);
                    }

                    count++;
                    sommatoria+=(float) Math.pow(10.0, m.get_noiseAverage() / 10f);

                    // Readings at latitude 0 or longitude 0 are treated as having no position.
                    // They still count toward noise but add nothing to AQI or to the location
                    // tally.
                    if ((m != null) && (m.get_location() != null) && (m.get_location().getLatitude() != 0.0) && (m.get_location().getLongitude() != 0.0)){

                        float lat = (float) m.get_location().getLatitude();
                        float lng = (float) m.get_location().getLongitude();

                        AQLocation cLoc = AQManager.getInstance().getLocalTimezoneAQLocationInfos(monthComputeLocInfo, lat, lng, calendar.getTime());
                        if (cLoc != null) {
                            for (int j = 0; j < cLoc.getPollutants().length; j++) {
                                AQLocation.AQMeasurement pM = cLoc.getPollutants()[j];
                                // Only pollutant code 0 is used. Each measurement taken in an hour
                                // adds one sample from that hour's concentration, so hours with
                                // more measurements weigh more in the daily AQI mean.
                                if (pM.getPolutantCode() == 0) {
                                    hourlyAQITotals[hourOfDay] += pM.getHourlyConcentration()[hourOfDay];
                                    AQILevels.add(pM.getHourlyConcentration()[hourOfDay]);
                                    sumAQI += pM.getHourlyConcentration()[hourOfDay];
                                    hourlyAQICounts[hourOfDay]++;
                                    sumAQIElems++;
                                }
                            }
                        }

                        // Rounding to two decimals groups nearby readings. Locale.ROOT guarantees
                        // a '.' decimal separator, which the later split on ';' and
                        // Float.parseFloat rely on. For example, 48.8566 and 2.3522 become
                        // "48.86;2.35".
                        String CityLatLng=String.format(Locale.ROOT, "%.2f", lat)+ ";" + String.format(Locale.ROOT, "%.2f", lng);
                        if (!hashMapCityName.containsKey(CityLatLng))
                        {
                            hashMapCityName.put(CityLatLng,1);
                        } else
                        {
                            int num=hashMapCityName.get(CityLatLng);

                            hashMapCityName.put(CityLatLng,num+1);
                        }
                    }
                }
            } catch (Exception e)
            {
                // A failing measurement is skipped and the rest of the day is still processed.
                e.printStackTrace();
            }
        }
        // Pre-filling all 24 hours with 0.0 means hours without measurements serialize as 0.0
        // instead of null.
        for (int i=0; i<24; i++) {
            dayNoiseIndex.put(i, 0.0f);
        }


        for (Integer time:dayComputeNoiseIndex.keySet())
        {
            Float tmp = dayComputeNoiseIndex.get(time);
            int I0=1;
            // Converts the mean energy back to decibels. Continuing the example above, the mean of
            // 1e6 and 1e7 is 5.5e6, and 10·log10(5.5e6) ≈ 67.4 dB, not the arithmetic 65 dB. I0 is
            // 1, so the division leaves the value unchanged.
            float index=(float) Math.log10(tmp /dayComputeHoursMeasurementList.get(time) / (float) I0)
                    * 10f;
            dayNoiseIndex.put(time,index);

        }
        float dayIndex=0f;
        // With no measurements on the day, the daily level stays 0 instead of taking the log of
        // 0/0.
        if (count>0)
        {
            dayIndex=(float) Math.log10(sommatoria/count/ (float) 1)
                    * 10f;
        }
        for (int i=0; i<24; i++) {
            if (hourlyAQICounts[i] > 0)
            {
                // Hours with no AQI sample are reported as 0.0.
                dayComputeAqi[i]=hourlyAQITotals[i]/hourlyAQICounts[i];
            } else {
                dayComputeAqi[i]=0.0f;
            }
        }
        // getMostStayedCity returns null when no measurement had a position. The split then throws
        // inside the try, and the coordinates stay at 0.
        String stringCity=getMostStayedCity(hashMapCityName);
        float latCity=0;
        float lonCity=0;
        try {
            String[] tokens=stringCity.split(";");
            latCity=Float.parseFloat(tokens[0]);
            lonCity=Float.parseFloat(tokens[1]);
        } catch (Exception e)
        {

        }

        StatisticsData sd = new StatisticsData();

        // The noise distribution counts every loaded measurement, including any not on the
        // requested day, using the INSTANT thresholds. The AQI distribution uses only the samples
        // collected in the loop.
        HashMap<String, Integer> tmpda = getDayNoiseDistribution(mea, Constants.AVERAGE_TYPE.INSTANT);
        HashMap<String, Integer> inrealDayDistributionAQI1 = getAQIPieChartDistribution(AQILevels, Constants.AVERAGE_TYPE.INSTANT);
        //distribution
        String dayHisto1 = "{ 'verylow' :" + tmpda.get("verylow") + ", 'low' : " + tmpda.get("low") + ", 'normal' : " + tmpda.get("normal") + ", 'high' : " + tmpda.get("high") + ", 'veryhigh' : " + tmpda.get("veryhigh") + " }";
        String dayHisto2= "{ 'verylow' :" + (inrealDayDistributionAQI1.get("verylow")) + ", 'low' : " + (inrealDayDistributionAQI1.get("low")) + ", 'normal' : " + (inrealDayDistributionAQI1.get("normal")) + ", 'high' : " + (inrealDayDistributionAQI1.get("high")) + ", 'veryhigh' : " + (inrealDayDistributionAQI1.get("veryhigh")) + " }";

        float maxHourNoise=0;
        float minHourNoise=0;
        // Produces bracketed lists of 24 values in hour order from 0 to 23, using Java's default
        // float formatting.
        String hour_avg="[ "+dayNoiseIndex.get(0);
        String hour_aqi="[ "+dayComputeAqi[0];
        for (int i=1; i<24; i++)
        {
            hour_avg+=", "+dayNoiseIndex.get(i);
            hour_aqi+=", "+dayComputeAqi[i];
        }

        hour_avg+="]";
        hour_aqi+="]";
        // This is the mean of all AQI samples taken during the day, so it is weighted by
        // measurement count rather than being the mean of the 24 hourly values.
        float ParticolarDayIndex=(sumAQIElems > 0)?(sumAQI / sumAQIElems):0.0f;

        // Only hours with a positive level count, and 0 serves as the "not set yet" marker for
        // both bounds. Levels of 10, 0 and 30 give a min of 10 and a max of 30. An hour with a
        // negative level (mean energy below 1) is ignored.
        for (int i=0; i<24; i++) {
            if (dayNoiseIndex.get(i)>0)
            {
                if ((dayNoiseIndex.get(i)<minHourNoise)|| minHourNoise==0)
                {
                    minHourNoise=dayNoiseIndex.get(i);
                }
                if ((dayNoiseIndex.get(i)>maxHourNoise)|| maxHourNoise==0)
                {
                    maxHourNoise=dayNoiseIndex.get(i);
                }
            }
        }

        // Keys and nested objects use single quotes and float values use Java's toString, so a
        // reader must accept that form.
        String tmp = "{ 'day_aqi_air_level' : "+ParticolarDayIndex
                +", 'day_noise_level' : "+dayIndex+", 'day_noise_distribution' : "+dayHisto1+", 'day_aqi_distribution' : "+dayHisto2+", 'hour_noise_levels' : "+hour_avg+", 'hour_aqi_air_levels' : "+hour_aqi+", 'hour_min_noise_level' : "+minHourNoise+", 'hour_max_noise_level' : "+maxHourNoise+", 'latCity' : "+latCity+", 'lngCity' : "+lonCity+"}";
        try {
            sd.setJsonStats(tmp);
        } catch(Exception e)
        {
            e.printStackTrace();
        }

        // This day string is the key that getStatsForDay later looks up.
        sd.setDaydate(DateUtils.dayToDBFormat(day.getTime()));

        return sd;
    }






    /**
     * 172,800,000 ms is 48 hours. The test compares instants, so with `day` at midnight,
     * yesterday's date only qualifies after midnight of the following night has passed.
     */
    private boolean moreThanTwoDaysOld(Calendar day) {
        long difference = Calendar.getInstance().getTime().getTime() - day.getTime().getTime();
        if (difference > 172800000f) {
            return true;
        } else {
            return false;
        }
    }

    private void saveStatInDB(StatisticsData sd){
        DatabaseStatisticsHandler.getInstance(context).saveStatisticEntry(sd);
    }

    /**
     * Returns the "lat;lng" key with the highest count, or null for a null or empty map. The
     * TreeMap orders keys by descending count. Among keys with equal counts, the first one depends
     * on the order in which the HashMap hands them to putAll.
     */
    private String getMostStayedCity(HashMap<String, Integer> hashMapCityName) {
        if ((hashMapCityName!=null)&&(hashMapCityName.size()>0))
        {
            LocationComparator bvc =  new LocationComparator(hashMapCityName);
            TreeMap<String,Integer> sorted_map = new TreeMap<String,Integer>(bvc);
            sorted_map.putAll(hashMapCityName);
            return sorted_map.firstKey();
        }
        else {
            return null;
        }
    }



    /**
     * Orders map keys by their counts in base, highest first. Every key compared must be present
     * in base.
     */
    class LocationComparator implements Comparator<Object>
    {

        Map<String,Integer> base;
        public LocationComparator(Map<String,Integer> base) {
            this.base = base;
        }

        // Note: this comparator imposes orderings that are inconsistent with equals.
        public int compare(Object a, Object b) {
            // Returning 1 instead of 0 for equal counts keeps locations with the same count as
            // separate TreeMap entries instead of merging them.
            if(base.get(b) == base.get(a)) {
                return 1;
            } else {
                return base.get(b).compareTo(base.get(a));
            }
        }
    }


    /**
     * Counts AQI values into five buckets bounded by four ascending thresholds. Each lower bound
     * is inclusive, so a value equal to AQI_THRESHOLD_2 counts as "normal", and anything at or
     * above AQI_THRESHOLD_4 counts as "veryhigh". All five keys are always present, with 0 for
     * empty buckets.
     */
    private HashMap getAQIPieChartDistribution(List<Float> measurements, Constants.AVERAGE_TYPE type)
    {
        int measurements_1_size_InfinitoZero,measurements_2_size_ZeroA, measurements_3_size_AB, measurements_4_size_BC, measurements_5_size_C;
        measurements_1_size_InfinitoZero=measurements_2_size_ZeroA=measurements_3_size_AB=measurements_4_size_BC=measurements_5_size_C=0;

        HashMap<String, Integer> output;
        synchronized (measurements)
        {
            for (Float m : measurements) {
                if (m < Constants.AQI_THRESHOLD_1) {
                    measurements_1_size_InfinitoZero++;
                } else if (m >= Constants.AQI_THRESHOLD_1 &&m < Constants.AQI_THRESHOLD_2) {
                    measurements_2_size_ZeroA++;
                } else if (m >= Constants.AQI_THRESHOLD_2 && m < Constants.AQI_THRESHOLD_3) {
                    measurements_3_size_AB++;
                } else if (m >= Constants.AQI_THRESHOLD_3 && m < Constants.AQI_THRESHOLD_4) {
                    measurements_4_size_BC++;
                } else {
                    measurements_5_size_C++;
                }
            }
            output = new HashMap<String, Integer>();
            output.put("verylow", measurements_1_size_InfinitoZero);
            output.put("low", measurements_2_size_ZeroA);
            output.put("normal", measurements_3_size_AB);
            output.put("high", measurements_4_size_BC);
            output.put("veryhigh", measurements_5_size_C);

            return output;
        }


    }


    /**
     * Like the AQI distribution, but the current calibration bias is subtracted from each noise
     * average before comparison. The type picks the HOURLY, DAILY or INSTANT threshold set, and
     * any other type uses INSTANT. All five keys are always present.
     */
    private HashMap getDayNoiseDistribution (List<Measurement> measurements, Constants.AVERAGE_TYPE type)
    {
        int measurements_1_size_InfinitoZero,measurements_2_size_ZeroA, measurements_3_size_AB, measurements_4_size_BC, measurements_5_size_C;
        measurements_1_size_InfinitoZero=measurements_2_size_ZeroA=measurements_3_size_AB=measurements_4_size_BC=measurements_5_size_C=0;

        HashMap output;

        // Read once, so every measurement in this call is shifted by the same bias.
        float currentBias = ApplicationUtils.getCurrentBias(context);
        synchronized (measurements)
        {
            for (Measurement m : measurements) {
                if (type == Constants.AVERAGE_TYPE.HOURLY) {
                    if ((m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_1_HOUR) {
                        measurements_1_size_InfinitoZero++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_1_HOUR && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_2_HOUR) {
                        measurements_2_size_ZeroA++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_2_HOUR && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_3_HOUR) {
                        measurements_3_size_AB++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_3_HOUR && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_4_HOUR) {
                        measurements_4_size_BC++;
                    } else {
                        measurements_5_size_C++;
                    }
                } else if (type == Constants.AVERAGE_TYPE.DAILY) {
                    if ((m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_1_DAY) {
                        measurements_1_size_InfinitoZero++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_1_DAY && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_2_DAY) {
                        measurements_2_size_ZeroA++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_2_DAY && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_3_DAY) {
                        measurements_3_size_AB++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_3_DAY && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_4_DAY) {
                        measurements_4_size_BC++;
                    } else {
                        measurements_5_size_C++;
                    }
                } else {
                    // INSTANT and any type other than HOURLY or DAILY land here.
                    if ((m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_1_INSTANT) {
                        measurements_1_size_InfinitoZero++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_1_INSTANT && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_2_INSTANT) {
                        measurements_2_size_ZeroA++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_2_INSTANT && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_3_INSTANT) {
                        measurements_3_size_AB++;
                    } else if ((m.get_noiseAverage() - currentBias) >= Constants.NOISE_THRESHOLD_3_INSTANT && (m.get_noiseAverage() - currentBias) < Constants.NOISE_THRESHOLD_4_INSTANT) {
                        measurements_4_size_BC++;
                    } else {
                        measurements_5_size_C++;
                    }
                }
            }

            output = new HashMap();
            output.put("verylow", measurements_1_size_InfinitoZero);
            output.put("low", measurements_2_size_ZeroA);
            output.put("normal", measurements_3_size_AB);
            output.put("high", measurements_4_size_BC);
            output.put("veryhigh", measurements_5_size_C);

            return output;
        }

    }


}
