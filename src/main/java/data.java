/*
 * Keeps the server's account state in memory: registered players, zones and operators, each held
 * in a static Hashtable keyed by the lowercased name, so lookups ignore case while the stored
 * objects keep the original spelling. Login and logout calls record which port each of a player's
 * sessions is on and under which pid. Session time is added to a usage counter once the last
 * session ends. load reads the three key:value files through dbio, users first, and flush rewrites
 * them. A Timer created by the constructor calls flush every SyncSeconds.
 */
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.CRC32;

public class data {
static final int version=7;
static loggers lm=null;
static dbio io=null;
static Hashtable users=null;
static Hashtable online=null;
static Hashtable zones=null;
static Hashtable operators=null;
static Hashtable squads=null;
/**
 * Next biller id to hand out; createPlayer uses it and then increments it, and loadUsers resets it
 * to one past the largest id it read.
 */
static int lastid=0;
static SimpleDateFormat usageformat;

public data(loggers lm, config cfg) {
	this.lm=lm;
	io=new dbio();
	users=new Hashtable();
	online=new Hashtable();
	zones=new Hashtable();
	operators=new Hashtable();
	squads=new Hashtable();
	lastid=0;
	usageformat=new SimpleDateFormat("d-M-yyyy HH:mm:ss", Locale.getDefault());
	// periodically write all data files back to disk
	Timer t=new Timer(true);	
	// SyncSeconds defaults to 300, which gives a 300000 ms period; the first flush comes one full
	// period after construction, not at once.
	int ms=cfg.GetInt("Persist","SyncSeconds",300)*1000;
	// Timer(true) runs its thread as a daemon, so it does not keep the JVM alive on its own.
	t.schedule(new PersistTimer(this),ms,ms);
}

// passwords are stored as the decimal CRC32 of their bytes
protected String PassToHash(String pw) {
	CRC32 h=new CRC32();
	h.reset();
	// getBytes uses the platform default charset, so a password with non-ASCII characters can hash
	// differently under another default; the result is an unsigned 32-bit value written in decimal
	// without padding.
	h.update(pw.getBytes());
	long sum=h.getValue();
	return ""+sum;
}

protected long getTime() {
	// Seconds since the epoch; every stored time (firstused, start, usage) uses this unit.
	return new Date().getTime()/1000;
}

public boolean existPlayer(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return false;
	return true;
}

public boolean authPlayer(String name, String pw) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return false;
	// Compares hashes, so the stored password must already be in PassToHash form; loadUsers copies
	// PASSWORD values exactly as read.
	return p.password.equals(PassToHash(pw));
}

public boolean authOperator(String name) {
	Player p=(Player)operators.get(name.toLowerCase());
	if (p==null) return false;
	else return true;
}

public boolean authSquadOwner(String name) {
	Player p=(Player)squads.get(name.toLowerCase());
	if (p==null) return false;
	else return true;
}

public void createPlayer(String name, String pw) {
	Player p=new Player();
	p.name=name;
	p.password=PassToHash(pw);
	p.firstused=getTime();
	p.usage=0;
	// Ids are issued in creation order as decimal strings; for example, with lastid 3 the new
	// player gets "3" and lastid becomes 4.
	p.billerid=""+lastid;
	lastid++;
	// An existing entry under the same lowercased name is replaced by this fresh Player.
	users.put(name.toLowerCase(),p);
}

public void setOnline(String name, String pid, String zone) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) {
		lm.LogM("E","data","["+name+"] cannot set online status");
		return;
	}
	String warn="";
	// The pid table maps the given port string to the session's pid; a second login on the same
	// port overwrites the earlier pid.
	p.pid.put(zone,pid);
	// online.put returns the previous mapping, so start is stamped only when the player had no
	// live session; later logins on other ports keep the first start, and usage then covers the
	// whole span.
	if (online.put(name.toLowerCase(),p)==null) {
		p.start=getTime();
	} else {
		warn=" more than once";
	}
	lm.LogM("I","data","{"+getZoneByPort(zone)+"} ["+name+"] logged in"+warn);
}

