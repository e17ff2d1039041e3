/*
 * Runs a reader thread that pulls packets from a Communicator and routes them. Control packets
 * handle kicks and server settings. Data packets carry a type and a name: type 18 goes to
 * system-info listeners, and other types go to a PacketHandler chosen by type. A system-info
 * listener registered by name is used once, one registered by type stays, and unmatched system
 * info falls back to built-in actions.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import monet.Communicator;
import monet.data.SysInfoPacket;

import morange.smartui.SmartCanvas;

public final class PacketReceiver implements Runnable {

	private Communicator communicator;
	/**
	 * Keyed by Integer packet type; namedHandlers holds both String keys for named listeners and
	 * Byte keys for per-type listeners.
	 */
	private Hashtable packetHandlers;
	private Hashtable namedHandlers;
	public volatile boolean running;
	private KeepAliveTimer heartbeat;

	public PacketReceiver(Communicator com) {
		this.communicator = com;
		this.packetHandlers = new Hashtable();
		this.namedHandlers = new Hashtable();
		this.running = false;
		this.heartbeat = new KeepAliveTimer();
	}

	public final void addNamedHandler(String name, SysInfoListener listener) {
		this.namedHandlers.put(name, listener);
	}

	public final void addTypeHandler(byte type, SysInfoListener listener) {
		Byte nb = new Byte(type);
		this.namedHandlers.put(nb, listener);
	}

	public final void addPacketHandler(int typeId, PacketHandler handler) {
		Integer k = new Integer(typeId);
		this.packetHandlers.put(k, handler);
	}

	public final void stop() {
		running = false;
		heartbeat.stop();
	}

	public final void start() {
		// running turns true before the thread starts, so a stop() that follows at once holds.
		running = true;
		new Thread(this).start();
		heartbeat.start();
	}

	public final void run() {
		while (running) {
			try {
				IncomingPacket inp = communicator.readPacket();
				dispatch(inp);
			} catch (IOException e) {
				MORANGE.log("RCV: " + e);
				// Any read error ends this thread; the communicator is suspended only if stop()
				// has not already cleared running.
				if (running) {
					communicator.suspend();
				}

				break;
			}

			try {
				// A 400 ms pause follows each packet, so this loop handles at most about two and a
				// half packets per second.
				Thread.sleep(400);
			} catch (Exception ignore) {}
		}
	}

	private void handleControl(IncomingPacket packet) throws IOException {
		int type = packet.getType();
		switch (type) {
			case 1: break;
			case 5:
				handleKick(packet);
				break;
			case 29:
				try {
					InputStream in = packet.stream;
					byte[] block = IoUtil.readBytes(in);
					String s1 = StringUtil.fromBytes(block);
					MORANGE.log("SGS: " + s1);
					// The payload holds three semicolon-separated fields, stored under SINTERNET,
					// SWAP and SAPICENTER in that order; an empty field leaves its stored
					// preference unchanged.
					Tokenizer tk = new Tokenizer(s1, ";");
					String internet = tk.nextToken();
					String swap = tk.nextToken();
					String sa = tk.nextToken();

					if (!StringUtil.isEmpty(internet)) {
						Preferences.set("SINTERNET", internet);
					}

					if (!StringUtil.isEmpty(swap)) {
						Preferences.set("SWAP", swap);
					}

					if (!StringUtil.isEmpty(sa)) {
						Preferences.set("SAPICENTER", sa);
					}

				} catch (Exception ex) {
					MORANGE.log("SGS: " + ex);
				}
				break;
		}
	}

	private void dispatch(IncomingPacket packet) throws IOException {
		if (packet == null) return;

		MORANGE.log((packet.getType() == 1) ? "Q" : "T=" + Integer.toString(packet.readInt((byte) 0), 16));

		if (packet.isControl()) {
			handleControl(packet);

		} else {
			handleDataPacket(packet);
		}

		// Called after either handler, so bytes the handler left unread are discarded before the
		// next readPacket.
		communicator.discardInput();
	}

	private void handleDataPacket(IncomingPacket packet) throws IOException {
		int type = packet.readInt((byte) 0);
		Integer k = new Integer(type);

		InputStream in = packet.stream;
		String name = packet.readString((byte) 0);

		//-- Special case for system info packets
		if (k.intValue() == 18) {
			try {
				SysInfoPacket sip = new SysInfoPacket();
				sip = (SysInfoPacket) sip.readFrom(in);
				dispatchSysInfo(name, sip);

			} catch (Exception ex) {
				MORANGE.log("RCV.DP.SI: " + ex);
			}

		} else {
			PacketHandler p;
			// Types 0x0100 to 0x0200 inclusive bypass the registry and get a handler from
			// PacketFactory, so registering one of them has no effect.
			if (type >= 0x0100 && type <= 0x0200) {
				p = PacketFactory.create();

			} else {
				p = (PacketHandler) packetHandlers.get(k);
			}

			if (p == null) {
				MORANGE.log("RCV.DP.NPFT " + Integer.toString(k.intValue(), 16) + ".");
				return;
			}

			parseAndDispatch(type, name, in, p);
		}
	}

	private void parseAndDispatch(int type, String name, InputStream in, PacketHandler p) throws IOException {
		Packet pp = null;
		try {
			// An IOException or Error still reaches handle() as the IO_ERROR or FATAL_ERROR
			// sentinel, while any other exception leaves pp null and the packet is dropped.
			pp = p.parse(type, in);

		} catch (IOException e) {
			pp = Packet.IO_ERROR;
			MORANGE.log("RCV.PP1: " + e);
			communicator.discardInput();

		} catch (Error e) {
			pp = Packet.FATAL_ERROR;
			MORANGE.log("RCV.PP2: " + e);
			communicator.discardInput();

		} catch (Exception e) {
			MORANGE.log("RCV.PP3: " + e);
			communicator.discardInput();
		}

		if (pp == null) {
			MORANGE.log("RCV.DP.PNP");
			return;
		}

		p.handle(name, pp, type);
	}

	private void dispatchSysInfo(String name, SysInfoPacket sip) {
		byte type = sip.type;
		if (type == 0) {
			MORANGE.log("DSIP.SP");
			return;
		}

		SysInfoListener lsn = null;
		if (!StringUtil.isEmpty(name)) {
			// remove makes a named listener fire once; a later packet with that name falls through
			// to the listener registered by type.
			lsn = (SysInfoListener) namedHandlers.remove(name);
		}

		if (lsn == null) {
			Byte nb = new Byte(type);
			lsn = (SysInfoListener) namedHandlers.get(nb);
		}

		if (lsn == null) {
			// Returns false when the type has no built-in action or its values are not of the
			// expected class, so the packet is only logged.
			boolean ok = applySysInfo(sip);
			if (!ok) {
				MORANGE.log("DSI: NPFA " + type + ".");
			}
			return;
		}

		lsn.processSysInfo(sip);
	}

	private void handleKick(IncomingPacket packet) throws IOException {
		// A null packet counts as kind 1. Kind 1 stops the link and shows a notice, kind 2 waits
		// and then logs in again, and any other kind only suspends the communicator.
		int kicker = (packet == null) ? 1 : IoUtil.readKind(packet.stream);

		if (kicker == 1) {
			MORANGE.log("KOBAL");
			SmartCanvas.manager.getTopCanvas().show();
			communicator.stop();
			SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Your account is logged in from another place."), 1);

		} else if (kicker == 2) {
			MORANGE.log("KOBSM");

			// The countdown runs on its own thread, so the receiver loop is not blocked for up to
			// five minutes.
			Thread po = new Thread() {

				public final void run() {
					SmartCanvas.manager.getTopCanvas().show();
					getCommunicator(PacketReceiver.this).stop();

					String prompt = Strings.translate(
							"System is under maintenance. Will automatically login again soon.");

					DialogMenu panel = SmartCanvas.manager
							.getTopCanvas().openPanel(prompt, 2);

					int tLimit = 300000;
					long started = System.currentTimeMillis();
					// The wait ends after 300000 ms or once the top canvas has no soft keys; for
					// example, at 61500 ms elapsed the panel shows 238 seconds.
					while ((System.currentTimeMillis() - started) < tLimit
							&& null != SmartCanvas.manager.getTopCanvas().softKeys) {

						int elapsed = (int) (System.currentTimeMillis() - started);
						int remaining = (int) ((tLimit - elapsed) / 1000L);

						if (panel != null) {
							String text = Strings.translate("System is under maintenance. Will automatically login again soon.")
									+ " (" + remaining + ")";
							panel.setText(text);
						}

						try {
							Thread.sleep(1000);
						} catch (Exception ignore) {}
					}

					// Login runs only if the top canvas still has soft keys; if they are gone, the
					// loop ended early and no login follows.
					if (SmartCanvas.manager.getTopCanvas().softKeys != null) {
						SmartCanvas.manager.getTopCanvas().dismissCommands();
						MORANGE.midlet.login(true);
					}
				}
			};

			po.start();

		} else {
			communicator.suspend();
		}
	}

	private boolean applySysInfo(SysInfoPacket sip) {
		try {
			byte type = sip.type;
			if (type == 11) {
				byte flags = ((Byte) sip.values.elementAt(0)).byteValue();
				if ((flags & 1) != 0) {
					MORANGE.midlet.SEND_USERAGENT_TO_MOAGENT = false;
				}

				return true;

			} else if (type == 14) {
				// Only a value of exactly 1 forces the state reset; the relogin thread starts in
				// either case.
				boolean frc = ((1 == ((Byte) sip.values.elementAt(0)).byteValue()));

				if (frc) {
					AppState.reset();
					AppState.clearFlags();
				}

				Thread pothr = new Thread() {
					public final void run() {
						String user = MORANGE.midlet.username;
						// The credentials are read before logout() runs; the password is already hashed.
						String pass = MORANGE.midlet.password;

						MORANGE.midlet.logout();
						// start() refuses while the old worker winds down.
						while (!communicator.isIdle()) try { Thread.sleep(100); } catch (InterruptedException e) {}
						MORANGE.midlet.login(user, pass, true);
					}
				};

				pothr.start();
				return true;

			} else if (type == 18) {
				// Bit 1 fetches friend requests, bit 2 fetches the friend list and bit 0x10 ends
				// the application; several bits may act together.
				int mask = ((Integer) sip.values.elementAt(0)).intValue();
				if ((mask & 1) != 0) {
					FriendManager.getInstance().fetchRequests();
				}

				if ((mask & 2) != 0) {
					FriendManager.getInstance().fetchFriends();
				}

				if ((mask & 0x10) != 0) {
					MORANGE.midlet.destroyApp(true);
				}
				return true;
			}

		} catch (Exception e) {
			MORANGE.log("R.PSI: " + e);
		}

		return false;
	}

	public static Communicator getCommunicator(PacketReceiver aThis) {
		return aThis.communicator;
	}

}
