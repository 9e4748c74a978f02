/*
 * Runs EnterMIDlet headless in MicroEmulator and checks each screen change by calling
 * commandAction the way the phone would. A local HTTP server answers its searches, reached through
 * the http.proxyHost and http.proxyPort system properties. Each test gets a fresh MIDlet from
 * startMIDlet, walks the screens with openMenu and search, and polls the current screen in
 * awaitScreen. The server handler and the tests share query, body and two latches. asked opens
 * when a request arrives, and answer holds the reply back until the test releases it, so a search
 * can be stopped in flight. Tests that point the proxy elsewhere restore it in finally, because
 * later tests rely on it.
 */
package com.melsazo.j2me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs EnterMIDlet in MicroEmulator, in this JVM, and chooses commands as the phone does. The
 * search server is a server of the test's own on localhost, reached through the JVM's proxy
 * settings, as the README's start command reaches the stand-in.
 */
public class EnterMIDletTest {

    /**
     * Created once for the class on a free port; every test's proxy setting points back at it.
     */
    private static HttpServer server;
    /**
     * Raw query of the latest request, written on the handler's thread and read on the test
     * thread, hence volatile.
     */
    private static volatile String query;
    /**
     * Reply text for the next request; search sets it before choosing the Search command.
     */
    private static volatile String body;
    /**
     * Reset to a count of 1 before each test and counted down by the handler as a request arrives.
     */
    private static volatile CountDownLatch asked;
    /**
     * The handler awaits this before replying: a count of 0 answers at once, while 1 holds the
     * reply until the test counts down or 10 seconds pass.
     */
    private static volatile CountDownLatch answer;
    private EnterMIDlet midlet;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 keeps its default queue length.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            asked.countDown();
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] bytes = body.getBytes("ISO-8859-1");
            // No socket of these answers is kept for reuse, so none hides one that the app leaves open.
            exchange.getResponseHeaders().set("Connection", "close");
            // For this server a length of 0 means chunked and -1 means no body, so an empty reply
            // is sent as -1; the "Text is empty" test relies on that.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Whatever host the MIDlet names, its HTTP goes through the proxy setting to this server.
        proxyTo(server.getAddress().getPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /**
     * The socket is closed on return, so connecting to the returned port is normally refused,
     * which makes a search fail quickly.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Before
    public void startMIDlet() {
        asked = new CountDownLatch(1);
        answer = new CountDownLatch(0);
        // Each call starts a new EnterMIDlet instance, which MIDletBridge then reports as current.
        Headless.main(new String[] {"--appclassloader", "system", EnterMIDlet.class.getName()});
        midlet = (EnterMIDlet) MIDletBridge.getCurrentMIDlet();
        // Tests start only once startApp has put the main form on the display.
        awaitScreen(midlet.getMainForm());
    }

    /**
     * Spins with yield for up to 10 seconds; the assertion fails the test once the deadline passes
     * with the condition still false.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    private void awaitScreen(Displayable screen) {
        await(() -> midlet.getDisplay().getCurrent() == screen);
    }

    /** Waits until the screen changes queued so far have been handled. */
    private void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the display events already queued, so any setCurrent queued
        // earlier has taken effect once the latch opens.
        midlet.getDisplay().callSerially(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * Calls the listener directly on the test thread, with no key press involved.
     */
    private void choose(Command command, Displayable screen) {
        midlet.commandAction(command, screen);
    }

    private static List<String> labels(Displayable screen) throws Exception {
        // getCommands is not public, so reflection reads the emulator's command Vector; the label
        // lists compare its order.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        List<String> labels = new ArrayList<>();
        for (Object command : (Vector<?>) commands.invoke(screen)) {
            labels.add(((Command) command).getLabel());
        }
        return labels;
    }

    /** Starts a search whose answer waits, stops it, and returns the thread that runs it. */
    private Thread searchAndStop() throws Exception {
        // Holds this search's reply so the request stays open while Stop is chosen.
        answer = new CountDownLatch(1);
        search("e100", "late answer");
        // Stop then cuts off a request that has reached the server, not one still being made.
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        choose(midlet.getStopCommand(), midlet.getSearchingForm());
        awaitScreen(midlet.getSearchForm());
        List<Thread> workers = new ArrayList<>();
        // Finds the worker by scanning every live thread's stack for a SearchRunnable frame;
        // exactly one may match.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(SearchRunnable.class.getName())) {
                    workers.add(thread);
                }
            }
        }
        assertEquals(1, workers.size());
        return workers.get(0);
    }

    private void openMenu() {
        choose(midlet.getStartCommand(), midlet.getMainForm());
        awaitScreen(midlet.getMenuForm());
    }

    private void search(String text, String reply) {
        openMenu();
        choose(midlet.getMenuSearchCommand(), midlet.getMenuForm());
        awaitScreen(midlet.getSearchForm());
        // Set before Search is chosen, so the handler sends this reply for this request.
        body = reply;
        midlet.getSearchField().setString(text);
        choose(midlet.getSearchCommand(), midlet.getSearchForm());
    }

    @Test
    public void startShowsTheMainScreen() throws Exception {
        assertEquals("FOODSCAN.example", midlet.getMainForm().getTitle());
        assertNotNull(midlet.getMainImageItem().getImage());
        assertEquals("[Start, Exit]", labels(midlet.getMainForm()).toString());
    }

    @Test
    public void startOpensTheMenu() throws Exception {
        openMenu();
        assertEquals("[Search!, About, Exit]", labels(midlet.getMenuForm()).toString());
    }

    @Test
    public void searchSendsTheEncodedTextAndShowsTheAnswer() throws Exception {
        answer = new CountDownLatch(1);
        // The space, slash and hyphen must arrive as %20, %2F and %2D, and the ï checks that a
        // non-ASCII byte reaches the result item intact.
        search("red dye/E-129", "E129 Rouge allura AC, colorant azo\u00efque");
        awaitScreen(midlet.getSearchingForm());
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        // The check also fixes the order of the ver, lang and name parameters.
        assertEquals("ver=J2ME_0_1&lang=en&name=red%20dye%2FE%2D129", query);
        answer.countDown();
        awaitScreen(midlet.getResultForm());
        assertEquals("E129 Rouge allura AC, colorant azo\u00efque", midlet.getResultItem().getText());
    }

    @Test
    public void searchClosesItsConnection() throws Exception {
        // A bare socket plays the proxy here, so the test sees whether the connection gets closed.
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyTo(socket.getLocalPort());
            search("e100", "unused");
            try (Socket client = socket.accept()) {
                client.setSoTimeout(10000);
                // These headers let the JDK keep the socket open for a minute unless the app closes it.
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 13\r\n"
                        + "Proxy-Connection: keep-alive\r\nKeep-Alive: timeout=60\r\n\r\nE100 Curcumin")
                        .getBytes("US-ASCII"));
                awaitScreen(midlet.getResultForm());
                InputStream in = client.getInputStream();
                // Reads until the app closes its end; a connection left open makes read time out
                // after 10 seconds and throw, failing the test.
                while (in.read() >= 0) {
                }
            }
        } finally {
            proxyTo(server.getAddress().getPort());
        }
    }

    @Test
    public void failedSearchShowsItsErrorOnTheConnectionAlert() throws Exception {
        // With the connection refused, the search takes its failure path.
        proxyTo(closedPort());
        try {
            search("e100", "unused");
            awaitScreen(midlet.getConnectionAlert());
        } finally {
            proxyTo(server.getAddress().getPort());
        }
        // The alert text is also the assertion message, so a failure shows what was displayed.
        assertTrue(midlet.getConnectionAlert().getString(), midlet.getConnectionAlert().getString().startsWith("Impossible to open read stream,IOE:"));
        choose(midlet.getConnectionOkCommand(), midlet.getConnectionAlert());
        awaitScreen(midlet.getSearchForm());
    }

    @Test
    public void emptyAnswerThenWrongNumberShowEachItsOwnAlert() throws Exception {
        search("e100", "");
        awaitScreen(midlet.getConnectionAlert());
        assertEquals("Text is empty", midlet.getConnectionAlert().getString());
        choose(midlet.getConnectionOkCommand(), midlet.getConnectionAlert());
        awaitScreen(midlet.getSearchForm());
        // This reply text is expected to bring up the error alert rather than a result.
        body = "code AUTH_MELSAZO_ERROR";
        choose(midlet.getSearchCommand(), midlet.getSearchForm());
        awaitScreen(midlet.getErrorAlert());
        assertEquals("Wrong registration code", midlet.getErrorAlert().getString());
        choose(midlet.getErrorOkCommand(), midlet.getErrorAlert());
        awaitScreen(midlet.getSearchForm());
    }

    @Test
    public void stopReturnsToTheFormAndDropsTheLateAnswer() throws Exception {
        Thread worker = searchAndStop();
        // Releases the stopped search's reply; join then waits for its thread to end, and settle
        // flushes any screen change it queued.
        answer.countDown();
        worker.join(10000);
        settle();
        assertSame(midlet.getSearchForm(), midlet.getDisplay().getCurrent());
    }

    @Test
    public void aStoppedSearchsAnswerIsDroppedAfterANewSearch() throws Exception {
        Thread worker = searchAndStop();
        // The new search fails at once against a closed port, so its alert is showing before the
        // old reply is released.
        proxyTo(closedPort());
        try {
            choose(midlet.getSearchCommand(), midlet.getSearchForm());
            awaitScreen(midlet.getConnectionAlert());
        } finally {
            proxyTo(server.getAddress().getPort());
        }
        answer.countDown();
        worker.join(10000);
        settle();
        // The old reply must not replace the newer search's alert.
        assertSame(midlet.getConnectionAlert(), midlet.getDisplay().getCurrent());
    }

    @Test
    public void resultsLeadToTheNextSearchOrTheMenu() throws Exception {
        search("e100", "E100 Curcumin");
        awaitScreen(midlet.getResultForm());
        choose(midlet.getNextSearchCommand(), midlet.getResultForm());
        awaitScreen(midlet.getSearchForm());
        // The search text survives going back from the results.
        assertEquals("e100", midlet.getSearchField().getString());
        choose(midlet.getSearchCommand(), midlet.getSearchForm());
        awaitScreen(midlet.getResultForm());
        choose(midlet.getResultMenuCommand(), midlet.getResultForm());
        awaitScreen(midlet.getMenuForm());
    }

    @Test
    public void aboutShowsTheTextAndMenuReturns() {
        openMenu();
        choose(midlet.getAboutCommand(), midlet.getMenuForm());
        awaitScreen(midlet.getAboutForm());
        assertTrue(midlet.getAboutItem().getText().startsWith("Copyright"));
        choose(midlet.getAboutBackCommand(), midlet.getAboutForm());
        awaitScreen(midlet.getMenuForm());
    }

    @Test
    public void exitFromTheMainScreenOrTheMenuEndsTheMIDlet() {
        choose(midlet.getExitCommand(), midlet.getMainForm());
        // Exit has ended the MIDlet once the bridge no longer reports it as current.
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Starts a second instance by hand to test the menu's Exit as well.
        startMIDlet();
        openMenu();
        choose(midlet.getMenuExitCommand(), midlet.getMenuForm());
        await(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void registerBoxOpensEmptyAndLeadsToMenuOrMain() throws Exception {
        // Filled in first so the next assertion proves showRegisterBox empties it.
        midlet.getRegisterTextBox().setString("old key");
        midlet.showRegisterBox();
        awaitScreen(midlet.getRegisterTextBox());
        assertEquals("", midlet.getRegisterTextBox().getString());
        assertEquals(15, midlet.getRegisterTextBox().getMaxSize());
        assertEquals("[Register, Back]", labels(midlet.getRegisterTextBox()).toString());
        // Register with an empty box still leads on to the menu.
        choose(midlet.getRegisterCommand(), midlet.getRegisterTextBox());
        awaitScreen(midlet.getMenuForm());
        midlet.showRegisterBox();
        awaitScreen(midlet.getRegisterTextBox());
        choose(midlet.getRegisterBackCommand(), midlet.getRegisterTextBox());
        awaitScreen(midlet.getMainForm());
    }

    @Test
    public void resumeAfterPauseKeepsTheScreen() throws Exception {
        openMenu();
        // Drives the lifecycle directly through MIDletAccess; the menu must still be current
        // afterwards.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertSame(midlet.getMenuForm(), midlet.getDisplay().getCurrent());
    }
}
