/*
 * Calls ItaxChallan.main with System.out captured and compares what it prints. Fourteen arguments
 * give the argument-count error, and a non-numeric year index gives NumberFormatException. The
 * full fifteen arguments give "UnAuthorised Access!" and show no window. Even so, the address
 * fields are still stored with MDASPACE turned into a space and MDABLANK into an empty string.
 */
package co.in.cyneren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ItaxChallanTest {

	/**
	 * Fifteen entries in the order of ChallanWindowTest's FIELDS, followed by a final "0".
	 */
	static final String[] ARGS = {"280", "0021", "300", "ABCDE1234F", "1", "12MDASPACEMGMDASPACERoad", "MDABLANK", "Andheri",
		"West", "NewMDASPACEDelhi", "9", "110001", "a@b.in", "9876543210", "0"};

	@Test
	void startChecksArgumentsAndTimeCode() throws Exception {
		// Drops the last entry, leaving 14.
		assertEquals("java.lang.Exception: Invalid Number of arguments", run(Arrays.copyOf(ARGS, 14)));
		String[] badYear = ARGS.clone();
		// Index 4 is the assessment-year index, and it must parse as a number.
		badYear[4] = "first";
		assertTrue(run(badYear).startsWith("java.lang.NumberFormatException"));

		assertEquals("java.lang.Exception: UnAuthorised Access!", run(ARGS));
		// Runs an empty task on the Swing thread, so any window that main queued would already be
		// showing before the check below.
		SwingUtilities.invokeAndWait(() -> { });
		assertFalse(Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().startsWith("MDA Tax E-Payment")));
		assertEquals("12 MG Road", field("StrAdd1"));
		assertEquals("", field("StrAdd2"));
		assertEquals("New Delhi", field("StrCity"));
	}

	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ItaxChallan.main(args);
		} finally {
			System.setOut(out);
		}
		// main prints what goes wrong instead of throwing, and trim removes the trailing line
		// break from println.
		return printed.toString().trim();
	}

	static Object field(String name) throws ReflectiveOperationException {
		Field f = ItaxChallan.class.getDeclaredField(name);
		f.setAccessible(true);
		// Reads a static field by using a null receiver.
		return f.get(null);
	}
}
