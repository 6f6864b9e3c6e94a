package com.norsalor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 *  the SoftwareUpgrader installs a BridgeGate service pack on windows and unix,
 *  stopping and restarting the BridgeGate windows services around the install
 */
public class SoftwareUpgrader {
    private enum ServiceAction {START, STOP, STATUS}        // different actions that can be performed on windows services
    private static String logPath = "/bridgegate/servicepack/install.log";

    /**
     * a BufferedReader which is to be used to read the input stream from a windows BridgeGate process.
     */
    private static BufferedReader stdInput = null;

    /**
     * A BufferedReader which is to be used to read the error stream
     */
    private static BufferedReader stdError = null;


    /**
     * indicates the number of loop iterations
     */
    private static int loopMax = 4;

    /**
     * wait time for each loop
     */
    private static int sysWaitTime = 30000;

    /**
     * LOG4J
     */
    final static Logger log = Logger.getLogger(SoftwareUpgrader.class);
    /**
     * args[0] is the path to the service pack file.
     * on unix, args[0] may instead be "stopBG" to stop BridgeGate.
     * on windows, the BridgeGate services are stopped and restarted through the wmi interface.
     */
    public static void main(String[] args) {
        //verify that we get a command line input
        if (args.length < 1) {
            // This runs before logging is configured, so usage goes to stdout only.
            printUsage();
            System.exit(-1);
        }
        configureLogging();
        String os_name = System.getProperty("os.name");
        // if os_name is windows, process upgrade using
        // the wmi interface to windows services.
        if (os_name.toLowerCase().contains("windows")) {
            // process the service pack
            String[] processes = new String[]{"BridgeGate FTP Server", "BridgeGate AS2 Server", "BridgeGate SFTP Server (SSH)", "BridgeGate"};
            UpgradeWinVersionWithWMI(args[0], processes);
            // a windows service process is denoted by the human readable name
        } else { // unix version
            // The "stopBG" keyword is matched without regard to case.
            if("stopBG".equalsIgnoreCase(args[0])) {
                //used to stop bridgegate when apply service pack
                stopBridgeGateTomcat();
            } else {
                String[] processes = new String[]{"bridgegate"};
                UpgradeUnxVersion(args[0], processes);
            }
            // all process name are assumed to be lowercase, standard process name
        }
    }

    /**
     * This method configures the log4j logger
     */
    static void configureLogging() {
        Properties props = new Properties();
        props.setProperty("log4j.rootCategory", "DEBUG, A1");
        props.setProperty("log4j.appender.A1", "org.apache.log4j.FileAppender");
        // Append false means install.log is overwritten on every run.
        props.setProperty("log4j.appender.A1.Append", "false");
        props.setProperty("log4j.appender.A1.File", logPath);
        props.setProperty("log4j.appender.A1.layout", "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.A1.layout.ConversionPattern", "%d %p [%c] - %m%n");
        PropertyConfigurator.configure(props);
        log.info("log4j.properties successfully configured -- programmatically");
    }

    static void printUsage() {
        System.out.println("--Help ");
        System.out.println("\r\nUsage: ");
        System.out.println("java SoftwareUpgrader {sware_upgrade_build_path} ");
        System.out.println("\r\nWhere: ");
        System.out.println("2. sware_upgrade_build_path = ex: /bridgegate/servicepack/build.zip");
    }

