/*
 * Tests run SoftwareUpgrader against a real /bridgegate tree. Each install test lays an old
 * install, builds a service-pack zip holding a ROOT.war and a lib file, runs an upgrade entry
 * point, and checks the result with assertNewInstall. The AfterEach hook deletes /bridgegate, so
 * no test sees another's files. The stop test needs a listener on port 8005 and a leftover
 * process, and the Windows test keeps service states as files in the directory named by the
 * WMIC_SERVICES environment variable.
 */
package com.norsalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The code hard-codes / and /bridgegate: these tests run as root and remove /bridgegate after each test.
 */
class SoftwareUpgraderTest {
    private static final Path BRIDGEGATE = Paths.get("/bridgegate");
    private static final Path WEBAPPS = BRIDGEGATE.resolve("server/webapps");
    private static final Path SERVER_LOG = BRIDGEGATE.resolve("server/log/server.log");

    @TempDir
    Path tmp;

    @AfterEach
    void removeBridgeGate() throws IOException {
        if (Files.exists(BRIDGEGATE)) {
            // Files.walk yields each directory before its contents, and reverse path order puts
            // longer paths first, so children are deleted before their parents; Files.delete would
            // fail on a directory that is not empty.
            for (Path p : Files.walk(BRIDGEGATE).sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(p);
            }
        }
    }

