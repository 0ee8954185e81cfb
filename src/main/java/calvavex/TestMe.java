/*
 * Runs one DataHandler task with protocol "12", a fixed hex frame, the loopback address, the
 * current time and a fixed device number.
 */
package calvavex;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TestMe {

    /**
     * Its name is not main, so the JVM will not start here; it runs only when called.
     */
    public static void NOmain(String[] args) {
        ExecutorService executorService = Executors.newCachedThreadPool();
        SimpleDateFormat format;
        format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        executorService.execute(new DataHandler("12", "78 78 1F 12 0D 07 07 14 11 27 C9 02 A2 9F 10 07 E9 53 C1 19 14 D3 01 94 46 00 1E 00 8A 62 09 C8 CA CA 0D 0A", "127.0.0.1", format.format(new Date()), "123456789012345"));
    }
}
