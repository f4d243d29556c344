package com.landavia.winycam;

/**
 * The firmware file the server offers: its name, the version the name carries, and where to
 * download it.
 */
public class FWInfo {
	public String fw_filename;
	public FWVersion fw_ver;
	public String fw_download_uri;
}
