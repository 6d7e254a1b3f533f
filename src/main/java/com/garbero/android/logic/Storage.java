package com.garbero.android.logic;

import com.garbero.android.common.Bootstrap;
import com.garbero.android.common.SessionInfo;
import com.garbero.android.common.Tree;
import com.garbero.android.common.Version;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;
import com.garbero.android.util.Strings;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the data of a session in its own directory on the file system.
 *
 * The storage object holds two kinds of data:
 *
 * <ol>
 * <li>Session info - session key, login data, application data, initial condition and bootstrap</li>
 * <li>Messages - written into packet files, together with their attachments</li>
 * </ol>
 */
public class Storage {
	public static final String APP_DATA_FILE = "app_data";
	public static final String BOOTSTRAP_FILE = "bootstrap";
	public static final String CRASH_FILE = "has_crash";
	public static final String INITIAL_CONDITION_FILE = "initial_condition";
	public static final String LOGIN_DATA_FILE = "login_data";
	public static final String MESSAGES_PREFIX = "messages";
	public static final String SESSIONS_DIR = "garbero_sessions";
	public static final String TAG = Storage.class.getSimpleName();
	private final Client client;
	private File storageDirectory = null;
	/**
	 * Current packet file if a packet has been started.
	 */
	private File currentPacketFile = null;
	/**
	 * Current packet output writer if a packet has been started.
	 */
	private OutputStreamWriter currentPacketWriter = null;
	/**
	 * Current packet file size. Must be updated each time something is written to the packet.
	 */
	private long currentPacketSize = 0;
	private SessionInfo sessionInfo;

	/**
	 * Switches the directory to the directory specified by the session key. Stores given login,
	 * app, initial condition and bootstrap data.
	 *
	 * @param client
	 * @param timestamp
	 * @param email
	 * @param password
	 * @param appKey
	 * @param appVersion
	 * @param initialCondition
	 * @param sessionKey
	 * @param bootstrap
	 */
	public Storage(final Client client, final double timestamp, final String email, final String password, final String appKey,
			final Version appVersion, final Tree initialCondition, final String sessionKey, final Bootstrap bootstrap) {
		Log.v(TAG, "Creating storage object for new session " + sessionKey);

		this.client = client;

		final SessionInfo si = new SessionInfo(timestamp, email, password, appKey, appVersion, initialCondition, sessionKey, bootstrap);
		updateSessionInfo(si);
	}

	/**
	 * Switches the directory to the directory specified by the session key. Stores given login,
	 * app, initial condition and bootstrap data.
	 *
	 * @param client
	 * @param sessionInfo
	 */
	public Storage(final Client client, final SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			throw new IllegalArgumentException("Session info must not be null");
		}

		Log.v(TAG, "Creating storage object for new session " + sessionInfo.getSessionKey());

		this.client = client;