public void setOffline(String name, String zone) {
	Player p=(Player)online.get(name.toLowerCase());
	if (p==null) {
		lm.LogM("E","data","["+name+"] cannot set offline status");
		return;
	}
	String warn="";
	p.pid.remove(zone);
	// Usage is credited only when the last port entry is gone; for example, start 1000 and a final
	// logout at 1600 add 600 seconds, however many ports were used in between.
	if (p.pid.size()==0) {
		online.remove(p.name.toLowerCase());
		long now=getTime();
		p.usage+=(now-p.start);
		warn=" completely";
	}
	lm.LogM("I","data","{"+getZoneByPort(zone)+"} ["+name+"] logged out"+warn);
}

/**
 * Ends every session on the given port by calling setOffline for each matching player, which also
 * credits usage to any player left with no other port.
 */
public void setAllOffline(String zone) {
	Enumeration e=online.elements();
	String port=null;
	while (e.hasMoreElements()) {
		Player p=(Player)e.nextElement();
		Enumeration j=p.pid.keys();
		while (j.hasMoreElements()) {
			port=(String)j.nextElement();
			if (port.equals(zone)) {
				setOffline(p.name,port);
			}
		}
	}
}
/**
 * Same as the port-specific version, but for every port, so all players leave online and get their
 * usage credited.
 */
public void setAllOffline() {
	Enumeration e=online.elements();
	String port=null;
	while (e.hasMoreElements()) {
		Player p=(Player)e.nextElement();
		Enumeration j=p.pid.keys();
		while (j.hasMoreElements()) {
			port=(String)j.nextElement();
			setOffline(p.name,port);
		}
	}
}

public void setBanner(String name, String banner) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return;
	p.banner=banner;
}

public String getBanner(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	return p.banner;
}

public void setPassword(String name, String pw) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return;
	p.password=PassToHash(pw);
}


public boolean existZone(String name) {
	Zone z=(Zone)zones.get(name.toLowerCase());
	if (z==null) return false;
	return true;
}

public boolean authZone(String name, String pw) {
	Zone z=(Zone)zones.get(name.toLowerCase());
	if (z==null) return false;
		return z.password.equals(PassToHash(pw));
}

public void createZone(String name, String pw) {
	Zone z=new Zone();
	z.name=name;
	z.password=PassToHash(pw);
	zones.put(name.toLowerCase(),z);
}

public void zoneOnline(String network, String name, String port) {
	Zone z=(Zone)zones.get(name.toLowerCase());
	if (z==null) return;
	z.network=network;
	z.port=port;
}

public void zoneOffline(String name, String port) {
	Zone z=(Zone)zones.get(name.toLowerCase());
	if (z==null) return;
	z.network=null;
	z.port=null;
}

/**
 * Returns null both for a player who is not online and for one who is online but not on that port.
 */
public String getPidByName(String zone, String name) {
	Player p=(Player)online.get(name.toLowerCase());
	if (p==null) return null;
	return (String)p.pid.get(zone);
}

/**
 * Scans every online player's port table; returns the display name of the first match, or the
 * marker string rather than null when nothing matches.
 */
public String getNameByPid(String zone, String pid) {
	Player p=null;
	String port=null,mbr=null;
	Enumeration e=online.elements();
	while (e.hasMoreElements()) {
		p=(Player)e.nextElement();
		Enumeration i=p.pid.keys();
		while (i.hasMoreElements()) {
			port=(String)i.nextElement();
			if (port.equals(zone)) {
				// A Hashtable holds no null values, so mbr is never null here.
				mbr=(String)p.pid.get(port);
				if (mbr.equals(pid)) return p.name;
			}
		}
	}
	return "*Unknown*";
}

public String getName(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return "";
	return p.name;
}

public String getSquad(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return "";
	return p.squad;
}

public String getBillerID(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	return p.billerid;
}

public String getUsage(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	return ""+p.usage;
}

public String getFirstUsed(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return "";
	// firstused is in seconds, so it is scaled to milliseconds for Date and formatted as
	// day-month-year with 24-hour time.
	return usageformat.format(new Date(p.firstused*1000));
}

/**
 * Only zones currently online can match, since an offline zone has a null port and equals(null) is
 * false; a non-empty network is put in front of the name with a space.
 */
public String getZoneByPort(String port) {
	Zone z=null;
	Enumeration e=zones.elements();
	while (e.hasMoreElements()) {
		z=(Zone)e.nextElement();
		if (port.equals(z.port)) {
			if (z.network.length()>0)
				return z.network+" "+z.name;
			else return z.name;
		}
	}
	return null;
}

