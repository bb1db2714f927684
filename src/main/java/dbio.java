/*
 * Small file helpers for the key:value data files: opening a reader or a truncating writer,
 * reading the next usable key and value, and closing a reader. A failed open is printed and
 * returned as null, which the callers treat as nothing to read or write.
 */
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class dbio {
static final int version=1;

public BufferedReader fopenr(String fn) {
    BufferedReader r=null;
    try {
    	r=new BufferedReader(new FileReader(fn));
    } catch (FileNotFoundException e) {
    	System.err.println("E <dbio> "+e.getMessage());
    	return null;
    } catch (IOException e) {
    	e.printStackTrace();
    	return null;
    }
    return r;
}

// returns the next "key:value" line as {key, value}, skipping comments and short lines
public String[] readLine(BufferedReader br) {
	String ln=null;
	String sp[]=null;
	if (br==null) return null;
	while (true) {
		try {
			// Returns null as soon as ready() reports nothing to read, which the load loops treat
			// as the end of the file.
			if (br.ready()) {
				ln=br.readLine().trim();
			} else return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (ln.length()<3 || ln.startsWith(";")
			|| ln.startsWith("#") || ln.startsWith("//")) continue;

		// Splits at the first colon only, so NAME:Bob gives {NAME, Bob} and IP:a:b gives {IP,
		// a:b}; a line that starts with a colon, has no colon or has an empty value is skipped.
		int sep=ln.indexOf(":");
		if (sep<=0) continue;
		sp=new String[2];
		sp[0]=ln.substring(0,sep);
		sp[1]=ln.substring(sep+1);
		if (sp[1]==null || sp[1].length()<1) continue;
		break;
	}
	return sp;
}

public void close(BufferedReader r) {
	try { r.close(); } catch (IOException e) { e.printStackTrace(); }
}

public PrintWriter fopenw(String fn) {
    PrintWriter pw=null;
    try {
        // false means truncate, so each flush replaces the whole file.
        pw=new PrintWriter(new FileOutputStream(fn,false));
    } catch (Exception e) {
        e.printStackTrace();
        return null;
    }
    return pw;
}

}
