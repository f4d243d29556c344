package com.landavia.winycam;

import android.util.Log;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the header of an AVI file: "RIFF" size "AVI ", then LIST "hdrl" holding "avih" and one
 * LIST "strl" per stream. Only the number of streams is kept.
 */
public class ParserAviHeader {
	private static final String LOG_TAG = ParserAviHeader.class.getSimpleName();
	private static ParserAviHeader mParserAviHeader = null;
	
	private int mStreams = 0;
	
	
	private ParserAviHeader() {
		
	}
	
	public static ParserAviHeader getInstance() {
		if (mParserAviHeader == null) {
			mParserAviHeader = new ParserAviHeader();
		}
		return mParserAviHeader;
	}
	
	/**
	 * Throws IOException when the file is not an AVI file or its header list is cut short.
	 */
	public void readAviHeaderInfo(String path) throws IOException {
		mStreams = 0;
		
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			if (!"RIFF".equals(readFourCC(in))) {
				throw new IOException("not a RIFF file: " + path);
			}
			readSize(in);
			if (!"AVI ".equals(readFourCC(in))) {
				throw new IOException("not an AVI file: " + path);
			}
			if (!"LIST".equals(readFourCC(in))) {
				throw new IOException("no header list: " + path);
			}
			long hdrlSize = readSize(in);
			if (!"hdrl".equals(readFourCC(in))) {
				throw new IOException("no hdrl list: " + path);
			}
			
			// Chunks inside hdrl: "avih" and the "strl" lists; each is padded to an even size.
			long left = hdrlSize - 4;
			int streams = 0;
			while (left >= 8) {
				String id = readFourCC(in);
				long size = readSize(in);
				long padded = size + (size & 1);
				if ("LIST".equals(id) && size >= 4) {
					if ("strl".equals(readFourCC(in))) {
						streams++;
					}
					skip(in, padded - 4);
				} else {
					skip(in, padded);
				}
				left -= 8 + padded;
			}
			mStreams = streams;
			Log.d(LOG_TAG, path + " streams = " + mStreams);
		} finally {
			in.close();
		}
	}
	
	public int countStreams() {
		return mStreams;
	}
	
	private String readFourCC(DataInputStream in) throws IOException {
		byte[] id = new byte[4];
		in.readFully(id);
		return new String(id, "US-ASCII");
	}
	
	private long readSize(DataInputStream in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		return (b[0] & 0xFFL) | (b[1] & 0xFFL) << 8 | (b[2] & 0xFFL) << 16 | (b[3] & 0xFFL) << 24;
	}
	
	private void skip(DataInputStream in, long n) throws IOException {
		while (n > 0) {
			int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
			if (skipped <= 0) {
				throw new IOException("header cut short");
			}
			n -= skipped;
		}
	}
}
