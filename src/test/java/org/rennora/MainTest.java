/*
 * Runs Main.main once on a daemon thread against an in-process Socket.IO server, with two mocked
 * print services registered in the Java print service lookup, and checks both the events the
 * client sends and the text it prints. start registers the printers, picks a free port, starts the
 * server listening for add_printer, writes config.properties pointing at that port, then launches
 * the client. Each mocked print job decodes its data as UTF-8 into a per-printer queue, which
 * awaitJob drains.
 */
package org.rennora;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.print.Doc;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// Main.main runs once against a Socket.IO server in this test, with printers P1 and P2 registered
// here; the tests follow each other, as the selected printer carries over.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /**
     * Prefix every printed job is expected to carry; the tests compare a whole job as RAW plus the
     * text that was sent.
     */
    static final String RAW = "\n\n\n\u001Bi";
    /**
     * Raw JSON payloads of add_printer events in arrival order; each client connect adds one.
     */
    static final BlockingQueue<String> added = new LinkedBlockingQueue<>();
    /**
     * Decoded text of each job printed, keyed by printer name and filled by the mocks built in
     * register.
     */
    static final Map<String, BlockingQueue<String>> printed = new ConcurrentHashMap<>();
    static SocketIOServer server;

    static void register(String name) throws Exception {
        BlockingQueue<String> jobs = new LinkedBlockingQueue<>();
        printed.put(name, jobs);
        DocPrintJob job = mock(DocPrintJob.class);
        // The answer casts the Doc's print data to byte[], so the client must hand the job bytes.
        doAnswer(call -> jobs.add(new String((byte[]) call.<Doc>getArgument(0).getPrintData(), UTF_8)))
                .when(job).print(any(), any());
        PrintService service = mock(PrintService.class);
        when(service.getName()).thenReturn(name);
        when(service.isDocFlavorSupported(any())).thenReturn(true);
        when(service.createPrintJob()).thenReturn(job);
        // Registering makes the mock visible to print service lookups made by the client.
        PrintServiceLookup.registerService(service);
    }

    // the first job on the printer that starts with start, skipping others; null if none comes
    static String awaitJob(String printer, String start) throws InterruptedException {
        String job;
        do {
            // The 10 second wait restarts for each skipped job, so leftover jobs from earlier
            // tests cannot fail a later one.
            job = printed.get(printer).poll(10, SECONDS);
        } while (job != null && !job.startsWith(start));
        return job;
    }

    @BeforeAll
    static void start() throws Exception {
        register("P1");
        register("P2");
        int port;
        // Port 0 lets the system choose a free port; the socket is closed so the server can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        server = new SocketIOServer(config);
        // Only the JSON string is stored; each test parses it itself.
        server.addEventListener("add_printer", String.class, (client, json, ack) -> added.add(json));
        server.start();
        // These values come back in the first add_printer payload: curPrinter as P1, menu a,b as a
        // JSON array and every_one as the string true.
        Files.writeString(Path.of("config.properties"),
                "addr=http://localhost:" + port + "\ncurPrinter=P1\nmenu=a,b\nevery_one=true\n");
        Thread client = new Thread(() -> Main.main(new String[0]));
        // Daemon, so the client thread does not keep the JVM running after the tests.
        client.setDaemon(true);
        client.start();
    }

    @AfterAll
    static void stop() {
        // The client disconnects before the server stops.
        Main.socket.disconnect();
        server.stop();
    }

    @Test
    @Order(1)
    void connectSendsAddPrinter() throws Exception {
        JSONObject json = new JSONObject(added.poll(10, SECONDS));
        assertTrue(json.getJSONArray("printers").toList().containsAll(List.of("P1", "P2")));
        assertEquals("P1", json.getString("curPrinter"));
        assertEquals(List.of("a", "b"), json.getJSONArray("menu").toList());
        assertEquals("true", json.getString("every_one"));
    }

    @Test
    @Order(2)
    void printSendsRawTextToSelectedPrinter() throws Exception {
        // Non-ASCII text with a newline and tab must reach the printer unchanged, with only RAW in
        // front.
        server.getBroadcastOperations().sendEvent("print", "宫保鸡丁 x 1\n\tno peanuts");
        assertEquals(RAW + "宫保鸡丁 x 1\n\tno peanuts", awaitJob("P1", RAW + "宫保鸡丁"));
    }

    @Test
    @Order(3)
    void selectPrinterSwitchesSavesAndReports() throws Exception {
        // The three arguments are the printer name, the menu list and the every_one flag.
        server.getBroadcastOperations().sendEvent("select_printer", "P2", "c,d", "false");
        server.getBroadcastOperations().sendEvent("print", "after select");
        // Waiting for this job on P2 shows the selection was handled before the saved file is
        // read.
        assertNotNull(awaitJob("P2", RAW + "after select"));
        Properties saved = new Properties();
        try (FileInputStream in = new FileInputStream("config.properties")) {
            saved.load(in);
        }
        assertEquals("P2", saved.getProperty("curPrinter"));
        assertEquals("c,d", saved.getProperty("menu"));
        assertEquals("false", saved.getProperty("every_one"));

        // Reconnecting makes the client send a fresh add_printer, which must carry the saved
        // values.
        Main.socket.disconnect();
        Main.socket.connect();
        JSONObject json = new JSONObject(added.poll(10, SECONDS));
        assertEquals("P2", json.getString("curPrinter"));
        assertEquals(List.of("c", "d"), json.getJSONArray("menu").toList());

        // a name no printer has keeps the previous printer
        server.getBroadcastOperations().sendEvent("select_printer", "missing", "c,d", "false");
        server.getBroadcastOperations().sendEvent("print", "after missing");
        assertNotNull(awaitJob("P2", RAW + "after missing"));
    }

    @Test
    @Order(4)
    void printTestPrintsTestPage() throws Exception {
        server.getBroadcastOperations().sendEvent("print_test");
        // The printer is still P2 from the previous test, since the missing name left it
        // unchanged.
        assertNotNull(awaitJob("P2", RAW + "-- test page\n"));
    }
}
