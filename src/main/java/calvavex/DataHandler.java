/*
 * Decodes one tracker frame, given as a hex dump string, into a comma-separated line and posts
 * that line over HTTP. A caller builds a DataHandler for each frame with the protocol code, dump,
 * remote address, receive time and phone number, then runs it. run() strips spaces, checks the
 * leading byte, picks a branch by the protocol string, reads date, position, speed, course and an
 * ACC bit from fixed character offsets, and queues the post on a static cached thread pool.
 * excutePost does the blocking POST, and appendLog writes its failures to a file named by the day,
 * through the same pool.
 */
package calvavex;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance carries one frame's inputs, and run() does all the work for that frame. The thread
 * pool, task counter and server URL are static, so every instance shares them.
 */
public class DataHandler implements Runnable {

    /**
     * Console timestamp format used by run() for its progress lines; each instance builds its own
     * formatter from this pattern.
     */
    String pattern = "yyyy-MM-dd HH:mm:ss";
    SimpleDateFormat format = new SimpleDateFormat(pattern);
    Connection con = null;
    PreparedStatement ps, ps1 = null;
    ResultSet rs = null;
    String rawdata, remoteAddress, currentTime, hexdump, phoneNO, protocol;
    final static Logger logger = Logger.getLogger(DataHandler.class);
    /**
     * Shared counter of handlers built; the constructor increments it and copies the new value
     * into taskCount, which then numbers this handler's console lines.
     */
    static long globalTaskCount;
    long taskCount;
    /**
     * Cached pool shared by all instances for both HTTP posts and log-file writes. It starts
     * threads on demand and reuses idle ones, so a burst of slow posts can grow it to many
     * threads. The default factory's threads are non-daemon; idle ones exit after the pool's
     * keep-alive time.
     */
    private static ExecutorService httpThreadPool = Executors.newCachedThreadPool();
    /**
     * Target of every post made by run(); it is public and mutable, and each queued post reads it
     * only when the post runs.
     */
    public static String SERVERURL = "http://203.0.113.10/vts/telnet/9010/index.php";

    /**
     * Only stores its arguments and takes a task number; no parsing happens until run() is called.
     * The caller supplies protocol separately from the dump, and run() dispatches on that string
     * rather than on bytes in the dump.
     */
    public DataHandler(String protocol, String hexdump, String remoteAddress, String currentTime, String phoneNo) {

        this.protocol = protocol;
        this.currentTime = currentTime;
        this.remoteAddress = remoteAddress;
        this.hexdump = hexdump;
        this.phoneNO = phoneNo;

        // Pre-increment, so the first handler built after the counter starts at 0 gets taskCount
        // 1.
        taskCount = ++globalTaskCount;

    }

