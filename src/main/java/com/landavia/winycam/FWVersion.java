package com.landavia.winycam;

/**
 * A firmware version: the three numbers the camera reports for its firmware (or that a firmware
 * file name carries), and, for the connected camera, its model index, model and project names.
 */
public class FWVersion {
	public int major;
	public int minor;
	public int build_date;
	public int modeltype;
	public String modelName;
	public String projectName;
	
	
	/**
	 * The menu's information line: the model name, then the version.
	 */
	public String getModel() {
		return modelName + " " + toString();
	}
	
	/**
	 * The firmware revision, the third number the camera reports.
	 */
	public int getSvnVer() {
		return build_date;
	}
	
	@Override
	public String toString() {
		return major + "." + minor + "." + build_date;
	}
}
