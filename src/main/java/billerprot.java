import java.util.Enumeration;

/**
 * Protocol handler for zone connections. mainHandler takes each received line, handles the
 * connection-level messages itself and passes everything else to msgHandler. The collaborators are
 * static, so every instance shares the last set assigned.
 */
public class billerprot {

	static final int version = 8;
	static final String protocol = "1.3";
	static String versionstring;

	static loggers lm;
	static config cfg;
	static tcpserver net;
	static data pd;
	static cmdman cmd;
	static messages mesg;

	public int stage;
	final int STAGE_LOADING = 0;
	final int STAGE_RUNNING = 1;
	final int STAGE_STOPPED = 2;
	final int STAGE_QUIT = 3;
	static boolean bKeepGoing = false;

	public void msgHandler(String port, String line) {

		// The upper-cased copy is only used to match the prefix. Fields are split from the
		// original line so names, passwords and text keep their case.
		String cmd = line.toUpperCase();
		String parameters[] = null;

		if (cmd.startsWith("PLOGIN:")) {
				/*
					PLOGIN:<pid>:<?>:<name>:<password>:<source>
					
					player login request
					
					POK:<pid>::<name>:<squad>:<biller-id>:<usage>:<first used>
					or
					PBAD:<pid>:0:<message>
				*/

			parameters = line.split(":",8);
			
			// A login line with fewer than five fields throws here before any reply is sent. An
			// unknown name is registered with the given password, so the first login creates the
			// account.
			if (pd.existPlayer(parameters[3]) == true) {

				// player exists
				if (pd.authPlayer(parameters[3], parameters[4]) == false) {

					// wrong password
					net.sendRaw(port, "PBAD:" + parameters[1] + ":" + "0" + ":" + "incorrect password");
					lm.Log("M", "<billerprot> ["+parameters[3]+"] incorrect password from "+parameters[5]);
					return;
				}
			}
			else
			{

				// create player
				pd.createPlayer(parameters[3], parameters[4]);
				lm.Log("I", "<billerprot> ["+parameters[3]+"] new player from "+parameters[5]);
			}

			// set the status of this player to online
			pd.setOnline(parameters[3], parameters[1], port);

			// These are read after setOnline, so the POK reply reflects the stored account as it
			// is after the login.
			String squad, billerID, usage, firstUsed;
			
			squad = pd.getSquad(parameters[3]);
			billerID = pd.getBillerID(parameters[3]);
			usage = pd.getUsage(parameters[3]);
			firstUsed = pd.getFirstUsed(parameters[3]);

			// The third POK field is always empty.
			net.sendRaw(port, "POK:" + parameters[1] + "::" + parameters[3] + ":" + squad + ":" + billerID + ":" + usage + ":" + firstUsed);
		}
		else if (cmd.startsWith("REGDATA:")) {
			// not used
			parameters = line.split(":",3);
		}
		else if (cmd.startsWith("BNR:")) {
				/*	
					BNR - sets a player's banner
					
					BNR:<pid>:<banner>
				*/
			
			parameters = line.split(":",3);

			// The player is resolved from the pid together with the port, so the same pid from
			// another zone names a different player.
			pd.setBanner(pd.getNameByPid(port, parameters[1]), parameters[2]);

			lm.Log("I", "<billerprot> {"+pd.getZoneByPort(port)+"} [" + pd.getNameByPid(port, parameters[1]) + "] set banner");
		}
		else if (cmd.startsWith("PENTERARENA:")) {
				/*
					PENTERARENA:<pid>:...
					
					player is entering an arena; the stored banner and a
					notice about new messages are sent back
				*/
			parameters = line.split(":", 3);
			String gamername = pd.getNameByPid(port, parameters[1]);
			String banner = pd.getBanner(gamername);
			if (banner != null && banner.length() > 0) {
				lm.Log("D", "<billerprot> {"+pd.getZoneByPort(port)+"} ["+gamername+"] sending banner");
				net.sendRaw(port, "BNR:" + parameters[1] + ":" + banner);
			}

			// check for messages
			int msgcount = mesg.getNewMessageCount(gamername);
			if (msgcount > 0) {
				net.SendMessage(port, parameters[1], "You have "+msgcount+" new message. Type ?messages to read");
			}

		}
		else if (cmd.startsWith("PLEAVE:")) {
				/*
					PLEAVE:<pid>:...
					
					player is leaving the server
				*/
			parameters = line.split(":", 3);
			pd.setOffline(pd.getNameByPid(port, parameters[1]), port);
		}
		else if (cmd.startsWith("CHAT:")) {
			// not used
			parameters = line.split(":", 5);
		}
		else if (cmd.startsWith("RMT:")) {
				/*
					RMT:<pid>:<target>:<field>:<msg>

					relayed to every recipient of <target> as
					RMT:<recipient pid>:<sender name>:<field>:<msg>
				*/
				// the sender name is looked up from the pid, not taken from the message
				parameters = line.split(":", 5);
				// The split limit of 5 keeps colons inside the text, e.g. "RMT:3:t:0:a:b" gives a
				// message of "a:b".
				String str = ":" + pd.getNameByPid(port, parameters[1]) + ":" + parameters[3] + ":" + parameters[4];

				// ports and pids of the recipients
				Enumeration enports = pd.getPorts(parameters[2]);
				Enumeration enpids = pd.getPids(parameters[2]);

				// fail at once
				if (enports == null || enpids == null) return;

				// Ports and pids are taken in step, so the pair at the same position addresses one
				// recipient. The loop stops at the shorter list.
				while (enports.hasMoreElements() && enpids.hasMoreElements()) {

					String dpid = (String)enpids.nextElement();
					String dport = (String)enports.nextElement();
					net.sendRaw(dport, "RMT:" + dpid + str);
				}
		}
		else if (cmd.startsWith("RMTSQD:")) {
			// not used
			parameters = line.split(":", 5);
		}
		else if (cmd.startsWith("CMD:")) {
				/*
					CMD:<pid>:<cmd>:<line>

					player command, handled by cmdman
				*/
			parameters = line.split(":", 4);

			// The limit of 4 leaves any colons in the command line inside parameters[3].
			billerprot.cmd.cmdHandler(port, parameters[1], parameters[2], parameters[3]);
		}
		else if (cmd.startsWith("LOG:")) {
				/*
					LOG:<pid>:<msg>
					
					<pid>       Player ID, may be empty
					<msg>       Message
				*/
			parameters = line.split(":", 3);
			String pid = "";
			// An empty pid is left out of the log line.
			if (parameters[1].length() > 0) pid = "[pid="+parameters[1]+"] ";
			lm.Log("I", "<billerprot> [port="+port+"] " + pid + parameters[2]);

		}
		else {

			lm.Log("M", "<billerprot> {"+pd.getZoneByPort(port)+"} "+"Unhandled message: "+line);
		}
	}