    /**
     * Runs the whole decode for one frame on the caller's thread; only the HTTP post and log
     * writes move to the pool. A null hexdump or protocol throws a NullPointerException outside
     * the try blocks, so the exception leaves run() itself.
     */
    @Override
    public void run() {

        // Start time for the elapsed-time line; that line is printed only on the rejected-frame
        // path at the end.
        GregorianCalendar runTimeCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
        long startProgTime = runTimeCalendar.getTimeInMillis();

        // Removing the spaces makes every later offset count hex digits, two per byte, so chars
        // 8-19 are bytes 4-9 of the frame. Example: "78 78 1F 10" becomes "78781F10".
        String hexDumpWithoutSpaces = hexdump.replaceAll(" ", "");
        System.out.println("Task" + taskCount + " for " + remoteAddress + " at " + format.format(new Date()));
        System.out.println("Data " + hexDumpWithoutSpaces + " " + currentTime + " from " + remoteAddress + " received by task" + taskCount + " at " + format.format(new Date()));

        // Only dumps whose first byte is 0x78 are decoded; any other dump goes to the final else,
        // which logs and times it without posting.
        if (hexDumpWithoutSpaces.startsWith("78")) {
            StringUtils.split(rawdata, ",");

            // The phone number passed to the constructor becomes the second field of the posted
            // line.
            String deviceNO = phoneNO;
            System.out.println("Phone no. is " + phoneNO);

            String assetid = "0";
            String temp = "0000";
            String fuelValue = "0";
            String timezone = "+00:00";

            // US-locale NumberFormat, whatever the server's locale, so the text has the '.'
            // decimal point that Double.parseDouble reads. Values of 1000 and above get a grouping
            // separator; parseDouble throws on those and the catch drops the frame.
            NumberFormat number = NumberFormat.getInstance(Locale.US);
            GregorianCalendar calendarGMT = (GregorianCalendar) GregorianCalendar.getInstance();
            Date gmtDate = calendarGMT.getTime();
            TimeZone tz = calendarGMT.getTimeZone();
            long msFromEpochGMT = gmtDate.getTime();
            int offsetFromUTC = tz.getOffset(msFromEpochGMT);
            GregorianCalendar actualGMTCalendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
            actualGMTCalendar.setTime(gmtDate);
            actualGMTCalendar.add(Calendar.MILLISECOND, offsetFromUTC);
            long rdidLong = (actualGMTCalendar.getTimeInMillis() / 1000) + 22000000;
            String rdid = String.valueOf(rdidLong);

            // Protocols "10", "22", "12" and "16" share one layout for time, position, speed,
            // course and ACC; "13" takes its time from the server clock. Any other protocol string
            // falls through every branch and nothing is posted or printed after the phone line.
            if (protocol.equals("10")) {
                try {
                    // Six bytes of device time: year, month, day, hour, minute, second, one byte
                    // each. Fewer than 20 characters in the dump throws
                    // StringIndexOutOfBoundsException here, and the catch drops the frame.
                    String dateHex = hexDumpWithoutSpaces.substring(8, 20);
                    System.out.println("Date in HEX is " + dateHex);
                    // Each byte is read as hex and turned into its decimal text, so byte "1B"
                    // gives "27" and byte "05" gives "5" before padding.
                    String year = String.valueOf(Integer.parseInt(dateHex.substring(0, 2), 16));
                    String month = String.valueOf(Integer.parseInt(dateHex.substring(2, 4), 16));
                    String date = String.valueOf(Integer.parseInt(dateHex.substring(4, 6), 16));
                    String hour = String.valueOf(Integer.parseInt(dateHex.substring(6, 8), 16));
                    String minute = String.valueOf(Integer.parseInt(dateHex.substring(8, 10), 16));
                    String seconds = String.valueOf(Integer.parseInt(dateHex.substring(10), 16));
                    // Pads each field to two digits so the date-time text has the yyyy-MM-dd
                    // HH:mm:ss shape. Example: time bytes "0A1B05" become hour "10", minute "27",
                    // seconds "05", giving "10:27:05".
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (date.length() == 1) {
                        date = "0" + date;
                    }
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    String digit_date = date + month + year;
                    String unix_time = hour + minute + seconds;
                    // The year byte is decimal text prefixed with "20", so a year byte of 0x18
                    // (24) gives "2024".
                    String data_date = "20" + year + "-" + month + "-" + date;
                    System.out.println("Date received from device is " + data_date);
                    String data_time = hour + ":" + minute + ":" + seconds;
                    System.out.println("Time received from device is " + data_time);
                    // Third field of the posted line; it is sent exactly as decoded, with no
                    // time-zone conversion.
                    String data_date_time = data_date + " " + data_time;

                    // getInstance() starts from the current moment in the server's default zone,
                    // and set() replaces only the year-to-second fields, so the device time is
                    // read as local wall-clock time and the current milliseconds carry over.
                    GregorianCalendar calendarDevice = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarDevice.set(Integer.parseInt("20" + year), Integer.parseInt(month) - 1,
                            Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute),
                            Integer.parseInt(seconds));
                    GregorianCalendar localCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    long deviceMillis = calendarDevice.getTimeInMillis();
                    long currentMillis = localCalendar.getTimeInMillis();
                    // Integer division truncates toward zero: a device 90 seconds behind gives 1,
                    // one 59 seconds ahead gives 0, and one 61 seconds ahead gives -1. This value
                    // is only printed and tested below.
                    long differenceMinutes = ((currentMillis - deviceMillis) / (1000 * 60));
                    int isLatest = 0;

                    System.out.println("Date difference in minutes is " + differenceMinutes);
                    if (differenceMinutes <= 10 && differenceMinutes >= 0) {
                        isLatest = 1;
                    }

                    System.out.println("Calculating latitude");
                    // Latitude is four bytes at chars 22-29.
                    String latitudeHex = hexDumpWithoutSpaces.substring(22, 30);//22,30
                    System.out.println("Latitude Hex is " + latitudeHex);
                    // Eight hex digits always fit in a long, so a top bit of 1 stays a large
                    // positive value rather than turning negative. Example: "0269FB20" parses to
                    // 40500000.
                    long latitudeLong = Long.parseLong(latitudeHex, 16);
                    double latitudeDouble = latitudeLong;
                    // raw coordinates are in units of 1/1800000 degree
                    double latitudeDegrees = latitudeDouble / 1800000;
                    // Rounds the degrees to at most six decimals before parsing back to a double.
                    // Example: 40500000 / 1800000 = 22.5, formatted as "22.5"; a raw value of 1
                    // gives 0.000000555..., which formats as "0.000001".
                    number.setMaximumFractionDigits(6);
                    String latitudeStringPrecission = number.format(latitudeDegrees);
                    // The round trip through text is what trims the value to six decimals; this
                    // double is what gets posted and tested against zero.
                    double latitude = Double.parseDouble(latitudeStringPrecission);
                    System.out.println("Latitude calculated is " + latitude);

                    System.out.println("Calculating longitude");
                    String longitudeHex = hexDumpWithoutSpaces.substring(30, 38);//30,38
                    System.out.println("Longitude Hex is " + longitudeHex);
                    long longitudeLong = Long.parseLong(longitudeHex, 16);
                    double longitudeDouble = longitudeLong;
                    // Longitude uses the same scale and rounding as latitude; its four bytes sit
                    // at chars 30-37.
                    double longitudeDegrees = longitudeDouble / 1800000;
                    number.setMaximumFractionDigits(6);
                    String longitudeStringPrecission = number.format(longitudeDegrees);
                    double longitude = Double.parseDouble(longitudeStringPrecission);
                    System.out.println("Longitude calculated is " + longitude);

                    // One byte, so speed is 0-255 and is posted as that integer.
                    int speed = Integer.parseInt(hexDumpWithoutSpaces.substring(38, 40), 16);//38,40
                    System.out.println("Speed calculated is " + speed);

                    // Two bytes at chars 40-43 pack flags and course into one 16-bit word, 0 to
                    // 65535.
                    int ign = Integer.parseInt(hexDumpWithoutSpaces.substring(40, 44), 16);//40,44
                    System.out.println("Igntions and Direction calculated Decimal " + ign);
                    // Zero-pads the binary text to 16 characters so index 0 is always the top bit
                    // of the word, whatever its value.
                    String bitStringIgn = String.format("%16s", Integer.toBinaryString(ign)).replace(' ', '0');
                    // The last ten characters are the low ten bits, so the course is 0-1023.
                    // Example: word 0x1547 (5447) gives 5447 mod 1024 = 327.
                    int direction = Integer.parseInt(bitStringIgn.substring(6, 16), 2);
                    System.out.println("Course in Decimal " + direction);
                    String ignition = bitStringIgn.substring(0, 2);
                    System.out.println("Ignition in Binary " + ignition);

                    // Starts at -1 so a dump too short to hold the ACC byte still posts a defined
                    // value.
                    int acc = -1;
                    // The ACC byte is read only when the dump holds chars 62-63; otherwise acc
                    // stays -1, and -1 is what gets posted.
                    if (hexDumpWithoutSpaces.length() > 63) {

                        // Needs at least 64 characters, which the guard above checks; a non-hex
                        // pair here throws and the catch drops the frame.
                        String accHex = hexDumpWithoutSpaces.substring(62, 64);
                        System.out.println("ACC Hex is " + accHex);
                        String bitStringAcc = String.format("%8s", Integer.toBinaryString(Integer.parseInt(accHex, 16))).replace(' ', '0');
                        System.out.println("Binary string acc is " + bitStringAcc);
                        // Takes the second-to-last character, bit 1 of the byte at chars 62-63.
                        // The binary string is zero-padded to eight digits, so a byte of 0 or 1
                        // has a bit 1 too. Example: hex "46" gives "01000110" and an ACC bit of "1".
                        String accBitString = bitStringAcc.substring(bitStringAcc.length() - 2, bitStringAcc.length() - 1);
                        System.out.println("Actual ACC bit is " + accBitString);
                        acc = Integer.parseInt(accBitString);
                    }

                    // A position of exactly 0,0 after rounding counts as no fix, and status 0
                    // stops the post below.
                    int status = 0, power = 0;

                    // Because of the six-decimal rounding, raw values under about 0.9 on both axes
                    // round to 0.0 and also count as no fix.
                    if (latitude == 0 && longitude == 0) {

                        status = 0;
                    } else {
                        status = 1;
                    }

                    if (status == 1) {

                        if (speed > 0) {
                            power = 1;
                        } else {
                            power = 0;
                        }
                    }

                    // Only frames with a non-zero position are queued; status 0 ends the branch
                    // with nothing sent and no further console line.
                    if (status == 1) {

                        // Fields in order: protocol, phone number, date-time, latitude, longitude,
                        // speed, ACC, course, then "$". Doubles print through Double.toString, so
                        // 22.5 appears as "22.5" and 0.000001 as "1.0E-6".
                        final String tempdata = protocol + "," + deviceNO + "," + data_date_time + ","
                                + latitude + "," + longitude + ","
                                + speed + "," + acc + ","
                                + direction + "$";

                        System.out.println("Data sent to PHP is : " + tempdata);

                        // The post runs on the shared pool, so run() returns without waiting for
                        // it. tempdata is final so the anonymous class can capture it. A failed
                        // post is not retried; excutePost logs the failure.
                        httpThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                // SERVERURL is read when the pooled task runs, not when it is
                                // queued, so changing it also redirects posts still waiting in the
                                // pool.
                                // excutePost always returns a String ("Error", "0" or the body),
                                // never null, so length() here cannot throw a
                                // NullPointerException.
                                String response = excutePost(SERVERURL, "data=" + tempdata);
                                // Prints any non-empty result, which includes the "Error" and "0"
                                // results that excutePost returns on failure.
                                if (response.length() > 0) {
                                    if (!response.equals("")) {
                                        System.out.println("Response is : " + response);

                                    }
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    // Any parse failure above (short dump, bad hex digits, a grouped number) lands
                    // here. Queuing the post is the last step in the try, so a failure before it
                    // leaves nothing queued and only this console line is written.
                    System.out.println("Error sendign data to PHP" + ex.getMessage());
                }

            } else if (protocol.equals("22")) {

                // Protocol "22": same offsets, checks and posted line as protocol "10"; the only
                // difference is that the response body is not printed.
                try {
                    System.out.println("Protocol received is " + protocol);
                    String dateHex = hexDumpWithoutSpaces.substring(8, 20);
                    System.out.println("Date in HEX is " + dateHex);
                    String year = String.valueOf(Integer.parseInt(dateHex.substring(0, 2), 16));
                    String month = String.valueOf(Integer.parseInt(dateHex.substring(2, 4), 16));
                    String date = String.valueOf(Integer.parseInt(dateHex.substring(4, 6), 16));
                    String hour = String.valueOf(Integer.parseInt(dateHex.substring(6, 8), 16));
                    String minute = String.valueOf(Integer.parseInt(dateHex.substring(8, 10), 16));
                    String seconds = String.valueOf(Integer.parseInt(dateHex.substring(10), 16));
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (date.length() == 1) {
                        date = "0" + date;
                    }
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    String digit_date = date + month + year;
                    String unix_time = hour + minute + seconds;
                    String data_date = "20" + year + "-" + month + "-" + date;
                    System.out.println("Date received from device is " + data_date);
                    String data_time = hour + ":" + minute + ":" + seconds;
                    System.out.println("Time received from device is " + data_time);
                    String data_date_time = data_date + " " + data_time;

                    GregorianCalendar calendarDevice = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarDevice.set(Integer.parseInt("20" + year), Integer.parseInt(month) - 1,
                            Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute),
                            Integer.parseInt(seconds));
                    GregorianCalendar localCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    long deviceMillis = calendarDevice.getTimeInMillis();
                    long currentMillis = localCalendar.getTimeInMillis();
                    long differenceMinutes = ((currentMillis - deviceMillis) / (1000 * 60));
                    int isLatest = 0;

                    System.out.println("Date difference in minutes is " + differenceMinutes);
                    if (differenceMinutes <= 10 && differenceMinutes >= 0) {
                        isLatest = 1;
                    }

                    System.out.println("Calculating latitude");

                    String latitudeHex = hexDumpWithoutSpaces.substring(22, 30);//22,30
                    long latitudeLong = Long.parseLong(latitudeHex, 16);
                    System.out.println("Latitude Hex is " + latitudeHex);
                    double latitudeDouble = latitudeLong;

                    double latitudeDegrees = latitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String latitudeStringPrecission = number.format(latitudeDegrees);

                    double latitude = Double.parseDouble(latitudeStringPrecission);

                    System.out.println("Latitude calculated is " + latitude);

                    System.out.println("Calculating longitude");

                    String longitudeHex = hexDumpWithoutSpaces.substring(30, 38);//30,38
                    long longitudeLong = Long.parseLong(longitudeHex, 16);
                    System.out.println("Longitude Hex is " + longitudeHex);
                    double longitudeDouble = longitudeLong;
                    double longitudeDegrees = longitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String longitudeStringPrecission = number.format(longitudeDegrees);

                    double longitude = Double.parseDouble(longitudeStringPrecission);

                    System.out.println("Longitude calculated is " + longitude);

                    int speed = Integer.parseInt(hexDumpWithoutSpaces.substring(38, 40), 16);//38,40
                    System.out.println("Speed calculated is " + speed);

                    int ign = Integer.parseInt(hexDumpWithoutSpaces.substring(40, 44), 16);//40,44
                    System.out.println("Igntions and Direction calculated Decimal " + ign);
                    String bitStringIgn = String.format("%16s", Integer.toBinaryString(ign)).replace(' ', '0');
                    int direction = Integer.parseInt(bitStringIgn.substring(6, 16), 2);
                    System.out.println("Course in Decimal " + direction);
                    String ignition = bitStringIgn.substring(0, 2);
                    System.out.println("Ignition in Binary " + ignition);

                    int acc = -1;
                    if (hexDumpWithoutSpaces.length() > 63) {

                        String accHex = hexDumpWithoutSpaces.substring(62, 64);
                        System.out.println("ACC Hex is " + accHex);
                        String bitStringAcc = String.format("%8s", Integer.toBinaryString(Integer.parseInt(accHex, 16))).replace(' ', '0');
                        System.out.println("Binary string acc is " + bitStringAcc);
                        String accBitString = bitStringAcc.substring(bitStringAcc.length() - 2, bitStringAcc.length() - 1);
                        System.out.println("Actual ACC bit is " + accBitString);
                        acc = Integer.parseInt(accBitString);
                    }

                    int status = 0, power = 0;

                    if (latitude == 0 && longitude == 0) {

                        status = 0;
                    } else {
                        status = 1;
                    }

                    if (status == 1) {

                        if (speed > 0) {
                            power = 1;
                        } else {
                            power = 0;
                        }
                    }

                    if (status == 1) {

                        final String tempdata = protocol + "," + deviceNO + "," + data_date_time + ","
                                + latitude + "," + longitude + ","
                                + speed + "," + acc + ","
                                + direction + "$";

                        System.out.println("Data sent to PHP is : " + tempdata);

                        // Same asynchronous post as in the protocol "10" branch; run() does not
                        // wait for it.
                        httpThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                // The response is fetched but nothing here prints it; failures
                                // still reach the error log through excutePost.
                                String response = excutePost(SERVERURL, "data=" + tempdata);
                                if (response.length() > 0) {
                                    if (!response.equals("")) {

                                    }
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    // Reached by the same parse failures as the protocol "10" branch; the frame is
                    // dropped and nothing is queued.
                    System.out.println("Error Closing result set while manipulating latest data" + ex.getMessage());
                }

            } else if (protocol.equals("12")) {

                // Protocol "12": same offsets, checks and posted line as protocol "22".
                try {
                    System.out.println("Protocol received is " + protocol);
                    String dateHex = hexDumpWithoutSpaces.substring(8, 20);
                    System.out.println("Date in HEX is " + dateHex);
                    String year = String.valueOf(Integer.parseInt(dateHex.substring(0, 2), 16));
                    String month = String.valueOf(Integer.parseInt(dateHex.substring(2, 4), 16));
                    String date = String.valueOf(Integer.parseInt(dateHex.substring(4, 6), 16));
                    String hour = String.valueOf(Integer.parseInt(dateHex.substring(6, 8), 16));
                    String minute = String.valueOf(Integer.parseInt(dateHex.substring(8, 10), 16));
                    String seconds = String.valueOf(Integer.parseInt(dateHex.substring(10), 16));
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (date.length() == 1) {
                        date = "0" + date;
                    }
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    String digit_date = date + month + year;
                    String unix_time = hour + minute + seconds;
                    String data_date = "20" + year + "-" + month + "-" + date;
                    System.out.println("Date received from device is " + data_date);
                    String data_time = hour + ":" + minute + ":" + seconds;
                    System.out.println("Time received from device is " + data_time);
                    String data_date_time = data_date + " " + data_time;

                    GregorianCalendar calendarDevice = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarDevice.set(Integer.parseInt("20" + year), Integer.parseInt(month) - 1,
                            Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute),
                            Integer.parseInt(seconds));
                    GregorianCalendar localCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    long deviceMillis = calendarDevice.getTimeInMillis();
                    long currentMillis = localCalendar.getTimeInMillis();
                    long differenceMinutes = ((currentMillis - deviceMillis) / (1000 * 60));
                    int isLatest = 0;

                    System.out.println("Date difference in minutes is " + differenceMinutes);
                    if (differenceMinutes <= 10 && differenceMinutes >= 0) {
                        isLatest = 1;
                    }

                    System.out.println("Calculating latitude");

                    String latitudeHex = hexDumpWithoutSpaces.substring(22, 30);//22,30
                    long latitudeLong = Long.parseLong(latitudeHex, 16);
                    System.out.println("Latitude Hex is " + latitudeHex);
                    double latitudeDouble = latitudeLong;

                    double latitudeDegrees = latitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String latitudeStringPrecission = number.format(latitudeDegrees);

                    double latitude = Double.parseDouble(latitudeStringPrecission);

                    System.out.println("Latitude calculated is " + latitude);

                    System.out.println("Calculating longitude");

                    String longitudeHex = hexDumpWithoutSpaces.substring(30, 38);//30,38
                    long longitudeLong = Long.parseLong(longitudeHex, 16);
                    System.out.println("Longitude Hex is " + longitudeHex);
                    double longitudeDouble = longitudeLong;
                    double longitudeDegrees = longitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String longitudeStringPrecission = number.format(longitudeDegrees);

                    double longitude = Double.parseDouble(longitudeStringPrecission);

                    System.out.println("Longitude calculated is " + longitude);

                    int speed = Integer.parseInt(hexDumpWithoutSpaces.substring(38, 40), 16);//38,40
                    System.out.println("Speed calculated is " + speed);

                    int ign = Integer.parseInt(hexDumpWithoutSpaces.substring(40, 44), 16);//40,44
                    System.out.println("Igntions and Direction calculated Decimal " + ign);
                    String bitStringIgn = String.format("%16s", Integer.toBinaryString(ign)).replace(' ', '0');
                    int direction = Integer.parseInt(bitStringIgn.substring(6, 16), 2);
                    System.out.println("Course in Decimal " + direction);
                    String ignition = bitStringIgn.substring(0, 2);
                    System.out.println("Ignition in Binary " + ignition);

                    int acc = -1;
                    if (hexDumpWithoutSpaces.length() > 63) {

                        String accHex = hexDumpWithoutSpaces.substring(62, 64);
                        System.out.println("ACC Hex is " + accHex);
                        String bitStringAcc = String.format("%8s", Integer.toBinaryString(Integer.parseInt(accHex, 16))).replace(' ', '0');
                        System.out.println("Binary string acc is " + bitStringAcc);
                        String accBitString = bitStringAcc.substring(bitStringAcc.length() - 2, bitStringAcc.length() - 1);
                        System.out.println("Actual ACC bit is " + accBitString);
                        acc = Integer.parseInt(accBitString);
                    }

                    int status = 0, power = 0;

                    if (latitude == 0 && longitude == 0) {

                        status = 0;
                    } else {
                        status = 1;
                    }

                    if (status == 1) {

                        if (speed > 0) {
                            power = 1;
                        } else {
                            power = 0;
                        }
                    }

                    if (status == 1) {

                        final String tempdata = protocol + "," + deviceNO + "," + data_date_time + ","
                                + latitude + "," + longitude + ","
                                + speed + "," + acc + ","
                                + direction + "$";

                        System.out.println("Data sent to PHP is : " + tempdata);

                        httpThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                String response = excutePost(SERVERURL, "data=" + tempdata);
                                if (response.length() > 0) {
                                    if (!response.equals("")) {

                                    }
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    System.out.println("Error Closing result set while manipulating latest data" + ex.getMessage());
                }
            } else if (protocol.equals("16")) {

                // Protocol "16": same decode and posted line as protocol "10", with extra console
                // output of the full 16-bit course word.
                try {
                    String dateHex = hexDumpWithoutSpaces.substring(8, 20);
                    System.out.println("Date in HEX is " + dateHex);
                    String year = String.valueOf(Integer.parseInt(dateHex.substring(0, 2), 16));
                    String month = String.valueOf(Integer.parseInt(dateHex.substring(2, 4), 16));
                    String date = String.valueOf(Integer.parseInt(dateHex.substring(4, 6), 16));
                    String hour = String.valueOf(Integer.parseInt(dateHex.substring(6, 8), 16));
                    String minute = String.valueOf(Integer.parseInt(dateHex.substring(8, 10), 16));
                    String seconds = String.valueOf(Integer.parseInt(dateHex.substring(10), 16));
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    if (date.length() == 1) {
                        date = "0" + date;
                    }
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    String digit_date = date + month + year;
                    String unix_time = hour + minute + seconds;
                    String data_date = "20" + year + "-" + month + "-" + date;
                    System.out.println("Date received from device is " + data_date);
                    String data_time = hour + ":" + minute + ":" + seconds;
                    System.out.println("Time received from device is " + data_time);
                    String data_date_time = data_date + " " + data_time;

                    GregorianCalendar calendarDevice = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarDevice.set(Integer.parseInt("20" + year), Integer.parseInt(month) - 1,
                            Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute),
                            Integer.parseInt(seconds));
                    GregorianCalendar localCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    long deviceMillis = calendarDevice.getTimeInMillis();
                    long currentMillis = localCalendar.getTimeInMillis();
                    long differenceMinutes = ((currentMillis - deviceMillis) / (1000 * 60));
                    int isLatest = 0;

                    System.out.println("Date difference in minutes is " + differenceMinutes);
                    if (differenceMinutes <= 10 && differenceMinutes >= 0) {
                        isLatest = 1;
                    }

                    System.out.println("Calculating latitude");

                    String latitudeHex = hexDumpWithoutSpaces.substring(22, 30);//22,30
                    System.out.println("Latitude Hex is " + latitudeHex);
                    long latitudeLong = Long.parseLong(latitudeHex, 16);
                    double latitudeDouble = latitudeLong;

                    double latitudeDegrees = latitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String latitudeStringPrecission = number.format(latitudeDegrees);

                    double latitude = Double.parseDouble(latitudeStringPrecission);

                    System.out.println("Latitude calculated is " + latitude);

                    System.out.println("Calculating longitude");

                    String longitudeHex = hexDumpWithoutSpaces.substring(30, 38);//30,38
                    System.out.println("Longitude Hex is " + longitudeHex);
                    long longitudeLong = Long.parseLong(longitudeHex, 16);
                    double longitudeDouble = longitudeLong;
                    double longitudeDegrees = longitudeDouble / 1800000;

                    number.setMaximumFractionDigits(6);
                    String longitudeStringPrecission = number.format(longitudeDegrees);

                    double longitude = Double.parseDouble(longitudeStringPrecission);

                    System.out.println("Longitude calculated is " + longitude);

                    int speed = Integer.parseInt(hexDumpWithoutSpaces.substring(38, 40), 16);//38,40
                    System.out.println("Speed calculated is " + speed);

                    int ign = Integer.parseInt(hexDumpWithoutSpaces.substring(40, 44), 16);//40,44
                    System.out.println("Igntions and Direction calculated Decimal " + ign);
                    String bitStringIgn = String.format("%16s", Integer.toBinaryString(ign)).replace(' ', '0');
                    // Shows all 16 bits, top bit first, before the course is cut from the low ten.
                    System.out.println("Complete Received Binary " + bitStringIgn);
                    int direction = Integer.parseInt(bitStringIgn.substring(6, 16), 2);
                    System.out.println("Course in Decimal " + direction);
                    String ignition = bitStringIgn.substring(0, 1);
                    System.out.println("Ignition in Binary " + ignition);

                    int acc = -1;
                    if (hexDumpWithoutSpaces.length() > 63) {

                        String accHex = hexDumpWithoutSpaces.substring(62, 64);
                        System.out.println("ACC Hex is " + accHex);
                        String bitStringAcc = String.format("%8s", Integer.toBinaryString(Integer.parseInt(accHex, 16))).replace(' ', '0');
                        System.out.println("Binary string acc is " + bitStringAcc);
                        String accBitString = bitStringAcc.substring(bitStringAcc.length() - 2, bitStringAcc.length() - 1);
                        System.out.println("Actual ACC bit is " + accBitString);
                        acc = Integer.parseInt(accBitString);
                    }

                    int status = 0, power = 0;

                    if (latitude == 0 && longitude == 0) {

                        status = 0;
                    } else {
                        status = 1;
                    }

                    if (status == 1) {

                        if (speed > 0) {
                            power = 1;
                        } else {
                            power = 0;
                        }
                    }

                    if (status == 1) {

                        final String tempdata = protocol + "," + deviceNO + "," + data_date_time + ","
                                + latitude + "," + longitude + ","
                                + speed + "," + acc + ","
                                + direction + "$";

                        System.out.println("Data sent to PHP is : " + tempdata);

                        httpThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                String response = excutePost(SERVERURL, "data=" + tempdata);
                                if (response.length() > 0) {
                                    if (!response.equals("")) {

                                    }
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    System.out.println("Error Closing result set while manipulating latest data" + ex.getMessage());
                }
            } else if (protocol.equals("13")) {

                // Protocol "13" does not read time or position from the frame: it stamps the
                // server's current time in GMT and posts zeros for position and speed.
                try {

                    // Only printed, but it still needs a dump of at least 20 characters; a shorter
                    // one throws and the frame is dropped.
                    String dateHex = hexDumpWithoutSpaces.substring(8, 20);
                    System.out.println("Date in HEX is " + dateHex);

                    // Taken once and used as "now" for the difference below. It is also used to
                    // reach the Calendar field constants, which are static, so localCalendar.YEAR
                    // is simply Calendar.YEAR.
                    GregorianCalendar localCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    GregorianCalendar deviceCalendar = (GregorianCalendar) GregorianCalendar.getInstance();
                    // Switching the zone makes the fields read below the GMT wall clock for the
                    // same instant.
                    deviceCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Full four-digit year, trimmed to two digits further down.
                    String yearFull = Integer.toString(deviceCalendar.get(localCalendar.YEAR));
                    String month = Integer.toString(deviceCalendar.get(localCalendar.MONTH) + 1);
                    if (month.length() == 1) {
                        month = "0" + month;
                    }
                    String date = Integer.toString(deviceCalendar.get(localCalendar.DATE));
                    if (date.length() == 1) {
                        date = "0" + date;
                    }
                    String hour = Integer.toString(deviceCalendar.get(localCalendar.HOUR_OF_DAY));
                    if (hour.length() == 1) {
                        hour = "0" + hour;
                    }
                    String minute = Integer.toString(deviceCalendar.get(localCalendar.MINUTE));
                    if (minute.length() == 1) {
                        minute = "0" + minute;
                    }
                    String seconds = Integer.toString(deviceCalendar.get(localCalendar.SECOND));
                    if (seconds.length() == 1) {
                        seconds = "0" + seconds;
                    }
                    // Keeps the last two digits so that the "20" prefix below builds the same date
                    // format as the other branches.
                    String year = yearFull.substring(yearFull.length() - 2);
                    String digit_date = date + month + year;
                    String unix_time = hour + minute + seconds;
                    String data_date = "20" + year + "-" + month + "-" + date;
                    System.out.println("Date received from device is " + data_date);
                    String data_time = hour + ":" + minute + ":" + seconds;
                    System.out.println("Time received from device is " + data_time);
                    String data_date_time = data_date + " " + data_time;

                    // The GMT fields are set into a default-zone calendar, so the difference below
                    // comes out close to the server's UTC offset in minutes. Example: a server at
                    // UTC+02:00 gets about 120.
                    GregorianCalendar calendarDevice = (GregorianCalendar) GregorianCalendar.getInstance();
                    calendarDevice.set(Integer.parseInt("20" + year), Integer.parseInt(month) - 1,
                            Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute),
                            Integer.parseInt(seconds));
                    long deviceMillis = calendarDevice.getTimeInMillis();
                    long currentMillis = localCalendar.getTimeInMillis();
                    // As in the other branches, this value only reaches the console and the window
                    // test.
                    long differenceMinutes = ((currentMillis - deviceMillis) / (1000 * 60));
                    int isLatest = 0;

                    System.out.println("Date difference in minutes is " + differenceMinutes);
                    if (differenceMinutes <= 10 && differenceMinutes >= 0) {
                        isLatest = 1;
                    }

                    int acc = -1;
                    // The ACC byte for this protocol is chars 8-9, the first byte of the time
                    // field in the other layouts.
                    String accHex = hexDumpWithoutSpaces.substring(8, 10);
                    System.out.println("ACC Hex is " + accHex);
                    String bitStringAcc = Integer.toBinaryString(Integer.parseInt(accHex, 16));
                    System.out.println("Binary string acc is " + bitStringAcc);
                    String accBitString = null;
                    // The binary text here is not zero-padded, so a one-character string is taken
                    // whole. Example: byte 0x01 gives "1" and acc 1; byte 0x46 gives "1000110" and
                    // acc 1; byte 0x00 gives "0" and acc 0.
                    if (bitStringAcc.length() > 1) {
                        accBitString = bitStringAcc.substring(bitStringAcc.length() - 2, bitStringAcc.length() - 1);
                    } else {
                        accBitString = bitStringAcc;
                    }
                    System.out.println("Actual ACC bit is " + accBitString);
                    acc = Integer.parseInt(accBitString);

                    // status is fixed at 1, so a frame that parses this far is always posted. The
                    // int zeros print as "0", not "0.0".
                    int status = 1, speed = 0, latitude = 0, longitude = 0, power = 0;

                    if (status == 1) {

                        // Six fields and "$": protocol, phone number, date-time, then latitude,
                        // longitude and speed, all 0; ACC and course are not in this line.
                        final String tempdata = protocol + "," + deviceNO + "," + data_date_time + ","
                                + latitude + "," + longitude + ","
                                + speed + "$";

                        System.out.println("Data sent to PHP is : " + tempdata);

                        // Same asynchronous post as the other branches.
                        httpThreadPool.execute(new Runnable() {

                            @Override
                            public void run() {
                                String response = excutePost(SERVERURL, "data=" + tempdata);
                                if (response.length() > 0) {
                                    if (!response.equals("")) {

                                    }
                                }
                            }
                        });

                    }

                } catch (Exception ex) {
                    // Only a short dump or a bad ACC hex pair can throw before the post, and
                    // either drops the frame here.
                    System.out.println("Error in seding data to PHP" + ex.getMessage());
                }

            }
        } else {
            // Non-0x78 dumps are reported and timed here, and nothing is posted for them.
            System.out.println("Incorrect rawdata by " + remoteAddress + "at " + format.format(new Date()));
            System.out.println("Task" + taskCount + " for " + remoteAddress
                    + " at" + format.format(new Date()) + " ends\n");
            // Elapsed time from the start of run() to here in milliseconds, printed only for
            // rejected dumps.
            GregorianCalendar runTimeCalendarAgain = (GregorianCalendar) GregorianCalendar.getInstance();
            long endProgTime = runTimeCalendarAgain.getTimeInMillis();
            long progRunTime = endProgTime - startProgTime;
            System.out.println("Task" + taskCount + " for " + remoteAddress
                    + " ran in " + progRunTime);
        }
    }

    /**
     * Sends urlParameters as a form-encoded POST body and returns the response body. Returns
     * "Error" when opening, writing or getting the response fails, and "0" when reading the body
     * fails. A failed request, including the IOException getInputStream throws for an HTTP
     * status of 400 or above, is appended to the daily error log.
     */
    public static String excutePost(String targetURL, String urlParameters) {
        URL url = null;
        HttpURLConnection connection = null;
        InputStream is = null;
        OutputStream os = null;
        // Stays "Error" whenever any step before the body is read throws, because the assignment
        // after reading is then skipped.
        String websiteData = "Error";
        try {
            // A malformed URL raises MalformedURLException, a checked exception, so it returns
            // "Error" and is logged.
            url = new URL(targetURL);
            // No connect or read timeout is set, so the defaults apply; since callers run this on
            // the pool, only a pool thread waits.
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            // Length of the body in bytes under the platform default charset; for an ASCII body
            // this equals the string's length.
            connection.setRequestProperty("Content-Length",
                    Integer.toString(urlParameters.getBytes().length));
            connection.setRequestProperty("Content-Language", "en-US");

            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Without setDoOutput(true), getOutputStream() below throws a ProtocolException.
            connection.setDoOutput(true);

            //Send request
            os = connection.getOutputStream();
            // writeBytes sends the low byte of each char, so the body is sent as the raw text of
            // urlParameters with no URL encoding added here.
            DataOutputStream wr = new DataOutputStream(os);
            wr.writeBytes(urlParameters);
            wr.flush();
            // Closing the DataOutputStream also closes os, so the close of os in finally repeats
            // it and any exception there is ignored.
            wr.close();

            is = connection.getInputStream();
            // getInputStream() sends the request and waits for the status line; the body is then
            // read in full by generateString.
            websiteData = generateString(is);

        } catch (RuntimeException e) {

            // Each catch writes the same kind of entry; the write runs later on the pool, so this
            // method returns without waiting for the file.
            appendLog("CTSingle ExecutePost Error: " + e.getMessage(), "ErrorLog.txt");
        } catch (Exception e) {
            appendLog("CTSingle ExecutePost Error: " + e.getMessage(), "ErrorLog.txt");
        } catch (Error e) {

            // Errors such as OutOfMemoryError are caught and logged too, so the post returns
            // "Error" instead of ending the pool thread.
            appendLog("CTSingle ExecutePost Error e: " + e.getMessage(), "ErrorLog.txt");
        } finally {
            // Stream closes swallow their own exceptions so a failed close cannot replace the
            // result already chosen.
            if (is != null) {
                try {

                    is.close();
                } catch (Exception e) {

                }
            }

            if (os != null) {
                try {
                    // A second close of the already closed output stream when the write above
                    // completed.
                    os.close();
                } catch (Exception e) {

                }
            }

            if (connection != null) {
                // disconnect() tells the connection it will not be reused, which may close the
                // socket rather than keep it for later posts.
                connection.disconnect();
            }
        }

        // Never null: it is "Error", "0" or the body text, and an empty body gives "".
        return websiteData;

    }

    /**
     * Reads until end of stream, one byte per read() call, casting each byte to a char, so each
     * byte 0-255 becomes the char with the same code. Multi-byte UTF-8 text comes back as several
     * chars, and an empty stream yields "". It does not close the stream; excutePost closes it in
     * its finally.
     */
    private static String generateString(InputStream stream) {
        try {
            StringBuffer sb = new StringBuffer();
            int cur;
            while ((cur = stream.read()) != -1) {
                sb.append((char) cur);
            }
            // Returns the collected text; "0" is returned only from the catch blocks below.
            return String.valueOf(sb);

        } catch (RuntimeException e) {
            e.printStackTrace();
            // A read failure partway through discards the bytes already read and returns "0".
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        } catch (Error e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Queues one line for the log file and returns at once, so callers never wait on disk I/O.
     * Lines from concurrent calls are written in whatever order the pool threads run.
     */
    public static void appendLog(final String text, final String fileName) {

        // Runs on the same pool as the HTTP posts, so log writes and posts compete for its
        // threads.
        httpThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                BufferedWriter buf = null;
                FileWriter fw = null;

                // The timestamp is taken when the pool task runs, not when appendLog was called.
                String timeStamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                File logFile = null;
                try {
                    // With this pattern the stamp has 19 characters, so this branch is taken and
                    // the first 10, the "dd-MM-yyyy" part, start the name; a new file therefore
                    // begins each day in the working directory.
                    if (timeStamp.length() > 10) {
                        logFile = new File(System.getProperty("user.dir") + File.separator + timeStamp.substring(0, 10) + "_5555_" + fileName);
                    } else {
                        // Fallback name without the day prefix, used when the stamp has 10
                        // characters or fewer.
                        logFile = new File(System.getProperty("user.dir") + File.separator + "5555_" + fileName);
                    }
                    // The file is created on the first entry of a day.
                    if (!logFile.exists()) {
                        try {
                            logFile.createNewFile();
                        } catch (Exception e) {
                            // If the file cannot be created, the entry is dropped without any
                            // console output.
                            return;
                        }
                    }

                    // Opens in append mode, so earlier entries in the day's file are kept.
                    fw = new FileWriter(logFile, true);
                    buf = new BufferedWriter(fw);

                    // One line per entry: the stamp, a space, then the text.
                    buf.append(timeStamp + " " + text);
                    buf.newLine();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                } finally {
                    // Closing the BufferedWriter flushes the line and also closes fw.
                    if (buf != null) {
                        try {
                            buf.close();
                        } catch (Exception e) {
                        }
                    }

                    // Closes fw again for the case where the BufferedWriter was never made; a
                    // repeat close is harmless, and any exception is ignored.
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
}
