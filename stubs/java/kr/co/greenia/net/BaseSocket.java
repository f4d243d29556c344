/*
 * Stand-in for kr.co.greenia.net.BaseSocket from the greenia company library, which no registry
 * serves: a small working replacement holding only the members CommandSocket uses. One TCP
 * connection at a time; numbers are 4-byte little-endian, as the camera's replies are read.
 */
package kr.co.greenia.net;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseSocket {
	private static final int CONNECT_TIMEOUT = 3000;
	private static final int READ_TIMEOUT = 5000;

	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;

	public void connect(String host, int port) throws IOException {
		close();
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			socket.setSoTimeout(READ_TIMEOUT);
			mInputStream = socket.getInputStream();
			mOutputStream = socket.getOutputStream();
		} catch (IOException e) {
			socket.close();
			throw e;
		}
		mSocket = socket;
	}

	public void write(byte[] data) throws IOException {
		if (mSocket == null) {
			throw new IOException("not connected");
		}
		mOutputStream.write(data);
		mOutputStream.flush();
	}

	/**
	 * Returns exactly n bytes, or throws IOException (EOFException when the peer closes first,
	 * SocketTimeoutException when it sends nothing for the read timeout).
	 */
	public byte[] receive(int n) throws IOException {
		if (mSocket == null) {
			throw new IOException("not connected");
		}
		byte[] buffer = new byte[n];
		int offset = 0;
		while (offset < n) {
			int read = mInputStream.read(buffer, offset, n - offset);
			if (read < 0) {
				throw new EOFException("connection closed after " + offset + " of " + n + " bytes");
			}
			offset += read;
		}
		return buffer;
	}

	public void close() {
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				// nothing more to release
			}
			mSocket = null;
			mInputStream = null;
			mOutputStream = null;
		}
	}

	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
	}

	public static int byteArrayToInt(byte[] bytes, ByteOrder order) {
		return ByteBuffer.wrap(bytes).order(order).getInt();
	}
}
