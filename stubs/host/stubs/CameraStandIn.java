/*
 * Stand-in for the car camera (a device): one program on the host of the winycam.camera.host
 * setting with the command socket on 5555 (which also takes the player's stream connection), FTP
 * on 21 (anonymous, its storage folder) and HTTP on 80 (/filelist.cgi?mmc, /mmc/<name>). It works
 * on the files of its storage folder, which start() seeds from the stubs.data folder when empty.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraStandIn {
	public static final String DEFAULT_PASSWORD = "00000000";

	// identity; major, minor and build change when a firmware file is applied
	public volatile int major;
	public volatile int minor;
	public volatile int build;
	public final int modelIndex;
	public final String projectName;
	public final String modelName;
	public final boolean rearCamera;
	// file names on the camera (the app's model table, first model); set before start()
	public String configName = "config_wb19010.dat";
	public String updateName = "update_wb19010.dat";
	// bytes per second its FTP sends a file at (0: no limit); set before start()
	public int ftpDownloadRate = 0;
	// false: its FTP refuses every upload; set before start()
	public boolean ftpWritable = true;

	private final File mStorage;
	private final String mHost = System.getProperty("winycam.camera.host");
	private final List<Character> mCommands = new CopyOnWriteArrayList<>();
	private final Set<Socket> mConnections = ConcurrentHashMap.newKeySet();
	private final List<String> mStreams = new CopyOnWriteArrayList<>();
	private volatile String mPassword = DEFAULT_PASSWORD;
	private volatile boolean mFormatted;
	private ServerSocket mCommandSocket;
	private FtpServer mFtpServer;
	private HttpServer mHttpServer;

	public CameraStandIn(File storage, int major, int minor, int build, int modelIndex,
			String projectName, String modelName, boolean rearCamera) {
		mStorage = storage;
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.modelIndex = modelIndex;
		this.projectName = projectName;
		this.modelName = modelName;
		this.rearCamera = rearCamera;
	}

	public void start() throws IOException {
		seed();

		mCommandSocket = new ServerSocket();
		mCommandSocket.setReuseAddress(true);
		mCommandSocket.bind(new InetSocketAddress(mHost, 5555));
		Thread accept = new Thread(this::acceptCommands, "camera-5555");
		accept.setDaemon(true);
		accept.start();

		try {
			startFtp();
		} catch (FtpException e) {
			throw new IOException(e);
		}

		mHttpServer = HttpServer.create(new InetSocketAddress(mHost, 80), 0);
		mHttpServer.createContext("/filelist.cgi", this::serveFileList);
		mHttpServer.createContext("/mmc/", this::serveRecording);
		mHttpServer.start();
	}

	public void stop() {
		try {
			mCommandSocket.close();
		} catch (IOException e) {
			// nothing more to release
		}
		for (Socket s : mConnections) {
			closeQuietly(s);
		}
		mFtpServer.stop();
		mHttpServer.stop(0);
	}

	public String getPassword() {
		return mPassword;
	}

	/** The command letters received on 5555, in order. */
	public List<Character> getCommands() {
		return mCommands;
	}

	public File getConfigFile() {
		return new File(mStorage, configName);
	}

	public boolean isFormatted() {
		return mFormatted;
	}

	/** The URLs of the player's stream connections now open. */
	public List<String> getStreams() {
		return mStreams;
	}

	private File[] getRecordings() {
		File[] files = mStorage.listFiles((dir, name) -> name.endsWith(".avi"));
		Arrays.sort(files);
		return files;
	}

	private void seed() throws IOException {
		mStorage.mkdirs();
		if (mStorage.list().length > 0) {
			return;
		}
		File data = new File(System.getProperty("stubs.data"));
		for (File f : data.listFiles()) {
			if (f.getName().endsWith(".avi") || f.getName().equals(configName)) {
				Files.copy(f.toPath(), new File(mStorage, f.getName()).toPath());
			}
		}
	}

	// ---- command socket 5555 ----

	private void acceptCommands() {
		while (true) {
			Socket socket;
			try {
				socket = mCommandSocket.accept();
			} catch (IOException e) {
				return; // closed by stop()
			}
			mConnections.add(socket);
			Thread t = new Thread(() -> serveConnection(socket), "camera-5555-connection");
			t.setDaemon(true);
			t.start();
		}
	}

	private void serveConnection(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			int first = in.read();
			if (first >= 0 && first != 0x55) {
				serveStream(first, in, out);
			}
			while (first == 0x55) {
				serveCommand(in, out);
				first = in.read();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			mConnections.remove(socket);
			closeQuietly(socket);
		}
	}

	/**
	 * Reads the rest of one frame (after its 0x55) and answers it. The length byte counts the
	 * command letter and the data (T: 0x19, then 24 bytes of date), except in P's frame, where it
	 * is 8 and all 8 password bytes follow the letter.
	 */
	private void serveCommand(InputStream in, OutputStream out) throws IOException {
		int length = readFully(in, 1)[0] & 0xFF;
		char command = (char) (readFully(in, 1)[0] & 0xFF);
		mCommands.add(command);
		byte[] data;
		if (command == 'P') {
			data = readFully(in, length);
			int more = in.available();
			if (more > 0) {
				data = concat(data, readFully(in, more));
			}
		} else {
			data = readFully(in, Math.max(length - 1, 0));
		}

		byte[] ack = { 0x55, 0x01, (byte) command };
		switch (command) {
			case 'T': {
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				reply.write(ack);
				ByteBuffer numbers = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
				numbers.putInt(major).putInt(minor).putInt(build);
				reply.write(numbers.array());
				reply.write(modelIndex);
				byte[] project = projectName.getBytes(StandardCharsets.US_ASCII);
				reply.write(project.length);
				reply.write(project);
				byte[] model = modelName.getBytes(StandardCharsets.US_ASCII);
				reply.write(model.length);
				reply.write(model);
				out.write(reply.toByteArray());
				out.flush();
				return;
			}
			case 'M':
				out.write(new byte[] { 0x55, 0x02, (byte) command, (byte) (rearCamera ? 1 : 0) });
				out.flush();
				return;
			case 'P':
				mPassword = new String(data);
				break;
			case 'R':
				mPassword = DEFAULT_PASSWORD;
				break;
			case 'F':
				for (File f : getRecordings()) {
					f.delete();
				}
				mFormatted = true;
				break;
			case 'C': {
				File update = new File(mStorage, updateName);
				if (update.exists()) {
					Files.move(update.toPath(), getConfigFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				break;
			}
			case 'W':
				applyFirmware();
				break;
			default: // S
				break;
		}
		out.write(ack);
		out.flush();
	}

	/** bb_<project>_<major>.<minor>.<build>[.…].bin in storage becomes the reported version. */
	private void applyFirmware() {
		String prefix = "bb_" + projectName + "_";
		File[] files = mStorage.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".bin"));
		for (File f : files) {
			String name = f.getName();
			String[] version = name.substring(prefix.length(), name.length() - 4).split("\\.");
			try {
				int newMajor = Integer.parseInt(version[0]);
				int newMinor = Integer.parseInt(version[1]);
				int newBuild = Integer.parseInt(version[2]);
				major = newMajor;
				minor = newMinor;
				build = newBuild;
			} catch (RuntimeException e) {
				// not a version: the camera ignores the file
			}
			f.delete();
		}
	}

	/**
	 * The player's connection: "DESCRIBE rtsp://<host>:5555/live.ch0 RTSP/1.0\r\n\r\n" is answered
	 * "RTSP/1.0 200 OK\r\n\r\n" and the bytes of one recording (two-channel with a rear camera);
	 * live.ch1 without a rear camera is answered 404. The connection stays open until the player
	 * closes it.
	 */
	private void serveStream(int first, InputStream in, OutputStream out) throws IOException {
		StringBuilder request = new StringBuilder().append((char) first);
		while (!request.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				return;
			}
			request.append((char) c);
		}
		String url = request.toString().split(" ")[1];
		File recording = null;
		if (!url.endsWith("live.ch1") || rearCamera) {
			for (File f : getRecordings()) {
				if (f.getName().length() > 3 && f.getName().charAt(3) == (rearCamera ? '1' : '0')) {
					recording = f;
					break;
				}
			}
		}
		if (recording == null) {
			out.write("RTSP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			return;
		}
		out.write("RTSP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		mStreams.add(url);
		try {
			Files.copy(recording.toPath(), out);
			out.flush();
			byte[] discard = new byte[1024];
			while (in.read(discard) >= 0) {
				// wait for the player to close
			}
		} finally {
			mStreams.remove(url);
		}
	}

	// ---- FTP 21 ----

	private void startFtp() throws FtpException {
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassivePorts("30021-30030");
		data.setPassiveAddress(mHost);
		data.setPassiveExternalAddress(mHost);

		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(mHost);
		listener.setPort(21);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());

		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(mStorage.getAbsolutePath());
		List<Authority> authorities = new ArrayList<>();
		if (ftpWritable) {
			authorities.add(new WritePermission());
		}
		authorities.add(new TransferRatePermission(ftpDownloadRate, 0));
		anonymous.setAuthorities(authorities);
		users.save(anonymous);

		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		factory.setUserManager(users);
		mFtpServer = factory.createServer();
		mFtpServer.start();
	}

	// ---- HTTP 80 ----

	/** One "<name><br>" line per recording, as VODListFragment reads it. */
	private void serveFileList(HttpExchange exchange) throws IOException {
		StringBuilder list = new StringBuilder();
		for (File f : getRecordings()) {
			list.append(f.getName()).append("<br>\n");
		}
		byte[] page = list.toString().getBytes(StandardCharsets.US_ASCII);
		exchange.sendResponseHeaders(200, page.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(page);
		}
	}

	private void serveRecording(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/mmc/".length());
		File f = new File(mStorage, name);
		if (name.contains("/") || !f.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, f.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	// ---- helpers ----

	private static byte[] readFully(InputStream in, int n) throws IOException {
		byte[] buffer = new byte[n];
		int offset = 0;
		while (offset < n) {
			int read = in.read(buffer, offset, n - offset);
			if (read < 0) {
				throw new EOFException();
			}
			offset += read;
		}
		return buffer;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
