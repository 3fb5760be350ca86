/*
 * Runs the built service as a separate JVM in a temporary SelveRo folder and drives it end to end
 * through a wss client, its stdin console, and its out.txt and log files. start copies
 * target/classes into the folder, may swap in a test TLS keystore, writes a hosts file and
 * launches selvero.Main with the class path pointed at the copy. connect then retries until the
 * port accepts. Tests read answers in arrival order through WssClient. The fields home, service
 * and tlsKeystore are set per test and shared by the helpers, and stopService ends whatever
 * process is left.
 */
package selvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The service as a user starts it: selvero.Main in a JVM of its own, its classes in a folder named
 * SelveRo as installed, its console on stdin, its clients over wss on port 8887.
 */
public class MainTest {

    /**
     * A fresh temporary folder for each test holds the service's home, its hosts file and any
     * replacement keystore, and JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The service's working folder and java.io.tmpdir, set by start; output and log both read
     * beneath it.
     */
    private File home;
    /**
     * Null until start launches the process, so stopService skips tests that never started one.
     */
    private Process service;
    /** Put in place of the class-path resource /resources/keystore.ks, where set. */
    private File tlsKeystore;

    /**
     * Runs after every test, even those that already typed exit, and waits up to 30 seconds so one
     * test's service is gone before the next test starts another on the same port.
     */
    @After
    public void stopService() throws Exception {
        if (service != null) {
            service.destroy();
            service.waitFor(30, TimeUnit.SECONDS);
        }
    }