/**
 * Three outcomes: null for an unknown player, the text "Not online." for a known player with no
 * session, otherwise the zone for one of the player's ports.
 */
public String getZone(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	p=(Player)online.get(name.toLowerCase());
	if (p==null) return "Not online.";
	String port=null;
	Enumeration e=p.pid.keys();
	while (e.hasMoreElements()) port=(String)e.nextElement();
	return getZoneByPort(port);
}

/**
 * Live enumeration over the player's port table, as getPids is over its pids; null for an unknown
 * name, empty for a known player with no session.
 */
public Enumeration getPorts(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	return p.pid.keys();
}

public Enumeration getPids(String name) {
	Player p=(Player)users.get(name.toLowerCase());
	if (p==null) return null;
	return p.pid.elements();
}

/**
 * Users must load before operators, because loadOperators accepts only names already present in
 * users.
 */
public void load() {
    loadUsers("user.dat");
    loadZones("zone.dat");
    loadOperators("operator.dat");
}

public void flush() {
    flushUsers("user.dat");
    flushZones("zone.dat");
    flushOperators("operator.dat");
}

/**
 * Each NAME line selects or creates the player that the following lines fill in, up to the next
 * NAME; unknown keys are ignored.
 */
public void loadUsers(String fn) {
	BufferedReader br=io.fopenr(fn);
	if (br==null) return;
	String[] ln=null;
	Player p=null;
	// Starting at -1 makes an empty file give lastid 0 after the final increment; a missing file
	// returns earlier and leaves lastid unchanged.
	lastid=-1;
	int count=0;
	while (true) {
		ln=io.readLine(br);
		if (ln==null) break;
		String k=ln[0];
		String v=ln[1];
		if (k.equalsIgnoreCase("NAME")) {
			p=(Player)users.get(v.toLowerCase());
			if (p==null) {
				p=new Player();
				users.put(v.toLowerCase(),p);
				count++;
			}
			p.name=v;
		} else if (k.equalsIgnoreCase("SQUAD")) {
		    p.squad=v;
		} else if (k.equalsIgnoreCase("PASSWORD")) {
			p.password=v;
		} else if (k.equalsIgnoreCase("IP")) {
			// Repeated IP, MACID and CONTID lines are stored under the keys "0", "1" and so on in
			// read order, with the table size as the next index.
			p.ip.put(""+p.ip.size(),v);
		} else if (k.equalsIgnoreCase("MACID")) {
			p.macid.put(""+p.macid.size(),v);
		} else if (k.equalsIgnoreCase("CONTID")) {
			p.contid.put(""+p.contid.size(),v);
		} else if (k.equalsIgnoreCase("BANNER")) {
			p.banner=v;
		} else if (k.equalsIgnoreCase("FIRSTUSED")) {
			p.firstused=Long.parseLong(v);
		} else if (k.equalsIgnoreCase("USAGE")) {
			p.usage=Long.parseLong(v);
		} else if (k.equalsIgnoreCase("BILLERID")) {
			// Tracks the largest id; for example, ids 0, 1 and 2 leave lastid at 3 after the loop.
			int tmpid=Integer.parseInt(v);
			if (tmpid>lastid) lastid=tmpid;
			p.billerid=v;
		}
	}
	io.close(br);
	lastid=lastid+1;
	lm.LogM("I","data","user.dat ....... "+users.size()+" ("+lastid+")");
	// When ids were issued densely from 0, the number of users equals lastid; a gap or a duplicate
	// id makes them differ, and only a warning is logged.
	if (users.size()!=lastid)
	    lm.LogM("W","data","users.dat may be corrupt");
}

/**
 * Rewrites the file from scratch in the format loadUsers reads, one NAME-led block per player in
 * Hashtable order; empty SQUAD and BANNER lines are left out, which matches readLine dropping
 * empty values.
 */
public void flushUsers(String fn) {
    PrintWriter pw=io.fopenw(fn);
    if (pw==null) return;
    Player p=null;
    Enumeration e=users.elements();
    while (e.hasMoreElements()) {
        p=(Player)e.nextElement();
	   	pw.println("NAME:"+p.name);
        if (p.squad!=null && p.squad.length()>0)
            pw.println("SQUAD:"+p.squad);
    	pw.println("PASSWORD:"+p.password);
		writeTable(pw,p.ip,"IP:");
		writeTable(pw,p.macid,"MACID:");
		writeTable(pw,p.contid,"CONTID:");
		if (p.banner!=null && p.banner.length()>0)
			pw.println("BANNER:"+p.banner);
		pw.println("FIRSTUSED:"+p.firstused);
		pw.println("USAGE:"+p.usage);
		pw.println("BILLERID:"+p.billerid);
    }
    pw.close();
}

