/*
 * Plays games to their end and works through the score entry that follows: typing a name,
 * confirming it and sending it online. The receiver is an HTTP server run in a child JVM, or a
 * bare socket. Before each game the test sets the server address and the sending switch, which are
 * static fields of GameMIDlet. After every test, stopServer kills any child server and turns
 * sending back on. One phone serves the whole class, and each test starts its own game from the
 * main menu.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.rms.RecordStore;

import main.GameMIDlet;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ScoreTest {
    /**
     * Child JVM running the score server script; null until a test starts one.
     */
    private Process server;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
        GameMIDlet.scoreEnabled = "true";
    }

    /** A game that ends with 1500 points, then 5 at the game-over text. */
    private static void toScoreEntry() {
        Phone.newGame();
        // Score forced to 1500 and lives to 0, so the game ends at once with a known score.
        Phone.onPhone(() -> GameScene.score = 1500);
        Phone.set("lives", (byte) 0);
        Phone.await("game over", () -> (Boolean) Phone.field("gameOverShown"));
        Phone.digit(5);
        assertEquals("score entry", 7, MainDisplay.state);
    }

    /**
     * Binds port 0 to get a free port and closes it at once, so nothing listens there until
     * startServer takes it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in score server, stubs/ScoreServer.java, and collects what it prints. */
    private List<String> startServer(int port) throws Exception {
        List<String> printed = new CopyOnWriteArrayList<>();
        // Uses the running JVM's own java, which runs a single source file directly. Error output
        // is merged so failures also land in printed.
        server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    printed.add(line);
                }
            } catch (Exception e) {
                printed.add(e.toString());
            }
        }).start();
        // The port line is printed only once the server is bound, so the game's next request finds
        // it listening.
        Phone.await("the score server", () -> printed.contains("score server on port " + port));
        return printed;
    }

    @Test
    public void typedNameAndScoreReachTheServerAfterARetry() throws Exception {
        int port = freePort();
        GameMIDlet.scoreServer = "http://localhost:" + port + "/score";
        toScoreEntry();
        Phone.digit(2);
        Phone.digit(2);
        Phone.press(javax.microedition.lcdui.Canvas.KEY_POUND);
        Phone.digit(2);
        Thread.sleep(1200L);
        Phone.digit(3);
        Phone.digit(9);
        Phone.press(javax.microedition.lcdui.Canvas.KEY_STAR);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("BAD", Config.playerId);
        // Opened with create set to false, so a store that was never written makes the test fail.
        RecordStore names = RecordStore.openRecordStore("name", false);
        assertEquals("kept for next time", "BAD", new String(names.getRecord(1)));
        names.closeRecordStore();
        assertEquals("send online?", 11, MainDisplay.state);

        Phone.press(Phone.LEFT_SOFT);
        // The first send goes to a port where nothing listens, so it must finish unsent. The
        // server is then started on that same port and the left soft key retries.
        Phone.await("not sent: no server", () -> MainDisplay.state == 9 && MainDisplay.submitDone);
        assertEquals("NO", Config.submitted);

        List<String> printed = startServer(port);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await("sent", () -> "YES".equals(Config.submitted));
        Phone.await("the server printed it", () -> printed.contains("score BAD 1500"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("main menu", 1, GameCanvas.shown);
    }

    @Test
    public void cancelledSendChangesNothingWhenItsAnswerComes() throws Exception {
        try (ServerSocket slow = new ServerSocket(0)) {
            GameMIDlet.scoreServer = "http://localhost:" + slow.getLocalPort() + "/score";
            toScoreEntry();
            Phone.digit(2);
            Phone.press(Phone.LEFT_SOFT);
            Phone.press(Phone.LEFT_SOFT);
            assertEquals("sending", 12, MainDisplay.state);
            // accept blocks until the game connects, so the cancel runs while the request is open;
            // the answer is written only after it.
            try (Socket request = slow.accept()) {
                Phone.press(Phone.RIGHT_SOFT);
                assertEquals("CANCEL: main menu", 1, GameCanvas.shown);
                OutputStream answer = request.getOutputStream();
                answer.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
                answer.flush();
            }
            // Gives the late answer a second to be handled; the result and state must still be
            // unchanged.
            Thread.sleep(1000L);
            assertEquals("NO", Config.submitted);
            assertEquals(12, MainDisplay.state);
        }
    }

    @Test
    public void noBackAndSendingOffReturnToTheMainMenu() {
        toScoreEntry();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("BACK", 1, GameCanvas.shown);

        toScoreEntry();
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("NO", 1, GameCanvas.shown);

        // Turned back on by stopServer after the test.
        GameMIDlet.scoreEnabled = "false";
        toScoreEntry();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("sending off: OK goes to the main menu", 1, GameCanvas.shown);
    }
}
