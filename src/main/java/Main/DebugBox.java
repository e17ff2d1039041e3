package Main;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import morange.smartui.SmartCanvas;

import unnamed.BaseScreen;
import unnamed.Colors;
import unnamed.DeviceInfo;
import unnamed.MenuCommand;
import unnamed.Preferences;
import unnamed.PasswordHasher;
import unnamed.Resources;
import unnamed.ResultListener;
import unnamed.IoUtil;
import unnamed.TextEntryBox;

public class DebugBox extends BaseScreen implements Runnable, ResultListener
{
	/**
	 * Cap on kept log entries, 5000 in debug builds and 100 otherwise. It is static, so enlarging
	 * it affects every instance.
	 */
	private static int maxEntries = MORANGE.midlet.DEBUG ? 5000 : 100;
	
	private Command gcCommand;
	private Command infoCommand;
	private Command enlargeCommand;
	private Command clearCommand;
	private Command clearStoresCommand;
	private Command exitCommand;
	
	private static Timer timer;
	private static StringBuffer textBuffer;
	private static char[] charBuffer;
	private static int charCount;
	
	public BaseScreen screen = new BaseScreen ()
	{
			public final void refresh ()
			{
								super.redraw();
			}
	};
	
	public DebugBox ()
	{
		super ("Debug", null, true);
		
		textBuffer = new StringBuffer();
		charBuffer = new char [100];
                textBuffer.ensureCapacity(charBuffer.length);
		
		gcCommand = new MenuCommand ("G", Command.SCREEN, 0);
		infoCommand = new MenuCommand ("I", Command.SCREEN, 1);
		enlargeCommand = new MenuCommand ("++", Command.SCREEN, 2);
		clearCommand = new MenuCommand ("C", Command.SCREEN, 3);
		clearStoresCommand = new MenuCommand ("CS", Command.SCREEN, 5);
		exitCommand = new MenuCommand ("EX", Command.SCREEN, 6);

                // Each construction replaces the shared static buffers and starts another Timer.
                timer = new Timer();
                // Updates the memory and in/out counters shown in the header
                TimerTask task = new TimerTask()
                {
                          public final void run()
                          {
                                // The timer keeps firing, but text is only rebuilt and repainted
                                // while this screen is active.
                                if (isActive())
                                {
                                      // Reuses one buffer every tick; its capacity was pre-sized
                                      // in the constructor.
                                      textBuffer.delete(0, textBuffer.length());
                                      textBuffer.append("[").append(MORANGE.midlet.freeMemory).append("/");
                                      textBuffer.append("i").append(MORANGE.midlet.communicator.getBytesIn()).append("/");
                                      textBuffer.append("o").append(MORANGE.midlet.communicator.getBytesOut()).append("]");

                                      // Clamping to the 100-char buffer truncates a longer header
                                      // instead of letting getChars throw
                                      // IndexOutOfBoundsException.
                                      charCount = Math.min(charBuffer.length, textBuffer.length());
                                      textBuffer.getChars(0, charCount, charBuffer, 0);

                                      requestRepaint();
                                }
                          }
                };

                // Runs once immediately, then every 500 ms on the Timer thread.
                timer.schedule(task, 0, 500);
	}
	
	
	/**
	 * Deletes every record store on its own thread, started by the CS command. A failure on one
	 * store, such as one still open, is logged and the rest are still tried.
	 */
	public void run()
	{
			// MIDP returns null, not an empty array, when no record stores exist.
			String[] stores = RecordStore.listRecordStores();
			if (stores != null)
			{
					for (int a = 0; a < stores.length; ++a)
					{
              try
							{
									RecordStore.deleteRecordStore (stores[a]);
							}
							catch (Exception exception)
							{
									MORANGE.log("DB.r: " + exception);
							}
					}
			}
	}
	
	private boolean unlocked = false;
	
	public final void show ()
	{
			if (unlocked)
			{
					super.show();
			}
			else
			{
          // While locked, a text entry box opens instead, with this as its result listener.
          new TextEntryBox ("", null, 0x1f4).setResultReceiver (this);
			}
	}
	
	// Hash of the unlock password
        private static final byte [] expectedHash =
        {
                0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0
        };

        /**
         * Only a matching hash unlocks; any other input leaves the box locked and shows nothing.
         */
        public final void onSubmitText (String value, Object object)
        {
                PasswordHasher passwordHasher = new PasswordHasher();
                byte [] hash = passwordHasher.digest(value);

                if (IoUtil.arraysEqual (expectedHash, hash))
                {
                        unlocked = true;
                        super.show();

                        // Back navigation from here goes to the inner screen.
                        super.backScreen = screen;

                        // The flag is cleared before saving, so the preference is written at most
                        // once per run.
                        if (MORANGE.midlet.BB_FORCE_DEFAULT_APN)
                        {
                                MORANGE.midlet.BB_FORCE_DEFAULT_APN = false;

                                Preferences.set("BDFA", "1");
                        }
                }
        }

