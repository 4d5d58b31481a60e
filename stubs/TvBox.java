/*
 * Stand-in for the TV box, which is a device that no machine here has. It listens on 127.0.0.1
 * (port 30000, or the one given) and, for each connection, prints every code the remote sends as a
 * decimal number on a line of its own until the remote closes the socket. The remote writes each
 * code as one character in Android's default charset, UTF-8.
 *
 * Run: java stubs/TvBox.java [port]
 */
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TvBox {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 30000;
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("TV box listening on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket remote = server.accept();
						Reader in = new InputStreamReader(remote.getInputStream(), StandardCharsets.UTF_8)) {
					for (int code; (code = in.read()) != -1;)
						System.out.println(code);
				} catch (IOException e) {
					System.out.println("connection lost: " + e.getMessage());
				}
			}
		}
	}
}
