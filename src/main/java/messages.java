/*
 * Keeps offline messages between players in a static table shared by all instances, holding one
 * entry per recipient and sender pair, so a new message from the same sender replaces the old one.
 * storeMessage files a message and tells the recipient on each connection where they are online,
 * and checkMessages lists a player's messages and marks them read. A daemon timer, started in the
 * constructor, first drops expired entries and then writes the table to message.dat. loadMessages
 * reads that file back as TO, FROM, MSG, TIME and READ lines.
 */
import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class messages
{
  static final int version = 2;

  static loggers lm; // Log Manager
  static config cfg; // Config Engine
  static data pd; // Player Data
  static tcpserver net; // Network Manager
  static dbio io; // IO engine

  /**
   * Maps the lowercased recipient name joined directly to the sender name onto a Message, so keys
   * match regardless of case.
   */
  static Hashtable messageStore;
  static java.text.SimpleDateFormat messageformat;

  public messages(loggers logger, config CFG, data PD, tcpserver Net,
                  dbio IO)
  {
    lm = logger;
    cfg = CFG;
    pd = PD;
    net = Net;
    io = IO;
    messageStore = new Hashtable();
    messageformat = new java.text.SimpleDateFormat("MMM dd HH:mm", Locale.
        getDefault());

    // PersistTimer
    Timer purger = new Timer(true);
    // SyncSeconds defaults to 300, giving 300000 ms, and the first run waits the same period.
    int ms = cfg.GetInt("Persist", "SyncSeconds", 300) * 1000;
    purger.schedule(new PersistTimer(this), ms, ms);
  }

  /**
   * time and read are seconds since the epoch, and a read value of 0 means the message has not
   * been read.
   */
  class Message
  {
    static final int version = 1;
    public String to = null;
    public String from = null;
    public long time = 0;
    public long read = 0;
    public String message = null;
  }

  // PersistTimer Class
  static class PersistTimer
      extends TimerTask
  {
    messages mesg = null;

    public PersistTimer(messages Mesg)
    {
      mesg = Mesg;
    }

    public void run()
    {
      Enumeration all = messageStore.elements();
      while (all.hasMoreElements())
      {
        Message m = (Message) all.nextElement();
        if (mesg.hasExpired(m))
        {
          // Rebuilds the key the same way storeMessage and loadMessages build it.
          String c = m.to + m.from;
          messageStore.remove(c.toLowerCase());
        }
      }

      // Sync Persistant Data
      lm.LogM("D", "messages", "Saving persistent data");
      mesg.flush();
    }
  }

  // END TIMER

  protected long getTime()
  {
    java.util.Date curr = new Date();
    // All message timestamps use whole seconds, and checkMessages multiplies by 1000 to show them.
    return (curr.getTime() / 1000);
  }

  public void storeMessage(String zone, String pid, String to, String msg)
  {
    if (to == null)
    {
      return;
    }
    String from = pd.getNameByPid(zone, pid);
    String idx = to + from;
    Message m = (Message) messageStore.get(idx.toLowerCase());
    if (m == null)
    {
      m = new Message();
      // A replaced entry keeps the same object, and every field is overwritten below, including
      // read reset to 0, so a replacement counts as new again.
      messageStore.put(idx.toLowerCase(), m);
      net.SendMessage(zone, pid, "Message stored");
    } else
    {
      net.SendMessage(zone, pid, "Previous message replaced");
    }

    m.to = to;
    m.from = from;
    m.message = msg;
    m.time = getTime();
    m.read = 0;

    // Pass on the message if the user is online
    Enumeration z = pd.getPorts(to);
    // Ports and pids are walked in step and paired by position, and the loop stops when either one
    // runs out.
    Enumeration u = pd.getPids(to);
    if (z == null || u == null)
    {
      return;
    }
    while (z.hasMoreElements() && u.hasMoreElements())
    {
      zone = (String) z.nextElement();
      pid = (String) u.nextElement();
      // Counts unread messages from every sender to this recipient, not only the one just stored.
      int unread = getNewMessageCount(to);
      net.SendMessage(zone, pid, "You have " + unread +
                      " new message. Type ?messages to read");
    }
  }

  public int getNewMessageCount(String to)
  {
    int count = 0;
    Enumeration local = messageStore.elements();

    while (local.hasMoreElements())
    {
      Message m = (Message) local.nextElement();
      if (to.equalsIgnoreCase(m.to))
      {
        if (m.read == 0)
        {
          // Then it is a new message
          count++;
        }
      }
    }
    return count;
  }

  public int getMessageCount(String to)
  {
    int count = 0;
    Enumeration local = messageStore.elements();

    while (local.hasMoreElements())
    {
      Message m = (Message) local.nextElement();
      if (to.equalsIgnoreCase(m.to))
      {
        count++;
      }
    }
    return count;
  }

  public void checkMessages(String zone, String pid)
  {
    String uname = pd.getNameByPid(zone, pid);
    boolean bNoMsg = true;
    Enumeration all = messageStore.elements();
    while (all.hasMoreElements())
    {
      Message m = (Message) all.nextElement();
      if (uname.equalsIgnoreCase(m.to))
      {
        String when = messageformat.format(new Date(m.time * 1000));
        net.SendMessage(zone, pid, "[" + when + "] " +
                        m.from + ": " + m.message);
        bNoMsg = false;
        // Only the first viewing stamps read, so the ExpireRead window runs from the first time
        // the message was shown.
        if(m.read == 0) m.read = getTime();
      }
    }
    if (bNoMsg)
    {
      net.SendMessage(zone, pid, "No messages");
    }
  }

  /**
   * Reads both limits from the config on every call and converts hours to seconds. Unread messages
   * expire Expire hours after they were sent, default 168, and read ones expire ExpireRead hours
   * after first reading, default 48. For example, a message read at 1000 expires once the time
   * passes 1000 + 48 * 3600 = 173800. A value that is not a number makes parseLong throw.
   */
  public boolean hasExpired(Message m)
  {
    long curr = getTime();
    long seconds = 0;

    String expire = cfg.GetStr("Message", "Expire");
    if (expire == null || expire.length() < 1)
    {
      expire = "168";
    } //One week in hours
    seconds = Long.parseLong(expire);
    seconds *= 3600; //Convert to seconds

    expire = cfg.GetStr("Message", "ExpireRead");
    if (expire == null || expire.length() < 1)
    {
      expire = "48";
    } //48 hours
    long rseconds = Long.parseLong(expire);
    rseconds *= 3600; //Convert to seconds

    if(m.read > 0)
    {
      // Read expire is different from regular expire
      if(curr > m.read + rseconds)
        return true;
      return false;
    }

    if (curr > m.time + seconds)
    {
      return true;
    }
    return false;
  }

  public void load()
  {
    loadMessages("message.dat");
  }

  public void flush()
  {
    flushMessages("message.dat");
  }

  public void loadMessages(String file)
  {
    BufferedReader r = io.fopenr(file);
    if (r == null)
    {
      return;
    }
    String tags[] = null;
    String To = "*Unknown*";
    Message m = null;
    while (true)
    {
      // TO sets the current recipient, and FROM finds or creates the entry for that pair. MSG,
      // TIME and READ then fill in the entry from the latest FROM, and unknown keys are skipped. A
      // FROM before any TO is filed under "*Unknown*".
      tags = io.readLine(r);
      if (tags == null)
      {
        break;
      }
      String key = tags[0];
      String value = tags[1];

      if (key.equalsIgnoreCase("TO"))
      {
        To = value;
        continue;
      } else if (key.equalsIgnoreCase("FROM"))
      {
        String idx = To + value;
        m = (Message) messageStore.get(idx.toLowerCase());
        if (m == null)
        {
          m = new Message();
          messageStore.put(idx.toLowerCase(), m);
        }
        m.to = To;
        m.from = value;
        continue;
      } else if (key.equalsIgnoreCase("MSG"))
      {
        m.message = value;
        continue;
      } else if (key.equalsIgnoreCase("TIME"))
      {
        m.time = Long.parseLong(value);
        continue;
      } else if(key.equalsIgnoreCase("READ"))
      {
        m.read = Long.parseLong(value);
        continue;
      }
    }

    io.close(r);
    lm.LogM("I", "messages", "message.dat  " + messageStore.size());
  }

  public void flushMessages(String file)
  {
    PrintWriter w = io.fopenw(file);
    if (w == null)
    {
      return;
    }
    Enumeration all = messageStore.elements();
    while (all.hasMoreElements())
    {
      Message m = (Message) all.nextElement();
      w.println("TO:" + m.to);
      w.println("FROM:" + m.from);
      w.println("MSG:" + m.message);
      w.println("TIME:" + m.time);
      // READ is written only for messages that have been read, and on loading a new entry without
      // it stays at 0, which means unread.
      if(m.read > 0)
      {
        w.println("READ:" + m.read);
      }
    }
    w.close();
  }
}
