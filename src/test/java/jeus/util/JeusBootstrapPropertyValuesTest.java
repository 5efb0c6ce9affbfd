/*
 * Checks how JeusBootstrapPropertyValues reads one system property as an int, long, boolean,
 * choice, directory or plain string. It covers which readers fall back to a default on bad text
 * and which throw, range checks, and a reader that writes its default back. Each case sets
 * test.value, and clear removes it after every test.
 */
package jeus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

public class JeusBootstrapPropertyValuesTest {
	private static final String NAME = "test.value";

	@After
	public void clear() {
		System.clearProperty(NAME);
	}

	private static void set(String value) {
		System.setProperty(NAME, value);
	}

	@Test
	public void intReadersKeepTheirRangesAndFallbacks() {
		// When the property is unset the default comes back, even when, as with 7 against the
		// range 1 to 5, it lies outside the range.
		assertEquals(7, JeusBootstrapPropertyValues.getIntSystemProperty(NAME, 7));
		assertEquals(7, JeusBootstrapPropertyValues.getIntSystemPropertyWithRange(NAME, 7, 1, 5));

		set("5");
		assertEquals(5, JeusBootstrapPropertyValues.getIntSystemProperty(NAME, 7));
		assertEquals(5, JeusBootstrapPropertyValues.getIntSystemPropertyWithRange(NAME, 7, 1, 5));
		try {
			JeusBootstrapPropertyValues.getIntSystemPropertyWithRange(NAME, 7, 1, 4);
			fail("out of range");
		} catch (RuntimeException expected) {
			// The message must end with the range and the value that broke it.
			assertTrue(expected.getMessage(), expected.getMessage().endsWith("between 1 and 4 : 5"));
		}

		set("x");
		// Unparseable text falls back to the default here, while getIntSystemProperty is expected
		// to throw NumberFormatException.
		assertEquals(7, JeusBootstrapPropertyValues.getIntSystemPropertyWithoutCatchException(NAME, 7));
		try {
			JeusBootstrapPropertyValues.getIntSystemProperty(NAME, 7);
			fail("not a number");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void longReadersFallBackOrThrowAsStated() {
		assertEquals(new Long(9), JeusBootstrapPropertyValues.getWrapperLongSystemProperty(NAME, 9));
		// With no default, an unset property gives null.
		assertNull(JeusBootstrapPropertyValues.getWrapperLongSystemProperty(NAME));

		set("x");
		assertEquals(9, JeusBootstrapPropertyValues.getLongSystemProperty(NAME, 9));
		try {
			JeusBootstrapPropertyValues.getWrapperLongSystemProperty(NAME, 9);
			fail("not a number");
		} catch (NumberFormatException expected) {
		}
	}

	@Test
	public void booleanReaderOnlyTurnsOnTheWordOppositeTheDefault() {
		set("no");
		// "no" changes neither default. Only the word opposite the default, matched in any case as
		// with "FALSE" and "True", turns the result over.
		assertTrue(JeusBootstrapPropertyValues.getBooleanSystemProperty(NAME, true));
		assertFalse(JeusBootstrapPropertyValues.getBooleanSystemProperty(NAME, false));

		set("FALSE");
		assertFalse(JeusBootstrapPropertyValues.getBooleanSystemProperty(NAME, true));
		set("True");
		assertTrue(JeusBootstrapPropertyValues.getBooleanSystemProperty(NAME, false));
	}

	@Test
	public void stringReadersApplyTheirRules() {
		assertEquals("d", JeusBootstrapPropertyValues.getSystemProperty(NAME, "home", "d"));
		assertEquals("d", JeusBootstrapPropertyValues.getAndSetSystemProperty(NAME, "d"));
		// Besides returning the default, getAndSetSystemProperty is expected to store it as the
		// property's value.
		assertEquals("d", System.getProperty(NAME));

		set("YES");
		// "YES" matches "yes" regardless of case, so "yes" is returned. Against "y" there is no
		// match, and the second choice "no" comes back.
		assertEquals("yes", JeusBootstrapPropertyValues.getChoiceSystemProperty(NAME, "yes", "no"));
		assertEquals("no", JeusBootstrapPropertyValues.getChoiceSystemProperty(NAME, "y", "no"));

		String fs = JeusBootstrapPropertyValues.fs;
		set(fs + "a" + fs + "b" + fs);
		// Only the trailing separator is expected to be removed, and the leading one stays.
		assertEquals(fs + "a" + fs + "b", JeusBootstrapPropertyValues.getDirectorySystemProperty(NAME, "d"));
		set("");
		// An empty value is expected to fall back to the default.
		assertEquals("d", JeusBootstrapPropertyValues.getDirectorySystemProperty(NAME, "d"));
	}
}