public void loadZones(String fn) {
	BufferedReader br=io.fopenr(fn);
	if (br==null) return;
	String[] ln=null;
	Zone z=null;
	while (true) {
		ln=io.readLine(br);
		if (ln==null) break;
		String k=ln[0];
		String v=ln[1];
		if (k.equalsIgnoreCase("NAME")) {
			// A repeated NAME reuses the first zone, so a later PASSWORD line overwrites that
			// zone's password.
			z=(Zone)zones.get(v.toLowerCase());
			if (z==null) {
				z=new Zone();
				z.name=v;
				zones.put(v.toLowerCase(),z);
			}
		} else if (k.equalsIgnoreCase("PASSWORD")) {
			z.password=v;
		}
	}
	io.close(br);
	lm.LogM("I","data","zone.dat ....... "+zones.size());
}

public void flushZones(String fn) {
    PrintWriter pw=io.fopenw(fn);
    if (pw==null) return;
    Zone z=null;
    Enumeration e=zones.elements();
    while (e.hasMoreElements()) {
        z=(Zone)e.nextElement();
        pw.println("NAME:"+z.name);
        pw.println("PASSWORD:"+z.password);
    }
    pw.close();
}

/**
 * Operator entries are the same Player objects as in users, so a change made through either table
 * shows in both; names with no user record are dropped without a message.
 */
public void loadOperators(String fn) {
	BufferedReader br=io.fopenr(fn);
	if (br==null) return;
	String[] ln=null;
	while (true) {
		ln=io.readLine(br);
		if (ln==null) break;
		String k=ln[0];
		String v=ln[1];
		if (k.equalsIgnoreCase("NAME")) {
			Player p=(Player)operators.get(v.toLowerCase());
			if (p==null) {
				p=(Player)users.get(v.toLowerCase());
				if (p!=null) {
					operators.put(v.toLowerCase(),p);
				}
			}
		}
	}
	io.close(br);
	lm.LogM("I","data","operator.dat ... "+operators.size());
}

public void flushOperators(String fn) {
	PrintWriter pw=io.fopenw(fn);
    if (pw==null) return;
    Player p=null;
    Enumeration e=operators.elements();
    while (e.hasMoreElements()) {
        p=(Player)e.nextElement();
        // Writes the stored display spelling, which reload lowercases for the lookup.
        pw.println("NAME:"+p.name);
    }
    pw.close();
}

/**
 * One registered account plus its live session data: pid maps port to pid for each current
 * session, start is the epoch second of the first concurrent login, and usage is the total of
 * seconds credited at full logouts.
 */
class Player {
	static final int version=1;
	public String name=null;
	public String squad="";
	public String password=null;
	public Hashtable ip=new Hashtable();
	public Hashtable macid=new Hashtable();
	public Hashtable contid=new Hashtable();
	public String banner="";
	public long firstused=0L;
	public long usage=0L;
	public String billerid="";
	public Hashtable pid=new Hashtable();
	public Hashtable channels=new Hashtable();
	public long start=0L;
}

/**
 * network and port are set by zoneOnline and cleared by zoneOffline, so a null port marks a zone
 * that is not currently online.
 */
class Zone {
	static final int version=1;
	public String name=null;
	public String password=null;
	public String network=null, port=null;
}

/**
 * Writes each value on its own line after the key prefix; the index keys are not written, so
 * loadUsers numbers the values again from 0.
 */
private void writeTable(PrintWriter pw, Hashtable h, String key) {
	String v=null;
	Enumeration e=h.elements();
	while (e.hasMoreElements()) {
		v=(String)e.nextElement();
		pw.println(key+v);
	}
}

/**
 * Runs on the Timer's thread and writes all three files each period, alongside any calls made on
 * other threads.
 */
static class PersistTimer extends TimerTask {
	data persistData;
	public PersistTimer(data d) {
		persistData=d;
	}
	public void run() {
		persistData.flush();
	}
}

}
