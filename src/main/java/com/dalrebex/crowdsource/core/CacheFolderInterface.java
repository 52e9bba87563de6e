package com.dalrebex.crowdsource.core;

import java.io.File;

/**
 * There is at least one operation which requires a local cache folder in order to work
 * However, we can not make the assumption to which path this folder is mapped. Therefore, 
 * the client must implement this interface to return the mapped path
 */
public interface CacheFolderInterface 
{
	/**
	 * Implementations return the folder the client maps for local caching; this interface places
	 * no further constraint on the returned File.
	 */
	public File getCacheFolder() ;
	
}
