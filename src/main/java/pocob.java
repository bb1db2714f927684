/*
 * Starts the billing server: it reads pocob.conf, then builds the logger, the player data and the
 * billerprot handler. It then checks once a second until the handler reaches STAGE_QUIT, shuts the
 * handler down, closes the log and exits.
 */
import java.io.IOException;

public class pocob
{
  final static int major = 0;
  final static int minor = 4;
  final static int stage = 0;

  public static void main(String argv[])
  throws IOException
  {
    System.out.println("*** Hit enter to save and quit");
    System.err.println("I <pocob> Loading v" + major + "." + minor + "." +
                       stage);

    config cfg = new config();
    cfg.readConfig("pocob.conf");

    // Initialize appliaction
    loggers lm = new loggers(cfg);
    lm.setAppVersion(major + "." + minor + "." + stage);
    data pd = new data(lm, cfg);
    billerprot bp = new billerprot(lm, cfg, pd);

    // Wait until shutdown time (stage 3)
    while (bp.stage != bp.STAGE_QUIT)
    {
      try
      {
        Thread.sleep(1000);
        // If enter is pressed
        if (System.in.available() > 0)
        {
          bp.stage = bp.STAGE_QUIT;
        }
      } catch (InterruptedException e)
      {
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    bp.shutdown();

    // Ultimately write system halt
    lm.Log("I", "<pocob> Closing log file...");
    lm.close();
    System.exit(0);
  }
}