    /** The host name mapped to an interface with a hardware address, as on a user's machine. */
    private File hostsFile() throws IOException {
        // Each qualifying address is written against this name, and the service reads the file
        // through jdk.net.hosts.file, so the name resolves to a real interface.
        String hostName = InetAddress.getLocalHost().getHostName();
        StringBuilder hosts = new StringBuilder("127.0.0.1 localhost\n");
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address instanceof Inet4Address && !network.isLoopback() && network.getHardwareAddress() != null) {
                    hosts.append(address.getHostAddress()).append(' ').append(hostName).append('\n');
                }
            }
        }
        File file = tmp.newFile("hosts");
        Files.write(file.toPath(), hosts.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Everything the service printed, stdout and stderr merged by start, read whole, so call it
     * once the wanted text has been written.
     */
    private String output() throws IOException {
        return new String(Files.readAllBytes(new File(home, "out.txt").toPath()), StandardCharsets.UTF_8);
    }

    private String log() throws IOException {
        // Reads the service's log as a path under home, the process's working folder.
        return new String(Files.readAllBytes(new File(home, "C:/temp/logs/mylog.log").toPath()), StandardCharsets.UTF_8);
    }

    /** A client of the server, as soon as it takes connections; its greeting is still to be read. */
    private WssClient connect() throws Exception {
        // Up to 300 tries 100 ms apart, about 30 seconds, because the new JVM needs time before it
        // listens.
        for (int i = 0; i < 300; i++) {
            WssClient client = new WssClient();
            // When nothing listens yet the constructor returns with the client not open, so isOpen
            // decides whether to retry.
            if (client.isOpen()) {
                return client;
            }
            Thread.sleep(100);
        }
        // The service's own output goes into the failure message.
        throw new AssertionError("The service takes no connections: " + output());
    }

    private WssClient start(String... options) throws Exception {
        // newFolder fails if SelveRo already exists, so start can run only once per test.
        home = tmp.newFolder("SelveRo");
        Path classes = new File(home, "classes").toPath();
        Path built = new File("target/classes").getAbsoluteFile().toPath();
        // Files.walk yields the root first and each directory before its contents, so every folder
        // is created before files are copied into it; the root itself maps to classes.
        try (Stream<Path> files = Files.walk(built)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, classes.resolve(built.relativize(file)));
            }
        }
        // Overwrites the keystore copied from target/classes, so the service loads the test's
        // store through its usual class-path resource.
        if (tlsKeystore != null) {
            Files.copy(tlsKeystore.toPath(), classes.resolve("resources/keystore.ks"), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> command = new ArrayList<String>();
        // The child uses the same JDK and the test's class path with target/classes swapped for
        // the copy, so its classes load from inside SelveRo; the hosts file and tmpdir are pinned
        // to this test's folder and the server's TLS is limited to 1.2.
        Collections.addAll(command, System.getProperty("java.home") + "/bin/java", "-Djdk.tls.server.protocols=TLSv1.2",
                "-Djdk.net.hosts.file=" + hostsFile(), "-Djava.io.tmpdir=" + home, "-cp",
                System.getProperty("java.class.path").replace(built.toString(), classes.toString()));
        // Extra JVM options must come before the main class, which is therefore added last.
        Collections.addAll(command, options);
        command.add("selvero.Main");
        // With home as working folder, relative paths the service writes land there; stdout and
        // stderr go to out.txt together.
        service = new ProcessBuilder(command).directory(home).redirectErrorStream(true)
                .redirectOutput(new File(home, "out.txt")).start();
        // Returns only once a client is connected, so each test begins with the greeting still
        // unread.
        return connect();
    }

    /**
     * Writes one line to the service's stdin and flushes at once, so the command is not left in a
     * buffer.
     */
    private void console(String command) throws IOException {
        OutputStream in = service.getOutputStream();
        in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    @Test
    public void servesRequestsLogsThemAndExits() throws Exception {
        WssClient client = start();
        // Reading the greeting first keeps every later answer paired with its own request.
        assertEquals("Opened new connection.", client.next());
        assertEquals("OK", client.request("{\"type\":\"java\"}"));
        assertTrue(client.request("{\"ns\":\"my.cryptography\",\"type\":\"machineInfo\"}").contains("\"osName\""));
        // networkInfo supplies the address the port check below connects to.
        JSONObject network = (JSONObject) JSONValue.parse(client.request("{\"ns\":\"my.cryptography\",\"type\":\"networkInfo\"}"));
        assertTrue(network.toJSONString(), network.containsKey("macAddress"));
        // Only this machine reaches the service: on its network address the port is closed.
        try (Socket socket = new Socket((String) network.get("ipAddress"), 8887)) {
            // Reached only if the connection succeeded; a refused connection is the expected
            // outcome and is swallowed below.
            throw new AssertionError("The service is open to the network.");
        } catch (ConnectException expected) {
        }
        // No certificate store is set: the store's jobs find none, the others still work.
        assertEquals("{\"certList\":\"\"}", client.request("{\"ns\":\"my.cryptography\",\"type\":\"getCertList\"}"));
        assertTrue(client.request("{\"ns\":\"my.cryptography\",\"type\":\"getLocalKeys\"}").contains("\"kp_pub\""));
        // waitFor answers false if the service is still running after 30 seconds.
        console("exit");
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        String log = log();
        // Read only after exit, when the service has finished writing its log.
        assertTrue(log, log.contains("Cryptogrpahy Server started on port: 8887") && log.contains("\"osName\""));
    }

    @Test
    public void restartBringsANewServerUpOnThePort() throws Exception {
        WssClient before = start();
        console("restart");
        // Waits up to about 30 seconds for the old server to drop this connection, so the next
        // connect reaches the new server and not the old one.
        for (int i = 0; i < 300 && !before.isClosed(); i++) {
            Thread.sleep(100);
        }
        // A fresh greeting shows a new server listening on 8887.
        assertEquals("Opened new connection.", connect().next());
        console("exit");
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    public void updateDownloadsAndUnpacksThePackage() throws Exception {
        // Port 0 picks any free port; the handler serves the same zip for every path.
        HttpServer updates = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        updates.createContext("/", exchange -> {
            // Length 0 selects chunked encoding, so the zip streams without a known size.
            exchange.sendResponseHeaders(200, 0);
            try (ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody())) {
                // A directory entry and then a file inside it, so unpacking yields
                // update_3/update.txt.
                zip.putNextEntry(new ZipEntry("update_3/"));
                zip.putNextEntry(new ZipEntry("update_3/update.txt"));
                zip.write("version 3".getBytes(StandardCharsets.UTF_8));
            }
        });
        updates.start();
        try {
            WssClient client = start();
            // The greeting and the java answer are read and discarded so the next answers line up.
            client.next();
            client.request("{\"type\":\"java\"}");
            String url = "http://localhost:" + updates.getAddress().getPort() + "/update_3.zip";
            assertEquals("{\"UpdateNeeded\":\"true\"}", client.request("{\"ns\":\"my.cryptography\",\"type\":\"IsUpdateNeeded\",\"data\":\"" + url + "\"}"));
            assertEquals("{\"msg\":\"completed\"}", client.request("{\"ns\":\"my.cryptography\",\"type\":\"Update\",\"data\":\"" + url + "\"}"));
            File unpacked = null;
            // Any immediate subfolder of home holding update_3/update.txt counts, and if several
            // do the last one listed wins.
            for (File dir : home.listFiles()) {
                File file = new File(dir, "update_3/update.txt");
                unpacked = file.exists() ? file : unpacked;
            }
            assertNotNull(unpacked);
            assertEquals("version 3", new String(Files.readAllBytes(unpacked.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Stopped even when an assertion fails, which frees its port.
            updates.stop(0);
        }
    }

    @Test
    public void theTlsKeystoreIsOpenedWithThePasswordsOfTheSettings() throws Exception {
        // Rebuilds the shipped keystore with different store and key passwords, so the service can
        // open it only by using both settings.
        KeyStore store = KeyStore.getInstance("JKS");
        store.load(new FileInputStream("src/main/resources/resources/keystore.ks"), "123456".toCharArray());
        String alias = store.aliases().nextElement();
        // Re-enters the first alias's key under the new key password with its certificate chain
        // unchanged, so WssClient, which trusts the shipped store, still trusts this server.
        store.setKeyEntry(alias, store.getKey(alias, "123456".toCharArray()), "key secret".toCharArray(), store.getCertificateChain(alias));
        tlsKeystore = tmp.newFile("keystore.ks");
        try (OutputStream out = new FileOutputStream(tlsKeystore)) {
            store.store(out, "store secret".toCharArray());
        }
        // Each option is one list element, so the spaces in the passwords reach the service
        // intact.
        WssClient client = start("-Dnxt.tls.storepassword=store secret", "-Dnxt.tls.keypassword=key secret");
        // Any greeting shows the TLS handshake succeeded with the rewritten store.
        assertEquals("Opened new connection.", client.next());
    }

    @Test
    public void decryptedDataIsSentButNeitherPrintedNorLogged() throws Exception {
        // The keystore path passed to the child is the nxt.keystore setting of this test's own
        // JVM.
        WssClient client = start("--add-opens=java.base/jdk.internal.loader=ALL-UNNAMED", "-Dnxt.keystore=" + System.getProperty("nxt.keystore"),
                "-Dnxt.keystore.password=123456");
        client.next();
        // Selects certificate 1, whose private key the decrypt request then uses.
        client.request("{\"ns\":\"my.cryptography\",\"type\":\"setSelectedCert\",\"data\":\"1\"}");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypts with the public key of that certificate's encryption entry, so only decryption
        // with its private key recovers the text.
        cipher.init(Cipher.ENCRYPT_MODE, JavaBackendTest.token().getCertificate("1-encryption").getPublicKey());
        JSONObject fields = new JSONObject();
        fields.put("bid", Base64.getEncoder().encodeToString(cipher.doFinal("1000 EUR".getBytes(StandardCharsets.UTF_8))));
        JSONObject request = new JSONObject();
        request.put("ns", "my.cryptography");
        request.put("type", "decrypt");
        // data holds the fields as a JSON string nested in the request, not as an object.
        request.put("data", fields.toJSONString());
        String answer = client.request(request.toJSONString());
        assertTrue(answer + output(), answer.contains("1000 EUR"));
        console("exit");
        assertTrue(service.waitFor(30, TimeUnit.SECONDS));
        // Checked after exit, when both files are complete.
        assertFalse(output(), output().contains("1000 EUR") || log().contains("1000 EUR"));
    }

    @Test(expected = HeadlessException.class)
    public void aSecondStartShowsThatTheServiceIsAlreadyRunning() throws Exception {
        // Headless here, the dialog that says so throws instead of waiting for a click.
        try (ServerSocket running = new ServerSocket(8887)) {
            // Holding 8887 here makes Main, run in this same JVM, take the already-running branch.
            Main.main(new String[0]);
        }
    }
}
