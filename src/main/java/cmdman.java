/*
 * Handles player commands sent by a zone: cmdHandler lowercases the command, logs it, then offers
 * it in turn to the operator, squad, message and chat handlers, each of which returns true when it
 * has taken the command. Commands that none of them take are handled inline, and unknown ones are
 * reported to staff and logged as errors. All state sits in static fields set by the constructor,
 * so every instance shares them. The constructor also creates the messages store that getMesg
 * hands out, and it records the start time that buptime reads.
 */
import java.util.Date;

public class cmdman {

	static final int version = 7;
	static loggers lm;
	static data pd;
	static billerprot core;
	static tcpserver net;
	static messages mesg;
	/**
	 * Seconds since the epoch when the constructor ran; buptime subtracts it from the current
	 * seconds, so a start at 1000 and a request at 1090 reply "uptime: 90".
	 */
	static long starttime;
	
	public cmdman(loggers olm, config ocfg, data opd, billerprot ocore, tcpserver onet) {

		lm = olm;
		pd = opd;
		core = ocore;
		net = onet;
		mesg = new messages(olm, ocfg, opd, onet, new dbio());
		starttime = (new Date()).getTime() / 1000;
	}

	public messages getMesg() {
		return mesg;
	}

	/**
	 * Matches are exact and case-sensitive, but cmdHandler lowercases first, so any casing is
	 * caught; for these commands only '...' is logged in place of the argument text, which may
	 * hold passwords or private messages.
	 */
	protected boolean dontlog(String cmd) {

		if (cmd.equals("chat")) return true;
		if (cmd.equals("password")) return true;
		if (cmd.equals("passwd")) return true;
		if (cmd.equals("squadcreate")) return true;
		if (cmd.equals("squadjoin")) return true;
		if (cmd.equals("squadpassword")) return true;
		if (cmd.equals("login")) return true;
		if (cmd.equals("blogin")) return true;
		if (cmd.equals("bpassword")) return true;
		if (cmd.equals("message")) return true;
		return false;
	}

	public void cmdHandler(String port, String pid, String cmd, String line) {

		// A null or empty command is dropped with no log entry and no reply.
		if (cmd == null) return;
		if (cmd.length() < 1) return;
		
		cmd = cmd.toLowerCase();
		String who = pd.getNameByPid(port, pid);
		
		// Example: "find" with "bob" logs 'find' 'bob'; "password" with "secret" logs 'password'
		// '...'; an empty line logs only 'find'.
		String strline = "'"+cmd+"'";
		if (line.length() > 0) {
			if (dontlog(cmd) == true) {
				strline = strline +" '...'";
			} else {
				strline = strline +" '"+line+"'";
			}
		}
		// Logging happens before dispatch, so even rejected commands are recorded; after it the
		// first sub-handler returning true ends processing, and a name it claims never reaches
		// later handlers or the inline checks.
		lm.LogM("I", "cmdman", "{"+pd.getZoneByPort(port)+"} ["+who+"] command "+strline);

		// operator commands
		if (opCmdHandler(port, pid, cmd, line)) return;

		// squad commands
		if (squadCmdHandler(port, pid, cmd, line)) return;

		// message commands
		if (messageCmdHandler(port, pid, cmd, line)) return;

		// chat commands
		if (chatCmdHandler(port, pid, cmd, line)) return;

		// uptime command
		if (cmd.equals("buptime")) {

			long now = (new Date()).getTime() / 1000;
			long uptime = now - starttime;
			net.SendMessage(port, pid, "uptime: "+uptime);

		} else

		// biller version
		if (cmd.equals("bversion")) {

			String nfo = "POCoB " + lm.getAppVersion();
			nfo = nfo + " running on " + System.getProperty("os.name");
			nfo = nfo + " " + System.getProperty("os.version");
			nfo = nfo + ", machine: " + System.getProperty("os.arch");
			net.SendMessage(port, pid, nfo);

		} else

		// find a player
		if (cmd.equals("find")) {

			// An empty argument gets no reply at all.
			if (line.length() > 0) {

				String ret = pd.getZone(line);
				// null from getZone means the name is unknown; the literal "Not online." is passed
				// straight through; otherwise the reply uses the name from getName, not the typed
				// text.
				if (ret == null) {
					net.SendMessage(port, pid, "Unknown user.");

				} else if (ret.equals("Not online.")) {
					net.SendMessage(port, pid, ret);

				} else {

					String name = pd.getName(line);
					net.SendMessage(port, pid, name + " is in " + ret);
				}
			}

		} else

		// change password
		if (cmd.equals("password")) {

			// An empty argument changes nothing; a password under 8 characters only draws a
			// warning and is still stored.
			if (line.length() > 0) {

				if (line.length() < 8) net.SendMessage(port, pid, "WARNING: Weak password");
				pd.setPassword(who, line);
				net.SendMessage(port, pid, "Password successfully changed.");
			}

		} else

		// biller id of the player
		if (cmd.equals("userid")) {

			String uid = pd.getBillerID(pd.getNameByPid(port, pid));
			net.SendMessage(port, pid, "UserId:" + uid);

		} else

		// zone of the player
		if (cmd.equals("zone")) {

			String zone = pd.getZone(pd.getNameByPid(port, pid));
			net.SendMessage(port, pid, zone);

		} else {

			// Unknown commands reach the staff on the same port and the error log, using the
			// logged form so masked arguments stay masked.
			net.SendStaffMessage(port, who+" tried ?"+strline);

			// command not implemented
			lm.Log("E", "<cmdman> Unhandled command: " + strline);
		}
	}


