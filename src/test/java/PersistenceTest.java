/*
 * Runs a biller until it has saved a player's password, id and banner, a zone and a message that
 * has been read, then shuts it down. Fresh data and messages objects load the saved files, and
 * each value is compared with the one taken before shutdown. Creating a player after loading also
 * checks that the saved id counter continues.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// what the biller saves on shutdown, a new start loads back
public class PersistenceTest {

	@Test
	public void savedDataLoadsBack() throws Exception {
		billerprot bp = ZoneClient.start("");
		ZoneClient z = ZoneClient.zone("Keep");
		String ivy = z.login("1", "Ivy", "secret").split(":")[5];
		String jon = z.login("2", "Jon", "pw").split(":")[5];
		// The banner is set for pid 1, which is Ivy.
		z.send("BNR:1:cafe");
		z.cmd("1", "message", "Jon:later");
		z.next(); // Jon's new message notice
		z.cmd("2", "messages", "");
		// the reply goes out before the message is marked read
		messages.Message sent = (messages.Message) messages.messageStore.get("jonivy");
		ZoneClient.eventually(() -> sent.read > 0);
		long read = sent.read;
		bp.shutdown();

		data pd = new data(billerprot.lm, billerprot.cfg);
		pd.load();
		assertTrue(pd.authPlayer("ivy", "secret"));
		assertEquals(ivy, pd.getBillerID("Ivy"));
		assertEquals("cafe", pd.getBanner("Ivy"));
		assertTrue(pd.existZone("keep"));
		pd.createPlayer("Kim", "pw");
		// Jon got the last id before shutdown, so Kim must get Jon's id plus one, for example 7
		// after 6.
		assertEquals("" + (Integer.parseInt(jon) + 1), pd.getBillerID("Kim"));

		// load fills the static messageStore that is read below.
		new messages(billerprot.lm, billerprot.cfg, pd, billerprot.net, new dbio()).load();
		messages.Message m = (messages.Message) messages.messageStore.get("jonivy");
		assertEquals("later", m.message);
		assertEquals(read, m.read);
	}
}
