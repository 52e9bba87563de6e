/*
 * Callback contract: an implementer receives a slice number and the tiles passed with it.
 */
package fr.inria.mimove.quantifiedself.commons.aqinfo.helpers;

import fr.inria.mimove.quantifiedself.commons.aqinfo.AQTileInfo;

public interface AQMapNotifier {

	public void aqMapDownloaded(int slice, AQTileInfo[] tilesMatchingSlice);

}
