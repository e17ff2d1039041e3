/*
 * Assembles small programs with ScriptAssembler and runs each on a headless browser page, checking
 * the text the program leaves in item "out". Most programs put their result in S3 and jump to the
 * shared show routine, which writes S3 into the item. ScriptFixture.run runs a script to its end
 * on the test thread. The callback and version tests instead load a page that carries the script
 * and wait for its output.
 */
package server;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BrowserPage;

/** The script format as ScriptRunner reads and runs it. */
public class ScriptReaderTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ScriptFixture.init();
	}

	/**
	 * Copies S3 into the "text" of item "out" and ends; a program that reaches it by call has to
	 * swap end for pop.
	 */
	private static final String SHOW = "\nshow:\n lds S1, \"out\"\n lds S2, \"text\"\n isets S1, S2, S3\n end\n";

	@Test
	public void operandsOfAnyWidthAndUtf8Constants() throws Exception {
		// I4 is 300 + 70000 = 70300, so one program holds a negative, a small and a large
		// constant, plus a non-ASCII string.
		assertEquals("-1 70300 Grüße", ScriptFixture.run(String.join("\n",
				" ldi I1, -1", " ldi I2, 300", " ldi I3, 70000", " add I4, I2, I3",
				" itos S1, I1", " itos S2, I4", " lds S5, \" \"", " lds S6, \"Grüße\"",
				" cat S3, S1, S5", " cat S3, S3, S2", " cat S3, S3, S5", " cat S3, S3, S6",
				" jmp show") + SHOW));
	}

	@Test
	public void jumpsCallsAndReturns() throws Exception {
		// The loop adds I2 = 1..10 to I1 and stops once I2 reaches 11, giving 55. answer sets I0
		// to 42, twice doubles 7 to 14 through the address held in I6, and clobber sets I7 to 99
		// and ends with pop, yet I7 prints as 5.
		assertEquals("55 42 14 5", ScriptFixture.run(String.join("\n",
				" ldi I1, 0", " ldi I2, 1", " ldi I3, 10", " ldi I4, 1",
				"loop:", " add I1, I1, I2", " add I2, I2, I4", " jle loop, I2, I3",
				" call answer", " movi I5, I0",
				" ldi I6, twice", " ldi I0, 7", " calli I6",
				" ldi I7, 5", " call clobber",
				" itos S1, I1", " itos S2, I5", " itos S4, I0", " itos S6, I7", " lds S5, \" \"",
				" cat S3, S1, S5", " cat S3, S3, S2", " cat S3, S3, S5", " cat S3, S3, S4",
				" cat S3, S3, S5", " cat S3, S3, S6", " jmp show",
				"answer:", " ldi I0, 42", " ret",
				"twice:", " add I0, I0, I0", " ret",
				"clobber:", " ldi I7, 99", " pop") + SHOW));
	}

	@Test
	public void unknownOpcodeIsSkippedAndAFailingInstructionEndsTheScript() throws Exception {
		assertEquals("after", ScriptFixture.run(" op 99 1 2 3\n lds S3, \"after\"\n jmp show" + SHOW));
		// show ends in pop here, so control comes back after "before" is shown; the division by
		// zero then stops the script before "after" is loaded.
		assertEquals("before", ScriptFixture.run(String.join("\n", " lds S3, \"before\"", " call show",
				" ldi I1, 0", " div I1, I1, I1", " lds S3, \"after\"", " jmp show") + SHOW.replace(" end", " pop")));
	}

	@Test
	public void cellInfoGivesEachNetworkCodeUnderItsName() throws Exception {
		System.setProperty("com.sonyericsson.net.cmnc", "01");
		System.setProperty("com.sonyericsson.net.cmcc", "262");
		// The api call names answer as its callback, which reads cmnc and cmcc from array A0; 01
		// then 262 gives "01262".
		BrowserPage p = ScriptFixture.load(ScriptFixture.page(ScriptAssembler.assemble(String.join("\n",
				" lds S1, \"cell\"", " ldi I1, answer", " lds S9, \"phone.getInfoByArray\"", " api S9, I1, S1", " end",
				"answer:", " lds S1, \"cmnc\"", " getkey S3, -, -, A0, S1", " lds S1, \"cmcc\"", " getkey S2, -, -, A0, S1",
				" cat S3, S3, S2", " jmp show") + SHOW), "out"));
		assertEquals("01262", ScriptFixture.await(p, "out", "01262", 2000));
	}

	@Test
	public void aScriptOfAnotherVersionDoesNotRun() throws Exception {
		byte[] script = ScriptAssembler.assemble(" lds S3, \"ran\"\n jmp show" + SHOW);
		// Only byte 3 of the assembled script changes; with 2 the page keeps its initial text
		// "out", and with 1 the same bytes run.
		script[3] = 2;
		BrowserPage p = ScriptFixture.load(ScriptFixture.page(script, "out"));
		// Nothing finishes if the script is refused, so a fixed 300 ms pause gives a run that
		// wrongly started time to show.
		Thread.sleep(300);
		assertEquals("out", ScriptFixture.text(p, "out"));
		script[3] = 1;
		p = ScriptFixture.load(ScriptFixture.page(script, "out"));
		assertEquals("ran", ScriptFixture.await(p, "out", "ran", 2000));
	}
}