        /**
         * True only when the manager's command listener is the midlet's out object.
         */
        public static boolean isOutputActive()
        {
		if (SmartCanvas.manager.shownCanvas == MORANGE.midlet.out)
		{
			return true;
		}
		else
		{
			return false;
		}
        }
	
	private static String statusText = "";
	private static int lastStatusCode = Integer.MIN_VALUE;
	
	private static String coordText = "";
	private static int lastCoordX = Integer.MIN_VALUE;
	private static int lastCoordY = Integer.MIN_VALUE;
	
	public final void paint (Graphics g)
	{
		super.paint(g);
                g.setFont(Resources.font);
                g.setColor (0xffffff);
                g.fillRect (0, 0, width, headerHeight);
                g.setColor (Colors.foreground);
		
		g.drawChars(charBuffer, 0, charCount, 0x20, 0, 0);
		
		g.setColor (0xff0000);
		
		// && binds tighter than ||, so an empty text always rebuilds; otherwise only a set code
		// (above MIN_VALUE) that differs from the last shown one does. A changed message with the
		// same code is not picked up.
		if ("".equals (statusText) || (SmartCanvas.manager.statusCode > Integer.MIN_VALUE) && (lastStatusCode != SmartCanvas.manager.statusCode))
		{
			statusText = SmartCanvas.manager.statusCode + " " + SmartCanvas.manager.statusMessage + " " + SmartCanvas.manager.statusDetail;
			lastStatusCode = SmartCanvas.manager.statusCode;
		}
		
		// -1 marks an unset coordinate; the text rebuilds when it is empty or either set
		// coordinate differs from the last one shown.
		if ("".equals (coordText) || (SmartCanvas.manager.coordX != -1) && (lastCoordX != SmartCanvas.manager.coordX) || (SmartCanvas.manager.coordY != -1) && (lastCoordY != SmartCanvas.manager.coordY))
		{
			coordText = SmartCanvas.manager.coordX + " " + SmartCanvas.manager.coordY;
			lastCoordX = SmartCanvas.manager.coordX;
			lastCoordY = SmartCanvas.manager.coordY;
		}
		
		// Subtracting the string width right-aligns the text; anchor 0 is treated as TOP|LEFT.
		g.drawString(statusText, width - Resources.font.stringWidth (statusText),
				Resources.lineHeight, 0);
		g.drawString(coordText, width - Resources.font.stringWidth (coordText),
				Resources.lineHeight + Resources.lineHeight, 0);
	}
	
	public final void log (String text)
	{
		appendEntry(text);
	}
	
	public final void appendEntry (String text)
	{
		text = "[" + MORANGE.midlet.timeText + "] " + text;
		
		synchronized (entries)
		{
			prepareEntries();
			
			// Drops the oldest entries first until at most maxEntries remain.
			while (super.entries.size() > maxEntries)
			{
				super.entries.removeElementAt (0);
			}
		}
		
		// Text logged while locked is never added, so only lines logged after unlocking appear.
		if (unlocked)
		{
			super.addLine(text);
		}
	}
	
	public final void addCommands (Vector commands)
	{
		addCommand(commands, gcCommand);
		addCommand(commands, infoCommand);
		addCommand(commands, enlargeCommand);
		addCommand(commands, clearCommand);
		addCommand(commands, clearStoresCommand);
		addCommand(commands, exitCommand);
	}
	
	public static String bbConnInfo;
	
