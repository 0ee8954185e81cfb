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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandThreadSingle implements Callable {
	private Socket socket; // unit's socket
	private String deviceId;
	private String deviceCommand;
	private BufferedReader in=null;
    private OutputStream out=null; // unit's output stream (optional) 
    private static ExecutorService httpThreadPool = Executors.newCachedThreadPool();
    public final int threadNo; 
    
    
	public CommandThreadSingle(Socket socket,int threadNo) throws Exception, Error {
		this.socket = socket; // save the socket in variable

		this.threadNo = threadNo;
	}

	public Object call() throws Exception {
		new Thread(new  Runnable() { public void run() {

			try {
				socket.setSoTimeout(120000);
				
				in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				out = socket.getOutputStream();
				StringBuffer data=new StringBuffer();
				while(true) {
					Thread.sleep(1500);
					while(in.ready()){
						data.append((char)in.read());
					}
					int counter =0;
					while(!in.ready()){
						if(data.length()>0){
							final String tempdata=data.toString();
							appendLog(tempdata,"DataLog.txt");
							if(tempdata.startsWith("##,imei:")){
							
								// login message: acknowledge and remember the IMEI
								out.write("LOAD".getBytes());
								out.flush();
								String temp = tempdata.substring(("##,imei:").length());
								
								if(temp.indexOf(",")!=-1){
									deviceId = temp.substring(0,temp.indexOf(","));
								}
							}else if(tempdata.length()==16 && isNumeric(tempdata.substring(0, 14))){
								// heartbeat message
								out.write("ON".getBytes());
								out.flush();
							}
							
							httpThreadPool.execute(new Runnable() {
								public void run(){
									String response = excutePost(CommandThread.SERVERURL,"data="+tempdata);
									if(response.length()>0 && !response.equals("")){
										appendLog("Response for "+tempdata+" :" + response,"Log.txt");
									}
								}
							});
							
							data=new StringBuffer();
							break;
						}else{
							Thread.sleep(1000);
							counter++;
							if(counter==120){
								throw new IOException("End of Stream");
							}
						}
					}
				
				}// end while loop - all data handled from here in this thread
				
			} catch (SocketTimeoutException ste) {
				//do nothing
			}
			
			catch (IOException e) { // input or output error
				// do nothing
				
			} catch (RuntimeException e) {
				appendLog("Error T " + deviceId + " CTSingle:" + e.getMessage(),"ErrorLog.txt");
				e.printStackTrace();
			} catch (Exception e) {
				appendLog("Error T " + deviceId + " CTSingle:" + e.getMessage(),"ErrorLog.txt");
				e.printStackTrace();
			}catch (Error e) {
				appendLog("Error e T " + deviceId + " CTSingle:" + e.getMessage(),"ErrorLog.txt");
				e.printStackTrace();
			}finally {
				
				deviceId="";
				CommandThread.countConnections--;
				try {
					if (out != null)
						out.close();
				} catch (IOException ioExp) {
					// do nothing
				}
				try {
					if (in != null) {
						in.close();

					}
				} catch (Exception ex) {
					// do nothing as closing anyway
				}
				try {
					if (socket != null)
						socket.close();
				} catch (Exception exc) {
					// do nothing as closing anyway
				}

			}
			
			
			
		}}).start();
	
		return this;
	}

	public static void appendLog(String msg, String outputFile) {
		final String message = msg;
		final String outputFileAppend = outputFile;

		httpThreadPool.execute(new Runnable() {
			public void run() {
				BufferedWriter bw = null;
				FileWriter fw = null;
				String dateTime = (new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).format(Calendar.getInstance().getTime());
		    	File fileObj=null;
				try {
					if (dateTime.length() > 10) {
						fileObj = new File(System.getProperty("user.dir")+ File.separator + dateTime.substring(0, 10)+"_"+CommandThread.COMMAND_PORT+"_"+outputFileAppend);
					} else {
						fileObj = new File(System.getProperty("user.dir")+ File.separator +CommandThread.COMMAND_PORT+"_"+ outputFileAppend);
					}
					if (!fileObj.exists()) {
						try {
							fileObj.createNewFile();
						} catch (Exception exp) {
							return;
						}
					}
					
					fw = new FileWriter(fileObj, true);
					bw = new BufferedWriter(fw);
					bw.append(dateTime+" "+message);
					bw.newLine();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} catch (Error e) {
					e.printStackTrace();
				} finally {
					if (bw != null) {
						try {
							bw.close();
						} catch (Exception e) {
						}
					}

					if (fw != null) {
						try {
							fw.close();
						} catch (Exception e) {
						}
					}

				}
			}
		});

	}

	public String getDeviceId(){
		return deviceId;
	}
	
	public OutputStream getOutputConnection(){
		return out;
	}
	
	public void setDeviceCommand(String command){
		this.deviceCommand=command;
		try {
			if(deviceCommand!=null && ! deviceCommand.equals("")){
				out.write(deviceCommand.getBytes("UTF-8"));
				
				System.out.println("Command " + deviceCommand + " sent to device " + deviceId);
				appendLog("Command " + deviceCommand + " sent to device " + deviceId,"cmd-response.txt");
			
				deviceCommand="";
			}
		}catch(Exception exp){
			System.out.println("Error sending command to "+deviceId+":"+exp.getMessage());
			appendLog("ERROR setDeviceCommand() "+exp,"cmd-response.txt");
		}
	}
	
		public static String excutePost(String targetURL, String urlParameters) 
		  {
		    URL url;
		    HttpURLConnection connection = null;  
		    
		    InputStream is=null;
		    OutputStream os=null;
		    
		    try {
		      //Create connection
		      url = new URL(targetURL);
		      connection = (HttpURLConnection)url.openConnection();
		      connection.setRequestMethod("POST");
		      connection.setRequestProperty("Content-Type", 
		           "application/x-www-form-urlencoded");
				
		      connection.setRequestProperty("Content-Length", "" + 
		               Integer.toString(urlParameters.getBytes().length));
		      connection.setRequestProperty("Content-Language", "en-US");  
				
		      connection.setUseCaches (false);
		      connection.setDoInput(true);
		      connection.setDoOutput(true);

		      //Send request
		      os = connection.getOutputStream();
		      DataOutputStream wr = new DataOutputStream (os);
		      wr.writeBytes (urlParameters);
		      wr.flush ();
		      wr.close ();

		      //Get Response	
		      is = connection.getInputStream();
		      return generateString(is);
		     
		    } catch (RuntimeException e) {
		    	appendLog("CTSingle ExecutePost Error: "+e.getMessage(),"ErrorLog.txt");
		    	return "Error";
		    	
		    }catch (Exception e) {
		    	return "Error";
		    	
		    }catch (Error e) {
		    	appendLog("CTSingle ExecutePost Error e: "+e.getMessage(),"ErrorLog.txt");
		    	return "Error";
		    	
		    } finally {
		      if(is!=null){
		    	  try{
		    		  is.close();
		    	  }catch(Exception exp){
		    		  
		    	  }
		      }
		      if(os!=null){
		    	  try{
		    		  os.close();
		    	  }catch(Exception exp){
		    		  
		    	  }
		      }
		      if(connection != null) {
		        connection.disconnect(); 
		      }
		    }
		  }
	

		private static String generateString (InputStream is) {
		    try {
		    	StringBuffer strBuf = new StringBuffer();
		    	int eof;
		        while((eof = is.read())!=-1){
		        	strBuf.append((char)eof);
		        }
		        
		        return String.valueOf(strBuf);
		    }
		    
		    catch (RuntimeException e) {
				
		    	e.printStackTrace();
		    	return "0";
			} catch (Exception e) {
				
				
				e.printStackTrace();
				return "0";
			}catch (Error e) {
				
				e.printStackTrace();
				return "0";
			}
				
		}
		
		public static boolean isNumeric(String str){
			  
			  char[] chars = str.toCharArray();
			  
			  for(char c : chars){
			   if(!Character.isDigit(c)){
			    return false;
			   }
			  }
			  
			  
			  return true;
		}
		
		
}
