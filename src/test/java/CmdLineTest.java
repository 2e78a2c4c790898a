/*
 * Tests the command-line merge end to end: each test writes INI text into the temporary folder
 * with write and curve, starts the program in a child JVM through run, then checks the exit code,
 * the captured console text and the files left in that folder. Because run stores the console text
 * in the output field, assertions on output are only meaningful after a run call. The merged file
 * is read back both as raw text, for section order, and through IniHandler, for single key values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program in its own JVM, with a fresh temporary folder as working directory. */
public class CmdLineTest {

	/**
	 * Each test gets a new folder, and run uses it as the working directory, so bare file names
	 * such as default.ini resolve inside it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String output;

	private int run(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		// The classpath is the directory or jar that CmdLine was loaded from; going through toURI
		// and File turns URL escapes such as %20 back into a plain path.
		command.add(new File(CmdLine.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		command.add("CmdLine");
		command.addAll(List.of(args));
		// Merging stderr into stdout lets one read capture both, and reading everything before
		// waitFor drains the pipe so the child cannot stall on a full buffer.
		Process process = new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/**
	 * Every curve has two control points, (0,0) and (x2,100), so curves made here differ only in
	 * name, curve mode and x2; for example, x2=250 against x2=200 makes two otherwise equal curves
	 * unequal.
	 */
	static String curve(String section, String curveMode, int x2) {
		return "[" + section + "]\nName=" + section + "\nCurveMode=" + curveMode + "\nNoControlPoints=2\n"
				+ "x1=0\ny1=0\nx2=" + x2 + "\ny2=100\nInputPerCent=1.0\nOutputPerCent=1.0\n\n";
	}

	static File write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(tmp.getRoot(), name).toPath());
	}

	@Test
	public void withoutArgumentsPrintsHelpAndExits1() throws Exception {
		assertEquals(1, run());
		assertTrue(output, output.contains("For example: java -jar PmIniMerge.jar <path_default> <path_customer>"));
	}

	@Test
	public void mergesDefaultIntoCustomerFile() throws Exception {
		// The default file holds two PAN and three BITEW curves, plus a NEWSECTION that the
		// customer file lacks.
		write(tmp.getRoot(), "default.ini", "[GENERAL]\nVersion=2\n\n"
				+ "[DIMAX2_P]\nNoSCurves=2\nAutoLevelsEnabled=1\nUseLogarithm=1\n\n"
				+ curve("PAN_S0", "S Curve", 100) + curve("PAN_S1", "S Curve", 200)
				+ "[DIMAX2_B]\nNoSCurves=3\nAutoLevelsEnabled=0\nUseLogarithm=1\n\n"
				+ curve("BITEW_S0", "S Curve", 100) + curve("BITEW_S1", "S Curve", 300) + curve("BITEW_S2", "S Curve", 400)
				+ "[DIMAX2_T]\nUseLogarithm=1\n\n[DIMAX2_C]\nUseLogarithm=1\n\n"
				+ "[NEWSECTION]\nKey=1\n\n[LOGFILE]\nLogLevel=0\n");
		// The customer file has a different section order, sections of its own, a curve mode with
		// a doubled space, a changed PAN_S1 (x2=250), only two BITEW curves and a second GENERAL
		// section.
		String customer = "[LOGFILE]\nLogLevel=0\n\n[OWN1]\n\n[OWN2]\n\n[OWN3]\n\n[GENERAL]\nVersion=1\n\n"
				+ "[DIMAX2_P]\nNoSCurves=2\nAutoLevelsEnabled=1\nUseLogarithm=1\n\n"
				+ curve("PAN_S0", "S  Curve", 100) + curve("PAN_S1", "S Curve", 250)
				+ "[DIMAX2_B]\nNoSCurves=2\nAutoLevelsEnabled=0\nUseLogarithm=1\n\n"
				+ curve("BITEW_S0", "S Curve", 100) + curve("BITEW_S1", "S Curve", 300)
				+ "[MYOWN]\nMine=my value\n\n[DIMAX2_T]\nUseLogarithm=1\n\n[DIMAX2_C]\nUseLogarithm=1\n\n[GENERAL]\nVersion=9\n";
		write(tmp.getRoot(), "Didapi.ini", customer);

		assertEquals(output, 0, run("default.ini", "Didapi.ini"));
		assertTrue(output, output.contains("merge OK"));
		assertEquals(customer, read("DidapiIni.backup"));

		String merged = read("Didapi.ini");
		List<String> sections = new ArrayList<>();
		for (String line : merged.split("\n")) {
			if (line.startsWith("[")) {
				sections.add(line);
			}
		}
		// The expected order follows the default file, with customer-only sections after it.
		// PAN_S2 holds the default PAN_S1 (x2=200), which matched no customer curve, so NoSCurves
		// rises from 2 to 3.
		assertArrayEquals(merged, new String[] { "[GENERAL]", "[DIMAX2_P]", "[PAN_S0]", "[PAN_S1]", "[PAN_S2]",
				"[DIMAX2_B]", "[BITEW_S0]", "[BITEW_S1]", "[BITEW_S2]", "[DIMAX2_T]", "[DIMAX2_C]", "[NEWSECTION]",
				"[LOGFILE]", "[OWN1]", "[OWN2]", "[OWN3]", "[MYOWN]" }, sections.toArray());
		IniHandler ini = new IniHandler(new File(tmp.getRoot(), "Didapi.ini").getPath());
		// Only one GENERAL header survives, and it keeps the customer value 1 from the first
		// GENERAL section.
		assertEquals(1, ini.getIntKeyValue("GENERAL", "Version"));
		assertEquals(250, ini.getIntKeyValue("PAN_S1", "x2"));
		assertEquals(200, ini.getIntKeyValue("PAN_S2", "x2"));
		assertEquals(400, ini.getIntKeyValue("BITEW_S2", "x2"));
		assertEquals(3, ini.getIntKeyValue("DIMAX2_P", "NoSCurves"));
		assertEquals(3, ini.getIntKeyValue("DIMAX2_B", "NoSCurves"));
		// These values are expected whatever the inputs say: AutoLevelsEnabled becomes 0 even
		// where both files have 1 or lack it, LogLevel becomes 1, and an empty LogFilePath key is
		// added.
		assertEquals(0, ini.getIntKeyValue("DIMAX2_P", "AutoLevelsEnabled"));
		assertEquals(0, ini.getIntKeyValue("DIMAX2_T", "AutoLevelsEnabled"));
		assertEquals(1, ini.getIntKeyValue("LOGFILE", "LogLevel"));
		assertTrue(merged, merged.contains("\nLogFilePath=\n"));
		assertTrue(merged, merged.contains("\nMine=my value\n"));
	}

	@Test
	public void missingCustomerFileFails() throws Exception {
		write(tmp.getRoot(), "default.ini", "[GENERAL]\nVersion=2\n");
		// Failure is signalled by exit code 1 and by a log file written into the working
		// directory.
		assertEquals(1, run("default.ini", "missing.ini"));
		assertTrue(output, output.contains("PmIniMerge FAILED!"));
		assertTrue(read("PmIniMergeFAILED.log").contains("ERROR: missing.ini file does not exist"));
	}
}
