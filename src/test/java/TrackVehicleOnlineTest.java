/*
 * Drives the TrackVehicleOnline text-protocol gateway end to end. One server is started on a free
 * port, with its files in a temp directory and its posts going to a PostListener. The ordered
 * tests then talk to it over sockets and through files. Operator commands go in by rewriting
 * cmd.txt once the server has emptied it, and results are awaited in the response and command-log
 * files, so each check polls rather than reads once. All tests share that one server, its files
 * and the listener.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import calvavex.PostListener;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrackVehicleOnlineTest {

    static PostListener listener;
    static Path dir;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("trackvehicle");
        // The helpers read cmd.txt and the log files from dir, so the server is pointed at it
        // through user.dir before main runs.
        System.setProperty("user.dir", dir.toString());
        listener = new PostListener();
        port = PostListener.freePort();
        TrackVehicleOnline.main(new String[] {listener.url("/java.php"), String.valueOf(port)});
    }

    static Socket connect(int port) throws Exception {
        // Tries up to 101 times, 100 ms apart, about 10 s, because the port may not accept yet,
        // either just after main or after an ipset; only ConnectException is retried, and the last
        // one is rethrown.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                // A 15 s read timeout turns a missing reply into a failure instead of a hang.
                socket.setSoTimeout(15000);
                return socket;
            } catch (ConnectException ex) {
                if (i == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    static Socket login(int port, String id) throws Exception {
        Socket socket = connect(port);
        write(socket, "##,imei:" + id + ",A;");
        // Login is answered with exactly the four bytes LOAD; reading a fixed count keeps later
        // replies on the same socket aligned.
        assertEquals("LOAD", read(socket, 4));
        return socket;
    }

    static void write(Socket socket, String text) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
    }

    static String read(Socket socket, int length) throws Exception {
        // readNBytes blocks until length bytes arrive or the stream ends, so a short answer shows
        // up as a shorter string that fails assertEquals.
        return new String(socket.getInputStream().readNBytes(length), StandardCharsets.US_ASCII);
    }

    /** Puts one line in cmd.txt once the last one is taken, replacing the file whole. */
    static void replace(Path file, String line) throws Exception {
        // The temp file sits beside the target so ATOMIC_MOVE stays on one file system; the server
        // sees either the old file or the whole new line, never part of it.
        Path temp = dir.resolve("next.tmp");
        Files.writeString(temp, line + System.lineSeparator());
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE);
    }

    static void command(String line) throws Exception {
        Path cmd = dir.resolve("cmd.txt");
        // An absent or empty cmd.txt means the previous command has been taken; waiting for that
        // keeps commands from overwriting each other.
        PostListener.await(() -> !Files.exists(cmd) || cmd.toFile().length() == 0, "cmd.txt to be read");
        replace(cmd, line);
    }

    static String text(String suffix) {
        try (Stream<Path> files = Files.list(dir)) {
            // Joins every file whose name ends with suffix, so a match in any of them counts.
            return files.filter(f -> f.getFileName().toString().endsWith(suffix)).map(f -> {
                try {
                    // ISO-8859-1 maps every byte to a char, so reading never fails on whatever
                    // bytes the server wrote.
                    return Files.readString(f, StandardCharsets.ISO_8859_1);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }).collect(Collectors.joining());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static void awaitResponse(String text) throws Exception {
        // Responses are found by the port the server started on.
        PostListener.await(() -> text("_" + port + "_cmd-response.txt").contains(text), text);
    }

    @Test
    @Order(1)
    void loginIsAnsweredLoadAndPosted() throws Exception {
        login(port, "123456").close();
        // The login line is expected to be posted verbatim as the data form field.
        listener.awaitPost("/java.php data=##,imei:123456,A;");
    }

    @Test
    @Order(2)
    void heartbeatIsAnsweredOn() throws Exception {
        try (Socket socket = connect(port)) {
            // A bare id ending in ';', without the login prefix, is answered ON rather than LOAD.
            write(socket, "359586015829802;");
            assertEquals("ON", read(socket, 2));
        }
    }

    @Test
    @Order(3)
    void viewListsAndFindsConnectedDevices() throws Exception {
        try (Socket socket = login(port, "3001")) {
            command("view");
            // A bare view lists connected devices; with an id it reports whether that device is
            // connected.
            awaitResponse("Id: 3001");
            command("view 3001");
            awaitResponse("Device ID Exists  - 3001");
            command("view 3999");
            awaitResponse("Device ID not found  - 3999");
        }
    }

    @Test
    @Order(4)
    void sendReachesTheDeviceOrStaysInTheLog() throws Exception {
        try (Socket socket = login(port, "4001")) {
            command("send 4001 SET APN internet now");
            // The text after the id reaches the device unchanged; 20 is its exact length.
            assertEquals("SET APN internet now", read(socket, 20));
            // the connection stays open for the next command, whose quoted token stays whole
            command("send 4001 \"APN,internet\" now");
            assertEquals("\"APN,internet\" now", read(socket, 18));
        }
        // Device 4999 was never connected, so the command is expected to be kept in the command
        // log instead.
        command("send 4999 RESET NOW");
        PostListener.await(() -> text("Command_Log_" + port + ".txt").contains("Device_Id:4999 Command:RESET NOW"), "kept command");
    }

    @Test
    @Order(5)
    void unknownAndShortCommandsAreInvalid() throws Exception {
        command("reboot all");
        awaitResponse("Invalid Command  - reboot all");
        // An unknown verb and a send with no message after the id both give the same Invalid
        // Command response.
        command("send 5001");
        awaitResponse("Invalid Command  - send 5001");
    }

    @Test
    @Order(6)
    void logDataIsRelayedToTheOtherDevices() throws Exception {
        try (Socket sender = login(port, "6001"); Socket other = login(port, "6002")) {
            // Replacing the command log whole with a Data line from 6001 should make the server
            // write PING to the other connected device.
            replace(dir.resolve("Command_Log_" + port + ".txt"), "17-12-2026 10:00:00 Device_Id:6001 Data:PING");
            assertEquals("PING", read(other, 4));
            sender.setSoTimeout(2000);
            // The sender must get nothing back, so its read has to time out after 2 s.
            assertThrows(SocketTimeoutException.class, () -> sender.getInputStream().read());
        }
    }

    @Test
    @Order(7)
    void ipsetMovesTheServerUrlAndPort() throws Exception {
        command("ipset " + listener.url("/moved.php") + " abc");
        // A non-numeric port is rejected, and the login below shows the URL stayed /java.php as
        // well.
        awaitResponse("Error changing port");
        login(port, "7001").close();
        listener.awaitPost("/java.php data=##,imei:7001,A;");

        int newPort = PostListener.freePort();
        command("ipset " + listener.url("/moved.php") + " " + newPort);
        // connect retries while the server rebinds on newPort.
        login(newPort, "7002").close();
        listener.awaitPost("/moved.php data=##,imei:7002,A;");
    }
}
