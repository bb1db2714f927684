import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

// Plays a zone server in the tests: a line-based TCP client of the biller.
// start() joins the biller the way pocob.main does, on a free port.
public class ZoneClient {

	static int port;
	final Socket socket;
	final BufferedReader in;
	final PrintWriter out;

	// writes pocob.conf (a free port, network TestNet, then conf) and the
	// given data files as name, content pairs, then starts the biller
	static billerprot start(String conf, String... files) throws IOException {

		// Removes data files left by earlier tests so each biller starts empty.
		for (String f : new String[] {"user.dat", "zone.dat", "operator.dat", "message.dat"})
			Files.deleteIfExists(Paths.get(f));
		for (int i = 0; i < files.length; i += 2)
			Files.writeString(Paths.get(files[i]), files[i + 1]);
		// Binding port 0 gets a free port from the system; it is closed again before the biller
		// binds it.
		port = freePort();
		Files.writeString(Paths.get("pocob.conf"), "[Billing]\nPort=" + port + "\nNetwork=TestNet\n" + conf);

		config cfg = new config();
		cfg.readConfig("pocob.conf");
		loggers lm = new loggers(cfg);
		lm.setAppVersion("0.4.0");
		return new billerprot(lm, cfg, new data(lm, cfg));
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	// a zone connection that sends the given CONNECT line
	ZoneClient(String connect) throws IOException {
		socket = new Socket("localhost", port);
		// A missing reply then fails the test after 15 s instead of hanging.
		socket.setSoTimeout(15000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Auto-flush sends every println at once.
		out = new PrintWriter(socket.getOutputStream(), true);
		send(connect);
	}

	// a zone named name, connected with password pw and client name <name>Net
	static ZoneClient zone(String name) throws IOException {
		ZoneClient z = new ZoneClient("CONNECT:1.3:test:" + name + ":" + name + "Net:pw");
		// The first line after CONNECT is the biller's accept or refuse reply.
		if (!z.next().startsWith("CONNECTOK:")) fail("zone " + name + " not accepted");
		return z;
	}

	void send(String line) {
		out.println(line);
	}

	// the next line the biller sends this zone
	String next() throws IOException {
		try {
			String line = in.readLine();
			if (line == null) fail("biller closed the connection");
			return line;
		} catch (SocketTimeoutException e) {
			fail("no reply from the biller");
			// Never reached, since fail throws, but the method must return.
			return null;
		}
	}

	// POK or PBAD
	String login(String pid, String name, String pw) throws IOException {
		// Pid, then a 0 field, the name, the password, the address and two more 0 fields.
		send("PLOGIN:" + pid + ":0:" + name + ":" + pw + ":127.0.0.1:0:0");
		return next();
	}

	String cmd(String pid, String cmd, String line) throws IOException {
		send("CMD:" + pid + ":" + cmd + ":" + line);
		return next();
	}

	void close() throws IOException {
		socket.close();
	}

	// waits up to 10 s for a condition that the biller meets by itself
	static void eventually(Callable<Boolean> condition) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 s. The final check decides after the last sleep.
		for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
		if (!condition.call()) fail("condition not met in time");
	}
}
