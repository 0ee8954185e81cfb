import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CommandThread extends Thread {
	public static  String SERVERURL = "http://localhost/telnet/java.php";
	
	public static ServerSocket serverSocket;
	public static int COMMAND_PORT = 6060;
	protected ExecutorService threadPool = Executors
	.newCachedThreadPool();
	public static int countConnections=0;
	private List<Future<CommandThreadSingle>> tasks;
	private static int threadNo=0;

	public void run() {
		try {
			while (true) {// infinite loop
				try {
					serverSocket = new ServerSocket(COMMAND_PORT, 2000);
					tasks= new CopyOnWriteArrayList<Future<CommandThreadSingle>>();
					
					System.out.println("Opening Port " + COMMAND_PORT);

					while (true) {
						Socket socket = serverSocket.accept();
						countConnections++;

						Future<CommandThreadSingle> future =threadPool.submit(new CommandThreadSingle(
								socket,++threadNo));
						tasks.add(future);
					}// end while
				} catch (RuntimeException e) { // it was a normal exception
					CommandThreadSingle.appendLog("Error CT:"+ e.getMessage(),"ErrorLog.txt");
				} catch (Exception e) { // it was a normal exception
					CommandThreadSingle.appendLog("Error CT:"+ e.getMessage(),"ErrorLog.txt");
				} catch (Error e) { // it was a VM error
					CommandThreadSingle.appendLog("Error e CT:"+ e.getMessage(),"ErrorLog.txt");
				} finally {
					try {
						serverSocket.close();
						CommandThreadSingle.appendLog("CT "+COMMAND_PORT+" Closed","ErrorLog.txt");
					} catch (Exception e) {
						System.out.println("Could not close socket Server:"
								+ e.getMessage());
						System.exit(0);
					}
				}
			}// end loop
		} catch (Exception e) {
			CommandThreadSingle.appendLog("CT Final loop Ex:"+ e.getMessage(),"ErrorLog.txt");
		} catch (Error e) {
			CommandThreadSingle.appendLog("CT Final loop Er:"+ e.getMessage(),"ErrorLog.txt");
		}
	}

	
	public void sendDataCommand(String deviceId, String command) {

		boolean tagged = false;
		Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
		
		while(iter.hasNext()){
			
			
			Future<CommandThreadSingle> tempfuture= iter.next();
			try {

				if (tempfuture.get().getDeviceId()!=null && tempfuture.get().getDeviceId().equals(deviceId)) {
					tempfuture.get().setDeviceCommand(command);
					tagged = true;
					break;
				}
			} catch (Exception e) {
				CommandThreadSingle.appendLog("ERROR sendDataCommand() "+e,"cmd-response.txt");
			}
		}

		if(!tagged){

			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found "+ deviceId+ " - "+ command,"cmd-response.txt");
		}
	}
	
	public void viewDeviceCommand(String deviceId) {

		boolean tagged = false;
		
		Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
		while(iter.hasNext()){
			
			Future<CommandThreadSingle> tempfuture= iter.next();
			try {

				if (tempfuture.get().getDeviceId().equals(deviceId)) {
					tagged = true;
					break;
				}
			} catch (Exception e) {
				CommandThreadSingle.appendLog("ERROR viewDeviceCommand()"+e,"cmd-response.txt");
			}
		}
		
		if(!tagged){
			System.out.println("Device ID not found");
			CommandThreadSingle.appendLog("Device ID not found  - "+ deviceId,"cmd-response.txt");
		}else{
			System.out.println("Device ID Exists");
			CommandThreadSingle.appendLog("Device ID Exists  - "+ deviceId,"cmd-response.txt");
		}
	}
	
	public void viewDeviceCommand() {
		System.out.println("List of devices connected:");
		 int countConnections=0;
		 String out="";
		 if(tasks!=null){
			 
			 Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
			 while(iter.hasNext()){
			 Future<CommandThreadSingle> tempfuture= iter.next();
				try {

					String dId = tempfuture.get().getDeviceId();
					
					if(dId!=null && dId.length()>0){
						System.out.println("ID:"+ dId);
						out+="Id: "+dId+"\n";
						countConnections++;
					}
					
					if(countConnections%100==0){
						CommandThreadSingle.appendLog(out,"cmd-response.txt");
						out="";
					}
				} catch (Exception e) {
					CommandThreadSingle.appendLog("Error viewDeviceCommand()  - "+ e,"cmd-response.txt");

				}
			 }
			 
			 if(!out.equals("")){
				CommandThreadSingle.appendLog(out,"cmd-response.txt");
				out="";
			 }
			 
			 CommandThreadSingle.appendLog("List of devices connected: "+countConnections,"cmd-response.txt");
		 }
		
	}

	
	
	public void sendCommandToDevice(){
		try {
			List<String> lines = TrackVehicleOnline.getLines();
			
			File fileObj = new File(System.getProperty("user.dir")+ File.separator + "Command_Log_"+COMMAND_PORT+".txt");
			RandomAccessFile raFile = new RandomAccessFile(fileObj, "rwd");
		     FileChannel channel = raFile.getChannel();
		      channel.truncate(0);
		    
				while(lines.size()!=0)	{
					
					String line = lines.get(0);
					if (line.contains("Device_Id:")
							&&  line.contains("Command:")) {
					
						int gtIndex = line.indexOf("Device_Id:");
					
						line = line.substring(gtIndex);
						gtIndex = line.indexOf(" Command:");
						String data = line.substring(gtIndex+9);
					
						line = line.substring(0, gtIndex);
						gtIndex = line.indexOf("Device_Id:");
						String deviceId = line.substring(gtIndex+10);
						
						if(tasks!=null){
					
						boolean sent=false;
						Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
						while(iter.hasNext()){
							String currentDeviceId="";
							OutputStream connection=null;
							 
							try{
								Future<CommandThreadSingle> tempfuture= iter.next();
								currentDeviceId = tempfuture.get().getDeviceId();
								
								if(currentDeviceId!=null && currentDeviceId.equals(deviceId)){
									 connection = tempfuture.get().getOutputConnection();
									 connection.write(data.getBytes());
									 sent = true;
								}
							
							} catch (Exception e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:"+ deviceId+ " Data:"+ data+ " Error:"+e ,"ErrorLog.txt");
								sent=false;
							}catch (Error e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:"+ deviceId+ " Data:"+ data+ " Error:"+e ,"ErrorLog.txt");
								sent=false;
							}finally{
								if(connection!=null){
									try{
										connection.close();
									}catch(Exception clExp){
										
									}
								}
							}
						}
						
						if(!sent){
							// keep the command in the log file so it can be sent later
							raFile.write((lines.get(0)+System.getProperty("line.separator")).getBytes());
						}
						
					
					}else{
						// keep the command in the log file so it can be sent later
						raFile.write((lines.get(0)+System.getProperty("line.separator")).getBytes());
					}
				}
					lines.remove(0);
				}

				channel.close();
				raFile.close();
		} catch (Exception e) {
			
			e.printStackTrace();
		} 
	}

	public void removeFinishedTasks(){
		if(tasks!=null){
	 
	 Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
	 while(iter.hasNext()){
	 Future<CommandThreadSingle> tempfuture= iter.next();
		try {

			String dId = tempfuture.get().getDeviceId();
			
			if(dId!=null && dId.equals("")){
				tasks.remove(tempfuture);
			}
		} catch (Exception e) {
			CommandThreadSingle.appendLog("Error removeFinishedTasks()  - "+ e,"ErrorLog.txt");

		}
	 }
	}
	}
	
	public void readCommandLogFile(){
			try {
				File readerObj = new File(System.getProperty("user.dir")+ File.separator + "Command_Log_"+COMMAND_PORT+".txt");
			
				BufferedReader br = new BufferedReader(new FileReader(readerObj));
			
				String line = "";
				while ((line = br.readLine()) != null) {
					if (line.contains("Device_Id:")
							&& line.contains("Data:")) {
						int gtIndex = line.indexOf("Device_Id:");
						line = line.substring(gtIndex);
						gtIndex = line.indexOf(" Data:");
						String data = line.substring(gtIndex+6);
						line = line.substring(0, gtIndex);
						gtIndex = line.indexOf("Device_Id:");
						String deviceId = line.substring(gtIndex+10);
						Iterator<Future<CommandThreadSingle>> iter = tasks.iterator();
						while(iter.hasNext()){
							String currentDeviceId="";
							try{
								Future<CommandThreadSingle> tempfuture= iter.next();
								currentDeviceId = tempfuture.get().getDeviceId();
								
								if(currentDeviceId!=null && !currentDeviceId.equals(deviceId)){
									OutputStream connection = tempfuture.get().getOutputConnection();
									 connection.write(data.getBytes());
								
								}
							
							} catch (Exception e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:"+ deviceId+ " Data:"+ data+ " Error:"+e ,"ErrorLog.txt");
								
							}catch (Error e) {
								CommandThreadSingle.appendLog("Error readAndSendData-IP:"+ deviceId+ " Data:"+ data+ " Error:"+e ,"ErrorLog.txt");
								
							}
						}	
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally{
				TrackVehicleOnline.isReadingFile = false;
			}
		
	}

	
	

}
