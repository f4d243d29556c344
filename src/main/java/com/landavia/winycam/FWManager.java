/*
 * Handles firmware for the connected camera: it reads the project and version out of names shaped
 * like bb_<project>_<version>.bin, asks the firmware server for its current file name, and sends a
 * chosen file to the camera over anonymous FTP. One lazily created shared instance holds the
 * connected unit's version for other screens. getServerFWInfo parses each name it finds with
 * getFWVersion, and a successful upload triggers sendFWFinishCmd.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FWManager {
	private static final String LOG_TAG = FWManager.class.getSimpleName();
	/**
	 * Created on the first getInstance call; every caller then shares it and its connected
	 * version.
	 */
	private static FWManager mFWManager = null;
	
	private FWVersion mConnectedFW;
	
	
	private FWManager() {
		
	}
	
	public static FWManager getInstance() {
		if (mFWManager == null) {
			mFWManager = new FWManager();
		}
		return mFWManager;
	}
	
	
	public void setConnectedFW(FWVersion fw) {
		mConnectedFW = fw;
	}
	
	public FWVersion getConnectedFW() {
		return mConnectedFW;
	}
	
	
	/**
	 * Returns null unless the name passes isFWFile and has at least three dot-separated parts
	 * after the last underscore. For bb_s1w20i_1.0.16.1.0.6.bin the parts are 1,0,16,1,0,6, giving
	 * major 1, minor 0 and build_date 16; the other parts are ignored.
	 */
	public FWVersion getFWVersion(String fileName) {
		FWVersion fw_ver = null;
		
		if (isFWFile(fileName)) {
			int index = fileName.lastIndexOf('_')+1;
			int last_idx = fileName.length() - 4;		// ".bin"
			String version_str = fileName.substring(index, last_idx);	// "1.0.16.1.0.6" from "bb_s1w20i_1.0.16.1.0.6.bin"
			
			// The dot is escaped because split takes a regular expression.
			String ver_str_arr[] = version_str.split("\\.");
			
			if (ver_str_arr.length >= 3) {
				fw_ver = new FWVersion();
				
				fw_ver.major = Integer.parseInt(ver_str_arr[0]);
				fw_ver.minor = Integer.parseInt(ver_str_arr[1]);
				fw_ver.build_date = Integer.parseInt(ver_str_arr[2]);
			}
		}
		
		return fw_ver;
	}
	
	
	/**
	 * True when the text between the first and last underscore, such as s1w20i, maps to the same
	 * project index as the connected camera.
	 */
	public boolean checkFirmware(String fileName) {
		boolean ret = false;
		
		if (isFWFile(fileName)) {
			String connectedProject = WinyCamGlobal.getConnectedProjectName();
			
			int index = fileName.indexOf('_')+1;
			int last_idx = fileName.lastIndexOf('_');		// "_" before the version
			String project = fileName.substring(index, last_idx);	// "s1w20i" from "bb_s1w20i_1.0.16.1.0.6.bin"
			
			int blackbox_idx = WinyCamGlobal.getIdxByProject(connectedProject);
			int fw_idx = WinyCamGlobal.getIdxByProject(project);
			
			Log.i(LOG_TAG, "connected project idx="+blackbox_idx+", fw idx="+fw_idx);
			
			if (blackbox_idx == fw_idx) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Follows at most one 301 or 302 redirect. It then takes the first of up to five lines that
	 * starts with bb_, strips body and br tags, and builds the download URI by appending that name
	 * to the server URL. Any other status, no match or any exception gives null.
	 */
	public FWInfo getServerFWInfo(int firmwareType) {
		FWInfo fw_info = null;

		URL url;
		BufferedReader bufferedReader = null;
		InputStream inputStream = null;
		
		try {
			String fw_server_url = WinyCamGlobal.getInstance().getServerURL(firmwareType);
			String fw_server_fw_info = WinyCamGlobal.getInstance().getServerInfoURL(firmwareType);
			Log.d(LOG_TAG, "fw_server_fw_info = " + fw_server_fw_info);
			url = new URL(fw_server_fw_info);
			
			
			// http connection
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			int resCode = connection.getResponseCode();
			Log.i(LOG_TAG, "resCode = "+resCode);
			if (resCode == HttpURLConnection.HTTP_OK) {
				Log.d(LOG_TAG, "connection ok!");
			} else if (resCode == HttpURLConnection.HTTP_MOVED_TEMP || resCode == HttpURLConnection.HTTP_MOVED_PERM) {
				// 임시경로로 이동 || 영구적경로로 이동
				// 해당 주소의 경로를 가져옴 
				String redirectUrl = connection.getHeaderField("Location"); 
				url = new URL(redirectUrl); 
				
				connection.disconnect();
				connection = (HttpURLConnection)url.openConnection(); 
				connection.setRequestMethod("GET"); 
				resCode = connection.getResponseCode();
				Log.d(LOG_TAG, "resCode = "+resCode);
				if (resCode == HttpURLConnection.HTTP_OK) {
					Log.d(LOG_TAG, "connection ok!");
				} else {
					return null;
				}
			} else {
				return null;
			}
			
			
			Log.i(LOG_TAG, "read buffer start..");
			inputStream = connection.getInputStream();
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			
			// read up to 5 lines
			String line = null;
			boolean foundFW = false;
			// The bb_ test runs before trimming, so the name must start the line.
			for (int i=0; i<5; i++) {
				line = bufferedReader.readLine();
				if (line == null) break;
				if (line.startsWith("bb_")) {
					foundFW = true;
					break;
				}
			}
			
			if (foundFW) {
				// line : bb_s1w20i_1.0.16.1.0.7.bin
				line = line.trim();
				line = line.replace("<body>", "");
				line = line.replace("<br>", "");
				line = line.replace("</body>", "");
				
				Log.d(LOG_TAG, "fw file = "+line);
				fw_info = new FWInfo();
				fw_info.fw_filename = line;
				fw_info.fw_ver = getFWVersion(fw_info.fw_filename);
				fw_info.fw_download_uri = fw_server_url + line;
				Log.d(LOG_TAG, "fw_info.fw_download_uri = " + fw_info.fw_download_uri);
			} else {
				fw_info = null;
				Log.d(LOG_TAG, "not found f/w.");
			}
		} catch (IOException e) {
			fw_info = null;
			Log.d(LOG_TAG, "getServerFWInfo IOException");
		} catch (Exception e) {
			fw_info = null;
			Log.d(LOG_TAG, "getServerFWInfo Exception");
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "bufferedReader close IOException");
			}
		}
		
		return fw_info;
	}
	

	
	/**
	 * Needs a lowercase bin extension after the last dot and a bb_ prefix; a name without a dot,
	 * or ending in one, is rejected first.
	 */
	public boolean isFWFile(String fileName) {
		int pnt_idx = fileName.lastIndexOf('.');
		if (pnt_idx < 0) return false;
		if (pnt_idx == (fileName.length()-1)) return false;
		String extension_str = fileName.substring(pnt_idx+1, fileName.length());
		if (extension_str.equals("bin")) {
			if (!fileName.substring(0, 3).equals("bb_")) return false;
		} else return false;
		return true;
	}
	
	
	/**
	 * Returns 1 when ver1 is older, 0 when major, minor and build_date all match, and -1 when ver1
	 * is newer. Example: 1.0.16 against 1.0.17 reaches build_date and returns 1; 1.2.0 against
	 * 1.1.9 fails the minor test and keeps -1.
	 */
	public int versionCompair(final FWVersion ver1, final FWVersion ver2) {
		int result = -1;
		
		if ((ver1.major <= ver2.major)) {
			if (ver1.major < ver2.major) {
				result = 1;
			} else {
				// ver1.major == ver2.major
				if ((ver1.minor <= ver2.minor)) {
					if (ver1.minor < ver2.minor) {
						result = 1;
					} else {
						// ver1.minor == ver2.minor
						if ((ver1.build_date <= ver2.build_date)) {
							if (ver1.build_date < ver2.build_date) {
								result = 1;
							} else {
								result = 0;
							}
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * True only once the file is stored on the camera under its own name; a null file, refused
	 * login, failed store, or socket or I/O error gives false.
	 */
	public boolean uploadFirmware(File srcFile) {

		if (srcFile == null) {
			return false;
		}
		
		boolean ret = false;

		FTPClient ftpClient = new FTPClient();
		boolean login = false;
		InputStream fileInputStream = null;
		
		try {
			ftpClient.connect(WinyCamGlobal.CAMERA_HOST);
			if (ftpClient.login("anonymous", "")) {
				login = true;
			} else {
				return ret;
			}
			
			// A non-positive reply is only logged; the upload continues.
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				Log.e(LOG_TAG, "isPositiveCompletion false");
			}
			
			// Binary type keeps the firmware bytes free of line-ending conversion.
			ftpClient.enterLocalPassiveMode();
			fileInputStream = new FileInputStream(srcFile);
			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
			if (!ftpClient.storeFile(srcFile.getName(), fileInputStream)) {
				return ret;
			}

			sendFWFinishCmd();
			
			ret = true;
		} catch (SocketException e) {
			Log.e(LOG_TAG, "uploadFirmware SocketException");
			ret = false;
		} catch (IOException e) {
			Log.e(LOG_TAG, "uploadFirmware IOException");
			ret = false;
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch(IOException e) {
					Log.e(LOG_TAG, "uploadFirmware close IOException");
				}
			}
			
			// Logout follows only a successful login, but disconnect runs whenever the socket is
			// open.
			if (login) {
				try {
					ftpClient.logout();
				} catch (IOException e) {
					Log.e(LOG_TAG, "uploadFirmware logout IOException");
				}
			}
			
			try {
				if (ftpClient.isConnected()) {
					ftpClient.disconnect();
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "uploadFirmware disconnect IOException");
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs on a new thread and returns at once, so the caller's result does not reflect this
	 * command; an I/O error is only logged.
	 */
	public static void sendFWFinishCmd() {
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				CommandSocket socket = new CommandSocket();
				try {
					socket.sendFWCmd();
				} catch (IOException e) {
					Log.e(LOG_TAG, "sendFWFinishCmd IOException");
				} finally {
					socket.close();
				}
			}
		});
		
		th.start();
	}
	
	
	/**
	 * Maps a name by its first three characters, ignoring case: INF to N, EVT or MAN to E,
	 * anything else to P. The name needs at least three characters.
	 */
	public FileListAdapter.Item.Type getType(String name)
	{
		String typeKey = name.substring(0, 3);

		if (typeKey.equalsIgnoreCase("INF")) {
			return FileListAdapter.Item.Type.N;
		} else if (typeKey.equalsIgnoreCase("EVT") || typeKey.equalsIgnoreCase("MAN")) {
			return FileListAdapter.Item.Type.E;
		}

		return FileListAdapter.Item.Type.P;
	}
}
