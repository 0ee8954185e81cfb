/*
 * Runs a TCP listener that hands each accepted client to a pooled CommandThreadSingle task and
 * keeps the returned futures in a shared list, which the other methods scan to reach a connection
 * by its device id. The run loop never exits on its own: after any failure it logs, closes the
 * server socket and opens a new one, replacing the task list. Each lookup calls future.get(), so
 * it blocks until that task's call has returned its CommandThreadSingle. Queued commands and
 * broadcast data are read from a per-port log file and written straight to the matching
 * connections' output streams.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommandThread extends Thread {

	public static String SERVERURL = "http://localhost/telnet/java.php";
	public static ServerSocket serverSocket;
	public static int COMMAND_PORT = 6060;
	/**
	 * A cached pool starts a new thread whenever no idle one is free, so every concurrent client
	 * connection holds its own thread.
	 */
	protected ExecutorService threadPool = Executors.newCachedThreadPool();
	/**
	 * Incremented once per accepted socket and never decremented here, so it counts connections
	 * accepted since start, not open ones.
	 */
	public static int countConnections = 0;
	private List<Future<CommandThreadSingle>> allTasks;
	/**
	 * Pre-incremented at submit, so the first task gets number 1.
	 */
	private static int threadNo = 0;

	public void run() {
		try {
			while (true) {
				try {

					// The second argument is the backlog: up to 2000 pending connections can queue
					// before accept takes them.
					serverSocket = new ServerSocket(COMMAND_PORT, 2000);
					// A copy-on-write list lets lookups iterate while this thread adds tasks and
					// removeFinishedTasks removes them, without a ConcurrentModificationException.
					allTasks = new CopyOnWriteArrayList<Future<CommandThreadSingle>>();

					System.out.println("Opening Port " + COMMAND_PORT);
					while (true) {
						Socket client = serverSocket.accept();
						countConnections++;

						Future<CommandThreadSingle> task = threadPool.submit(new CommandThreadSingle(client, ++threadNo));
						allTasks.add(task);

					}
				} catch (RuntimeException e) {
					CommandThreadSingle.appendLog("Error CT:" + e.getMessage(), "ErrorLog.txt");
				} catch (Exception e) {
					CommandThreadSingle.appendLog("Error CT:" + e.getMessage(), "ErrorLog.txt");
				} catch (Error e) {
					CommandThreadSingle.appendLog("Error e CT:" + e.getMessage(), "ErrorLog.txt");
				} finally {
					// Closing here frees the port so the outer loop can bind it again; if the
					// close itself fails, the whole process exits.
					try {
						serverSocket.close();
						CommandThreadSingle.appendLog("CT " + COMMAND_PORT + " Closed", "ErrorLog.txt");
					} catch (Exception e) {
						System.out.println("Could not close socket Server:" + e.getMessage());
						System.exit(0);
					}
				}
			}
		} catch (Exception e) {
			CommandThreadSingle.appendLog("CT Final loop Ex:" + e.getMessage(), "ErrorLog.txt");
		} catch (Error e) {
			CommandThreadSingle.appendLog("CT Final loop Er:" + e.getMessage(), "ErrorLog.txt");
		}
	}

	public void sendDataCommand(String deviceId, String command) {
		boolean deviceIdFound = false;
		for (Future<CommandThreadSingle> future : allTasks) {
			try {
				// Only the first connection with a matching id gets the command, because the loop
				// breaks after setting it.
				if (future.get().getDeviceId() != null && future.get().getDeviceId().equals(deviceId)) {
					future.get().setDeviceCommand(command);
					deviceIdFound = true;
					break;
				}
			} catch (Exception ex) {
				CommandThreadSingle.appendLog("ERROR sendDataCommand() " + ex, "cmd-response.txt");
			}
		}
		if (!deviceIdFound) {
			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found " + deviceId + " - " + command, "cmd-response.txt");

		}
	}

	public void viewDeviceCommand(String deviceId) {
		boolean deviceIdFound = false;
		for (Future<CommandThreadSingle> future : allTasks) {
			try {
				if (future.get().getDeviceId().equals(deviceId)) {
					deviceIdFound = true;
					break;
				}
			} catch (Exception ex) {
				CommandThreadSingle.appendLog("ERROR viewDeviceCommand()" + ex, "cmd-response.txt");
			}
		}
		if (!deviceIdFound) {
			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found  - " + deviceId, "cmd-response.txt");
		} else {
			System.out.println("Device ID Exists");
			CommandThreadSingle.appendLog("Device ID Exists  - " + deviceId, "cmd-response.txt");

		}
	}

	public void viewDeviceCommand() {
		System.out.println("List of devices connected:");
		int count = 0;
		String data = "";
		if (allTasks != null) {
			for (Future<CommandThreadSingle> future : allTasks) {
				try {
					String deviceid = future.get().getDeviceId();
					if (deviceid != null && deviceid.length() > 0) {
						System.out.println("ID:" + deviceid);
						data += "Id: " + deviceid + "\n";
						count++;
					}
					// Flushes the buffer every 100 listed ids to keep it bounded, and only when
					// it holds ids.
					if (count % 100 == 0 && !data.equals("")) {
						CommandThreadSingle.appendLog(data, "cmd-response.txt");
						data = "";
					}
				} catch (Exception ex) {
					CommandThreadSingle.appendLog("Error viewDeviceCommand()  - " + ex, "cmd-response.txt");
				}
			}
			if (!data.equals("")) {
				CommandThreadSingle.appendLog(data, "cmd-response.txt");
				data = "";
			}
			CommandThreadSingle.appendLog("List of devices connected: " + count, "cmd-response.txt");

		}
	}

	public void sendCommandToDevice() {
		try {
			List<String> lines = TrackVehicleOnline.getLines();
			// The "rwd" mode makes each write reach the file content synchronously, and truncating
			// to zero means the file ends up holding only the commands left undelivered in this
			// pass.
			RandomAccessFile writer = new RandomAccessFile(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + COMMAND_PORT + ".txt"), "rwd");
			FileChannel outChan = writer.getChannel();
			outChan.truncate(0);

			String inputLine;
			while (lines.size() != 0) {
				inputLine = lines.get(0);
				// A line such as "x Device_Id:42 Command:RESET" passes; the offsets 10 and 9 below
				// are the lengths of "Device_Id:" and " Command:", giving id "42" and command
				// "RESET".
				if (inputLine.contains("Device_Id:") && inputLine.indexOf(" Command:", inputLine.indexOf("Device_Id:")) != -1) {
					String data = inputLine.substring(inputLine.indexOf("Device_Id:"));
					String currentCommand = data.substring(data.indexOf(" Command:") + 9);
					data = data.substring(0, data.indexOf(" Command:"));
					String currentId = data.substring(data.indexOf("Device_Id:") + 10);
					if (allTasks != null) {
						boolean deviceConnectionExists = false;
						for (Future<CommandThreadSingle> future : allTasks) {
							String deviceid = "";
							OutputStream out = null;
							try {
								deviceid = future.get().getDeviceId();
								if (deviceid != null && deviceid.equals(currentId)) {
									out = future.get().getOutputConnection();
									// There is no break, so every connection reporting the same id
									// receives the command; bytes use the platform default
									// charset.
									out.write(currentCommand.getBytes());
									CommandThreadSingle.appendLog("Command " + currentCommand + " sent to " + currentId, "cmd-response.txt");
									deviceConnectionExists = true;
								}
							} catch (Exception ex) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:" + currentId + " Data:" + currentCommand + " Error:" + ex, "ErrorLog.txt");
							} catch (Error ex) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:" + currentId + " Data:" + currentCommand + " Error:" + ex, "ErrorLog.txt");
							} finally {
								// The command is flushed to the connection, which stays open for
								// later commands.
								if (out != null) {
									try {
										out.flush();
									} catch (Exception ex) {

									}
								}
							}
						}
						if (!deviceConnectionExists) {
							// keep the undelivered command in the log file for a later attempt
							writer.write((lines.get(0) + System.getProperty("line.separator")).getBytes());
						}
					} else {
						// With no task list yet, no device can be reached, so every well-formed
						// command is kept for a later pass.
						writer.write((lines.get(0) + System.getProperty("line.separator")).getBytes());
					}
					lines.remove(0);
				} else {
					// Lines without both markers are dropped and not written back to the log.
					lines.remove(0);
				}
			}
			outChan.close();
			writer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Only entries whose id is exactly the empty string are removed; entries with a null id stay
	 * in the list.
	 */
	public void removeFinishedTasks() {
		if (allTasks != null) {
			for (Future<CommandThreadSingle> future : allTasks) {
				try {
					String deviceid = future.get().getDeviceId();
					if (deviceid != null && deviceid.equals("")) {
						// Removing during the for-each is allowed because the copy-on-write
						// iterator walks a snapshot taken when the loop began.
						allTasks.remove(future);
					}
				} catch (Exception ex) {
					CommandThreadSingle.appendLog("Error removeFinishedTasks()  - " + ex, "ErrorLog.txt");
				}
			}
		}
	}

	public void readCommandLogFile() {
		// Try-with-resources closes the reader whether or not reading throws.
		try (BufferedReader br = new BufferedReader(new FileReader(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + COMMAND_PORT + ".txt")))) {
			String inputLine;
			while ((inputLine = br.readLine()) != null) {
				if (inputLine.contains("Device_Id:") && inputLine.contains("Data:")) {
					String data = inputLine.substring(inputLine.indexOf("Device_Id:"));
					// Offsets 6 and 10 are the lengths of " Data:" and "Device_Id:"; for
					// "Device_Id:7 Data:abc" the sender is "7" and the payload "abc".
					String receivedData = data.substring(data.indexOf(" Data:") + 6);
					data = data.substring(0, data.indexOf(" Data:"));
					String receivedId = data.substring(data.indexOf("Device_Id:") + 10);

					for (Future<CommandThreadSingle> future : allTasks) {
						String deviceid = "";
						try {
							deviceid = future.get().getDeviceId();
							// The payload is broadcast to every identified connection except the
							// sender's own, so a connection with a null id never receives it.
							if (deviceid != null && !deviceid.equals(receivedId)) {
								OutputStream out = future.get().getOutputConnection();
								out.write(receivedData.getBytes());
							}
						} catch (Exception ex) {
							CommandThreadSingle.appendLog("Error readAndSendData-IP:" + receivedId + " Data:" + receivedData + " Error:" + ex, "ErrorLog.txt");
						} catch (Error ex) {
							CommandThreadSingle.appendLog("Error readAndSendData-IP:" + receivedId + " Data:" + receivedData + " Error:" + ex, "ErrorLog.txt");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clearing the flag in finally lets a later read start even after this one failed.
			TrackVehicleOnline.isReadingFile = false;
		}

	}

}