    /**
     * wrapper method to install the software upgrade on a windows platform.
     * Issues wmi calls to bring down all relevant processes
     *
     * @param sware_upgrade_build_path path to the service pack zip file
     * @param processes                array of one or more processes/windows services that are to be used to consume
     *                                 the service pack
     */
    static void UpgradeWinVersionWithWMI(String sware_upgrade_build_path, String[] processes) {
        // Arrays.asList gives a fixed-size list view of the array, which is only read here.
        List<String> allProcesses = Arrays.asList(processes);
        File servicePackFile = new File(sware_upgrade_build_path);
        if (!servicePackFile.exists() || !servicePackFile.canRead()) {
            log.error("Could not read the service pack file " + sware_upgrade_build_path);
            return;
        }
        // Starts empty so the restart in finally does nothing unless the stop call ran. It
        // restarts only services that accepted the stop command, in their original order.
        List<String> stoppedWindowsServices = new ArrayList<>();
        try {
            // A service counts as running only if its interrogate call returns "0" on the first
            // try. Only those services are stopped here and restarted later.
            List<String> currentlyRunningServices = issueWmiServiceCall(allProcesses, ServiceAction.STATUS, "0", false);
            log.info("Currently Running Services are: " + currentlyRunningServices.toString());
            stoppedWindowsServices = issueWmiServiceCall(currentlyRunningServices, ServiceAction.STOP, "0", true);
            // The stop result only lists services that returned "0", in the same order as the
            // input, so equality means every running service accepted the stop command.
            if (currentlyRunningServices.equals(stoppedWindowsServices)) {
                // Waits for each service to report "6" instead of "0", with retries, so the
                // install only goes ahead once every stopped service gives that status.
                List<String> successfullyStoppedServices = issueWmiServiceCall(currentlyRunningServices, ServiceAction.STATUS, "6", true);
                if (currentlyRunningServices.equals(successfullyStoppedServices)) {
                    // The old webapps are removed before unzipping, so files left over from the
                    // previous install are not mixed with the new ones.
                    removeOldBridgeGate(new File("/"));
                    unzipFile(servicePackFile, new File("/"));
                    // ROOT.war is the file just unpacked from the service pack, and it is exploded
                    // into ROOT after the pack is in place.
                    unzipRootWar(new File("/"));
                } else {
                    log.error("All services didnot stop. Not installing Service pack. Restarting the Services which were previously running");
                }
            } else {
                log.error("Error on issuing command to stop services. Not installing Service pack. Restarting the Services which were previously running");
            }
        } catch (IOException e) {
            log.error("Service pack loading failed: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // restart the services that were stopped
            issueWmiServiceCall(stoppedWindowsServices, ServiceAction.START, "0", true);
        }
    }

    /**
     * This method removes the ROOT and update webapps and their war files
     *
     * NOTE:  For windows, this needs to be run after the services have been stopped.  DO NOT run this on windows
     * while services are running, or the service packs can fail.
     *
     * @param target the root directory that contains the bridgegate installation
     */
    static void removeOldBridgeGate(File target) {
        // Attempt to delete the old webapp directories:
        //  first, determine the target path
        final File webappTarget = new File(target, "bridgegate/server/webapps");
        // The retry count is shared by all four paths, so the loopMax limit applies to failures
        // across all of them. Once it is reached, a later path that fails gets one attempt and one
        // sleep before it is given up.
        int retryCnt = 0;
        for (String path : new String[] {"ROOT", "ROOT.war","update","update.war"}) {
            boolean flag = true;
            while (flag) {
                final Path webapp = new File(webappTarget, path).toPath();
                try {
                    Files.walkFileTree(webapp, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            System.out.println("Deleting file: " + file);
                            Files.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            System.out.println("Deleting dir: " + dir);
                            // A non-null exc means a child could not be removed. Rethrowing keeps
                            // the directory in place and triggers the retry below.
                            if (exc == null) {
                                Files.delete(dir);
                                return FileVisitResult.CONTINUE;
                            } else {
                                throw exc;
                            }
                        }
                    });
                    // If we succeeded, we are done, break out.
                    flag = false;
                } catch (IOException ioe) {
                    // A missing path is already gone, so it counts as done without a retry.
                    // ROOT.war is a plain file, which the walk passes straight to visitFile.
                    if (ioe instanceof NoSuchFileException) {
                        flag = false;
                        continue;
                    }
                    retryCnt++;
                    log.warn("A problem was encountered while trying to delete the old webapp [" + path + "]: " + ioe);
                    try {
                        Thread.sleep(sysWaitTime);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    log.info("Retrying delete of [" + path + "]: attempts remaining = " + (loopMax - retryCnt));
                    // The sleep comes before this check, so a path that keeps failing costs
                    // loopMax sleeps, for example 4 × 30000 ms = 2 minutes.
                    if (retryCnt >= loopMax) {
                        flag = false;
                        log.error("Could not delete the old webapp [" + path + "]: Please contact Customer Support ");
                    }
                }
            }
        }
    }

