/*
 * Starts the tracking server from two arguments, the server URL and the listening port, then
 * drives it from plain text files in the working directory. A polling thread takes the first line
 * of cmd.txt as an operator command, then calls CommandThread's readCommandLogFile,
 * sendCommandToDevice and removeFinishedTasks, sleeping one second between rounds. A send command
 * is stored in Command_Log_<port>.txt, where readAndRefreshDeviceId gives each device id one line
 * carrying its latest command. The static isReadingFile flag stops the poller from starting a new
 * round while it is set, and readCommandFile clears it when done.
 */
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrackVehicleOnline {
    /**
     * Null until main creates the listener.
     */
    private static CommandThread commandThread;
    public static boolean isReadingFile = false;
    public TrackVehicleOnline(){
    }

    public static void main(String [] args) {
        // Exactly two arguments are required, e.g. "<url> 5000"; otherwise the problem is logged
        // and the process exits with status 0.
        if (args.length != 2) {
            System.out.println("Invalid arguments please try again");
            CommandThreadSingle.appendLog("Invalid arguments please try again", "ErrorLog.txt");
            System.exit(0);
        } 
        else{
            CommandThread.SERVERURL = args[0];

            try{
                // A non-numeric port throws NumberFormatException, caught below, so neither the
                // listener nor the poller starts.
                CommandThread.COMMAND_PORT = Integer.parseInt(args[1]);
                try{
                    // commandThread is still null on first run, so this call throws and the catch
                    // creates and starts the listener.
                    commandThread.isAlive();
                }catch(Exception ex){
                    commandThread = new CommandThread();
                    commandThread.start();
                }           
                
                new Thread(new Runnable() {
                    public void run() {                      
                        while(true) {
                            try {                            
                                if(!isReadingFile){
                                    isReadingFile = true;
                                    readCommandFile();
                                    commandThread.readCommandLogFile();
                                    commandThread.sendCommandToDevice();
                                }
                                Thread.sleep(1000);
                                // Runs every second whether or not a command round ran.
                                commandThread.removeFinishedTasks();
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            } 

                        }
                    }
                }).start();  
            } catch(Exception e){
                System.out.println("Invalid Port " + args[1] + " please try again");
                CommandThreadSingle.appendLog("Invalid Port" + args[1], "ErrorLog.txt");
            }
            
        }
        
    }

    public static void readCommandFile(){
        try{
            // Mode "rwd" creates cmd.txt when absent, so an empty file simply yields no command.
            RandomAccessFile randomAccessFile = new RandomAccessFile(
            new File(System.getProperty("user.dir")
                        + File.separator + "cmd.txt"), "rwd");
            FileChannel fileChannel = randomAccessFile.getChannel();
            // readLine maps each byte to one char, stops at a line break and returns null on an
            // empty file.
            String readCommand = randomAccessFile.readLine();
            randomAccessFile.seek(randomAccessFile.getFilePointer());
            int len = (int) (randomAccessFile.length() - randomAccessFile.getFilePointer());
            byte[] bytearr = new byte[len];

            // drop the first line from the command file and keep the rest
            randomAccessFile.readFully(bytearr,0,len);
            // Truncating to 0 also moves the shared file position back to 0, so the remainder is
            // written from the start; e.g. "send 1 A\nview\n" leaves "view\n".
            fileChannel.truncate(0);

            randomAccessFile.write(bytearr,0,len);
            fileChannel.close();
            randomAccessFile.close();
           
            if(readCommand!=null){
                if(readCommand.toLowerCase().startsWith("view")){
                    if(readCommand.indexOf(" ")!=-1){                    
                        // substring(5) skips "view ", e.g. "view 12345" gives "12345"; the keyword
                        // match ignores case.
                        String command = readCommand.substring(5);
                        commandThread.viewDeviceCommand(command);
                    } else{
                         commandThread.viewDeviceCommand();
                    }                   
                } else if(readCommand.toLowerCase().startsWith("send") && (readCommand.indexOf(" ")!=-1)){           
                    SplitString sp = new SplitString();
                    // data[1] is the device id and the tokens from data[2] on are rejoined with
                    // single spaces, e.g. tokens "send", "7", "SET", "X" give id "7" and command
                    // "SET X".
                    String[] data = sp.Split(readCommand,' ');
                    if(data.length<3){
                        System.out.println("Invalid Command");
                        CommandThreadSingle.appendLog("Invalid Command  - "+ readCommand,"cmd-response.txt");
                    } else
                    {
                        String deviceId  = data[1];
                        String command = data[2];
                        for(int i=3;i<data.length;i++){
                            command+=" " + data[i];
                        }
                         
                        readAndRefreshDeviceId(deviceId, command);
                    }                
                }
                 else if(readCommand.toLowerCase().startsWith("ipset")){
                    SplitString sp = new SplitString();
                    String[] data = sp.Split(readCommand,' ');
                    if(data.length<3){
                        System.out.println("Invalid Command");
                        CommandThreadSingle.appendLog("Invalid Command  - "+ readCommand,"cmd-response.txt");
                    } else
                    {
                        String url  = data[1];
                        int port = 0;
                        try{
                            // The port is parsed before either setting changes, so a bad port
                            // leaves both the URL and the port as they were.
                            port = Integer.parseInt(data[2]);
                            CommandThread.SERVERURL = url;
                            CommandThread.COMMAND_PORT = port;
                            // CommandThread.run reopens the listening socket on the new port.
                            CommandThread.serverSocket.close();
                        }catch (Exception ex){
                            System.out.println("Error changing port:"+ex.getMessage());
                            CommandThreadSingle.appendLog("Error changing port:"+ex.getMessage(), "cmd-response.txt");
                        }
                    }                
                }

                else {
                    System.out.println("Invalid Command");
                    CommandThreadSingle.appendLog("Invalid Command  - " +  readCommand,"cmd-response.txt");
                }
            
            }
                  
        }catch(Exception e){
            e.printStackTrace();
        } finally {
            // Cleared in every case so the next polling round can run.
            TrackVehicleOnline.isReadingFile = false;
        }
    }

    /**
     * Returns each line of Command_Log_<port>.txt without its line break, creating the file when
     * absent; on an error it returns the lines read so far.
     */
    public static List<String> getLines(){
        List<String> lines = new ArrayList<String>();
        String readCommand;                        
        RandomAccessFile randomAccessFile = null;                  
        FileChannel fileChannel = null;
        
        try{
             randomAccessFile = new RandomAccessFile(
                    new File(System.getProperty("user.dir")
                            + File.separator + "Command_Log_" + CommandThread.COMMAND_PORT+".txt"), "rwd");
                     fileChannel = randomAccessFile.getChannel();
                    while((readCommand = randomAccessFile.readLine())!=null){
                        lines.add(readCommand);
                    }
        }catch(Exception ex){
            ex.printStackTrace();
        } finally {
            try{
            if(fileChannel!=null) fileChannel.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
            try{
            if(randomAccessFile!=null) randomAccessFile.close();
            }catch(IOException ex){
                ex.printStackTrace();
            }
        }
        return lines;
    }
    /**
     * Puts the command in Command_Log_<port>.txt under the given device id: it adds a line for a
     * new id, then rewrites the whole file from the list with a fresh timestamp on every line.
     */
    private static void readAndRefreshDeviceId(String deviceId, String command){

        try{

            List<String> lines;
            String readCommand;
            lines = getLines();                               
            String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                                                          .format(Calendar.getInstance().getTime());
            if(lines.size()==0){
                lines.add(timeStamp+" Device_Id:" + deviceId +" Command:"+command + System.getProperty("line.separator"));                                
            } else{
                boolean lineExists = false;
                for(int i=0;i<lines.size();i++){
                    // Matches the exact text "Device_Id:<id> Command:", so an existing entry is
                    // replaced below rather than a second line added.
                    if(lines.get(i).contains("Device_Id:"+deviceId+" Command:")){
                        lineExists = true;                               
                    }                                
                }
                if(!lineExists){
                    lines.add(timeStamp+" Device_Id:" + deviceId +" Command:"+command + System.getProperty("line.separator"));
                }                            
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(
                    new File(System.getProperty("user.dir")
                            + File.separator + "Command_Log_" + CommandThread.COMMAND_PORT+".txt"), "rwd");
            FileChannel fileChannel = randomAccessFile.getChannel();
            // The file is emptied and the position reset to 0 before the list is written back.
            fileChannel.truncate(0);
            while(lines.size()!=0){
                readCommand = lines.get(0);
                // Lines without "Device_Id:" followed later by " Command:" are not written back,
                // so the rewrite drops them.
                if(readCommand.contains("Device_Id:") && readCommand.indexOf(" Command:", readCommand.indexOf("Device_Id:"))!=-1){                       
                    String data = readCommand.substring(readCommand.indexOf("Device_Id:"));
                    // 9 is the length of " Command:" and 10 the length of "Device_Id:", so "t
                    // Device_Id:7 Command:A B" gives id "7" and command "A B".
                    String currentCommand = data.substring(data.indexOf(" Command:")+9);
                    data = data.substring(0,data.indexOf(" Command:"));
                    String currentId = data.substring(data.indexOf("Device_Id:")+10);
                    if(currentId.equals(deviceId)){
                        // Only the matching id gets the new command, e.g. ("9", "C") turns
                        // "Device_Id:9 Command:B" into "Device_Id:9 Command:C" while device 7
                        // keeps A.
                        lines.set(0,timeStamp+" Device_Id:"+currentId+" Command:"+command + System.getProperty("line.separator"));
                    }else {
                        lines.set(0,timeStamp+" Device_Id:"+currentId+" Command:"+currentCommand+ System.getProperty("line.separator"));
                    }
                    randomAccessFile.write(lines.get(0).getBytes());                    
                }
                lines.remove(0);
            }    
            fileChannel.close();
            randomAccessFile.close();
            // If an exception skips this line, readCommandFile's finally still clears the flag for
            // calls made from it.
            TrackVehicleOnline.isReadingFile = false;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


}