	public final boolean handleCommand (Command command, Displayable screen)
	{
		if (command == gcCommand)
		{
			System.gc();
			MORANGE.midlet.updateFreeMemory();
		}
		else if (command == enlargeCommand)
		{
			// No upper bound; each press adds 100, e.g. 100 becomes 200.
			maxEntries += 100;
		}
		else if (command == clearCommand)
		{
			clear();
		}
                else if (command == clearStoresCommand)
                {
                        Thread thread = new Thread (this);
                        thread.start();
                }
		else if (command == infoCommand)
		{
			BaseScreen screen2 = new BaseScreen();
			screen2.clear();
			
			if (MORANGE.bbMgr != null)
			{
				screen2.addLine("BBConn: " + bbConnInfo);
			}
			
			screen2.addLine("UA: " + MORANGE.midlet.USER_AGENT);
			screen2.addLine("Platform: " + MORANGE.getSysProperty("microedition.platform"));
			screen2.addLine("device.model: " + MORANGE.getSysProperty("device.model"));
			screen2.addLine("device.name: " + MORANGE.getSysProperty("device.name"));
			screen2.addLine("software.version: " + MORANGE.getSysProperty("software.version"));
			screen2.addLine("Configuration: " + MORANGE.getSysProperty("microedition.configuration"));
			screen2.addLine("Profiles: " + MORANGE.getSysProperty("microedition.profiles"));
			screen2.addLine("Encoding: " + MORANGE.getSysProperty("microedition.encoding"));
			screen2.addLine("Locale: " + MORANGE.getSysProperty("microedition.locale"));
			screen2.addLine("Battery: " + MORANGE.getSysProperty("batterylevel"));
			screen2.addLine("MSISDN: " + MORANGE.getSysProperty("MSISDN"));
			screen2.addLine("CellID: " + MORANGE.getSysProperty("CellID"));
			screen2.addLine("Cell-ID: " + MORANGE.getSysProperty("Cell-ID"));
			screen2.addLine("com.sonyericsson.net.cellid: " + MORANGE.getSysProperty("com.sonyericsson.net.cellid"));
			screen2.addLine("com.sonyericsson.net.lac: " + MORANGE.getSysProperty("com.sonyericsson.net.lac"));
			screen2.addLine("com.sonyericsson.net.cmcc: " + MORANGE.getSysProperty("com.sonyericsson.net.cmcc"));
			screen2.addLine("com.sonyericsson.net.cmnc: " + MORANGE.getSysProperty("com.sonyericsson.net.cmnc"));

			screen2.addLine("Resolution: " + width + "x" + height);
		
			screen2.addLine("com.nokia.mid.cellid: " + MORANGE.getSysProperty("com.nokia.mid.cellid"));
			screen2.addLine("com.nokia.mid.memoryramfree: " + MORANGE.getSysProperty("com.nokia.mid.memoryramfree"));
			screen2.addLine("com.nokia.mid.batterylevel: " + MORANGE.getSysProperty("com.nokia.mid.batterylevel"));
			screen2.addLine("com.nokia.mid.countrycode: " + MORANGE.getSysProperty("com.nokia.mid.countrycode"));
			screen2.addLine("com.nokia.mid.networkavailability: " + MORANGE.getSysProperty("com.nokia.mid.networkavailability"));
			screen2.addLine("com.nokia.mid.networkid: " + MORANGE.getSysProperty("com.nokia.mid.networkid"));			
			screen2.addLine("com.nokia.mid.imsi: " + MORANGE.getSysProperty("com.nokia.mid.imsi"));
			screen2.addLine("IMEI: " + MORANGE.imei);
			screen2.addLine("IMSI: " + MORANGE.imsi);
			screen2.addLine("BTAddr: " + MORANGE.btAddr);

			screen2.addLine("Alpha: " + MORANGE.midlet.display.numAlphaLevels());

			screen2.addLine("FontBaseY: " + Resources.fontBaseY);

			screen2.addLine("TotalMemory: " + IoUtil.runtime.totalMemory());

			screen2.addLine("SnapshotEncodings: " + MORANGE.getSysProperty("video.snapshot.encodings"));
			screen2.addLine("AudioEncodings: " + MORANGE.getSysProperty("audio.encodings"));
			
			if (MORANGE.bbMgr != null)
			{
				screen2.addLine("BBattery: " + MORANGE.bbMgr.batteryLevel());
			}
			
			// Listed once and reused for the count and the per-store details; both are skipped
			// when null.
			String[] stores = RecordStore.listRecordStores();
			if (stores != null)
			{
				screen2.addLine("Stores: " + stores.length);
			}

                        screen2.addLine("DI: " + DeviceInfo.getName () + " " + DeviceInfo.getVersion());

			screen2.addSeparator();
			
			if (stores != null)
			{
				for (int b = 0; b < stores.length; ++b)
				{
					try
					{
						// createIfNecessary is false so listing info never creates a store; one
						// deleted since listing throws and is logged.
						RecordStore store = RecordStore.openRecordStore (stores[b], false);
						if (store != null)
						{
							// Stores are numbered from 1.
							screen2.addLine((b + 1) + " " + stores [b]);
							screen2.addLine("NumRec: " + store.getNumRecords());
							screen2.addLine("StoreSize: " + store.getSize());
							screen2.addLine("SizeToGrow: " + store.getSizeAvailable());
							
							screen2.addSeparator();
							store.closeRecordStore();
						}
					}
					catch (Exception exception)
					{
						log("Info: " + stores[b] + ". " + exception);
					}
				}
			}
			screen2.show();
		}
		else if (command == exitCommand)
		{
			MORANGE.midlet.destroyApp (true);
		}
		else
		{
			// Unhandled commands return false so the caller can process them.
			return false;
		}
		
		return true;
	}
	
	public final void refresh()
	{
			redraw();
	}

  public static StringBuffer getTextBuffer() {
    return textBuffer;
  }

  /**
   * Not clamped here; callers must keep the count within the char buffer length, or paint reads
   * past it.
   */
  public static int setCharCount(int charCount) {
    DebugBox.charCount = charCount;
    return charCount;
  }

  public static char[] getCharBuffer() {
    return charBuffer;
  }

  public static int getCharCount() {
    return charCount;
  }
}
