/*
 * Checks the raw zone protocol line by line: zone CONNECT replies, player login replies and ids,
 * banners returned on entering an arena, remote messages between zones, and logout by PLEAVE or by
 * a dropped connection. One biller, on network TestNet, serves all tests, and each test uses its
 * own zone and player names.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// zone connect, player login, banner, remote messages, leave and disconnect
public class ProtocolTest {

	@BeforeClass
	public static void startBiller() throws Exception {
		ZoneClient.start("");
	}

	@Test
	public void zoneConnect() throws Exception {
		// After CONNECT come the protocol version, one unused field, the zone name, the client
		// name and the zone password, and the reply carries the biller version and network.
		ZoneClient z = new ZoneClient("CONNECT:1.3:x:Alpha:Net:pw");
		assertEquals("CONNECTOK:POCoB v0.4.0:TestNet", z.next());

		// Alpha already exists with password pw, and the name matches in any case, so another
		// password is refused.
		ZoneClient wrong = new ZoneClient("CONNECT:1.3:x:alpha:Net:other");
		assertEquals("CONNECTBAD:POCoB v0.4.0:TestNet:incorrect password", wrong.next());

		ZoneClient old = new ZoneClient("CONNECT:1.2:x:Beta:Net:pw");
		// The refusal gives the zone's version as g and the biller's as b.
		assertEquals("CONNECTBAD:POCoB v0.4.0:TestNet:bad protocol request g=1.2 b=1.3", old.next());
	}

	@Test
	public void playerLogin() throws Exception {
		ZoneClient z = ZoneClient.zone("Gamma");
		String ann = z.login("1", "Ann", "pw");
		String bo = z.login("2", "Bo", "pw");
		// The fields are pid, an empty field, name, an empty field, biller id, 0, and then a date
		// and time.
		assertTrue(ann, ann.matches("POK:1::Ann::\\d+:0:\\d+-\\d+-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// the next new player gets the next biller id
		int annId = Integer.parseInt(ann.split(":")[5]);
		assertEquals(annId + 1, Integer.parseInt(bo.split(":")[5]));

		assertEquals("PBAD:3:0:incorrect password", z.login("3", "ann", "wrong"));
		// The name matches in any case, and the reply keeps the name as typed but gives Ann's id.
		assertTrue(z.login("3", "ANN", "pw").startsWith("POK:3::ANN::" + annId + ":"));
	}

	@Test
	public void bannerComesBackOnEnterArena() throws Exception {
		ZoneClient z = ZoneClient.zone("Delta");
		z.login("4", "Bea", "pw");
		z.send("BNR:4:0123abcd");
		z.send("PENTERARENA:4");
		assertEquals("BNR:4:0123abcd", z.next());
		// fields after the pid
		z.send("PENTERARENA:4:0:0");
		assertEquals("BNR:4:0123abcd", z.next());
	}

	@Test
	public void remoteMessageReachesOtherZone() throws Exception {
		ZoneClient a = ZoneClient.zone("Epsilon");
		ZoneClient b = ZoneClient.zone("Zeta");
		a.login("3", "Cid", "pw");
		b.login("7", "Dee", "pw");
		// RMT carries the sender pid, the target name in any case, a type and text that may
		// contain colons; the target's zone gets it with Dee's pid and Cid's name.
		a.send("RMT:3:dee:2:hi: there");
		assertEquals("RMT:7:Cid:2:hi: there", b.next());
	}

	@Test
	public void leaveAndDisconnectLogPlayersOut() throws Exception {
		ZoneClient a = ZoneClient.zone("Eta");
		ZoneClient b = ZoneClient.zone("Theta");
		a.login("1", "Eve", "pw");
		a.login("2", "Gus", "pw");
		a.login("3", "Hal", "pw");
		b.login("1", "Fay", "pw");
		assertEquals("MSG:2:0:Eve is in EtaNet Eta", a.cmd("2", "find", "Eve"));
		a.send("PLEAVE:1");
		assertEquals("MSG:2:0:Not online.", a.cmd("2", "find", "Eve"));
		// Extra fields after the pid are ignored.
		a.send("PLEAVE:3:0");
		assertEquals("MSG:2:0:Not online.", a.cmd("2", "find", "Hal"));

		assertEquals("MSG:2:0:Fay is in ThetaNet Theta", a.cmd("2", "find", "Fay"));
		b.close();
		// Polled, because the biller notices the closed socket on its own time.
		ZoneClient.eventually(() -> a.cmd("2", "find", "Fay").equals("MSG:2:0:Not online."));
	}
}
