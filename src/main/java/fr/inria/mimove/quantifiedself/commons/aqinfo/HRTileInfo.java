package fr.inria.mimove.quantifiedself.commons.aqinfo;

import fr.inria.mimove.quantifiedself.commons.aqinfo.helpers.HRMapManager;
import fr.inria.mimove.quantifiedself.commons.aqinfo.models.HRMapInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The tiles of one area's high resolution map for a UTC day, hour and pollutant. The area's
 * bounding box ("world" is the whole globe) is split into a grid of cells, one tile per cell.
 */
public class HRTileInfo {
    private String area;
    private Date utcDay;
    private int utcHour;
    private String pollutant;

    /**
     * utcDay holds the UTC day in its local fields, as DateUtils.getUTCDate gives it.
     */
    public HRTileInfo(String area, Date utcDay, int utcHour, String pollutant) {
        this.area = area;
        this.utcDay = utcDay;
        this.utcHour = utcHour;
        this.pollutant = pollutant;
    }

    /**
     * Returns the tiles of the grid "<lngSegments>x<latSegments>" whose cell meets the view box.
     * Throws IOException when the area is unknown, and NumberFormatException on a bad grid.
     */
    public AQTileInfo[] getMatchingTile(String grid, double tlLat, double tlLng, double brLat,
                                        double brLng) throws IOException {
        double areaTop, areaLeft, areaBottom, areaRight;
        // "world" skips the area lookup and uses the whole globe.
        if ("world".equals(area)) {
            areaTop = 90;
            areaLeft = -180;
            areaBottom = -90;
            areaRight = 180;
        } else {
            HRMapInfo.HRAreaInfo info = HRMapManager.getInstance().getAreaById(area);
            if (info == null || info.getTop_left() == null || info.getBottom_right() == null)
                throw new IOException("Unknown area " + area);
            areaTop = info.getTop_left().getLat();
            areaLeft = info.getTop_left().getLng();
            areaBottom = info.getBottom_right().getLat();
            areaRight = info.getBottom_right().getLng();
        }

        // Grid "4x2" gives 4 longitude columns and 2 latitude rows. A grid without "x" throws
        // ArrayIndexOutOfBoundsException.
        String[] segments = grid.split("x");
        int lngSegments = Integer.parseInt(segments[0]);
        int latSegments = Integer.parseInt(segments[1]);
        // For "world" with "4x2", lngStep = 360 / 4 = 90 and latStep = 180 / 2 = 90. A zero count
        // gives an infinite step, but its loop never runs.
        double lngStep = (areaRight - areaLeft) / lngSegments;
        double latStep = (areaTop - areaBottom) / latSegments;

        // Uses the default time zone. This gives the UTC day only because utcDay carries it in its
        // local fields.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(utcDay);
        // The hour is padded to two digits, so 7 becomes "07".
        String prefix = area + "_" + day + "_" + String.format(Locale.US, "%02d", utcHour) + "_"
                + pollutant + "_";

        List<AQTileInfo> tiles = new ArrayList<AQTileInfo>();
        // col counts west to east from areaLeft; row counts north to south from areaTop.
        for (int col = 0; col < lngSegments; col++) {
            double cellLeft = areaLeft + col * lngStep;
            double cellRight = cellLeft + lngStep;
            for (int row = 0; row < latSegments; row++) {
                double cellTop = areaTop - row * latStep;
                double cellBottom = cellTop - latStep;
                // Plain numbers rather than LatLng, which would wrap the 180 meridian to -180.
                boolean meets = cellLeft <= brLng && tlLng <= cellRight && cellBottom <= tlLat
                        && brLat <= cellTop;
                if (meets) {
                    // "4x2_1_0" is column 1, row 0 of the 4x2 grid.
                    String file = grid + "_" + col + "_" + row;
                    tiles.add(new AQTileInfo(area, prefix + file, file));
                }
            }
        }
        // Empty, not null, when no cell meets the box.
        return tiles.toArray(new AQTileInfo[0]);
    }
}
