/*
 * Accepts TCP connections from zone servers and passes each line they send to
 * billerprot.mainHandler, tagged with that connection's id. listen starts three threads. Listener
 * waits 2 seconds before each blocking accept, Keepalive sends PING to every connection every
 * three minutes, and this thread reads from every connection every 200 ms. Each socket read times
 * out after 200 ms, so a quiet connection only delays the loop briefly. All state is static and
 * shared between the threads through the servers table, which maps ids to Server entries.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * tcpserver.java
 * Manages all network traffic for pocob. Handles multiple connections.
 * @version 5
 * @see loggers, billerprot
 */

public class tcpserver
    extends Thread
{
  final static int version = 5;

  static loggers lm; // Log Manager
  static config cfg;
  static billerprot core; // Protocol Handler
  static ServerSocket billersocket;
  static Listener listener;
  static Keepalive keepalive;
  static Hashtable servers;

  // Utility core
  static boolean bKeepGoing = false;

  /**
   * Finds the first connection whose id matches and writes one line to it; the line goes out at
   * once because the writer flushes automatically, and an unknown id drops the line without any
   * notice.
   */
  public void sendRaw(String source, String arg)
  {
    Server c = null;
    Enumeration all = servers.elements();
    while (all.hasMoreElements())
    {
      c = (Server) all.nextElement();
      if (source.equals(c.serverid))
      {
        c.send.println(arg);
        return;
      }
    }
  }

  public void SendAllRaw(String arg)
  {
    Server c = null;
    Enumeration all = servers.elements();
    while (all.hasMoreElements())
    {
      c = (Server) all.nextElement();
      if (c == null)
      {
        continue;
      }
      c.send.println(arg);
    }
  }

  /**
   * Produces lines of the form MSG:user:sound:text, and SendMessage passes sound "0".
   */
  public void SendSoundMessage(String source, String user, String sound,
                               String arg)
  {
    sendRaw(source, "MSG:" + user + ":" + sound + ":" + arg);
  }

  public void SendMessage(String source, String user, String arg)
  {
    SendSoundMessage(source, user, "0", arg);
  }

  public void SendStaffSoundMessage(String source, String color, String sound,
                                    String arg)
  {
    sendRaw(source, "STAFFMSG:" + color + ":" + sound + ":" + arg);
  }

  public void SendStaffSoundMessage(String source, String sound, String arg)
  {
    SendStaffSoundMessage(source, "", sound, arg);
  }

  /**
   * SendStaffMessage(source, arg) passes an empty sound, and this overload then sets color "0",
   * giving STAFFMSG:0::text.
   */
  public void SendStaffMessage(String source, String sound, String arg)
  {
    SendStaffSoundMessage(source, "0", sound, arg);
  }

  public void SendStaffMessage(String source, String arg)
  {
    SendStaffMessage(source, "", arg);
  }

  public void SendBroadcast(String color, String sound, String arg)
  {
    SendAllRaw("BROADCAST:" + color + ":" + sound + ":" + arg);
  }

  public void SendBroadcast(String sound, String arg)
  {
    SendBroadcast("", sound, arg);
  }

  /**
   * Through the overloads this becomes BROADCAST::0:text, with an empty color and sound "0", sent
   * to every connection.
   */
  public void SendBroadcast(String arg)
  {
    SendBroadcast("0", arg);
  }

  public tcpserver(loggers logging, config tcfg, billerprot tcore)
      {
    lm = logging;
    cfg = tcfg;
    core = tcore;
    servers = new Hashtable();

    try
    {
      int port = cfg.GetInt("Billing", "Port", 1850);
      // The second argument is the accept backlog, and a failure to bind ends the process with
      // status 1.
      billersocket = new ServerSocket(port, 2); // Queue length
    } catch (Exception e)
    {
      lm.Log("E", "<tcpserver> " + e.getMessage());
      e.printStackTrace();
      System.exit(1);
    }
  }

  public void listen()
  {
    listener = new Listener(this); // Listens for clients

    listener.start();
    keepalive = new Keepalive(this); // Sends keepalive pings
    keepalive.start();

    // Set before start so the run loop enters its first pass.
    bKeepGoing = true;
    start();
  }

  private void receive()
  {
    Server c = null;
    Enumeration all = servers.elements();
    while (all.hasMoreElements())
    {
      c = (Server) all.nextElement();
      receive(c);
    }
  }

  private void receive(Server where)
  {
    if (where == null)
    {
      return;
    }
    try
    {
      // Pass the incoming message to the protocol handler
      core.mainHandler(where.serverid, where.recv.readLine());
    } catch (NullPointerException e)
    {
      // If they tried to send a message, they disconnected!
      data pd = core.getDataRef();
      String server = pd.getZoneByPort(where.serverid);
      lm.Log("I", "<tcpserver> [" + server + "] disconnected");
      lm.Log("I", "<tcpserver> [" + server + "] Logging out " +
             "connected players...");
      // Players on this connection are marked offline before the entry is removed.
      pd.setAllOffline(where.serverid);
      disconnect(where);
      return;
    } // We're connected but there's no data
    catch (SocketTimeoutException e)
    {
      // No data within the 200 ms timeout is normal, and the connection is kept.
      return;
    }
    catch (SocketException e)
    {
      // Most likely disconnected lag zone server
      data pd = core.getDataRef();
      String server = pd.getZoneByPort(where.serverid);
      lm.Log("I", "<tcpserver> [" + server + "] disconnected");
      lm.Log("I", "<tcpserver> [" + server + "] Logging out " +
             "connected players...");
      pd.setAllOffline(where.serverid);
      disconnect(where);
      return;
    }
    catch (Exception e)
    {
      // Lord knows what happened!
      lm.Log("E", "<tcpserver> [" + where.serverid + "] " +
             "Receive error: " + e.getMessage());
      e.printStackTrace();
    }
  }

  public void run()
  {
    while (bKeepGoing)
    {
      try
      {
        sleep(200);
      } catch (InterruptedException e)
      {
        lm.Log("E", "<tcpserver> " + e.getMessage());
      } catch (Exception e)
      {
        lm.Log("E", "<tcpserver> " + e.getMessage());
        e.printStackTrace();
      }
      if (servers.size() > 0)
      {
        receive();
      }
    }
  }

  /**
   * Closes every connection, stops both helper threads and closes the listening socket. Closing
   * the socket makes a blocked accept throw, and the Listener loop then sees its flag cleared and
   * ends.
   */
  public void disconnect()
  {
    Server c = null;
    Enumeration all = servers.elements();
    while (all.hasMoreElements())
    {
      c = (Server) all.nextElement();
      disconnect(c);
    }
    lm.Log("I", "<tcpserver> WARNING: Disconnected from all servers");

    // Halt Threads
    listener.halt();
    keepalive.halt();

    // Finished
    try
    {
      billersocket.close();
    } catch (Exception e)
    {
      lm.Log("E", "<tcpserver> " + e.getMessage());
      e.printStackTrace();
      return;
    }
  }

  public void disconnect(String where)
  {
    Server c = null;
    Enumeration all = servers.elements();
    while (all.hasMoreElements())
    {
      c = (Server) all.nextElement();
      if (where.equals(c.serverid))
      {
        disconnect(c);
      }
    }
  }

  public void disconnect(Server where)
  {
    if (where == null)
    {
      return;
    }
    // The entry is removed first, so it leaves the table even if closing the streams throws.
    servers.remove(where.serverid);
    try
    {
      where.send.close();
      where.recv.close();
      where.socket.close();
    } catch (NullPointerException e)
    {
      lm.Log("E", "<tcpserver> " + e.getMessage());
      e.printStackTrace();
      return;
    } catch (Exception e)
    {
      lm.Log("E", "<tcpserver> " + e.getMessage());
      e.printStackTrace();
      return;
    }
  }

  //************************ CLIENT LISTENER CLASS ************************
  static class Listener
      extends Thread
  {
    protected boolean bKeepListening;
    private tcpserver outer;

    public Listener(tcpserver param)
    {
      outer = param;
      bKeepListening = true;
    }

    public void run()
    {
      Server temp = null;
      Socket clientSocket = null;
      lm.Log("I",
             "<tcpserver> Listening on port " +
             billersocket.getLocalPort());
      while (bKeepListening)
      {
        try
        {
          sleep(2000);
        } catch (InterruptedException e)
        {
          lm.Log("E", "<tcpserver> " + e.getMessage());
        } catch (Exception e)
        {
          lm.Log("E", "<tcpserver> " + e.getMessage());
          e.printStackTrace();
        }

        try
        {
          temp = null;
          clientSocket = billersocket.accept();
          clientSocket.setKeepAlive(true);
          // The 200 ms read timeout that receive depends on for its SocketTimeoutException path.
          clientSocket.setSoTimeout(200);
          temp = outer.new Server(clientSocket);

          lm.Log("I",
                 "<tcpserver> new connection from " +
                 temp.serverid);

          temp.send = new PrintWriter(clientSocket.getOutputStream(), true);
          temp.recv = new BufferedReader(new InputStreamReader(clientSocket.
              getInputStream()));

          // The entry is registered only after both streams exist, so the receive loop never sees
          // one that is half set up.
          servers.put(temp.serverid, temp);
        } catch (IOException e)
        {
          lm.Log("D",
                 "<tcpserver> listen: " + e.getMessage());
          // temp is null if accept itself failed, and disconnect(null) returns at once.
          outer.disconnect(temp);
          continue;
        } catch (Exception e)
        {
          lm.Log("E",
                 "<tcpserver> listen: " + e.getMessage());
          e.printStackTrace();
          outer.disconnect(temp);
        }
      }
    }

    public void halt()
    {
      bKeepListening = false;
      // The interrupt cuts short the 2 second sleep so the loop can check its flag.
      interrupt();
    }
  }

  //************************ KEEPALIVE CLASS ************************
  static class Keepalive
      extends Thread
  {
    protected boolean bKeepAlive;
    private tcpserver outer;

    public Keepalive(tcpserver param)
    {
      outer = param;
      bKeepAlive = true;
    }

    public void run()
    {
      while (bKeepAlive)
      {
        try
        {
          // An interrupted sleep still sends one more PING before the loop checks the flag.
          sleep(180000); // 3 minutes
        } catch (InterruptedException e)
        {}

        // Send out keepalive pings
        outer.SendAllRaw("PING");
      }
    }

    public void halt()
    {
      bKeepAlive = false;
      interrupt();
    }
  }

  //************************ SERVER CLASS ************************
  class Server
  {
    final static int version = 1;
    Socket socket;
    PrintWriter send;
    BufferedReader recv;
    String serverid;

    public Server(Socket in)
    {
      socket = in;
      // The host address and the remote port joined by a colon. It is both the key in servers and
      // the source id that the send methods match.
      serverid = in.getInetAddress().getHostAddress() + ":" + in.getPort();
    }
  }
}
