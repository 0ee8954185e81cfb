/*
 * Runs ServerClass on a free port with a PostListener as its post URL, then plays a binary tracker
 * over raw sockets. Frames are written from spaced hex strings, and acks are read back as 10 bytes
 * and compared in the same form. The tests share the server and the listener, whose posts
 * accumulate, so tests that check posts log in with their own id and match on it.
 */
package calvavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerClassTest {

    /**
     * As the expected posts show, the eight bytes after 01 are posted as their hex digits without
     * the leading zero: 01 23 45 67 89 01 23 45 gives 123456789012345.
     */
    static final String LOGIN = "78 78 0D 01 01 23 45 67 89 01 23 45 00 01 8C DD 0D 0A";
    static final String LOCATION = "78 78 1F 12 0D 07 07 14 11 27 C9 02 A2 9F 10 07 E9 53 C1 19 14 D3 01 94 46 00 1E 00 8A 62 09 C8 CA CA 0D 0A";
    static final String POSTED = ",123456789012345,2013-07-07 20:17:39,24.562213,73.739912,25,0,211$";
    static PostListener listener;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        listener = new PostListener();
        port = PostListener.freePort();
        ServerClass.main(new String[] {listener.url("/index.php"), String.valueOf(port)});
    }

    static Socket tracker(String login) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        send(socket, login);
        // Every login is answered with this same ack, whatever the id.
        assertEquals("78 78 05 01 00 01 D9 DC 0D 0A", reply(socket));
        return socket;
    }

    static void send(Socket socket, String frame) throws Exception {
        socket.getOutputStream().write(HexFormat.ofDelimiter(" ").parseHex(frame));
    }

    static String reply(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        // Each ack is 10 bytes, so readNBytes(10) takes exactly one and leaves the next in the
        // stream; the 10 s timeout stops a missing ack from hanging the test.
        return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(in.readNBytes(10));
    }

    @Test
    void loginIsAcknowledged() throws Exception {
        tracker(LOGIN).close();
    }

    @Test
    void locationFrameIsAcknowledgedAndPosted() throws Exception {
        try (Socket socket = tracker(LOGIN)) {
            send(socket, LOCATION);
            // The ack carries the frame's protocol byte 12 and the 09 C8 that precedes its CRC.
            assertEquals("78 78 05 12 09 C8 3F F8 0D 0A", reply(socket));
            listener.awaitPost("/index.php data=12" + POSTED);
        }
    }

    @Test
    void framesJoinedOrSplitAcrossReadsAreEachAcknowledged() throws Exception {
        // Both frames go in one write; the login's ack is read inside tracker and the location's
        // here.
        try (Socket socket = tracker(LOGIN + " " + LOCATION)) {
            assertEquals("78 78 05 12 09 C8 3F F8 0D 0A", reply(socket));
            // split after the serial, before the CRC
            send(socket, LOCATION.substring(0, 95));
            Thread.sleep(500);
            send(socket, LOCATION.substring(96));
            assertEquals("78 78 05 12 09 C8 3F F8 0D 0A", reply(socket));
            send(socket, LOGIN);
            assertEquals("78 78 05 01 00 01 D9 DC 0D 0A", reply(socket));
        }
    }

    @Test
    void locationWithAccByteOneIsPostedUnderACommaLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // A German default locale formats decimals with a comma, so this checks that the posted
        // coordinates still use a dot.
        Locale.setDefault(Locale.GERMANY);
        try (Socket socket = tracker(LOGIN.replace("01 23 45 67 89 01 23 45", "01 55 55 55 55 55 55 55"))) {
            send(socket, LOCATION.replace("09 C8", "09 01"));
            reply(socket);
            listener.awaitPost("/index.php data=12" + POSTED.replace("123456789012345", "155555555555555"));
        } finally {
            // Restored in finally so a failure doesn't leave later tests under the German locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    void otherLocationProtocolsArePosted() throws Exception {
        try (Socket socket = tracker(LOGIN)) {
            for (String protocol : new String[] {"10", "16", "22"}) {
                // Only the protocol byte changes, and each frame is expected to post under its own
                // number; the acks are read to keep the stream aligned but not checked.
                send(socket, LOCATION.replace("78 78 1F 12", "78 78 1F " + protocol));
                reply(socket);
                listener.awaitPost("/index.php data=" + protocol + POSTED);
            }
        }
    }

    @Test
    void statusFrameIsPostedWithServerTimeInGmt() throws Exception {
        try (Socket socket = tracker(LOGIN.replace("01 23 45 67 89 01 23 45", "01 11 11 11 11 11 11 11"))) {
            send(socket, "78 78 0A 13 4B 04 03 00 01 00 11 06 1F 0D 0A");
            reply(socket);
            // A status post carries a 19-character timestamp, then 0,0,0; the time comes from the
            // server, not the frame, so it is checked against the clock.
            Pattern status = Pattern.compile("/index.php data=13,111111111111111,(.{19}),0,0,0\\$");
            PostListener.await(() -> listener.posts.stream().anyMatch(p -> status.matcher(p).matches()), "status post");
            Matcher matcher = listener.posts.stream().map(status::matcher).filter(Matcher::matches).findFirst().get();
            LocalDateTime time = LocalDateTime.parse(matcher.group(1), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            // Must be within 120 s of the current UTC time, in either direction.
            assertTrue(Duration.between(time, LocalDateTime.now(ZoneOffset.UTC)).abs().getSeconds() < 120, time.toString());
        }
    }

    @Test
    void emptyAndForeignFramesAreNotPosted() throws Exception {
        String login = LOGIN.replace("01 23 45 67 89 01 23 45", "01 98 76 54 32 10 98 76");
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            // A frame whose length byte is 00.
            send(socket, "78 78 00 12 09 C8 0D 0A");
            Thread.sleep(500);
            // the zero-length frame is dropped unanswered: the first reply is the login's
            send(socket, login);
            assertEquals("78 78 05 01 00 01 D9 DC 0D 0A", reply(socket));
            // Wrong start bytes, 79 79 instead of 78 78; this frame must not be posted.
            send(socket, LOCATION.replace("78 78 1F 12", "79 79 1F 12"));
            reply(socket);
            send(socket, LOCATION.replace("78 78 1F 12", "78 78 1F 10"));
            reply(socket);
            String good = "/index.php data=10,198765432109876,2013-07-07 20:17:39,24.562213,73.739912,25,0,211$";
            listener.awaitPost(good);
            // The pause lets any extra post arrive before counting; exactly one post for this id,
            // the protocol-10 one, must exist.
            Thread.sleep(500);
            List<String> posted = listener.posts.stream().filter(p -> p.contains("198765432109876")).collect(Collectors.toList());
            assertEquals(List.of(good), posted);
        }
    }
}
