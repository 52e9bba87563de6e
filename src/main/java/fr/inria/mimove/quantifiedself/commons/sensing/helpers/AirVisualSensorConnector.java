/*
 * Finds a sensor on the local network that publishes readings as a monthly text file over SMB, and
 * reads its newest reading. scanInterfaces takes the broadcast address of each non-loopback
 * interface and queues one PingIPAddress task per host address on a shared thread pool. The first
 * host that answers and has both the share directory and the current month's file is stored in the
 * static airVisualIPAddr. hasSensor reports whether an address is stored. download reads the tail
 * of that file and returns the last data line split on ';', indexed by the AV_INDEX constants. Any
 * read failure clears the address, so a new scan is needed.
 */
package fr.inria.mimove.quantifiedself.commons.sensing.helpers;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

public class AirVisualSensorConnector {

    /**
     * Address of the found sensor; null or empty means none. It is written from pool threads and
     * read by download and hasSensor.
     */
    private static String airVisualIPAddr;
    private static AirVisualSensorConnector singleton = null;
    /**
     * One pool of 10 threads is shared by all scans, so the 254 tasks queued per subnet run at
     * most 10 at a time.
     */
    private static ExecutorService exec = Executors.newFixedThreadPool(10);
    /**
     * The username and password are put into every SMB URL built by getAVDirectory and
     * getAVFilename, so the setters affect only URLs built after the call.
     */
    private static String avUsername = "airvisual";
    private static String avPassword = "YOUR_AV_PASSWORD";


    /**
     * Timeout in milliseconds passed to InetAddress.isReachable for each host.
     */
    private static final int AV_PING_TIMEOUT = 500;
    private static final int AV_MAX_LINE_FETCH = 20;
    private static final int AV_MAX_LINE_CHAR = 80;

    /**
     * Each index is the position of its field in a data line split on ';', in the same order as
     * AV_HEADER_STRING; for example, AV_INDEX_CO2 = 12 is the 13th column, "CO2(ppm)".
     */
    public final static String AV_LABEL_DATA = "dataz";
    public static final int AV_INDEX_DATA = 0 ;

    public final static String AV_LABEL_TIME = "time";
    public static final int AV_INDEX_TIME = 1 ;

    public final static String AV_LABEL_TIMESTAMP = "ts";
    public static final int AV_INDEX_TIMESTAMP = 2 ;

    public final static String AV_LABEL_PM25 = "pm25";
    public static final int AV_INDEX_PM25 = 3 ;

    public final static String AV_LABEL_AQI_US = "aqius";
    public static final int AV_INDEX_AQI_US = 4 ;

    public final static String AV_LABEL_AQI_CN = "aqicn";
    public static final int AV_INDEX_AQI_CN = 5 ;

    public final static String AV_LABEL_PM10 = "pm10";
    public static final int AV_INDEX_PM10 = 6 ;

    public final static String AV_LABEL_OUTDOOR_AQI_US = "outdooraqius";
    public static final int AV_INDEX_OUTDOOR_AQI_US = 7 ;

    public final static String AV_LABEL_OUTDOOR_AQI_CN = "outdooraqicn";
    public static final int AV_INDEX_OUTDOOR_AQI_CN = 8 ;

    public final static String AV_LABEL_TEMP_C = "tempc";
    public static final int AV_INDEX_TEMP_C = 9 ;

    public final static String AV_LABEL_TEMP_F = "tempf";
    public static final int AV_INDEX_TEMP_F = 10 ;

    public final static String AV_LABEL_HUMIDITY = "humidity";
    public static final int AV_INDEX_HUMIDITY = 11 ;

    public final static String AV_LABEL_CO2 = "co2";
    public static final int AV_INDEX_CO2 = 12 ;

    private static final String AV_HEADER_STRING = "Date;Time;Timestamp;PM2_5(ug/m3);AQI(US);AQI(CN);PM10(ug/m3);Outdoor AQI(US);Outdoor AQI(CN);Temperature(C);Temperature(F);Humidity(%RH);CO2(ppm)";



    public static AirVisualSensorConnector getInstance() {
        if (singleton ==  null )
            singleton = new AirVisualSensorConnector();
        return singleton;
    }

    private AirVisualSensorConnector() {
    };


    /**
     * With rescan false, a known address ends the call early. The scan itself is asynchronous: the
     * method returns as soon as the tasks are queued, so hasSensor can stay false until a task
     * finds the sensor.
     */
    public void scanInterfaces(boolean rescan) {
        if ( rescan )
            airVisualIPAddr = null ;
        if ( airVisualIPAddr != null && airVisualIPAddr.equals("") == false )
            return ;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface ni = en.nextElement();

                if (ni.isLoopback())
                    continue;

                // Get Broadcast IP.
                for (InterfaceAddress interfaceAddress : ni
                        .getInterfaceAddresses()) {
                    // Interfaces whose addresses have no broadcast address (IPv6 addresses give
                    // null here) are skipped.
                    InetAddress broadcast = interfaceAddress.getBroadcast();
                    if (broadcast == null)
                        continue;

                    // Scan the NI sub-network
                    String addrString = broadcast.toString();
                    //just remove the slash in the beginning
                    addrString = addrString.substring(1);
                    int[] addr = new int[4];

                    String[] addrElements = addrString.split("\\.");
                    for ( int i = 0 ; i < 4 ; i++ )
                        addr[i] = Integer.parseInt(addrElements[i]);
                    scanNetworkSensor(addr);
                }
            }
        } catch (SocketException e) {
        }
    }


    public boolean hasSensor() {
        return (airVisualIPAddr != null && airVisualIPAddr.equals("") == false);
    }


    /**
     * Reads from whatever address the last scan stored; it returns null when no file could be read
     * or no line matched the current year.
     */
    public String[] download(Activity activity) throws IOException {
        String[] values = processAirVisualFile(activity, airVisualIPAddr);
        if ( values != null ) {
            return values;
        }
        return null;
    }

