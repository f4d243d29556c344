/*
 * Sends single commands to the camera at WinyCamGlobal.CAMERA_HOST on port 5555 and reads each
 * reply. Every send method builds a byte frame, opens its own connection, writes the frame, reads
 * a reply of known size and closes again, so no connection or state carries over from one call to
 * the next. An IOException closes the connection and is rethrown to the caller. sendTimeCmd also
 * parses its reply into an FWVersion, and sendRearCamCmd stores its result as a string preference.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.Calendar;

import kr.co.greenia.net.BaseSocket;

public class CommandSocket extends BaseSocket
{ 
	private String LOG_TAG = CommandSocket.class.getSimpleName();
	
	/**
	 * Each send method calls this itself before writing, so callers never connect first and every
	 * command gets a fresh connection.
	 */
	protected void connect() throws IOException
	{
		super.connect(WinyCamGlobal.CAMERA_HOST, 5555);
		Log.d(LOG_TAG, LOG_TAG + " connected.");
	}
	
	/**
	 * The send methods call this after reading the ack and again in their IOException handlers, so
	 * a failed exchange does not leave the connection open.
	 */
	public void close()
	{
		super.close();
		Log.d(LOG_TAG, LOG_TAG + " closed.");
	}
	
	/**
	 * Sends a fixed three-byte frame and reads a three-byte ack that is only logged, never
	 * checked, so returning normally means only that the exchange finished without an IOException.
	 */
	public void sendFormatCmd() throws IOException
	{
		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x46;

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			// %02X prints a byte as its unsigned value, so a byte of -86 shows as AA rather than
			// with a sign.
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendFormatCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * Same exchange as sendFormatCmd; only the third byte of the frame differs.
	 */
	public void sendAccessSDCmd() throws IOException
	{
		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x53;

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendAccessSDCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * Same exchange as sendFormatCmd with a different third byte.
	 */
	public void sendCFGCmd() throws IOException
	{
		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x43;

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendCFGCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * Same exchange as sendFormatCmd with a different third byte.
	 */
	public void sendFWCmd() throws IOException
	{
		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x57;

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendFWCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * Same exchange as sendFormatCmd with a different third byte.
	 */
	public void sendResetPasswordCmd() throws IOException
	{
		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x52;

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendResetPasswordCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}
	
	/**
	 * The frame is the three header bytes followed by data copied in from offset 3, so 4 bytes of
	 * data give a 7-byte frame; the second byte stays 8 whatever data.length is, and data must be
	 * non-null because its length is read before any connection opens.
	 */
	public void sendSetPasswordCmd(byte[] data) throws IOException
	{
		try
		{
			byte buffer[] = new byte[3 + data.length];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 8;
			buffer[2] = (byte) 0x50;
			// Concatenating an array into a string logs its identity, not its contents.
			Log.d(LOG_TAG, "data = [" + data + "]");

			System.arraycopy(data, 0, buffer, 3, data.length);

			Log.d(LOG_TAG, "buffer = [" + buffer + "]");

			connect();
			write(buffer);
			byte[] ack = receive(3);
			close();
			
			String ack_hex = String.format("%02X %02X %02X", ack[0], ack[1], ack[2]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendSetPasswordCmd() complete. (ack = " + ack_hex + ")");
		}
		catch (IOException e)
		{
			close();
			throw e;
		}
	}

	/**
	 * Sends the current local time and reads back a firmware description, returning it as an
	 * FWVersion, or null if the thread is interrupted during the pause.
	 */
	public FWVersion sendTimeCmd() throws IOException
	{
		Calendar c = Calendar.getInstance();

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1; // 0 == january
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		int sec = c.get(Calendar.SECOND);
		
		FWVersion ackVersion = null;
		
		try
		{
			Log.d(LOG_TAG,
					"sendTimeCmd() => "
							+ year + "/"
							+ month + "/"
							+ day + " "
							+ hour + ":"
							+ min + ":"
							+ sec);
			
			// 27 bytes hold the 3-byte header plus 24 bytes for six fields, written from offset 3
			// in the order year, month, day, hour, minute, second.
			byte buffer[] = new byte[27];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x19;
			buffer[2] = (byte) 0x54;
			
			// writeOffset grows by each field's length so the fields sit back to back; no advance
			// follows the last field because nothing comes after it.
			int writeOffset = 3;
			byte data[] = intToByteArray(year);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			writeOffset += data.length;
			data = intToByteArray(month);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			writeOffset += data.length;
			data = intToByteArray(day);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			writeOffset += data.length;
			data = intToByteArray(hour);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			writeOffset += data.length;
			data = intToByteArray(min);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			writeOffset += data.length;
			data = intToByteArray(sec);
			System.arraycopy(data, 0, buffer, writeOffset, data.length);
			
			Log.d(LOG_TAG, "sendTimeCmd connect");
			connect();
			Log.d(LOG_TAG, "sendTimeCmd write");
			write(buffer);
			// Waits 200 ms after writing before reading; an interrupt here skips the whole reply.
			Thread.sleep(200);
			byte[] ack_header = receive(3);
			Log.d(LOG_TAG, "sendTimeCmd receive ack_header");
			
			// After the 3-byte header come three 4-byte little-endian ints in this order, so bytes
			// 01 00 00 00 give 1.
			int ack_major = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			int ack_minor = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			int ack_build_date = byteArrayToInt(receive(4), ByteOrder.LITTLE_ENDIAN);
			
			byte ack_index[] = receive(1);
			
			byte psize[] = receive(1);
			Log.d(LOG_TAG, "sendTimeCmd receive psize");
			// Masking with 0xFF keeps the length in 0..255, so a length byte of 0xC8 reads 200
			// bytes rather than a negative count.
			int ack_project_len = psize[0] & 0xFF;
			byte ack_project_name[] = receive(ack_project_len);
			// Bytes are decoded with the platform default charset.
			String projectName = new String(ack_project_name);
			
			byte msize[] = receive(1);
			Log.d(LOG_TAG, "sendTimeCmd receive msize");
			int ack_model_len = msize[0] & 0xFF;
			byte ack_model_name[] = receive(ack_model_len);
			String modelName = new String(ack_model_name);

			Log.d(LOG_TAG, "sendTimeCmd close");
			
			String ack_hex = String.format("%02X %02X %02X, %d %d %d",
					ack_header[0], ack_header[1], ack_header[2],
					ack_major,
					ack_minor,
					ack_build_date);
			String ack_hex2 = String.format("model idx(%02X) / project : (%d) %s / model : (%d) %s",
					ack_index[0], ack_project_len, projectName, ack_model_len, modelName);
			Log.d(LOG_TAG,
					LOG_TAG + " requestVersionCmd() complete. (ack = " + ack_hex + ") / " + ack_hex2);
			
			// The FWVersion is built only after every field has been read, so a failure partway
			// through throws instead of returning a partial object.
			ackVersion = new FWVersion();
			ackVersion.major = ack_major;
			ackVersion.minor = ack_minor;
			ackVersion.build_date = ack_build_date;
			ackVersion.modeltype = ack_index[0];
			ackVersion.modelName = modelName;
			ackVersion.projectName = projectName;
			Log.d(LOG_TAG, "sendTimeCmd end");
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "sendTimeCmd IOException");
			close();
			throw e;
		}
		catch (InterruptedException e)
		{
			// An interrupt is logged and kept on the thread; the caller gets null rather than an
			// exception.
			Log.e(LOG_TAG, "sendTimeCmd InterruptedException");
			Thread.currentThread().interrupt();
		}
		finally
		{
			// Closes after success and after an interrupt; on IOException close has already run
			// once in the catch.
			close();
		}
		
		return ackVersion;
	}
	
	/**
	 * Reads a 4-byte ack, saves "1" under the REARCAM preference when its fourth byte is 0x01 and
	 * "0" otherwise, and returns that fourth byte.
	 */
	public int sendRearCamCmd() throws IOException
	{
		int rearCam = 0;

		try
		{
			byte buffer[] = new byte[3];
			buffer[0] = (byte) 0x55;
			buffer[1] = (byte) 0x01;
			buffer[2] = (byte) 0x4d;

			connect();
			write(buffer);
			Thread.sleep(100);
			byte[] ack = receive(4);
			close();
			
			if(ack[3] == 0x01) {
				WinyCamGlobal.putStringPreference("REARCAM", "1");
			} else {
				WinyCamGlobal.putStringPreference("REARCAM", "0");
			}
			String ack_hex = String.format("%02X %02X %02X %02X", ack[0], ack[1], ack[2], ack[3]);
			Log.d(LOG_TAG,
					LOG_TAG + " sendRearCamCmd() complete. (ack = " + ack_hex + ")");
			
			// The byte widens with its sign, so 0xFF returns -1; when interrupted the method
			// returns 0 without writing the preference.
			rearCam = ack[3];
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "sendRearCamCmd IOException");
			close();
			throw e;
		}
		catch (InterruptedException e)
		{
			Log.e(LOG_TAG, "sendRearCamCmd InterruptedException");
			Thread.currentThread().interrupt();
			close();			
		}
		
		return rearCam;
	}
	
}
