// Stand-in for the BridgeGate server's Tomcat shutdown port, which can't be had here.
// It listens on 127.0.0.1:8005, prints each line it receives, and exits on SHUTDOWN_BRIDGEGATE.
// Run it with: java stubs/BridgeGateServer.java
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class BridgeGateServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(8005, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Listening on 127.0.0.1:8005");
            while (true) {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                    String line;
                    // This reads every line of a connection; Tomcat reads one command.
                    while ((line = in.readLine()) != null) {
                        System.out.println(line);
                        if (line.equals("SHUTDOWN_BRIDGEGATE")) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