/* Latest data, example
        Date;Time;Timestamp;PM2_5(ug/m3);AQI(US);AQI(CN);PM10(ug/m3);Outdoor AQI(US);Outdoor AQI(CN);Temperature(C);Temperature(F);Humidity(%RH);CO2(ppm)
2017-02-13;20:39:19;538;11.0;42;46;17.0;43;47;21.6;70.88;46.4;534
        2017-02-13;20:40:19;599;14.0;50;56;18.0;44;49;21.6;70.88;46.6;580
        2017-02-13;20:41:19;659;17.0;56;65;20.0;44;49;21.8;71.24;46.5;642
        2017-02-13;20:42:19;719;17.0;56;65;20.0;46;53;21.9;71.42;46.3;700
        2017-02-13;20:43:19;779;18.0;59;71;20.0;47;55;21.9;71.42;46.5;760
    */



    public static String getAvUsername() {
        return avUsername;
    }

    public static void setAvUsername(String avUsername) {
        AirVisualSensorConnector.avUsername = avUsername;
    }

    public static String getAvPassword() {
        return avPassword;
    }

    public static void setAvPassword(String avPassword) {
        AirVisualSensorConnector.avPassword = avPassword;
    }

    private void scanNetworkSensor(int[] addr) {
        PingIPAddress pinger = null;
        for ( int i = 1 ; i < 255 ; i++ ) {
            pinger = new PingIPAddress(addr, i);
            exec.execute(pinger);
        }
    }

    /**
     * Checks a host in three steps: it must answer a reachability check, then have the share
     * directory, then have the current month's file. Only then does it store the address, so when
     * several hosts match, the last task to finish wins.
     */
    private static class PingIPAddress implements Runnable {

        String targetIpAddr;

        public PingIPAddress(int[] addr, int ipAddr) {
            targetIpAddr = addr[0]+"."+addr[1]+"."+addr[2]+"."+ipAddr;
        }

        @Override
        public void run() {
            try {
                InetAddress target = InetAddress.getByName(targetIpAddr);
                if (target.isReachable(AV_PING_TIMEOUT)) {
                    String directoryName = getAVDirectory(targetIpAddr);

                    SmbFile mFile = new SmbFile(directoryName);

                    try {
                        boolean exists = mFile.exists();
                        if ( exists ) {
                            String filename = getAVFilename(targetIpAddr);
                            mFile = new SmbFile(filename);
                            if ( mFile.exists() ) {
                                airVisualIPAddr = targetIpAddr;
                            }
                        }
                    } catch (SmbException e) {}
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The file name starts with the current year and month in yyyyMM form, so in February 2017 the
     * prefix is "201702_" and a new file is looked up each month.
     */
    private static String getAVFilename(String addr) {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMM");
        String today_date = dateFormat.format(date);
        String avFile = "smb://"+getAvUsername()+":"+getAvPassword()+"@"+addr+"/airvisual/"+today_date+"_AirVisual_values.txt";
        return avFile;
    }

    private static String getAVDirectory(String addr) {
        String directoryName = "smb://"+getAvUsername()+":"+getAvPassword()+"@"+addr+"/airvisual";
        return directoryName;
    }

    /**
     * The second argument is the host address, not a file name; getAVFilename builds the full SMB
     * URL from it.
     */
    private String[] processAirVisualFile(Activity activity, String airVisualFileName ) {
        SmbFileInputStream inputStream = null;
        try {
            String filename = getAVFilename(airVisualFileName);
            SmbFile mFile = new SmbFile(filename);
            inputStream = new SmbFileInputStream(mFile);

            //get only the tail of the file
            int fileSize = mFile.getContentLength();
            // Only about the last 5000 bytes are read: a 12000-byte file skips 7000 bytes, while a
            // file of 5000 bytes or less is read whole.
            int skip_size = fileSize - 5000;
            if ( skip_size > 0 )
                inputStream.skip(skip_size);

            // Data lines start with the current year
            String currentYear = new SimpleDateFormat("yyyy").format(new Date());
            byte[] buffer = new byte[8192];
            int bytesRead = 0;
            String[] avValues = null;
            // Each chunk of up to 8192 bytes is parsed into lines, and avValues keeps the last
            // matching line, which is the newest reading.
            while ((bytesRead = inputStream.read(buffer)) >= 0) {
                ByteArrayInputStream in = new ByteArrayInputStream(buffer, 0, bytesRead);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while((line = reader.readLine()) != null) {
                    if ( line != null && line.startsWith(currentYear) ) // Avoid comments starting with "Date" and parsing errors
                        avValues = line.split(";");
                }
            }
            if ( avValues != null )
                return avValues;

        } catch (MalformedURLException e) {
            airVisualIPAddr = null;
        } catch (UnknownHostException e) {
            airVisualIPAddr = null;
        } catch (SmbException e) {
            airVisualIPAddr = null;
        } catch (Exception e) {
            airVisualIPAddr = null;
        } finally {
            // The stream is closed whether reading worked or failed; an error while closing is
            // ignored.
            if ( inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
        return null;
    }
}
