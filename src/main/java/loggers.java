/*
 * Writes log messages to standard error and to a log file opened for appending, filtering each
 * message by its level letter against configured level strings. Console and file output are
 * filtered separately, and a module can have its own level string. The class also runs as a thread
 * that flushes the file every SyncSeconds.
 */
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class loggers extends java.lang.Thread {
	static final int version=5;
	/**
	 * Returned by getAppVersion until setAppVersion replaces it.
	 */
	static String versionstring="xxx";
	static config cfg=null;
	static PrintWriter logfile = null;
	static int syncseconds=240;
	static String fileLevel, consoleLevel;
	static boolean bOpen=false, bKeepGoing=false;

public loggers(config cfg) {
	loggers.cfg=cfg;
	String lf=cfg.GetStr("Log","LogFile");
	if (lf==null) lf="pocob-log.txt";
	syncseconds=cfg.GetInt("Persist","SyncSeconds",300);
	fileLevel=cfg.GetStr("log_file","all");
	// A level string is matched with indexOf, so "IEW" passes I, E and W messages but not D; the
	// fallback "x" passes only level x.
	if (fileLevel==null) fileLevel="x";
	consoleLevel=cfg.GetStr("log_console","all");
	if (consoleLevel==null) consoleLevel="x";
	try { 
		// If opening fails, bOpen stays false, the flush thread is never started, and only console
		// output remains.
		logfile = new PrintWriter(new FileOutputStream(lf,true));
		bOpen=true;
		bKeepGoing=true;
		this.start();
	} catch (Exception e) {
		e.printStackTrace();
	}
	String curdate = new Date().toString();
	Log("I","<loggers> Log file open: "+curdate);	
}

public void Log(String level, String message) {
	if (consoleLevel.indexOf(level)>=0)
		System.err.println(level+" "+message);
	if (!bOpen) return;
	if (fileLevel.indexOf(level)>=0)
		logfile.println(level+" "+message);
}

// per-module levels from the config override the global ones
public void LogM(String level, String module, String message) {
	String realmessage="<"+module+"> "+message;
	// An entry named after the module in the log_console section, such as key data, replaces the
	// global console level for that module; otherwise the global level applies.
	String conmodlevel=cfg.GetStr("log_console",module);
	if (conmodlevel==null && consoleLevel.indexOf(level)>=0)
		System.err.println(level+" "+realmessage);
	else if (conmodlevel!=null && conmodlevel.indexOf(level)>=0)
		System.err.println(level+" "+realmessage);
	if (!bOpen) return;
	String filemodlevel=cfg.GetStr("log_file",module);
	if (filemodlevel==null && fileLevel.indexOf(level)>=0)
		logfile.println(level+" "+realmessage);
	else if (filemodlevel!=null && filemodlevel.indexOf(level)>=0)
		logfile.println(level+" "+realmessage);	
}

public void run() {
	while (bKeepGoing) {
		try {
			// An interrupt from close cuts the sleep short; the loop then ends because close has
			// cleared bKeepGoing.
			sleep(syncseconds*1000);
		} catch (InterruptedException f) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (bOpen) {
			LogM("D","loggers","Syncing to disk");
			logfile.flush();
		}
	}
}

public void close() {
	if (!bOpen) return;
	logfile.close();
	bOpen=false;
	bKeepGoing=false;
	// Wakes run from its sleep so the thread exits without waiting out a full period.
	this.interrupt();
}

public void setAppVersion(String v) {
	versionstring=v;
}

public String getAppVersion() {
	return versionstring;
}

}