	// operator commands
	public boolean opCmdHandler(String port, String pid, String cmd, String line) {

		// only operators
		String who = pd.getNameByPid(port, pid);
		// For non-operators this returns false, so operator command names fall through and end up
		// reported as unknown.
		if (!pd.authOperator(who)) return false;

		if (cmd.equals("ban")) {
			
			// ban command
			String toban = pd.getPidByName(port, line);
			// The name is looked up only among players on the caller's port, and the kick goes to
			// that port; an unknown name does nothing silently.
			if (toban != null) net.sendRaw(port, "PKICK:" + toban + ":" + "Bam!");

		} else if (cmd.equals("bscorereset")) {

			// reset the scores
			net.SendAllRaw("SCORERESET");
			lm.Log("I", "<cmdman> ["+who+"] Resetting scores for all zones");

		} else if (cmd.equals("bshutdown")) {

			// shutdown server
			net.SendBroadcast("Billing is going down now!");
			// Only sets the core stage after the broadcast; shutdown is not called from here.
			core.stage = core.STAGE_QUIT;

		} else if (cmd.equals("bflush")) {

			// flush to disk
			net.SendMessage(port, pid, "Saving biller data");
			lm.Log("I", "<cmdman> ["+who+"] Saving user.dat");
			pd.flush();
			mesg.flush();

		} else if (cmd.equals("broadcast")) {

			// broadcast a message
			if (line.length() > 0) {
				// An empty line is ignored; otherwise the sender's name is appended after " --".
				net.SendBroadcast(line+" --" + who);
			}
		} else
			return false;
		return true;
	}

	public boolean squadCmdHandler(String port, String pid, String cmd, String line) {

		String who = pd.getNameByPid(port, pid);
		// Owner status is looked up for every command that reaches this handler, even ones it does
		// not take.
		boolean isowner = pd.authSquadOwner(who);

		if (cmd.equals("squadkick")) {

			// kick a player from the squad
			if (isowner) {

				if (line.length() > 0) {
				
					net.SendMessage(port, pid, "If player was a member of your squad, he has been kicked.");
				}
			} else {

				// nonauthorized user command
				net.SendMessage(port, pid, "Only squad owner can kick players from squad.");
			}

		} else if (cmd.equals("squadowner")) {

			// squadowner <player> command
			if (line.length() > 0) {
				
			}

		} else if (cmd.equals("squadlist")) {

			// get a list of squad members
			if (!isowner) {

				net.SendMessage(port, pid, "Only squad owner can list members.");
			}

		} else
			return false;
		return true;
	}

	public boolean messageCmdHandler(String port, String pid, String cmd, String line) {

		if (cmd.equals("message")) {

			// this command sends a message to a users inbox. no response needed.
			// command syntax:  ?message <username>:<message>

			// split the command in <username> and <message>
			if (line.length() > 2) {
				// The colon must not be first, so the username is non-empty; the split limit of 2
				// keeps later colons in the message, so "bob:hi:there" becomes "bob" and
				// "hi:there". A line without a colon is ignored.
				if (line.indexOf(":") > 0) {
					
					String [] parameters = line.split(":", 2);
					
					// store the <message> under <username> if <username> exists
					mesg.storeMessage(port, pid, parameters[0], parameters[1]);
				}
			}

		} else if (cmd.equals("messages")) {

			mesg.checkMessages(port, pid);

		} else {
			return false;
		}

		return true;
	}

	public boolean chatCmdHandler(String port, String pid, String cmd, String line) {

		// All three names are taken, but only "chat" replies; "notifychat" and "chatnotify" end
		// here with no response.
		if (cmd.equals("chat") || cmd.equals("notifychat") || cmd.equals("chatnotify")) {

			if (cmd.equals("chat") && line.length() > 0) {

				// chat command doesn't do anything
				net.SendMessage(port, pid, "chat not implemented");

			} else if (cmd.equals("chat")) {

				// no params, show usage
				net.SendMessage(port, pid, "channel: name,name");
			}
		} else {
			return false;
		}
		return true;
	}


}
