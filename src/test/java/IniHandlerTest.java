/*
 * Exercises IniHandler on small INI texts written to Didapi.ini in a temporary folder: the errors
 * raised by its typed getters, where addTo puts or replaces keys, and how section prefixes are
 * matched when counting curves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class IniHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private IniHandler ini(String text) throws Exception {
		return new IniHandler(CmdLineTest.write(tmp.getRoot(), "Didapi.ini", text).getPath());
	}

	/**
	 * This asserts both the exception type and a message prefix, so the tests pin only the start
	 * of each message.
	 */
	private static void assertThrows(String message, ThrowingRunnable call) {
		String thrown = Assert.assertThrows(EmptyIniStringException.class, call).getMessage();
		assertTrue(thrown, thrown.startsWith(message));
	}

	@Test
	public void getKeyValueThrowsForMissingKeyAndIllegalValue() throws Exception {
		IniHandler ini = ini("[A]\nNumber=x\nText=\nOther=1\nKeyMore=2\n\n[B]\nKey=1\n");
		// Key must not match KeyMore in section A, nor the Key that exists only in section B.
		assertThrows("No key found", () -> ini.getIntKeyValue("A", "Key"));
		assertThrows("No key found", () -> ini.getDoubleKeyValue("C", "Key"));
		assertThrows("Illegal value", () -> ini.getIntKeyValue("A", "Number"));
		assertThrows("Illegal value", () -> ini.getDoubleKeyValue("A", "Number"));
		// An empty value is rejected just like a non-numeric one.
		assertThrows("Illegal value", () -> ini.getStringKeyValue("A", "Text"));
	}

	@Test
	public void addToWritesNewKeyInsideItsSection() throws Exception {
		IniHandler ini = ini("[A]\nOneMore=1\n\n[B]\nTwo=2\n");
		ini.addTo("A", "One", "One=3");
		ini.addTo("B", "Two", "Two=4");
		ini.addTo("B", "", "");
		ini.addTo("C", "Five", "Five=5");
		// The expected text shows that One is appended after OneMore, so prefixes don't match; Two
		// is replaced in place; a blank key changes nothing; missing section C is created at the
		// end; and the blank lines between sections are dropped.
		assertEquals("[A]\nOneMore=1\nOne=3\n[B]\nTwo=4\n[C]\nFive=5\n", Files.readString(new File(ini.fullPath()).toPath()));
	}

	@Test
	public void countSCurvesTakesOnlySectionsStartingWithTheType() throws Exception {
		// CEPH_S must count only sections starting with it, not PROCEPH_S ones that merely contain
		// it.
		IniHandler ini = ini("[CEPH_S0]\nName=c\n\n[PROCEPH_S0]\nName=p\n\n[PROCEPH_S1]\nName=q\n");
		assertEquals(1, ini.countSCurves("CEPH_S"));
		assertEquals(2, ini.countSCurves("PROCEPH_S"));
		assertEquals(1, ini.getSectionNames("CEPH_S").length);
	}
}
