/*
 * Checks that Scurve.compare accepts a curve differing only in name and curve-mode white space,
 * and rejects one whose x2 is off by one (100 versus 101).
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScurveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compareMatchesAllValuesButWhiteSpaceInCurveMode() throws Exception {
		IniHandler ini = new IniHandler(CmdLineTest.write(tmp.getRoot(), "Didapi.ini",
				CmdLineTest.curve("PAN_S0", "S Curve", 100) + CmdLineTest.curve("BITEW_S0", " S  Curve", 100)
						+ CmdLineTest.curve("BITEW_S1", "S Curve", 101)).getPath());
		Scurve pan = new Scurve(ini, "PAN_S", 1);
		Scurve bitew = new Scurve(ini, "BITEW_S", 2);
		assertTrue(pan.compare(bitew, "BITEW_S0"));
		assertFalse(pan.compare(bitew, "BITEW_S1"));
	}
}