	/**
	 * Entry point for every line from a zone. Connection-level messages are handled here; anything
	 * else is forwarded to msgHandler.
	 */
	public void mainHandler(String port, String line) {

		String cmd = line.toUpperCase();
		String parameters[] = null;
		
		if (cmd.startsWith("SETIDS:")) {
			// only logged
			parameters = line.split(":", 4);

			lm.Log("D", "<billerprot> ["+port+"] " + line);

		}
		else if (cmd.startsWith("CONNECT:")) {
				/*
					CONNECT:<g>:<b>:<name>:<clientname>:<pw>
					
					g              Expected protocol version
					b              logged with the connect message
					name           Zone name
					clientname     Client name
					pw             Zone password
					
					if the zone is accepted, the following is returned:
					CONNECTOK:<server>:<biller>
					if we refuse the zone, we reply with the following:
					CONNECTBAD:<server>:<biller>:<message>
				*/
			
		
			String server = "POCoB v"+versionstring;
			// A missing Billing:Network setting becomes an empty name, so the reply never contains
			// "null".
			String biller = cfg.GetStr("Billing", "Network");
			if (biller == null) biller = "";

			parameters = line.split(":", 6);
			
			// The version must equal "1.3" exactly, and it is checked before the zone name or
			// password is looked at.
			if (!parameters[1].equals(protocol)) {

				net.sendRaw(port, "CONNECTBAD:" + server + ":" + biller + ":" +
					"bad protocol request" + " g=" + parameters[1] + " b=" + protocol);
				lm.Log("I", "<billerprot> ["+parameters[3]+"] bad protocol request g="+parameters[1]+" b="+protocol+" ("+parameters[2]+")");
				return;
			}

			// An unknown zone name is registered with the password it sent.
			if (pd.existZone(parameters[3]) == true) {

				// zone exists
				if (pd.authZone(parameters[3], parameters[5]) == false) {

					// wrong password
					net.sendRaw(port, "CONNECTBAD:" + server + ":" + biller + ":" +
						"incorrect password");
					lm.Log("M", "<billerprot> ["+parameters[3]+"] incorrect password from "+parameters[4]+":"+port);
					return;
				}
			}
			else
			{

				// create zone
				pd.createZone(parameters[3], parameters[5]);
				lm.Log("I", "<billerprot> ["+parameters[3]+"] new zone from "+port+" ("+parameters[4]+")");
			}

			net.sendRaw(port, "CONNECTOK:" + server + ":" + biller);
			pd.zoneOnline(parameters[4], parameters[3], port);
			
			lm.Log("I", "<billerprot> ["+parameters[3]+"] " + "connected ("+parameters[2]+")");
		}
		else if (cmd.startsWith("PING") || cmd.startsWith("NOOP")) {
			// keepalives are ignored
		}
		else {
			// default handler
			msgHandler(port, line);
		}
	}

	/**
	 * The shared fields are assigned before tcpserver and cmdman are built. Data and messages are
	 * loaded before listen(), so lines only start arriving once both are loaded.
	 */
	public billerprot(loggers lm, config cfg, data pd) {
	
		stage = STAGE_LOADING;
		billerprot.lm = lm;
		billerprot.cfg = cfg;
		billerprot.pd = pd;

		net = new tcpserver(lm, cfg, this);
		cmd = new cmdman(lm, cfg, pd, this, net);
		mesg = cmd.getMesg();
		versionstring = lm.getAppVersion();
		pd.load();
		mesg.load();
		net.listen();
	}

	/**
	 * All players are set offline before flushing, so the saved data holds no one as online. The
	 * stage becomes STOPPED before the network is closed.
	 */
	public void shutdown() {

		lm.Log("I","<billerprot> Saving persistent data");
		pd.setAllOffline();
		pd.flush();
		mesg.flush();
		stage = STAGE_STOPPED;
		net.disconnect();
	}

	public data getDataRef() {
		return pd;
	}
}
