/*
 * Runs the packaged program as its own process in a separate folder with its own config, logs a
 * player in over the network and sends Enter to its console. The process must then exit with
 * status 0 within 20 seconds and leave a user file naming that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// the real program: started in its own folder, Enter on its console saves and quits
public class StartQuitTest {

	@Test
	public void enterSavesAndQuits() throws Exception {
		Path dir = Files.createDirectories(Path.of("startquit"));
		// Removed so that the file checked at the end comes from this run.
		Files.deleteIfExists(dir.resolve("user.dat"));
		ZoneClient.port = ZoneClient.freePort();
		// The info level on the console makes the program print the line that is waited for below.
		Files.writeString(dir.resolve("pocob.conf"), "[Billing]\nPort=" + ZoneClient.port + "\n[log_console]\nall=I\n");
		// The class path is the folder or jar that pocob was loaded from.
		String classes = new File(pocob.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classes, "pocob")
			.directory(dir.toFile()).redirectErrorStream(true).start();
		try {
			BufferedReader console = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			// A null line means the process ended before it was listening.
			do line = console.readLine();
			while (line != null && !line.contains("Listening on port " + ZoneClient.port));
			assertTrue("no Listening line", line != null);

			ZoneClient z = ZoneClient.zone("Live");
			assertTrue(z.login("1", "Max", "pw").startsWith("POK:1::Max:"));
			p.getOutputStream().write('\n');
			p.getOutputStream().flush();
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			assertTrue(Files.readString(dir.resolve("user.dat")).contains("NAME:Max"));
		} finally {
			// Stops the process if an assertion failed before it quit.
			p.destroy();
		}
	}
}
