/*
 * Plays a zone against one biller started for the whole class, sending CMD lines and checking the
 * exact line each one sends back. The biller starts with the account Op already in user.dat and
 * named in operator.dat, so only Op passes the operator checks. Each test connects its own zone
 * under a distinct name with its own players. A single command can send several lines, so each
 * extra line is read with next() before the next command.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

// players' ?commands: messages, player commands, operator commands
public class CommandTest {

	/**
	 * Kept so that operatorCommands can read the biller's stage after bflush.
	 */
	static billerprot bp;

	@BeforeClass
	public static void startBiller() throws Exception {
		// Op, password pw (stored as its CRC32), is named in operator.dat
		bp = ZoneClient.start("",
			"user.dat", "NAME:Op\nPASSWORD:2693238678\nFIRSTUSED:0\nUSAGE:0\nBILLERID:0\n",
			"operator.dat", "NAME:Op\n");
	}

	@Test
	public void offlineMessages() throws Exception {
		ZoneClient z = ZoneClient.zone("Mail");
		z.login("1", "Alice", "pw");
		z.login("2", "Bob", "pw");
		assertEquals("MSG:1:0:Message stored", z.cmd("1", "message", "Bob:see you: soon"));
		// Bob is online, so his new-message notice follows Alice's reply on the same zone
		// connection.
		assertEquals("MSG:2:0:You have 1 new message. Type ?messages to read", z.next());
		// Entering an arena repeats the notice while the message is still unread.
		z.send("PENTERARENA:2");
		assertEquals("MSG:2:0:You have 1 new message. Type ?messages to read", z.next());

		String read = z.cmd("2", "messages", "");
		// A read message shows a bracketed time stamp (word, day, hh:mm) and then the sender.
		assertTrue(read, read.matches("MSG:2:0:\\[\\w+ \\d\\d \\d\\d:\\d\\d\\] Alice: see you: soon"));
		assertEquals("MSG:1:0:No messages", z.cmd("1", "messages", ""));
		// a read message is no longer new
		z.send("PENTERARENA:2");
		// Had entering the arena sent the notice again, this next() would read the notice instead
		// of the reply.
		assertEquals("MSG:1:0:No messages", z.cmd("1", "messages", ""));
		// a replaced message is new again
		assertEquals("MSG:1:0:Previous message replaced", z.cmd("1", "message", "Bob:later"));
		assertEquals("MSG:2:0:You have 1 new message. Type ?messages to read", z.next());
	}

	@Test
	public void playerCommands() throws Exception {
		ZoneClient z = ZoneClient.zone("Cmds");
		String id = z.login("1", "Carl", "pw").split(":")[5];
		z.login("2", "Dan", "pw");
		// Dan's account stays, so find below can report "Not online." rather than "Unknown user.".
		z.send("PLEAVE:2");

		assertTrue(z.cmd("1", "buptime", "").matches("MSG:1:0:uptime: \\d+"));
		assertTrue(z.cmd("1", "bversion", "").startsWith("MSG:1:0:POCoB 0.4.0 running on "));
		// The name matches whatever its case, and the reply gives the stored name, the zone's
		// client name and the zone name.
		assertEquals("MSG:1:0:Carl is in CmdsNet Cmds", z.cmd("1", "find", "carl"));
		assertEquals("MSG:1:0:Unknown user.", z.cmd("1", "find", "Nobody"));
		assertEquals("MSG:1:0:Not online.", z.cmd("1", "find", "Dan"));
		assertEquals("MSG:1:0:UserId:" + id, z.cmd("1", "userid", ""));
		assertEquals("MSG:1:0:CmdsNet Cmds", z.cmd("1", "zone", ""));

		// An unknown command is reported to staff with the command and its arguments quoted.
		assertEquals("STAFFMSG:0::Carl tried ?'dance' 'now'", z.cmd("1", "dance", "now"));
		assertEquals("MSG:1:0:channel: name,name", z.cmd("1", "chat", ""));
		assertEquals("MSG:1:0:Only squad owner can kick players from squad.", z.cmd("1", "squadkick", "Dan"));
		assertEquals("MSG:1:0:Only squad owner can list members.", z.cmd("1", "squadlist", ""));

		// A short password is still accepted: a warning line comes first and the confirmation
		// second.
		assertEquals("MSG:1:0:WARNING: Weak password", z.cmd("1", "password", "short"));
		assertEquals("MSG:1:0:Password successfully changed.", z.next());
		assertEquals("PBAD:3:0:incorrect password", z.login("3", "Carl", "pw"));
		assertTrue(z.login("3", "Carl", "short").startsWith("POK:3:"));
	}

	@Test
	public void operatorCommands() throws Exception {
		ZoneClient a = ZoneClient.zone("Ops");
		// A second zone shows that broadcasts go to every zone, not only the one that sent the
		// command.
		ZoneClient b = ZoneClient.zone("Others");
		a.login("1", "Op", "pw");
		a.login("2", "Pat", "pw");

		// not an operator: the staff hear of it, nothing is broadcast
		assertEquals("STAFFMSG:0::Pat tried ?'broadcast' 'hi'", a.cmd("2", "broadcast", "hi"));
		assertEquals("BROADCAST::0:hello --Op", a.cmd("1", "broadcast", "hello"));
		assertEquals("BROADCAST::0:hello --Op", b.next());

		// Ban matches "pat" to Pat and kicks pid 2 from its zone.
		assertEquals("PKICK:2:Bam!", a.cmd("1", "ban", "pat"));

		assertEquals("BROADCAST::0:Billing is going down now!", a.cmd("1", "bshutdown", ""));
		assertEquals("BROADCAST::0:Billing is going down now!", b.next());
		Files.deleteIfExists(Paths.get("user.dat"));
		assertEquals("MSG:1:0:Saving biller data", a.cmd("1", "bflush", ""));
		assertEquals(bp.STAGE_QUIT, bp.stage);

		// After bflush has set the quit stage, commands are still answered, and the score reset
		// reaches both zones.
		assertEquals("SCORERESET", a.cmd("1", "bscorereset", ""));
		assertEquals("SCORERESET", b.next());
		assertTrue(Files.readString(Paths.get("user.dat")).contains("NAME:Pat"));
	}
}
