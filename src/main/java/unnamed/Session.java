package unnamed;

import Main.MORANGE;

/** The signed-in session: its envelopes, and timing reports written to the log. */
public final class Session {

	/** The envelope of the current account session. */
	public static PacketEnvelope current;
	/** The main account's envelope (a PacketEnvelope). */
	public static Object main;

	private Session() {
	}

	public static void report(String tag, String data) {
		MORANGE.log("SR: " + tag + " " + data);
	}
}
