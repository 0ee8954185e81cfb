/*
 * Handles events for sessions carrying frames that MessageDecoder has already cut out. For each
 * message it reads the protocol from the hex dump text. For protocol "01" it turns the terminal id
 * into a device number and stores it on the session. For any other protocol it hands the data,
 * remote address, timestamp and stored device number to a DataHandler on a thread pool. Every
 * message is then written back, and MessageEncoder turns it into the reply. A login packet must
 * come first on a session, or later packets carry a null device number.
 */
package calvavex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class HandlerClass extends IoHandlerAdapter {

    ExecutorService executorService = null;
    String pattern = "yyyy-MM-dd HH:mm:ss";
    // SimpleDateFormat is not thread-safe and sessions run on several I/O threads, so each thread
    // has its own.
    ThreadLocal<SimpleDateFormat> format = ThreadLocal.withInitial(() -> new SimpleDateFormat(pattern));
    long taskCount;
    static long globalTaskCount;
   

    public HandlerClass() {
        // The ConnectionManager instance is not kept, so the handler holds no reference to it.
        new ConnectionManager(new DBConfiguration());
        // A cached pool adds threads as needed, so slow DataHandler tasks do not hold up the I/O
        // thread that decodes the next frame.
        executorService = Executors.newCachedThreadPool();   
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
        System.out.println("Error in handler class for " + session.getRemoteAddress() + " at " + format.get().format(new Date()) + " due to ");
        cause.printStackTrace();

    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
       String deviceNO;
        Message rawdata = (Message) message;
        String actualData = rawdata.message;
        System.out.println(actualData);
        // the fourth byte of the hex dump ("78 78 LL PP ...") is the protocol number
        String protocol = actualData.substring(9, 11);
        System.out.println("Protocol in message is " + Integer.toHexString(rawdata.protocol));
        if (protocol.equals("01")) {
            System.out.println("Protocol is 01");
            // login packet: the following eight bytes hold the terminal id
            String phoneNoTemp = actualData.substring(12, 35);
            System.out.println("phoneNoTemp is " + phoneNoTemp);
            String phoneNoWithoutSpaces = phoneNoTemp.replaceAll(" ", "");
            String phoneNO;
            if (phoneNoWithoutSpaces.startsWith("0")) {
                phoneNO = phoneNoWithoutSpaces.substring(1);
            } else {
                phoneNO = phoneNoWithoutSpaces;
            }
            deviceNO = phoneNO;
            System.out.println("Phone no. is " + phoneNO);
            session.setAttribute("deviceNO", deviceNO);
        } else {
            // This is null if no "01" packet arrived earlier on this session.
            deviceNO = (String) session.getAttribute("deviceNO");
            executorService.execute(new DataHandler(protocol, actualData, session.getRemoteAddress().toString(), format.get().format(new Date()), deviceNO));
            System.out.println("Protocol is " + protocol);
        }
        // Only the protocol byte and serial of rawdata reach the reply; the hex text is not sent.
        session.write(rawdata);
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        System.out.println("Session Created with " + session.getRemoteAddress() + " at " + format.get().format(new Date()));
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        System.out.println("Session Created with " + session.getRemoteAddress() + " at " + format.get().format(new Date()));
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        System.out.println("Timing out session for " + session.getRemoteAddress() + " at " + format.get().format(new Date()));
        session.close();
    }
}