    private static void unzipFile(File servicePackFile, File target) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(servicePackFile))) {
            byte[] buffer = new byte[1024];
            ZipEntry entry;

            while ((entry = zip.getNextEntry()) != null) {
                String fileName = entry.getName();
                // Each entry goes through resolveEntry. An entry that leads outside target throws,
                // which stops extraction of the remaining entries.
                File newFile = resolveEntry(target, fileName);

                if (entry.isDirectory()) {
                    if (!newFile.exists()) {
                        log.info("Creating directory: "  + newFile.getAbsolutePath());
                        newFile.mkdirs();
                    }
                } else {
                    // The parent directory is created here because the archive may hold no
                    // directory entry for it.
                    new File(newFile.getParent()).mkdirs();
                    log.info("Exploding file: "  + newFile.getAbsolutePath());
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // Reads only the current entry. A return of -1 marks its end.
                        while ((len = zip.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    } catch (IOException e) {
                        log.error("There was a problem reading the entry " + entry.getName() + ":" + e.getMessage());
                        throw e;
                    }
                }
            }
        } catch (FileNotFoundException e1) {
            log.error("Could not find the file " + servicePackFile.getAbsolutePath());
            throw e1;
        } catch(IOException e) {
            log.error("There was a problem reading the file " + servicePackFile.getAbsolutePath() + ":" + e.getMessage());
            log.debug(e);
            throw e;
        }
    }

    /**
     * Resolves a zip entry name against the target directory, rejecting names that lead outside of it.
     *
     * @param target    the directory the archive is extracted into
     * @param entryName the name of the zip entry
     * @return the file for the entry inside the target directory
     * @throws IOException if the entry would be written outside of the target directory
     */
    private static File resolveEntry(File target, String entryName) throws IOException {
        String basePath = target.getCanonicalPath();
        File resolved = new File(target, entryName);
        String resolvedPath = resolved.getCanonicalPath();
        // The separator is added so a base like "/opt/bg" does not accept "/opt/bgx". A base of
        // "/" already ends with one and is used as is.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // A name that resolves to the target itself, such as ".", is allowed.
        if (!resolvedPath.equals(basePath) && !resolvedPath.startsWith(basePrefix)) {
            throw new IOException("Entry " + entryName + " is outside of the target directory " + basePath);
        }
        return resolved;
    }

    /**
     * Unzips the contents of ROOT.war into the ROOT webapp directory.
     * <p>
     * In the event of an exception, we don't do anything except log them.
     *
     * @param target the root directory that contains the bridgegate installation
     */
    private static void unzipRootWar(final File target) {
        try {
            final File webappTarget = new File(target, "bridgegate/server/webapps");
            File rootDir = new File(webappTarget, "ROOT");
            rootDir.mkdirs();
            File warFile = new File(webappTarget, "ROOT.war");
            // Any failure is logged only at debug level. If the war is missing, the ROOT directory
            // made above stays empty.
            unzipFile(warFile, rootDir);
        } catch (Exception e) {
            log.debug(e);
        }
    }

    /**
     * perform an action on windows services with wmi calls
     *
     * @param desired_processes array of one or more processes/windows services that are to be used to consume
     *                          the service pack
     * @param serviceAction     the desired action to perform, valid values START STOP STATUS
     * @param successCode       the wmi return value that means success
     * @param retryOnFailure    retry if the command does not succeed
     * @return the processes for which the action returned the success code
     */
    static List<String> issueWmiServiceCall(List<String> desired_processes, ServiceAction serviceAction, String successCode, boolean retryOnFailure) {
        List<String> processStatus = new ArrayList<>();
        for (String process : desired_processes) {
            // A name is kept only if it starts with "BRIDGEGATE" or equals "MYSQL", ignoring case.
            // Other names are skipped and left out of the result, so the caller's list comparison
            // fails.
            if (!(process.toUpperCase().startsWith("BRIDGEGATE") || process.toUpperCase().equals("MYSQL"))) {
                log.error("invalid process option was provided, must be a valid bridgegate process, option: " + process);
                continue;
            }
            String retVal = wmiServiceCall(process, serviceAction, retryOnFailure, successCode);
            if (!retVal.equals(successCode)) {
                log.error("Problem with " + serviceAction.toString().toLowerCase() + " " + process + " wmi ReturnCode=" + retVal);
            } else {
                processStatus.add(process);
            }
        }
        return processStatus;
    }


    /**
     * To control windows services 
     *
     * @param process       the name of the windows service to interact with
     * @param serviceAction One of the ServiceAction
     * @param retryOnFailure bool, retry if the command does not succeed
     * @param expectedValue the wmi return value that means success
     * @return String--Value from the Wmi interaction
     */
    static String wmiServiceCall(String process, ServiceAction serviceAction, boolean retryOnFailure, String expectedValue) {
        // "-1" means no "ReturnValue =" line was found in the wmic output.
        String retVal = "-1";
        String command = "";
        int loopCnt = 0;
        if (serviceAction.equals(ServiceAction.START))
            command = "startService";
        if (serviceAction.equals(ServiceAction.STOP))
            command = "stopService";
        if (serviceAction.equals(ServiceAction.STATUS))
            command = "interrogateService";
        log.info("Attempting to  " + command + " for process " + process);
        List<String> commandList = new ArrayList<String>();
        commandList.add("wmic.exe");
        try {
            boolean flag = true;
            while (flag) {
                loopCnt++;
                ProcessBuilder pb = new ProcessBuilder(commandList);
                // Error output is merged into stdout so one reader sees everything, and the "-1"
                // dump below includes it.
                pb.redirectErrorStream(true);
                Process proc = pb.start();
                OutputStreamWriter oStream = new OutputStreamWriter(proc.getOutputStream());
                // The query goes to wmic on stdin. Closing the stream afterwards ends its input so
                // it can finish.
                oStream.write(("service where caption='" + process + "' call " + command + " /nointeractive"));
                oStream.flush();
                oStream.close();
                proc.getOutputStream().close();
                InputStreamReader isr = null;
                StringBuilder sb = new StringBuilder("");
                try {
                    isr = new InputStreamReader(proc.getInputStream());
                    stdInput = new BufferedReader(isr);
                    String line;
                    while ((line = stdInput.readLine()) != null) {
                        sb.append(line).append("\n");
                        // look for the pair value "ReturnValue = x" in the wmi output
                        if (line.contains("ReturnValue =")) {
                            // get the return value
                            int beginIndex = line.lastIndexOf("=") + 1;
                            // For example, "ReturnValue = 0;" gives "0".
                            String result = line.substring(beginIndex).trim().replaceAll(";", "");
                            if (result.equals(expectedValue)) {
                                retVal = expectedValue;
                                flag = false;
                                log.info("Successful " + command + " for process '" + process + "' With expected Return Value " + expectedValue);
                            } else {
                                retVal = result;
                                log.warn("Failed on " + command + " for process '" + process + "' wmi Call returncode=" + retVal + " expectedValue was " + expectedValue);
                            }
                            // Only the first ReturnValue line is used, and the rest of the output
                            // is not read.
                            break;
                        }
                    }
                    try {
                        int exitValue = proc.waitFor();
                        if (exitValue > 0) {
                            log.info("Non zero value " + exitValue + " for process=" + process + "command = " + command);
                        }
                    } catch (InterruptedException e) {
                    }
                } finally {
                    // don't forget to close our streams
                    if (stdInput != null) {
                        stdInput.close();
                    }
                    if (isr != null) {
                        isr.close();
                    }
                    if (proc.getInputStream() != null) {
                        proc.getInputStream().close();
                    }
                }
                if (retVal.equals("-1")) {
                    log.warn("Results from command=> " + command + " for process '" + process + "' Wmi-Call: ");
                    log.warn(sb.toString());
                    log.warn("***");
                }
                // A retry happens only when retryOnFailure is set, fewer than loopMax attempts
                // have run, and a ReturnValue was read but did not match. When no ReturnValue line
                // appears ("-1"), there is no retry. With loopMax 4 this means at most 4 wmic runs
                // and 3 sleeps of 30 s.
                if (loopMax <= loopCnt || !retryOnFailure || retVal.equals("-1")) {
                    flag = false;
                }
                if (flag) {
                    //sleep before retry
                    try {
                        Thread.sleep(sysWaitTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // For example, after the first failed attempt with loopMax 4, this reports 2
                    // attempts left.
                    log.info("Reattempting " + command + " for process '" + process + "' Attempts left=" + (loopMax - loopCnt - 1));
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return retVal;
    }

    /**
     * for unix, remove the old webapps and unzip the service pack
     *
     * @param sware_upgrade_build_path String
     */
    protected static void UpgradeUnxVersion(String sware_upgrade_build_path, String[] desired_processes) {
        // unzip the service pack and write a message to the server log.
        File servicePackFile = new File(sware_upgrade_build_path);
        if (!servicePackFile.exists() || !servicePackFile.canRead()) {
            log.error("Could not read the service pack file " + sware_upgrade_build_path);
            return;
        }
        try {
            // No services are stopped here. On unix, BridgeGate is stopped by a separate run with
            // "stopBG".
            removeOldBridgeGate(new File("/"));
            // The audit message is written after the old webapps are removed and before the new
            // files are unpacked.
            createLogMessageInServerLog(sware_upgrade_build_path);
            unzipFile(servicePackFile, new File("/"));
            unzipRootWar(new File("/"));
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            log.error("Could not install service pack: " + e.getMessage());
            e.printStackTrace(new PrintWriter(sw));
            log.error(sw.toString());
        }
    }

    /**
     * write a message in the bridgegate server log file that the service pack is being applied,
     * so the audit trail shows when a patch was applied.
     *
     * @param build String (the path to the service_pack file)
     */
    private static void createLogMessageInServerLog(String build) {
        try {
            // true opens in append mode, so the existing server log is kept.
            FileOutputStream fos = new FileOutputStream("/bridgegate/server/log/server.log", true);
            String msg = "*******  Applying Service Pack " + build;
            fos.write((msg + "\r\n").getBytes());
            fos.close();
        } catch (Exception e) { 
            // ignored: the message is informational only
        }
    }
    
    static void stopBridgeGateTomcat() {
        try {
        // This string must match the shutdown command that the Tomcat server listening on port
        // 8005 is configured with.
        String stopString = "SHUTDOWN_BRIDGEGATE\n";
        Socket socket = new Socket("127.0.0.1", 8005);
        log.info("Attempting to shutdown BridgeGate using Tomcat shutdown port ");
        socket.getOutputStream().write(stopString.getBytes());
        socket.getOutputStream().flush();
        // Tomcat gets 5 s to stop before pkill -f ends any remaining process whose command line
        // contains "bridgegate".
        Thread.sleep(5000);  //allow BG a few seconds to stop tomcat
        Runtime rt = Runtime.getRuntime();
        // The shell sends pkill's output to pkill.log. The process is started without waiting for
        // it to finish.
        rt.exec(new String[]{"/bin/sh", "-c", "pkill -f bridgegate > /bridgegate/servicepack/pkill.log"});
        } catch (Exception e) {
          StringWriter sw = new StringWriter();
          log.error("Could not shutdown BridgeGate using tomcat SHUTDOWN PORT: " + e.getMessage());
          e.printStackTrace(new PrintWriter(sw));
          log.error(sw.toString());
        }
    }

}
