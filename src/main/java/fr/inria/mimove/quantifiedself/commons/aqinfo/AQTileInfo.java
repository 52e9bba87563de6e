package fr.inria.mimove.quantifiedself.commons.aqinfo;

/**
 * One air-quality map tile of an area. The tile id names the cache file tiles/<tileId>.dat and
 * is unique for an area, UTC day, hour, pollutant and grid cell; file is the name the server
 * knows the tile by.
 */
public class AQTileInfo {
    String area;
    String tileId;
    String file;

    /**
     * Nothing is checked. HRTileInfo builds tileId as its prefix followed by file, for example
     * file "4x2_1_0".
     */
    public AQTileInfo(String area, String tileId, String file) {
        this.area = area;
        this.tileId = tileId;
        this.file = file;
    }

    public String getTileId() {
        return tileId;
    }

    public String getFile() {
        return file;
    }
}
