/*
 * Checks helpers that need no emulator: the password hasher against known MD5 digests, string
 * splitting, replacing and parsing with fallbacks, translation with its English fallback, and the
 * tokenizer's skipping of empty tokens.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.PasswordHasher;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.Tokenizer;

/** The rules the start, login and settings jobs rest on. */
public class AppRulesTest {

	@Test
	public void md5MatchesRfc1321AcrossPaddingBoundaries() {
		PasswordHasher h = new PasswordHasher();
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", h.hash(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", h.hash("abc"));
		assertEquals("57edf4a22be3c955ac49da2e2107b67a",
				h.hash("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
		// 55 and 56 bytes straddle the MD5 padding edge: 55 bytes plus the pad byte and the 8-byte
		// length fill one 64-byte block, while 56 needs a second.
		assertEquals("ef1772b6dff9a122358552954ad0df65", h.hash(StringUtil.repeat('a', 55)));
		assertEquals("3b0c8ac703f828b04c6c197006d17218", h.hash(StringUtil.repeat('a', 56)));
		assertArrayEquals(h.digest("abc"), StringUtil.passwordToBytes(h.hash("abc")));
	}

	@Test
	public void splitKeepsEmptyFieldsAndNullsPassThrough() {
		// Four fields: en, an empty one, zh, and the empty one after the trailing comma.
		assertEquals(4, StringUtil.split("en,,zh,", ",").length);
		assertEquals(0, StringUtil.split(null, ",").length);
		assertNull(StringUtil.replace(null, "/", "-"));
		assertEquals("Phone_X-1.0", StringUtil.replace(StringUtil.replace("Phone X/1.0", "/", "-"), " ", "_"));
		assertEquals(7, StringUtil.parseInt("x", 10, 7));
	}

	@Test
	public void translationFallsBackToEnglish() {
		Strings.setLanguage("zh");
		assertEquals("退出", Strings.translate("Exit"));
		// A key with no Chinese text falls back to its English form, here the same word.
		assertEquals("Debug", Strings.translate("Debug"));
		assertEquals("zh", StringUtil.language);
		Strings.setLanguage("en");
		assertTrue(Strings.translate("NetworkErrorPrompt").startsWith("The network"));
	}

	@Test
	public void tokenizerSkipsEmptyTokensAndEndsWithNull() {
		Tokenizer t = new Tokenizer(";a;;b", ";");
		assertEquals("a", t.nextToken());
		assertEquals("b", t.nextToken());
		assertNull(t.nextToken());
	}
}
