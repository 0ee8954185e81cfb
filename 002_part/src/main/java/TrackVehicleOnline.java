import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackVehicleOnline
{
	private static CommandThread c_thread = null;
	public static boolean isReadingFile = false;
	
	public static void main(String[] args) 
	{		
		// Exactly two arguments are required: server address, then command port. Anything else
		// logs an error and exits.
		if(args.length == 2) //Server ip and port passed in as arguments
		{
			CommandThread.SERVERURL = args[0];
			
			try
			{
				CommandThread.COMMAND_PORT = Integer.parseInt(args[1]);
				
				try
				{
					// c_thread starts null, so this call throws on first run and the catch creates
					// and starts the command thread.
					c_thread.isAlive();
				}
				catch(Exception ex)
				{
					c_thread = new CommandThread();
					c_thread.start();
				}
				
				//Check the command file for commands
				Thread fileThread = new Thread(new Runnable(){
					@Override
					public void run() {
						while(true)
						{
							try 
							{
								// readCommandFile resets the flag in its finally block, so each
								// pass of roughly one second consumes at most one line of cmd.txt.
								if(!isReadingFile) 
								{
									isReadingFile = true; 
									readCommandFile(); //Read the command file cmd.txt
									c_thread.sendCommandToDevice(); //Sends commands to required devices									
								}
								Thread.sleep(1000);
								c_thread.removeFinishedTasks();	//Deletes finished tasks in command queue
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}	
						}
					}});
					
				fileThread.start();
				
			}
			catch(Exception ex)
			{
				System.out.println("Invalid Port " + args[1] + " please try again");
				CommandThreadSingle.appendLog("Invalid Port" + args[1], "ErrorLog.txt");
			}
					
		}
		else//Wrong number of arguments
		{
			System.out.println("Invalid arguments please try again");
			CommandThreadSingle.appendLog("Invalid arguments please try again", "ErrorLog.txt");
			//Stop Track vehicle
			System.exit(0);
		}
	}

	//Read commands from cmd.txt and process commands
	public static void readCommandFile()
	{
		RandomAccessFile fp = null;
		FileChannel channel = null;
		try 
		{
			// Mode "rwd" creates cmd.txt when it is absent, so a missing file reads as empty.
			fp = new RandomAccessFile(new File(System.getProperty("user.dir") + File.separator + "cmd.txt"), "rwd");
			channel = fp.getChannel();
			
			String s = fp.readLine(); //Read first line in file
			
			//Truncate read line from file
			fp.seek(fp.getFilePointer());
			// Bytes after the first line. For "send 7 go\nview\n" that is the 5 bytes "view\n",
			// which become the whole file.
			int sz = (int)(fp.length() - fp.getFilePointer());
			byte[] buffer = new byte[sz];
			
			fp.readFully(buffer, 0, buffer.length);
			// Truncating pulls the shared file position back to 0, so the write below puts the
			// remainder at the start.
			channel.truncate(0);
			
			fp.write(buffer, 0, buffer.length);
			
			channel.close();
			fp.close();
			
			//If commands is not empty 
			if(s != null)
			{
				//Line starts with "view" command (case-insensitive)
				if(s.toLowerCase().startsWith("view"))
				{
					//Has deviceId	
					if(s.indexOf(" ") != -1)
					{
						//Get deviceId
						String deviceID = s.substring(5);
						//View Commands of specified device
						c_thread.viewDeviceCommand(deviceID);
					}
					//Does not have deviceId
					else
					{
						//View all devices command
						c_thread.viewDeviceCommand();
					}
				}
				//Line starts with "send" command (case-insensitive)
				else if(s.toLowerCase().startsWith("send") && s.indexOf(" ") != -1)
				{
					//Split the string by whitespaces
					String[] SplitMessage = new SplitString().Split(s,' ');
					
					// Split keeps empty tokens, so doubled spaces shift the device id and command
					// positions.
					if(SplitMessage.length < 3)
					{
						System.out.println("Invalid Command");
						CommandThreadSingle.appendLog("Invalid Command  - " + s, "cmd-response.txt");
					}
					else
					{
						//Get deviceId from passed in arguments
						String deviceID = SplitMessage[1];
						//Get command from passed in arguments
						String command = SplitMessage[2];
						
						//Parse out command from Message
						for(int i = 3;i < SplitMessage.length;i++)
						{
							command = command + " " + SplitMessage[i];
						}
						
						//Read and update command for device
						readAndRefreshDeviceId(deviceID, command);
					}
				}
				//Line starts with "ipset" command (case-insensitive)
				else if(s.toLowerCase().startsWith("ipset"))
				{
					//Split the string by whitespaces
					String[] SplitMessage = new SplitString().Split(s,' ');
					
					if(SplitMessage.length < 3)
					{
						System.out.println("Invalid Command");
						CommandThreadSingle.appendLog("Invalid Command  - " + s, "cmd-response.txt");
					}
					else
					{
						//Get deviceId
						String deviceID = SplitMessage[1];
						int port = 0;
						
						try
						{
							//Port
							port = Integer.parseInt(SplitMessage[2]);
						}
						catch(Exception ex)
						{
							System.out.println("Error changing port:" + ex.getMessage());
							CommandThreadSingle.appendLog("Error changing port:" + ex.getMessage(), "cmd-response.txt");
						}
					}
				}
				//If not "view", "send", "ipset"
				else
				{
					System.out.println("Invalid Command");
					CommandThreadSingle.appendLog("Invalid Command  - " + s, "cmd-response.txt");
				}
			}
		} 
		catch(Exception ex) 
		{
			ex.printStackTrace();
		}
		finally
		{
			isReadingFile = false;
		}
	}

	//Reads all lines from the command log file
	public static List<String> getLines()
	{
		List<String> lines = new ArrayList<String>();
		RandomAccessFile fp = null;
		FileChannel channel = null;
		
		try
		{
			// The log name carries the command port, so each port keeps its own file.
			fp = new RandomAccessFile(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + CommandThread.COMMAND_PORT + ".txt"), "rwd");
			channel = fp.getChannel();
			String line = "";
			
			while((line = fp.readLine()) != null)
			{
				lines.add(line);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try 
			{
				channel.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			
			try 
			{
				fp.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return lines;
	}

	//Read and update devices command
	private static void readAndRefreshDeviceId(String deviceID, String command)
	{
		try
		{
			List<String> list = getLines();
			RandomAccessFile pread = null;
			FileChannel fc = null;
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
			String formatted = format.format(Calendar.getInstance().getTime());
			
			if(list.size() == 0)
			{
				// Only this new entry carries a line separator. Lines from getLines have none, and
				// the loop below rebuilds every entry with one.
				list.add(formatted + " " + "Device_Id:" + deviceID+ " Command:" + command + System.getProperty("line.separator"));
			}
			else
			{
				//Check if deviceId already exist in command
				boolean isFound = false;
				for(int i = 0;i < list.size();i++)
				{
					if(list.get(i).contains("Device_Id:" + deviceID + " Command:"))
					{
						isFound = true;
					}
				}
				
				if(!isFound)
				{
					//Device id does not exist append new line to list
					list.add(formatted + " " + "Device_Id:" + deviceID+ " Command:" + command + System.getProperty("line.separator"));
				}
			}
			
			pread = new RandomAccessFile(new File(System.getProperty("user.dir") + File.separator + "Command_Log_" + CommandThread.COMMAND_PORT + ".txt"), "rwd");
			fc = pread.getChannel();
			// The whole log is rewritten from list, so it is emptied first.
			fc.truncate(0);
			
			while(list.size() != 0)
			{
				String line = list.get(0);
				// Lines lacking either marker are not written back and vanish from the log.
				if(line.contains("Device_Id:") && line.contains("Command:"))
				{
					String subSplit = "Device_Id:";
					String deviceIdCmd = line.substring(line.indexOf(subSplit));	
					// Offsets 9 and 10 are the lengths of " Command:" and "Device_Id:". For
					// example, "x Device_Id:7 Command:go" yields id "7" and command "go".
					String commandIn = deviceIdCmd.substring(deviceIdCmd.indexOf(" Command:") + 9);
					
					String deviceId = deviceIdCmd.substring(0, deviceIdCmd.indexOf(" Command:"));
					deviceId = deviceId.substring(deviceId.indexOf("Device_Id:") + 10);
					
					// Both branches stamp the current time, so every rewritten entry gets it, not
					// only the matched device.
					if(deviceId.equals(deviceID))
					{
						list.set(0, formatted + " " + "Device_Id:" + deviceId+ " Command:" + command + System.getProperty("line.separator"));
					}
					else
					{
						list.set(0, formatted + " " + "Device_Id:" + deviceId+ " Command:" + commandIn + System.getProperty("line.separator"));
					}
					
					pread.write(list.get(0).getBytes());
				}
				
				list.remove(0);
			}
			
			fc.close();
			pread.close();
			isReadingFile = false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
