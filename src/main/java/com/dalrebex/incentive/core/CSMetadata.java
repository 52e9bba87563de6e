/*
 * Holds a CSLocation as item metadata, read and written through plain accessors.
 */
package com.dalrebex.incentive.core;

public class CSMetadata {
	
	CSLocation mdlocation;
	
	public CSLocation getMdlocation() {
		return mdlocation;
	}
	
	public void setMdlocation(CSLocation mdlocation) {
		this.mdlocation = mdlocation;
	}
}
