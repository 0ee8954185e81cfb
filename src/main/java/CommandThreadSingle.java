/*
 * Serves one accepted device socket: call starts a thread that gathers incoming characters into
 * messages, answers two message shapes with fixed replies, and posts every message to
 * CommandThread.SERVERURL. Posting and log writing both run as tasks on one shared cached thread
 * pool, so the socket thread does not wait on the network or on disk. The fields in, out and
 * deviceId are written by that thread and read from other threads through the getters and
 * setDeviceCommand, so a command can only be written once the thread has opened the stream.
 * However the reading loop ends, the finally block clears deviceId, lowers
 * CommandThread.countConnections and closes the streams and the socket.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandThreadSingle implements Callable {
    private Socket socket;
    private String deviceId;
    /**
     * in and out stay null until the connection thread opens them.
     */
    private BufferedReader in = null;
    private OutputStream out = null;
    /**
     * Holds a command only while it is being sent; setDeviceCommand clears it after a successful
     * write.
     */
    private String deviceCommand;
    /**
     * Shared by every instance and by the static helpers, for both HTTP posts and log writes.
     */
    private static ExecutorService httpThreadPool = Executors.newCachedThreadPool();
    public final int threadNo ;
   
    public CommandThreadSingle (Socket client, int threadNo) throws Exception, Error {
        socket = client;   
        this.threadNo = threadNo;
    }

    /**
     * Returns this object at once after starting a separate thread, so the caller gets the handler
     * back while the socket is still being served.
     */
    public Object call() throws Exception {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // A blocking read waits at most 120 seconds; the resulting
                    // SocketTimeoutException ends the connection without logging.
                    socket.setSoTimeout(1000*120);
                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    out = socket.getOutputStream();
                    StringBuffer sb = new StringBuffer();
                    int ctr = 0;
                    while(true){
                        // Characters that arrive within this 1.5 s pause are drained together and
                        // handled as one message; later ones start the next message.
                        Thread.sleep(1500);
                       // read is only called while characters are buffered, so it does not block
                       // here.
                       while(in.ready()){
                          
                            int ch = in.read();
                            sb.append((char)ch);
                        }

                        // ctr counts consecutive one-second idle checks and restarts for each new
                        // message.
                        ctr = 0;
                        // With text buffered, the message is handled and the loop breaks back to
                        // the outer pause; with nothing buffered it idles, and 120 idle checks in
                        // a row (about two minutes) end the connection through the IOException
                        // below.
                        while(!in.ready()){
                            if(sb.length()>0){
                                String data = sb.toString();
                                // data is cut down below when an id is parsed, so tempdata keeps
                                // the full text for the post and, never being reassigned, can be
                                // used inside the anonymous Runnable.
                                String tempdata = data; 
                                appendLog(data,"DataLog.txt");
                                // Example: "##,imei:12345,A" gets the reply LOAD and sets deviceId
                                // to "12345"; with no comma after the prefix the reply is still
                                // sent but deviceId keeps its old value.
                                if(data.startsWith("##,imei:")){
                                    out.write("LOAD".getBytes());                            
                                    out.flush();
                                    data = data.substring("##,imei:".length());
                                    if(data.indexOf(",")!=-1){
                                        deviceId = data.substring(0, data.indexOf(","));
                                    }
                                } else if(data.length()==16 && isNumeric(data.substring(0, 14))){
                                    out.write("ON".getBytes());
                                    out.flush();
                                }                        
                                // Every message, answered or not, is posted to the server off this
                                // thread, so a slow server does not stall the socket. The data is
                                // URL-encoded as a form field value.
                                httpThreadPool.execute(new Runnable() {
                                    public void run() {
                                        String url = CommandThread.SERVERURL;
                                        // excutePost returns "Error" when the request fails, so
                                        // failed posts also reach Log.txt as a response.
                                        String response = excutePost(url,"data="+URLEncoder.encode(tempdata, StandardCharsets.UTF_8));
                                        if(response.length()>0 && !response.equals("")){
                                            appendLog("Response for " + tempdata +" :" + response, "Log.txt");
                                        }
                                    }
                                });
                                sb = new StringBuffer();
                                break;                               

                            } else{
                                Thread.sleep(1000);
                                if (++ctr ==120){
                                    throw new IOException("End of Stream");
                                }
                            }
                        }
                    }
                } catch(SocketTimeoutException ste){
                } catch(IOException ie){
                } catch(RuntimeException rte){
                    // deviceId is still null here if no id message arrived on this connection.
                    appendLog("Error T " + deviceId + " CTSingle:" + rte.getMessage(), "ErrorLog.txt");
                    rte.printStackTrace();
                } catch(Exception e){
                    appendLog("Error T " + deviceId + " CTSingle:" + e.getMessage(), "ErrorLog.txt");
                    e.printStackTrace();
                }
				catch(Error e){
					appendLog("Error e T " + deviceId + " CTSingle:" + e.getMessage(), "ErrorLog.txt");
					e.printStackTrace();
				}
                finally {
                    // After the connection ends, getDeviceId returns "" rather than the old id.
                    deviceId = "";
                    CommandThread.countConnections--;
                    if(out!=null){
                        try{out.close();}
                        catch(IOException ie){}
                    }
                    if(in!=null){
                        try{in.close();}
                        catch(Exception ce){}
                    }
                    if(socket!=null){
                        try{socket.close();}
                        catch(Exception e){}
                    }
                }
            }
        }).start();
        return this;
    }

    /**
     * Queues the write and returns at once; each task opens the file, appends one timestamped line
     * and closes it, so lines from tasks running at the same time may land out of call order.
     */
    public static void appendLog(final String text, final String fileName){
         httpThreadPool.execute(new Runnable() {

            public void run() {
                BufferedWriter buf = null;
                FileWriter fw = null;
                String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                              .format(Calendar.getInstance().getTime());
                File logFile = null;
                try {
                    if(timeStamp.length()>10){
                        // The first 10 characters of the timestamp are the dd-MM-yyyy date, giving
                        // one file per day, port and name in the working directory, e.g.
                        // "dd-MM-yyyy_5000_ErrorLog.txt" for port 5000.
                        logFile = new File(System.getProperty("user.dir")+ File.separator +timeStamp.substring(0, 10)+"_"+CommandThread.COMMAND_PORT +"_"+fileName);
                    } else {
                        logFile = new File(System.getProperty("user.dir")+ File.separator +CommandThread.COMMAND_PORT +"_"+fileName);
                    }
                    if(!logFile.exists())
                    {
                        try{
                            // If the file cannot be created, the line is dropped.
                            logFile.createNewFile();
                        }catch(Exception e){
                            return;
                        }
                    }
                    // Opened in append mode so earlier entries stay.
                    fw = new FileWriter(logFile,true);
                    buf = new BufferedWriter(fw);
                    buf.append(timeStamp + " " +text);
                    buf.newLine();
                } catch (RuntimeException e){
                    e.printStackTrace();
                }  catch (Exception e){
                    e.printStackTrace();
                } catch (Error e){
                    e.printStackTrace();
                } finally {
                    if (buf != null){
                        try {buf.close();} catch (Exception e) {}
                    }
                    if(fw != null){
                        try {fw.close();} catch (Exception e){}
                    }
                }
            }
        });
    }

    public String getDeviceId(){
        return deviceId;
    }

    /**
     * Returns null until the connection thread has opened the stream.
     */
    public OutputStream getOutputConnection(){
        return out;
    }
    /**
     * Writes the command at once, on the caller's thread, as UTF-8 bytes; null or empty commands
     * are ignored. If out is still null or the write fails, the error is printed and logged and
     * the command stays in the field.
     */
    public void setDeviceCommand(String deviceCommand){
        this.deviceCommand = deviceCommand;
        try{
            if(this.deviceCommand!=null && !this.deviceCommand.equals("")){
                out.write(this.deviceCommand.getBytes("UTF-8"));
                System.out.println("Command "+this.deviceCommand + " sent to device " + deviceId);
                appendLog("Command "+this.deviceCommand + " sent to device " + deviceId,"cmd-response.txt");
                this.deviceCommand = "";
            }
        } catch (Exception ex){
            System.out.println("Error sending command to " + deviceId + ":" +  ex.getMessage() );
            appendLog("ERROR setDeviceCommand() " + ex,"cmd-response.txt");
        }
         
    }

    /**
     * Sends urlParameters as a form-encoded POST body and returns the whole response body as text,
     * "Error" if any step throws, or "0" if reading the body fails part way.
     */
    public static String excutePost(String targetURL, String urlParameters)
  {
    URL url;
    HttpURLConnection connection = null;
    InputStream is = null;
    OutputStream os = null;
    String websiteData = "Error";
    try {
      //Create connection
      url = new URL(targetURL);
      connection = (HttpURLConnection)url.openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type",
           "application/x-www-form-urlencoded");

      // The length is counted in bytes; callers pass URL-encoded, ASCII-only text, so it matches
      // what writeBytes sends, one low byte per char.
      connection.setRequestProperty("Content-Length",
               Integer.toString(urlParameters.getBytes().length));
      connection.setRequestProperty("Content-Language", "en-US");
      connection.setUseCaches(false);
      connection.setDoInput(true);
      connection.setDoOutput(true);

      //Send request
      os = connection.getOutputStream();
      DataOutputStream wr = new DataOutputStream(os);
      wr.writeBytes(urlParameters);
      wr.flush();
      wr.close();

      //Get Response
      is = connection.getInputStream();
      websiteData = generateString(is);
      
    } catch (RuntimeException e){
        appendLog("CTSingle ExecutePost Error: " + e.getMessage(),"ErrorLog.txt");
    } catch (Exception e) {
        appendLog("CTSingle ExecutePost Error: " + e.getMessage(),"ErrorLog.txt");
    } catch (Error e){
		appendLog("CTSingle ExecutePost Error e: " + e.getMessage(),"ErrorLog.txt");
	}
    finally {
        if(is!=null){
            try{is.close();}catch(Exception e){}
        }
        if(os != null){
            try{os.close();}catch(Exception e){}
        }
        if(connection != null) {
            connection.disconnect();
        }
    }
    return websiteData;
  }
    /**
     * Reads to end of stream and turns each byte into one char, so a multi-byte UTF-8 character
     * comes out as several chars.
     */
    private static String generateString(InputStream stream) {
        try {
            StringBuffer sb = new StringBuffer();
            int cur;

            while ((cur = stream.read()) != -1) {
                sb.append((char) cur);
            }
            return String.valueOf(sb);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        } catch (Error e){
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * True only if every char passes Character.isDigit, which also accepts non-ASCII digits; an
     * empty string gives true.
     */
    public static boolean isNumeric(String str)
    {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)){
                return false;
            }
        }
        return true;
    }

}
