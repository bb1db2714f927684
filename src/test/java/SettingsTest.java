/*
 * Reads a config written in both key forms, with comment lines, and checks the values and the
 * defaults GetInt returns. A loggers object built from a second config writes to its file, and the
 * file is checked for exactly the lines whose level the config allows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

// config's two forms, and the levels loggers writes to its file
public class SettingsTest {

	@Test
	public void configReadsBothFormsAndSkipsComments() throws Exception {
		// a comment line that were read would switch the section
		Files.writeString(Path.of("forms.conf"), "[Billing]\n; [A]\n# [B]\n// [C]\nPort=2000\n"
			+ "Message:Expire=12\nNetwork=Net\n");
		config cfg = new config();
		cfg.readConfig("forms.conf");
		assertEquals(2000, cfg.GetInt("Billing", "Port", 1850));
		assertEquals("Net", cfg.GetStr("Billing", "Network"));
		assertEquals(12, cfg.GetInt("Message", "Expire", 168));
		// SyncSeconds is absent, so the given default comes back.
		assertEquals(300, cfg.GetInt("Persist", "SyncSeconds", 300));
	}

	@Test
	public void logFileTakesOnlyConfiguredLevels() throws Exception {
		Files.deleteIfExists(Path.of("levels.log"));
		Files.writeString(Path.of("levels.conf"), "[Log]\nLogFile=levels.log\n[log_file]\nall=E\ncmdman=I\n");
		config cfg = new config();
		cfg.readConfig("levels.conf");
		loggers lm = new loggers(cfg);
		lm.Log("I", "<x> info dropped");
		lm.Log("E", "<x> error kept");
		// LogM writes the level, the module in angle brackets and then the text.
		lm.LogM("I", "cmdman", "module info kept");
		lm.LogM("E", "cmdman", "module error dropped");
		// A module with no entry of its own falls back to the all level.
		lm.LogM("E", "data", "other module error kept");
		// Closed before reading, so the lines are in the file.
		lm.close();

		String log = Files.readString(Path.of("levels.log"));
		assertTrue(log, log.contains("E <x> error kept\n"));
		assertTrue(log, log.contains("I <cmdman> module info kept\n"));
		assertTrue(log, log.contains("E <data> other module error kept\n"));
		assertFalse(log, log.contains("dropped"));
	}
}
