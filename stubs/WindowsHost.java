// Stand-in for a Windows host: starts SoftwareUpgrader as Windows would, so that its windows path
// (wmic.exe, see stubs/wmic.exe) runs here. Run it with:
//   java -cp target/software-upgrader.jar stubs/WindowsHost.java /path/to/build.zip
public class WindowsHost {
    public static void main(String[] args) throws Exception {
        // the JDK's process launcher refuses to start any process under a name that is not a unix one,
        // so it is initialised under the real name first
        Class.forName("java.lang.ProcessImpl");
        System.setProperty("os.name", "Windows 10");
        com.norsalor.util.SoftwareUpgrader.main(args);
    }
}