    @Test
    void noArgumentPrintsUsageAndExitsMinusOne() throws Exception {
        // Runs the class in a separate JVM with the same java binary and class path, so the exit
        // status can be read from the process.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SoftwareUpgrader.class.getName())
                .redirectErrorStream(true).start();
        String out = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.joining("\n"));
        // On unix an exit status of -1 is reported modulo 256, so it is seen as 255.
        assertEquals(255, p.waitFor());
        assertTrue(out.contains("java SoftwareUpgrader {sware_upgrade_build_path}"), out);
    }

    @Test
    void unixInstallReplacesWebappsAndNotesThePack() throws Exception {
        layOldInstall();
        Path pack = writePack(zip("index.jsp", "new index", "WEB-INF/web.xml", "<web-app/>"));

        SoftwareUpgrader.UpgradeUnxVersion(pack.toString(), new String[]{"bridgegate"});

        assertNewInstall();
        String serverLog = read(SERVER_LOG);
        assertTrue(serverLog.startsWith("old line\n"), serverLog);
        // The old log line must still open the file, so the note is appended rather than written
        // over the log.
        assertTrue(serverLog.contains("Applying Service Pack " + pack), serverLog);
    }

    @Test
    void unixInstallErrorPaths() throws Exception {
        // a pack that does not exist leaves the old install as it was
        layOldInstall();
        SoftwareUpgrader.UpgradeUnxVersion(tmp.resolve("missing.zip").toString(), new String[]{"bridgegate"});
        assertEquals("old page", read(WEBAPPS.resolve("ROOT/old.jsp")));
        assertTrue(Files.exists(WEBAPPS.resolve("update.war")));
        assertEquals("old line\n", read(SERVER_LOG));

        // a ROOT.war entry that leads out of ROOT is not written
        Path pack = writePack(zip("../../evil.txt", "evil"));
        SoftwareUpgrader.UpgradeUnxVersion(pack.toString(), new String[]{"bridgegate"});
        // The lib file still being there shows the pack's other entry was applied even though the
        // bad entry was not.
        assertTrue(Files.exists(BRIDGEGATE.resolve("server/lib/patch.txt")));
        assertFalse(Files.exists(BRIDGEGATE.resolve("server/evil.txt")));
    }

    @Test
    void stopBGSendsShutdownThenKillsWhatIsLeft() throws Exception {
        Files.createDirectories(BRIDGEGATE.resolve("servicepack"));
        // The trailing argument becomes the shell's $0, so the looping process carries the word
        // bridgegate in its command line.
        Process leftOver = new ProcessBuilder("sh", "-c", "while :; do sleep 1; done", "bridgegate").start();
        // Binding before the call lets the connection queue in the backlog of one, so accept can
        // still read it after stopBridgeGateTomcat returns.
        try (ServerSocket shutdownPort = new ServerSocket(8005, 1, InetAddress.getByName("127.0.0.1"))) {
            SoftwareUpgrader.stopBridgeGateTomcat();
            try (Socket socket = shutdownPort.accept()) {
                assertEquals("SHUTDOWN_BRIDGEGATE", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
            }
        } finally {
            // waitFor is true only if the process ended within five seconds; destroy then ends it
            // either way, so nothing outlives the test.
            boolean killed = leftOver.waitFor(5, TimeUnit.SECONDS);
            leftOver.destroy();
            assertTrue(killed, "pkill did not kill the left over bridgegate process");
        }
        assertTrue(Files.exists(BRIDGEGATE.resolve("servicepack/pkill.log")));
    }

    @Test
    void windowsInstallStopsAndRestartsOnlyRunningServices() throws Exception {
        Path services = Paths.get(System.getenv("WMIC_SERVICES"));
        Files.createDirectories(services);
        // This service has no state file, so it counts as absent, and the check below shows the
        // upgrade does not create it.
        Files.deleteIfExists(services.resolve("BridgeGate SFTP Server (SSH)"));
        Files.write(services.resolve("BridgeGate"), "Running\n".getBytes());
        Files.write(services.resolve("BridgeGate FTP Server"), "Running\n".getBytes());
        // A stopped service must stay stopped afterwards, while the two running ones must be
        // running again.
        Files.write(services.resolve("BridgeGate AS2 Server"), "Stopped\n".getBytes());
        layOldInstall();
        Path pack = writePack(zip("index.jsp", "new index", "WEB-INF/web.xml", "<web-app/>"));

        SoftwareUpgrader.UpgradeWinVersionWithWMI(pack.toString(),
                new String[]{"BridgeGate FTP Server", "BridgeGate AS2 Server", "BridgeGate SFTP Server (SSH)", "BridgeGate"});

        assertNewInstall();
        assertEquals("Running\n", read(services.resolve("BridgeGate")));
        assertEquals("Running\n", read(services.resolve("BridgeGate FTP Server")));
        assertEquals("Stopped\n", read(services.resolve("BridgeGate AS2 Server")));
        assertFalse(Files.exists(services.resolve("BridgeGate SFTP Server (SSH)")));

        // a pack cut short fails to unzip once the services are stopped: they are started again
        Files.write(pack, Arrays.copyOf(Files.readAllBytes(pack), 100));
        SoftwareUpgrader.UpgradeWinVersionWithWMI(pack.toString(), new String[]{"BridgeGate"});
        assertEquals("Running\n", read(services.resolve("BridgeGate")));
    }

    @Test
    void wmiCallSkipsNamesThatAreNotBridgeGateServices() {
        // a wmic call with no action would fail: the name must be skipped before any call is made
        assertTrue(SoftwareUpgrader.issueWmiServiceCall(Arrays.asList("notepad"), null, "0", false).isEmpty());
    }

    /**
     * The update directory and update.war are laid down so assertNewInstall can check that an
     * upgrade removes them.
     */
    private static void layOldInstall() throws IOException {
        Files.createDirectories(WEBAPPS.resolve("ROOT"));
        Files.createDirectories(WEBAPPS.resolve("update"));
        Files.createDirectories(SERVER_LOG.getParent());
        Files.write(WEBAPPS.resolve("ROOT/old.jsp"), "old page".getBytes());
        Files.write(WEBAPPS.resolve("ROOT.war"), "old war".getBytes());
        Files.write(WEBAPPS.resolve("update.war"), "old war".getBytes());
        Files.write(SERVER_LOG, "old line\n".getBytes());
    }

    private static void assertNewInstall() throws IOException {
        assertFalse(Files.exists(WEBAPPS.resolve("ROOT/old.jsp")));
        assertFalse(Files.exists(WEBAPPS.resolve("update")));
        assertFalse(Files.exists(WEBAPPS.resolve("update.war")));
        assertEquals("patched", read(BRIDGEGATE.resolve("server/lib/patch.txt")));
        assertEquals("new index", read(WEBAPPS.resolve("ROOT/index.jsp")));
        assertEquals("<web-app/>", read(WEBAPPS.resolve("ROOT/WEB-INF/web.xml")));
    }

    /** a service pack holding the given ROOT.war and one other file */
    private Path writePack(byte[] rootWar) throws IOException {
        Path pack = tmp.resolve("build.zip");
        // Entry names start with bridgegate/ so that they line up with the /bridgegate tree when
        // the pack is unpacked.
        Files.write(pack, zip("bridgegate/server/webapps/ROOT.war", rootWar, "bridgegate/server/lib/patch.txt", "patched"));
        return pack;
    }

    /** a zip of the given entries: each name is followed by its content, a String or a byte[] */
    private static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries are read in name and content pairs, so an odd count would index past the end
            // of the array.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write(entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1] : ((String) entries[i + 1]).getBytes());
            }
        }
        // The bytes are taken only after the try block closes the stream, because closing writes
        // the zip's central directory; without it the archive would be incomplete.
        return bytes.toByteArray();
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