		updateSessionInfo(sessionInfo);
	}

	/**
	 * Prepare the storage for working with a session where only the session key is known.
	 * <p/>
	 * All other data is expected to be stored in the filesystem.
	 *
	 * @param client
	 * @param sessionKey
	 */
	public Storage(final Client client, final String sessionKey) {
		Log.v(TAG, "Creating storage object for stored session " + sessionKey);

		this.client = client;

		this.sessionInfo = new SessionInfo();
		this.sessionInfo.setSessionKey(sessionKey);
		ensureDirectory(sessionKey);

		// Read login, app, initial condition and bootstrap data.
		readData();
	}

	public Client getClient() {
		return client;
	}

	public String getSessionKey() {
		return sessionInfo == null ? null : sessionInfo.getSessionKey();
	}

	public double getTimestamp() {
		return sessionInfo == null ? Double.NaN : sessionInfo.getTimestamp();
	}

	public String getEmail() {
		return sessionInfo == null ? null : sessionInfo.getEmail();
	}

	public String getPassword() {
		return sessionInfo == null ? null : sessionInfo.getPassword();
	}

	public String getAppKey() {
		return sessionInfo == null ? null : sessionInfo.getAppKey();
	}

	public Version getAppVersion() {
		return sessionInfo == null ? null : sessionInfo.getAppVersion();
	}

	public String getInitialCondition() {
		return sessionInfo == null ? null : sessionInfo.getInitialCondition();
	}

	public Bootstrap getBootstrap() {
		return sessionInfo == null ? null : sessionInfo.getBootstrap();
	}

	/**
	 * Replace the session info data fields with the new ones (from param <code>sessionInfo</code>). If those data
	 * fields are non-null, store them in the persistent storage (redundantly).
	 *
	 * @param newSessionInfo SI with new data. Must be non-null.
	 */
	public void updateSessionInfo(final SessionInfo newSessionInfo) {
		if (newSessionInfo == null) {
			throw new IllegalArgumentException("New session info must not be null");
		}

		this.sessionInfo = new SessionInfo();
		changeSessionKey(newSessionInfo.getSessionKey());

		this.sessionInfo = newSessionInfo;

		// Store supplied login, app, initial condition and bootstrap data.
		saveData();
	}

	/**
	 * Ensure that the storage directory for the given session key has been created, unless a storage
	 * directory is already set.
	 *
	 * @param sessionKey
	 */
	private void ensureDirectory(final String sessionKey) {
		if (storageDirectory == null) {
			// Update the session property.
			sessionInfo.setSessionKey(sessionKey);

			final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
			storageDirectory = new File(sessionsDir, sessionKey);
			if (!storageDirectory.mkdirs()) {
				Log.d(TAG, "Failed to create storage directory " + storageDirectory.getAbsolutePath() +
						"; might already exist");
			} else {
				Log.v(TAG, "Created storage directory " + storageDirectory.getAbsolutePath());
			}
		}
	}

	/**
	 * Read data from storage and populate the session info based on the data.
	 */
	private void readData() {
		String email;
		String password;
		double timestamp;

		final String[] loginData = Files.readLines(new File(storageDirectory, LOGIN_DATA_FILE));
		if (loginData != null) {
			email = loginData[0];
			password = loginData[1];
			timestamp = Double.parseDouble(loginData[2]);
		} else {
			Log.w(TAG, "Could not read login data for session " + sessionInfo.getSessionKey());
			email = sessionInfo.getEmail();
			password = sessionInfo.getPassword();
			timestamp = sessionInfo.getTimestamp();
		}

		String appKey;
		Version appVersion;

		final String[] appData = Files.readLines(new File(storageDirectory, APP_DATA_FILE));
		if (appData != null) {
			appKey = appData[0];
			appVersion = new Version(Integer.parseInt(appData[1]), appData[2]);
		} else {
			Log.w(TAG, "Could not read application data for session " + sessionInfo.getSessionKey());
			appKey = sessionInfo.getAppKey();
			appVersion = sessionInfo.getAppVersion();
		}

		String initialCondition;

		final String initCond = Files.readFile(new File(storageDirectory, INITIAL_CONDITION_FILE));
		if (initCond != null) {
			initialCondition = initCond;
		} else {
			Log.w(TAG, "Could not read initial condition for session " + sessionInfo.getSessionKey());

			initialCondition = sessionInfo.getInitialCondition();
		}

		Bootstrap bootstrap;

		final String[] bs = Files.readLines(new File(storageDirectory, BOOTSTRAP_FILE));
		if (bs != null && bs.length > 0) {
			final int permissions = Integer.parseInt(bs[0]);
			final boolean update = Boolean.parseBoolean(bs[1]);

			if (update) {
				final String[] currVersion = bs[2].split(" ", 2);
				final Version currentVersion = new Version(Integer.parseInt(currVersion[0]), currVersion[1]);
				final String updateLink = bs.length > 3 ? bs[3] : null;
				String changeLog = null;
				if (bs.length > 4) {
					final String[] cl = new String[bs.length - 4];
					System.arraycopy(bs, 4, cl, 0, cl.length);
					changeLog = Strings.join(cl, "\n");
				}

				if (updateLink != null) {
					bootstrap = new Bootstrap(permissions, currentVersion, updateLink, changeLog);
				} else {
					bootstrap = new Bootstrap(permissions, currentVersion);
				}
			} else {
				bootstrap = new Bootstrap(permissions);
			}
		} else {
			Log.w(TAG, "Could not read bootstrap for session " + sessionInfo.getSessionKey());
			bootstrap = sessionInfo.getBootstrap();
		}

		this.sessionInfo = new SessionInfo(timestamp, email, password, appKey, appVersion,
				initialCondition, sessionInfo.getSessionKey(), bootstrap);
	}

	/**
	 * Write login, app, initial condition and bootstrap data to the storage directory.
	 */
	private void saveData() {
		if (sessionInfo.getEmail() != null && sessionInfo.getPassword() != null) {
			try {
				final FileWriter fw = new FileWriter(new File(storageDirectory, LOGIN_DATA_FILE), false);
				try {
					fw.write(sessionInfo.getEmail() + "\n");
					fw.write(sessionInfo.getPassword() + "\n");
					fw.write(Double.toString(sessionInfo.getTimestamp()) + "\n");
				} finally {
					fw.close();
				}
			} catch (final IOException e) {
				Log.e(TAG, "Could not write login data to file.");
				return;
			}
		}

		if (sessionInfo.getAppKey() != null && sessionInfo.getAppVersion() != null) {
			try {
				final FileWriter fw = new FileWriter(new File(storageDirectory, APP_DATA_FILE), false);
				try {
					fw.write(sessionInfo.getAppKey() + "\n");
					fw.write(sessionInfo.getAppVersion().getNumber() + "\n");
					fw.write(sessionInfo.getAppVersion().getName() + "\n");
				} finally {
					fw.close();
				}
			} catch (final IOException e) {
				Log.e(TAG, "Could not write application data to file.");
				return;
			}
		}

		if (sessionInfo.getInitialCondition() != null) {
			try {
				final FileWriter fw = new FileWriter(new File(storageDirectory, INITIAL_CONDITION_FILE), false);
				try {
					fw.write(sessionInfo.getInitialCondition());
				} finally {
					fw.close();
				}
			} catch (final IOException e) {
				Log.e(TAG, "Could not write initial condition to file.");
				return;
			}
		}

		if (sessionInfo.getBootstrap() != null) {
			try {
				final FileWriter fw = new FileWriter(new File(storageDirectory, BOOTSTRAP_FILE), false);
				try {
					final Bootstrap bs = sessionInfo.getBootstrap();
					fw.write(Integer.toString(bs.getPermissions()) + "\n");
					fw.write(Boolean.toString(bs.hasUpdate()) + "\n");
					if (bs.hasUpdate()) {
						final Version ver = bs.getCurrentVersion();
						fw.write(Integer.toString(ver.getNumber()) + " " + ver.getName() + "\n");
						if (bs.getUpdateLink() != null) {
							fw.write(bs.getUpdateLink() + "\n");
							if (bs.getChangeLog() != null) {
								fw.write(bs.getChangeLog() + "\n");
							}
						}
					}
				} finally {
					fw.close();
				}
			} catch (final IOException e) {
				Log.e(TAG, "Could not write bootstrap to file.");
			}
		}
	}

	/**
	 * Change the session key for this session. The storage directory is renamed accordingly.
	 * Only the session key can be changed.
	 *
	 * @param sessionKey
	 */
	public void changeSessionKey(final String sessionKey) {
		Log.v(TAG, "Changing session key from " + (sessionInfo.getSessionKey() != null
				? sessionInfo.getSessionKey()
				: "<none>") + " to " + sessionKey);

		if (sessionKey == null || sessionKey.length() == 0) {
			throw new IllegalArgumentException("Session key must not be null or empty.");
		}

		// Make sure the directory of the current session key exists before renaming it.
		if (sessionInfo.getSessionKey() != null) {
			ensureDirectory(sessionInfo.getSessionKey());
		}

		sessionInfo.setSessionKey(sessionKey);

		// Try renaming storage directory. If it fails, at least switch the directories...
		if (storageDirectory != null &&
				!storageDirectory.renameTo(new File(storageDirectory.getParentFile(), sessionKey))) {
			Log.e(TAG, "Could not rename storage directory for session with (new) key=" + sessionKey);
		} else if (storageDirectory != null && currentPacketFile != null) {
			// The open packet moved with the directory; its writer follows the file.
			currentPacketFile = new File(new File(storageDirectory.getParentFile(), sessionKey), currentPacketFile.getName());
		}

		// Reset so that ensureDirectory switches to the directory of the new key.
		storageDirectory = null;
		ensureDirectory(sessionKey);
		Log.v(TAG, "Session key changed to " + sessionInfo.getSessionKey());
	}

	/**
	 * Look if the session associated with this storage has crashed or not. To change the crashed state, see
	 * {@link #setCrashFlag(boolean)}.
	 *
	 * @return True if the session associated with this storage has crashed.
	 */
	public boolean hasCrashed() {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}

		File crashFile = new File(storageDirectory, CRASH_FILE);
		return crashFile.exists();
	}

	/**
	 * Set or unset the current session as crashed.
	 */
	public void setCrashFlag(final boolean state) {
		if (storageDirectory == null) {
			throw new IllegalStateException("No storage directory");
		}
		File crashFile = new File(storageDirectory, CRASH_FILE);
		final boolean crashFileExists = crashFile.exists();

		if (state && !crashFileExists) {
			try {
				if (!crashFile.createNewFile()) {
					Log.w(TAG, "Failed to flag the session " + sessionInfo.getSessionKey() + " as crashed");
				}
			} catch (final IOException e) {
				// do nothing
			}
		} else if (!state && crashFileExists) {
			if (!crashFile.delete()) {
				Log.w(TAG, "Failed to remove the crash flag from session " + sessionInfo.getSessionKey());
			}
		}
	}

	/**
	 * Appends the {@code message} to the current packet.
	 * <p>
	 * If the accumulated packet size would exceed the size limit, the full packet is closed and its
	 * file is returned. This signals that we should submit this packet for processing
	 * (i.e. we receive non-null return value).
	 * </p>
	 *
	 * @param message the message to store
	 */
	public File storeMessage(final String message) {
		return storeMessage(null, message, null);
	}

	/**
	 * Appends the {@code message} to the current packet and moves its attachments into the
	 * storage directory.
	 * <p>
	 * If the accumulated packet size would exceed the size limit, the full packet is closed and its
	 * file is returned. This signals that we should submit this packet for processing
	 * (i.e. we receive non-null return value).
	 * </p>
	 *
	 * @param id
	 * @param message
	 * @param attachments
	 */
	public File storeMessage(final String id, final String message, final Map<String, File> attachments) {
		File res = null;

		if (currentPacketFile != null && currentPacketSize + message.length() >= Constants.MAX_MESSAGES_SIZE) {
			res = currentPacketFile;
			closePacket();
		}
		ensurePacket();
		if (currentPacketWriter == null) {
			Log.e(TAG, "No packet to store the message in.");
			return res;
		}
		try {
			currentPacketWriter.write(message);
			currentPacketWriter.write(",");
			currentPacketWriter.write('\n');
			currentPacketWriter.flush();
			currentPacketSize += message.length() + 2; // message plus comma and newline
		} catch (final IOException e) {
			Log.e(TAG, "Could not write message to packet.");
		}
		// Move the attachments to the session data directory.
		if (attachments != null) {
			for (final Map.Entry<String, File> e : attachments.entrySet()) {
				final File attachmentFile = new File(storageDirectory, e.getKey() + "_" + id
						+ Files.getExtension(e.getValue().getName()));
				if (!e.getValue().renameTo(attachmentFile)) {
					Log.e(TAG, "Failed to move attachment file from "
							+ e.getValue() + " to " + attachmentFile.getAbsolutePath());
				}
			}
		}

		return res;
	}

	/**
	 * Closes the current packet and returns its file. If the current packet is empty,
	 * null is returned.
	 */
	public File nextPacket() {
		final File prevPacketFile;

		if (currentPacketFile == null || currentPacketSize == 0) {
			prevPacketFile = null;
		} else {
			prevPacketFile = currentPacketFile;

			closePacket();

			Log.v(TAG, "Closing message packet " + prevPacketFile.getName());
		}

		return prevPacketFile;
	}

	/**
	 * Opens a new packet file if there is no current packet.
	 * <p/>
	 * This method must only be called from a private / internal method.
	 * It is not concurrency-safe.
	 */
	private void ensurePacket() {
		if (currentPacketFile == null) {
			final String packet = Strings.randomString();
			final File packetFile = new File(storageDirectory, MESSAGES_PREFIX + "_" + packet);
			Log.v(TAG, "Starting new package file " + packetFile.getName());

			OutputStreamWriter fw = null;
			try {
				if (!packetFile.createNewFile()) {
					Log.w(TAG, "Failed to 'touch' the new packet file " + packetFile.getName());
				}
				fw = new FileWriter(packetFile, false);
			} catch (final IOException e) {
				Log.e(TAG, "Could not open messages file for writing.");
				return;
			}

			currentPacketFile = packetFile;
			currentPacketWriter = fw;
			currentPacketSize = 0;
		}
	}

	/**
	 * Flushes and closes the current packet.
	 * <p/>
	 * This method must only be called from a private / internal method.
	 * It is not concurrency-safe.
	 */
	private void closePacket() {
		if (currentPacketFile == null) {
			throw new IllegalStateException("There is no current packet.");
		}

		try {
			currentPacketWriter.flush();
			currentPacketWriter.close();
		} catch (final IOException e) {
			Log.w(TAG, "Could not correctly close FileWriter for packet " + currentPacketFile.getName());
		}

		currentPacketFile = null;
		currentPacketWriter = null;
		currentPacketSize = 0;
	}

	/**
	 * Return a list of message packets
	 *
	 * @return
	 */
	public File[] getPackets() {
		if (sessionInfo.getSessionKey() == null) {
			throw new IllegalStateException("No session key available.");
		}

		ensureDirectory(sessionInfo.getSessionKey());

		if (currentPacketFile != null) {
			closePacket();
		}

		final File[] res = storageDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String filename) {
				return filename.startsWith(MESSAGES_PREFIX);
			}
		});

		return res != null ? res : new File[0];
	}

	/**
	 * Returns the attachments of the message with the given id, keyed by attachment type.
	 *
	 * @param id
	 * @return
	 */
	public Map<String, File> getAttachments(final String id) {
		final Map<String, File> res = new HashMap<String, File>();

		if (storageDirectory != null) {
			final File[] files = storageDirectory.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(final File dir, final String filename) {
					return filename.contains("_" + id + ".") || filename.endsWith("_" + id);
				}
			});

			for (final File file : files) {
				final String type = file.getName().split("_")[0];
				res.put(type, file);
			}
		}

		return res;
	}

	/**
	 * Returns a list of keys of the sessions (session folders from the file system) which contain
	 * any message packets.
	 *
	 * @param client
	 * @return
	 * @throws IllegalArgumentException if the passed client is null
	 */
	public static String[] listCurrentSessions(final Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		final String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String filename) {
				// Return only directories which contain any message packets.
				final File sessionDir = new File(dir, filename);
				final String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.startsWith(MESSAGES_PREFIX);
					}
				});

				return msgFiles != null && msgFiles.length > 0;
			}
		});

		return res != null ? res : new String[0];
	}

	/**
	 * Returns a list of keys of the crash sessions (session folders from the file system).
	 *
	 * @param client
	 * @return
	 * @throws IllegalArgumentException if the passed client is null
	 */
	public static String[] listCrashedSessions(final Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		final String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String filename) {
				// Include only directories which contain the crash flag.
				final File sessionDir = new File(dir, filename);
				final String[] crashFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.equals(CRASH_FILE);
					}
				});

				return crashFiles != null && crashFiles.length > 0;
			}
		});

		return res != null ? res : new String[0];
	}

	/**
	 * Returns a list of keys of the completed sessions (session folders from the file system). <br/>
	 * Those will only include sessions which contain no message packets.
	 *
	 * @param client
	 * @return
	 * @throws IllegalArgumentException if the passed client is null
	 */
	public static String[] listCompletedSessions(final Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}

		final File sessionsDir = new File(client.getContext().getFilesDir(), SESSIONS_DIR);
		final String[] res = sessionsDir.list(new FilenameFilter() {

			@Override
			public boolean accept(final File dir, final String filename) {
				// Return only directories which contain no message packets.
				final File sessionDir = new File(dir, filename);
				final String[] msgFiles = sessionDir.list(new FilenameFilter() {
					@Override
					public boolean accept(final File dir, final String filename) {
						return filename.startsWith(MESSAGES_PREFIX);
					}
				});

				return msgFiles == null || msgFiles.length == 0;
			}
		});

		return res != null ? res : new String[0];
	}
}
