/*
 * Starts a biller that saves every second and counts any stored message as expired, then polls the
 * user file and the message store until both show the result of a save.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

// with Persist:SyncSeconds the biller saves by itself and purges expired messages
public class PeriodicSaveTest {

	@Test
	public void periodicSaveWritesUsersAndPurgesExpiredMessages() throws Exception {
		ZoneClient.start("[Persist]\nSyncSeconds=1\n[Message]\nExpire=0\n");
		ZoneClient z = ZoneClient.zone("Sync");
		z.login("1", "Lou", "pw");
		// No account named Nobody exists, yet the message is stored and waits for the purge.
		assertEquals("MSG:1:0:Message stored", z.cmd("1", "message", "Nobody:hi"));

		ZoneClient.eventually(() -> Files.exists(Paths.get("user.dat"))
			&& Files.readString(Paths.get("user.dat")).contains("NAME:Lou"));
		ZoneClient.eventually(() -> billerprot.mesg.getMessageCount("Nobody") == 0);
	}
}
