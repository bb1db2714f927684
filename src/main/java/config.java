/*
 * Loads settings from a text file into a static table keyed "section:key" and reads them back as
 * strings or ints. A line can be "section:key=value", or a "[section]" header that applies to the
 * key=value lines below it. The table is static, so every instance shares it, and each constructor
 * call replaces it with an empty one.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class config {

	static final int version = 5;
	static Hashtable settings;

	public config () {
		settings = new Hashtable(2);
	}
	public void readConfig(String filename) {
		
		FileReader file;
		try {
			file = new FileReader(filename);
		}
		catch (IOException e) {
			System.out.println("E <config> "+e.getMessage());
			// If the file cannot be opened, the error is printed and the settings stay as they
			// were.
			return;
		}
		BufferedReader buffer = new BufferedReader(file);
		String currSection = null;
		String cline = "";
		while(true) {
			try
			{
				// Reading ends when the reader reports no input ready, or on an I/O error.
				if (buffer.ready() == true)
				{
					cline = buffer.readLine().trim();
				}
				else
				{
					return;
				}
			}
			catch (IOException e)
			{
				System.out.println(e.getMessage());
				return;
			}
			// Lines shorter than 3 characters after trimming, or starting with ;, # or //, are
			// skipped.
			if (cline.length() < 3) continue;
			if (cline.startsWith(";") == true) continue;
			if (cline.startsWith("#") == true) continue;
			if (cline.startsWith("//") == true) continue;
			
			int assign = cline.indexOf("=");
			int spacer = cline.indexOf(":");
			// The colon form needs a colon after the first character and '=' at least two places
			// past it; "Billing:Network=x" gives "Billing:Network", while "Billing:=x" goes to the
			// ini branch instead.
			if (spacer > 0 && assign > (spacer+1)) {

				// section:key=value form
				String spos = cline.substring(0, spacer).trim();
				String key = cline.substring(spacer + 1, assign).trim();
				String value = cline.substring(assign+1, cline.length()).trim();

				String whole = spos +":"+ key;
				if (settings.get(whole) != null) settings.remove(value);
				settings.put(whole, value);
			}
			else
			{
				// default ini style
				int j1 = cline.indexOf("[");
				int j2 = cline.indexOf("]");
				// "[Billing]" sets the current section to "Billing"; brackets with nothing between
				// them are not taken as a header.
				if (j2 > (j1+1))
				{
					currSection = cline.substring(j1+1, j2).trim();
					continue;
				}

				// Pairs that come before any valid header are dropped.
				if (currSection == null) continue;
				if (currSection.length() < 1) continue;

				// A missing '=' or one at position 0 (empty key) skips the line.
				if (assign < 1) continue;
				String key = cline.substring(0, assign).trim();
				String value = cline.substring(assign+1, cline.length()).trim();
				String whole = currSection+":"+key;

				// config is held in a hash table for immediate use
				// if an option is redefined, override old data
				if (settings.get(whole) != null) settings.remove(value);
				settings.put(whole, value);
			}
		}
	}

	public String GetStr (String section, String key) {

		String whole = section+":"+key;
		// Returns null when the key was never defined.
		return (String)settings.get(whole);
	}

	public int GetInt(String section, String key, int def) {

		String ret = GetStr(section, key);
		if (ret == null) return def;
		// The default applies only to absent keys; a value that is not a number makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(ret);
	}
}
