/*
 * Merges a default INI file into a customer's custom copy of it, from the command line: it checks
 * the two paths, backs up the custom file, parses both files with IniHandler and SCurveHandler,
 * then runs a fixed sequence of steps on the custom file. The steps add missing SCurves, remove
 * duplicate sections, insert missing sections, move unknown sections to the end, reorder sections
 * to match the default, sort SCurves, apply fixed key settings and tidy blank lines. Most steps
 * rewrite the file through a temporary file and a rename, and then re-read the section list. Loops
 * that could repeat are capped by counters that count repeated results. Every failure goes through
 * goToExit, which deletes the partial result, renames the default file and exits with status 1.
 * The handlers, the backup path, the source file and the start date are static state shared by
 * these methods.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class CmdLine {
	
	/**
	 * When true, printLine sends text only to Log, and main and printHelp write their own short
	 * console output.
	 */
	private static boolean suppressMessages = true;
	

	/**
	 * Set in main before any merge step; addMissingScurves replaces m_destinationScurves with a
	 * rebuilt handler, and moveSection and getOutOfPlaceSCurve read the current ones.
	 */
	private static SCurveHandler m_sourceScurves = null;
	private static SCurveHandler m_destinationScurves = null;
	private static Date m_date  = null;
	/**
	 * Non-null once the argument check has passed, and goToExit uses that to decide whether to
	 * report failure and call restoreDefault.
	 */
	private static File m_sourceFile = null;
	/**
	 * Stays empty until a backup succeeds; restoreDefault renames the default file only when this
	 * is non-empty.
	 */
	private static String m_backUpPath = "";
	private static IniHandler m_destination = null;
	private static IniHandler m_source = null;
	
	
	private final static String version = "1.0.0.10";

	
	
	/**
	 * @param args args[0] = path to default Didapi.ini args[1] = path to customer custom Didapi.ini
	 */
	public static void main(String[] args) {
		m_date = new Date();
		printLine("-----------------------------");
		printLine(m_date.toString());
		printLine("PmIniMerge.jar merge utility version: " + version);
		printLine("");
		
		String sourcePath = null;
		String destinationPath = null;
		
		// Fewer than two arguments makes args[1] throw, which leads to help and exit; goToExit
		// never returns, so the code after each check runs only when the check passed.
		try {
			sourcePath = args[0];
			destinationPath = args[1];
		}
		catch (Exception e) {
			printHelp();
			goToExit("");
		}
	
		
		if (sourcePath == null || destinationPath == null) {
			printHelp();
			goToExit("");
		}
		
		
		// Assigned before the existence check, so from here on goToExit treats a failure as a
		// failed session and runs restoreDefault.
		m_sourceFile = new File(sourcePath);
		if (!m_sourceFile.exists()) {
			printLine("ERROR: " + sourcePath + " file does not exist");
			goToExit("");
		}
		else {
			printLine("Source (default) file: " + sourcePath);
		}
		
		File destinationFile= new File(destinationPath);
		if (!destinationFile.exists()) {
			printLine("ERROR: " + destinationPath + " file does not exist");
			goToExit("");
		}
		else {
			printLine("Destination (customer custom) file: " + destinationFile);
		}
		printLine("");
		
		
		// The backup is taken before any handler or step touches the custom file; an empty result
		// stops the run.
		m_backUpPath = makeBackUpFile(destinationPath);
		if (!m_backUpPath.isEmpty()) {
			printLine("Original customer custom Didapi.ini backed up to file: " + m_backUpPath);
		}
		else {
			printLine("ERROR: Could not back up customer custom Didapi.ini -file");
			goToExit("");
		}
		
		printLine("");
		
		m_source = new IniHandler(sourcePath);
		if (!m_source.isInitialized()) {
			printLine("ERROR: Cannot initialize default Didapi.ini handler");
			goToExit("");
		}
		
		try {
			m_sourceScurves = new SCurveHandler(m_source);
		} catch (Exception e) {
			printLine("ERROR: cannot initialize " + sourcePath + " SCurve handler. Throws: " + e.getMessage());
			goToExit("");
		}
		
		
		m_destination = new IniHandler(destinationPath);
		if (!m_destination.isInitialized()) {
			printLine("ERROR: Cannot initialize customer custom Didapi.ini-handler");
			goToExit("");
		}
		
		try {
			m_destinationScurves = new SCurveHandler(m_destination);
		} catch (Exception e) {
			printLine("ERROR: cannot initialize " + destinationPath + " SCurve handler. Throws: " + e.getMessage());
			goToExit("");
		}

		// From here on, failures pass destinationPath to goToExit, so the partly merged file is
		// deleted and only the backup keeps the original contents.
		if (!addMissingScurves(sourcePath, destinationPath)){
			printLine("ERROR: addMissingScurves failed");
			goToExit(destinationPath);
		}
		
		// Runs after addMissingScurves, so getOutOfPlaceSCurve can expect each SCurve type of the
		// default file to be present in the custom file.
		if (!reorderSections(sourcePath, destinationPath)) {
			printLine("ERROR: reorderSections failed");
			goToExit(destinationPath);
		}
		
		if (!sortScurves(sourcePath, destinationPath)) {
			printLine("ERROR: sortScurves failed");
			goToExit(destinationPath);
		}

		printLine("");
		// Works through m_destination, the IniHandler built before the file rewrites.
		doSpecialSettings();
		printLine("");
		try {
			// trimIni runs last, so blank lines left by the earlier rewrites are normalised once.
			trimIni(destinationPath);
		} catch (Exception e) {
			printLine("ERROR: trimIni fails");
			goToExit(destinationPath);
		}
	
		
		printLine("Original Didapi.ini can be found from: " + m_backUpPath);
		printLine("");
		
		printLine("Default Didapi.ini changes merged SUCCESSFULLY to custom Didpai.ini");
		printLine(m_date.toString());
		printLine("-----------------------------");
		
		// With console output suppressed, this single line is the only success message printed.
		if (suppressMessages) {
			System.out.println("PmIniMerge.jar version: " + version + " merge OK");
		}
	}	
	
	/**
	 * Every message is logged; the console copy depends on suppressMessages.
	 */
	public static void printLine(String line) {
		if (!suppressMessages) {
			System.out.println(line);
		}
		Log.println(line);
	}
	
	/**
	 * An empty failedPath leaves the custom file in place; a non-empty one is deleted by
	 * restoreDefault. With m_sourceFile still null (bad arguments) it only exits.
	 */
	private static void goToExit(String failedPath) {
		printLine("");
		
		if (m_sourceFile != null) {
			restoreDefault(failedPath);
			printLine("");
			printLine("PmIniMerge session FAILED!");
			printLine(m_date.toString());
			printLine("-----------------------------");
			Log.renameFailedLog();
			System.out.println();
			System.out.println("PmIniMerge FAILED!");
		}
		
		System.exit(1);
	}
	
	/**
	 * Returns the section names of a file in order, with each SCurve group reduced to one entry.
	 * Only the header ending in _S1] stands for its group, with every 1, bracket and whitespace
	 * removed, so a header [X_S1] accepted by isScurve becomes X_S. Other headers keep their text
	 * without brackets: [GENERAL] becomes GENERAL. Reads the file twice, first to size the array
	 * and then to fill it.
	 */
	private static String[] getSectionOrder(String path) throws IOException {
		String sections[] = null;
		
		File sourceFile = new File(path);
		
		BufferedReader br = new BufferedReader(new FileReader(sourceFile));	
		String line = "";
		int sectionCount = 0;
		
		
		
		// Any line holding both brackets counts as a header. An SCurve header must have at least
		// four characters from its first underscore, or substring throws.
		while( (line=br.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (SCurveHandler.isScurve(line)) {
					int index = line.indexOf("_");
					if (line.substring(index,index+4).equals("_S1]")) {
						sectionCount++;
					}
				}
				else {
					sectionCount++;
				}
			}
		}
		
		br.close();
		// The second pass must apply the same tests as the counting pass, or the array index
		// overruns.
		br = new BufferedReader(new FileReader(sourceFile));	
		sections = new String[sectionCount];
		int ii = 0;
		
		while( (line=br.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (SCurveHandler.isScurve(line)) {
					int index = line.indexOf("_");
					if (line.substring(index,index+4).equals("_S1]")) {
						line = line.replace("1","");
						line = line.replace("[","");
						line = line.replace("]","");
						line = line.replaceAll("\\s","");
						sections[ii] = line;
						ii++;
					}
				}
				else {
					line = line.replace("[","");
					line = line.replace("]","");
					sections[ii] = line;
					ii++;
				}
			}
		}
		
		br.close();
		
		
		return sections;
	}
	
	/**
	 * Unlike getSectionOrder, keeps every header uncollapsed, so [X_S0] and [X_S1] give X_S0 and
	 * X_S1.
	 */
	private static String[] getAllSections(String path) throws IOException {
		String[] sections = null;
		
		BufferedReader br = new BufferedReader(new FileReader(path));
		String line = "";
		
		int count = 0;
		while((line=br.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				count++;
			}
		}
		sections = new String[count];
		br.close();
		
		br = new BufferedReader(new FileReader(path));
		int ii = 0;
		while((line=br.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				sections[ii] = removeBrackets(line);
				ii++;
			}
		}
		
		br.close();
		
		return sections;
	}
	
	
	/**
	 * Makes the order of sections in testPath follow correctPath in four stages: removing
	 * duplicates, inserting missing sections, moving extra sections to the end, and fixing the
	 * order of what remains. Each stage re-reads testPath after every change and stops on a
	 * repeated result, so a change that has no effect cannot loop forever. The first failure makes
	 * the later stages skip, and the method returns false.
	 */
	private static boolean reorderSections(String correctPath, String testPath) {
		boolean retVal = true;
		
		String[] correctOrder = null;
		
		try {
			correctOrder = getSectionOrder(correctPath);
		} catch (Exception e1) {
			printLine("ERROR: getSectionOrder(" + correctPath + ") throws: " + e1.getMessage());
			retVal = false;
		}
		
		if (retVal) {
			try {
				String[] testOrder = getAllSections(testPath);
				int incrementCounter = 0;
				// Each call removes the later copies of one duplicated name, so the loop runs
				// until no duplicates remain. It runs at most 22 times; after the first pass it
				// compares the collapsed order.
				do {
					if (!seekAndDeleteDuplicates(testOrder, testPath)) {
						break;
					}
					testOrder = getSectionOrder(testPath);
				}while (incrementCounter++ <= 20);
				
				// the counter only passes 21 when the loop ran out without a break
				if (incrementCounter > 21) {
					printLine("ERROR: break out from seekAndDeleteDuplicates() loop via increment counter");
					retVal = false;
				}
			} catch (Exception e) {
				printLine("ERROR: seekAndDeleteDuplicates() loop throws: " + e.getMessage());
				retVal = false;
			}
		}
		
		
		
		if(retVal) {
			// first phase:
			// make sure every correct section is in the test order list
			try {
				String[] testOrder = getSectionOrder(testPath);
				String difference = getMissing(correctOrder, testOrder, false);
				String prevDifference = "";
				int incrementCounter = 0;
				
				// Inserts the first section of the default that the custom file lacks, then checks
				// again. A section that stays missing is tried three times: the first repeat sets
				// prevDifference and the next two raise the counter to 2.
				do {
					if (difference.isEmpty()) {
						break;
					}
					printLine(difference + " was missing section, added to customer custom Didapi.ini");
					addMissingSection(difference, correctPath, testPath);
					testOrder = getSectionOrder(testPath);
					difference = getMissing(correctOrder, testOrder, false);
					
					if (difference.equals(prevDifference)) {
						++incrementCounter;
					}
					else {
						prevDifference = difference;
					}
				} while (incrementCounter <= 1);
				
				if (incrementCounter > 1) {
					printLine("ERROR: break out from addMissingSection() loop via increment counter");
					retVal = false;
				}
				
			} catch (Exception e) {
				printLine("ERROR: addMissingSection() loop throws: " + e.getMessage());
				retVal = false;
			}
		}

		
		
		if (retVal) {
			//second phase: move sections of the destination file that are not in the default file to the end
			try {
				String testOrder[] = getSectionOrder(testPath);
				// Passing true limits the scan to the first correctOrder.length entries. Sections
				// already moved to the tail are past that limit and are not picked again. Example:
				// with 5 default sections and 7 custom ones, an unknown section at index 1 is
				// moved, and the next scan covers indices 0 to 4.
				String difference = getMissing(testOrder, correctOrder, true);
				String prevDifference = "";
				int incrementCounter = 0;
				do {
					if (difference.isEmpty()) {
						break;
					}
					moveToTheEnd(difference, testPath);
					printLine(difference + " was not found from default Didapi.ini, moved to the end of customer custom Didapi.ini");
					
					testOrder = getSectionOrder(testPath);
					difference = getMissing(testOrder, correctOrder, true);
					
					if (difference.equals(prevDifference)) {
						++incrementCounter;
					}
					else {
						prevDifference = difference;
					}
				} while (incrementCounter <= 2);
				
				// the counter only passes 2 when the loop ran out without a break
				if (incrementCounter > 2) {
					printLine("ERROR: break out from moveToTheEnd() loop via increment counter");
					retVal = false;
				}
			} catch (IOException e) {
				printLine("ERROR: moveToTheEnd() loop throws: " + e.getMessage());
				retVal = false;
			}
		}
		
		
		
		if (retVal) {
			//third phase: go through the order and make sure they are the same
			try {
				String testOrder[] = getSectionOrder(testPath);
				String difference = getDifference(correctOrder, testOrder);
				String prevDifference = "";
				int incrementCounter = 0;
				// Unlike the earlier stages, this loop allows a repeated difference to recur
				// before it gives up: it stops when the counter passes 2.
				do {
					if (difference.isEmpty()) {
						break;
					}
					moveSection(difference, correctPath, testPath);
					printLine(difference + " section moved to the correct place");
					
					testOrder = getSectionOrder(testPath);
					difference = getDifference(correctOrder, testOrder);
					
					if (difference.equals(prevDifference)) {
						++incrementCounter;
					}
					else {
						prevDifference = difference;
					}
				} while (incrementCounter <= 2);
				
				if (incrementCounter > 2) {
					printLine("ERROR: break out from moveSection() loop via increment counter");
					retVal = false;
				}
			} catch (Exception e) {
				printLine("ERROR: moveSection() loop throws: " + e.getMessage());
				retVal = false;
			}
		}
		
		
		
		return retVal;
	}
	
	/**
	 * Picks the section to move next by comparing the two orders position by position. Example:
	 * correct [A,B,C,D] and test [A,C,B,D] first differ at index 1. There test[0] matches and
	 * test[2] equals correct[1], so C is returned and moveSection puts it after B. Returns an
	 * empty string when no usable difference is found.
	 */
	private static String getDifference(String[] correct, String[] test) {
		String retVal = "";
		String foundDifference = "";
		int testIndex = -1;
		
		
		// SCurve entries are skipped, and the last index of correct is never compared.
		for (int ii = 0; ii < test.length && ii != correct.length-1; ii++) {
			if (!test[ii].equals(correct[ii]) && !SCurveHandler.isScurve(test[ii])) {
				foundDifference = test[ii];
				testIndex = ii;
				break;
			}
		}
		
		if (!foundDifference.isEmpty()) {
			// At the first or last test position no neighbours can be checked, so the test entry
			// itself is returned.
			if (testIndex == 0 || testIndex == test.length - 1) {
				retVal = foundDifference;
			}
			else if (test[testIndex-1].equals(correct[testIndex-1]) && test[testIndex+1].equals(correct[testIndex])) {
				retVal = foundDifference;
			}
			else if (!SCurveHandler.isScurve(correct[testIndex])) {
				retVal = correct[testIndex];
			}
		}
		
		
		
		return retVal;
	}
	
	/**
	 * Rewrites path with the named section removed from its place and appended at the end after a
	 * blank line. Example: sections [A][B][C] with B moved become [A][C], a blank line, then [B].
	 * Headers are matched by exact line equality.
	 */
	private static void moveToTheEnd(String section, String path) throws IOException {
		
		File file  = new File(path);
		
		
		// path needs to contain .ini, or the temporary path equals path and the writer truncates
		// the file being read.
		String tempPath = path.replace(".ini", ".temporary");
		File tmpFile = new File(tempPath);
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
		
		String line = "";
		boolean skipLine  = false;

		while ((line = reader.readLine()) != null) {
			if (line.equals("[" + section + "]")) {
				skipLine = true;
				continue;
			}
			
			if (line.contains("[") && line.contains("]")) {
				skipLine = false;
			}
			
			if (!skipLine) {
				writer.println(line);
			}
		}
		
		reader.close();
		
		reader = new BufferedReader(new FileReader(file));
		
		boolean sectionFound = false;
		
		// The second read of the original appends only the first occurrence, stopping at the next
		// header.
		while ((line = reader.readLine()) != null) {
			if (sectionFound) {
				if (line.contains("[") && line.contains("]")) {
					break;
				}
				writer.println(line);
				continue;
			}
			else if (line.equals("[" + section + "]") || sectionFound ){
				sectionFound = true;
				writer.println();
				writer.println(line);
			}
		}
		
		
		reader.close();
		writer.close();

		file.delete();
		tmpFile.renameTo(new File(path));
	}
	
	/**
	 * Copies section missing from inPath into outPath, right after the section that comes before
	 * it in inPath. If missing is first in inPath, it is placed at the top of outPath. If missing
	 * is not found, outPath is left unchanged.
	 */
	private static void addMissingSection(String missing, String inPath, String outPath) throws IOException {
		BufferedReader inReader = new BufferedReader(new FileReader(inPath));
		
		String tempOutPath = outPath.replace(".ini", ".temp");
		
		File tempFile = new File(tempOutPath);
		BufferedReader outReader = new BufferedReader(new FileReader(outPath));
		PrintWriter outWriter = new PrintWriter(new FileWriter(tempFile));
				
		String inLine = "";
		
		String previousSection = "";
		
		// previousSection keeps the raw header line last seen before the wanted one.
		while ((inLine = inReader.readLine()) != null) {
			if (inLine.contains("[") && inLine.contains("]")) {
				if (inLine.equals("[" + missing + "]")) {
					break;
				}
				else {
					previousSection = inLine;
				}
			}
		}	
	
		
		String outLine = "";
		
		if (inLine != null) {
			
			
			// Copies outPath up to the end of previousSection's body; outLine then holds the next
			// header. If previousSection is absent, all of outPath is copied, outLine ends as null
			// and the new section lands at the end.
			if (!previousSection.isEmpty()) {
				boolean lastSection = false;
				while ( (outLine = outReader.readLine()) != null){
					if (outLine.contains("[") && outLine.contains("]")) {
						if (lastSection) break;
						
						if (outLine.equals(previousSection)) {
							lastSection = true;
						}
					}
					outWriter.println(outLine);
				} 
			}
		
			
			// Writes the header of the missing section, then its body lines up to the next header
			// of inPath.
			outWriter.println(inLine);
			
			
			while ( (inLine = inReader.readLine()) != null) {
				if (inLine.contains("[") && inLine.contains("]")) {
					break;
				}
				outWriter.println(inLine);
			}

			
			// When previousSection was empty, outLine is still the empty string, so a blank line
			// and then all of outPath follow the inserted section.
			if (outLine != null) { // copy the rest of the destination file after the added section

				outWriter.println(outLine);
				while ( (outLine = outReader.readLine()) != null){
					outWriter.println(outLine);
				} 
			}
			
			outReader.close();
			inReader.close();
			outWriter.close();
			
			
			File file = new File(outPath);
			
			file.delete();
			tempFile.renameTo(new File(outPath));
			
		}
		else {
			// The temporary file was already created by the writer and stays on disk in this
			// branch.
			outReader.close();
			inReader.close();
			outWriter.close();
		}
	}
	
	/**
	 * Moves section target in testPath to just after the section that precedes it in correctPath.
	 * The result is built in passes: the head of the file through the predecessor, the target
	 * section, everything after the predecessor, and a final filter. The filter removes each copy
	 * of target whose previous header is not the predecessor.
	 */
	private static void moveSection(String target, String correctPath, String testPath) throws IOException {

		String[] correct = getAllSections(correctPath);
		
		
		String tempPath = testPath.replace(".ini", ".temporary");
		
		File file = new File(testPath);
		File tempFile = new File(tempPath);
		
		
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tempFile));
		
		String previousCorrect = "";

		// previousCorrect becomes the section before target in the default file, empty if target
		// is first, or the last section if target is absent.
		for (int ii = 0; ii < correct.length; ii++) {
			if (SCurveHandler.isScurve(target)) {
				// All digits of target are joined: X_S3 gives 3. Having no digits makes valueOf
				// throw. When the number is at least the source curve count, the predecessor is
				// the previous curve of the same type, X_S2.
				int targetNum = Integer.valueOf(target.replaceAll("\\D+",""));
				if (targetNum >= m_sourceScurves.getNoSCurves(target)) {
					previousCorrect = SCurveHandler.getScurveType(target) + (targetNum-1);
					break;
				}
			}
			if (correct[ii].equals(target)) {
				break;
			}
			else {
				previousCorrect = correct[ii];
			}
		}
		
		String line = "";
		boolean skipLine = false;
		boolean stop = false;
		
		// Copies lines until the header after previousCorrect's section, leaving out an earlier
		// copy of target. With an empty previousCorrect it stops at the first header.
		while ((line = reader.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (stop || previousCorrect.isEmpty()) break;
				if (skipLine) {
					skipLine = false;
				}
				if (line.contains("[" + previousCorrect + "]")) {
					stop = true;
				}
				if (line.contains("[" + target + "]")) {
					skipLine = true;
				}
			}
			if (!skipLine) {
				writer.println(line);
			}
		}
		
		
		reader.close();
		
		
		// Appends target's header and body, from its header to the next header.
		reader = new BufferedReader(new FileReader(file));
		skipLine = true;
		while ((line = reader.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (!skipLine) {
					break;
				}
				if (line.contains("[" + target + "]")) {
					skipLine = false;
				}
			}
			
			if (!skipLine) {
				writer.println(line);
			}
		}
		
		reader.close();
		// Appends everything from the header after previousCorrect to the end, which can write
		// target a second time.
		reader = new BufferedReader(new FileReader(file));
		skipLine = true;
		boolean nextSectionStarted = false;
		while ((line = reader.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (nextSectionStarted) {
					nextSectionStarted = false;
					skipLine = false;
				}
				if (line.contains("[" + previousCorrect + "]")) {
					nextSectionStarted = true;
				}
			}
			if (!skipLine) {
				writer.println(line);
			}
		}
		
		reader.close();
		writer.close();
		
		file.delete();
		
		// Unless testPath contains .temporary, the replace leaves it unchanged, so this pass
		// writes straight to testPath, which was just deleted, and the rename below targets that
		// same path.
		String tempPath2 = testPath.replace(".temporary", ".temporary2");
		File tempFile2 = new File(tempPath2);
		
		reader = new BufferedReader(new FileReader(tempPath));
		writer = new PrintWriter(new FileWriter(tempFile2));
		skipLine = false;
		boolean previousHit = false;
		// previousHit records whether the last header was previousCorrect; a target header not
		// directly after it starts a skipped block.
		while ((line = reader.readLine()) != null) {
			if (line.contains("[") && line.contains("]")) {
				if (line.contains("[" + target + "]")) {
					if (!previousHit) {
						skipLine = true;
					}
					else {
						previousHit = false;
					}	
				}
				else {
					skipLine = false;
				}
				if (line.contains("[" + previousCorrect + "]")){
					previousHit = true;
				}
				else {
					previousHit = false;
				}
			}
			if(!skipLine) {
				writer.println(line);
			}
		}
		
		reader.close();
		writer.close();
		
		
		tempFile.delete();
		tempFile2.renameTo(new File(testPath));
	}
	
	/**
	 * Returns the first entry of fromHere with no equal entry in toHere, or an empty string when
	 * every checked entry is present.
	 */
	private static String getMissing(String[] fromHere, String[] toHere, boolean breakAfterToHereLen){
		String retVal = "";
		boolean found = false;
		
		for (int ii = 0; ii < fromHere.length; ii++) {	
			if (breakAfterToHereLen && ii >= toHere.length) {
				break;
			}
			String searchThis  = fromHere[ii];
			found = false;
			for (int jj = 0; jj < toHere.length; jj++) {
				if (toHere[jj].equals(searchThis)) {
					found = true;
					break;
				}
			}
			if (!found) {
				retVal = searchThis;
				break;
			}
		}
				
		return retVal;
	}
	
	/**
	 * Finds a section name that appears more than once in test. If names repeat, the last pair the
	 * nested loop meets wins. The method keeps the first section whose line contains that
	 * bracketed name and drops each later one up to the next header. Returns true when it rewrote
	 * the file, so the caller calls it again for further names. Example: [A,B,A,C] loses the
	 * second A section.
	 */
	private static boolean seekAndDeleteDuplicates(String[] test, String path) throws IOException {
		boolean retVal = false;
		String duplicate = "";
		
		for (int ii = 0; ii < test.length; ii++) {
			for (int jj = ii + 1; jj < test.length; jj++) {
				if (test[ii].equals(test[jj])) {
					retVal = true;
					duplicate = test[jj];
				}
			}
		}
		
		if (retVal) {
			File file = new File(path);
			
			String tempPath = path.replace(".ini", ".temporary");
			File tmpFile = new File(tempPath);
			
			BufferedReader reader = new BufferedReader(new FileReader(file));
			PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
			
			String line = "";
			boolean skipLine = false;
			boolean written = false;
		
			// The skip ends at the next header, before that header is checked, so a third copy is
			// skipped again too.
			while((line = reader.readLine()) != null) {
				if (line.contains("[") && line.contains("]") && skipLine) {
					skipLine = false;
				}
				if (line.contains("[" + duplicate + "]")) {
					if (!written){ 
						written = true;
					}else {
						skipLine = true;
					}
				}
					
				if(!skipLine) {
					writer.println(line);
				}
			}
		
			writer.close();
			reader.close();
			
			file.delete();
			tmpFile.renameTo(new File(path));
			
			printLine(duplicate + " section was duplicate, deleted from customer custom Didapi.ini");

		}
	
		
		
		return retVal;
	}
	
	
	
	/**
	 * Keeps the text between the first [ and the last ], so " [ABC] ;x" gives ABC; a line with
	 * neither bracket is returned unchanged.
	 */
	private static String removeBrackets(String line) {
		String retVal = line;
		
		if (retVal.contains("[")) {
			int indexOfOpenBracket = retVal.indexOf("[");
			retVal = retVal.substring(indexOfOpenBracket+1);
		}
		
		if (retVal.contains("]")) {
			int indexOfLastBracket = retVal.lastIndexOf("]");
			retVal = retVal.substring(0,indexOfLastBracket);
		}
		
		return retVal;
	}
		
	
	/**
	 * For each SCurve header in the default file that searchFrom does not find in the destination
	 * handler, copyFrom writes it into the custom file under the name it returns. The mother
	 * section's NoSCurves key is then updated. Returns false on any exception.
	 */
	private static boolean addMissingScurves(String defaultPath, String customPath){
	
		boolean retVal = true;
		
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(defaultPath));
		} catch (FileNotFoundException e) {
			printLine("ERROR: addMissingScurves BufferedReader() throws: " + e.getMessage());
			retVal = false;
		}
		
		
		
		String line  = "";


		if (retVal) {
			try {
				while ((line=reader.readLine()) != null) {
					if (line.contains("[") && line.contains("]")) {
						if (SCurveHandler.isScurve(line)) {
							String testSection = removeBrackets(line);
							if (!m_sourceScurves.searchFrom(m_destinationScurves, testSection)) {
								printLine(testSection + " SCurve is not the same (or missing) in customer custom Didapi.ini");

								String newScurve = m_destinationScurves.copyFrom(m_sourceScurves, testSection);
								printLine(testSection + " from default Didapi.ini written as " + newScurve + " to customer custom Didapi.ini");
								
								// The destination handler is rebuilt from m_destination after
								// copyFrom and again after updateNumCurves, so the next curve is
								// checked against a new handler.
								m_destinationScurves = new SCurveHandler(m_destination);
								int NoSCurves = m_destinationScurves.getNoSCurves(testSection);
								
								if (NoSCurves >= 0) {
									if (m_destinationScurves.updateNumCurves(testSection)) {
										printLine(SCurveHandler.getScurveType(testSection) + " mother section NoSCurves -key updated from " + NoSCurves +
												" to " + m_destinationScurves.getNoSCurves(testSection));
										m_destinationScurves = new SCurveHandler(m_destination);
									}
								}

							}
							
						}
					}
				}
			}
			catch (Exception e) {
				printLine("ERROR: addMissingScurves(), search & add throws: " + e.getMessage());
				e.printStackTrace();
				retVal = false;
			}
			
		}
		
		// If the reader could not be opened it is null and close throws; the catch keeps the false
		// result.
		try {
			reader.close();
		}catch (Exception e) {
			printLine("ERROR: addMissingScurves() reader.close() throws: " +e.getMessage());
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Moves misplaced SCurve sections one at a time with moveSection until getOutOfPlaceSCurve
	 * finds none. The counter rises when a name repeats. It also rises when the new name is
	 * contained in the previous one: X_S12 contains X_S1, and an empty result is contained in any
	 * name. Example: X_S2 found every time is moved three times before the counter passes
	 * MAX_COUNT and the method returns false.
	 */
	private static boolean sortScurves(String correctPath, String customPath) {
		boolean retVal = true;
		int incrementCounter = 0;
		final int MAX_COUNT = 3;
		
		try {
			String outOfPlace = getOutOfPlaceSCurve(correctPath, customPath);
			String prevOutOfPlace = "";
			
			do {
				if (outOfPlace.isEmpty()) {
					break;
				}
				
				moveSection(outOfPlace, correctPath, customPath);
				printLine(outOfPlace + " SCurve moved to the correct place");
				
				if(outOfPlace.equals(prevOutOfPlace)) {
					++incrementCounter;
				}
				else {
					prevOutOfPlace = outOfPlace;
				}
				
				outOfPlace = getOutOfPlaceSCurve(correctPath, customPath);

				if(prevOutOfPlace.contains(outOfPlace)) {
					++incrementCounter;
				}
			}while (incrementCounter <= MAX_COUNT);
			
			if (incrementCounter > MAX_COUNT) {
				printLine("ERROR: Break out from sortScurves with increment counter");
				retVal = false;
			}
		} catch (Exception e) {
			printLine("ERROR: moveSection w/ scurves throws: " + e.getMessage());
			retVal = false;
		}
		
		return retVal;
	}
	
	/**
	 * Compares the collapsed default order with the full custom section list and returns the first
	 * SCurve section that is out of place, or an empty string. For each SCurve type in order, it
	 * checks the section before the group, that the group starts at index 0, and that the curves
	 * follow each other as type plus 0, 1, 2 and so on.
	 */
	private static String getOutOfPlaceSCurve(String correctPath, String customPath) throws IOException  {
		String retVal = "";
		
		String[] correct = getSectionOrder(correctPath);
		String[] custom = getAllSections(customPath);
		
		
		for (int ii = 0; ii < correct.length; ii++) {
			if (ii >= custom.length) {
				printLine("ERROR: default Didapi.ini section types is longer than customer custom full Didapi.ini");
				break;
			}
			if (SCurveHandler.isScurve(correct[ii])) {
				String scurve = correct[ii];
				int numCurves = -1;
				int index = -1;
				
				for (int jj = 0; jj < custom.length; jj++) {
					// The first custom name containing the type marks the group. If no name
					// contains it, index stays -1 and the checks below throw, which sortScurves
					// reports as failure.
					if (custom[jj].contains(scurve) ) {
						numCurves = m_destinationScurves.getNoSCurves(correct[ii]);
						index = jj;
						break;
					}
				}
				
				// contains is used because a collapsed predecessor such as Y_S must match a full
				// name such as Y_S1. Example: default [GENERAL, Y_S, X_S] accepts custom [GENERAL,
				// Y_S0, Y_S1, X_S0, X_S1]. If the predecessor is wrong, the first curve is
				// returned; otherwise the group must start with type plus 0.
				if (ii > 0 && index > 0 && !custom[index-1].contains(correct[ii-1])) {
					printLine("SCurve: " + custom[index] + " is NOT in correct place. Previous section: " + custom[index-1] + " is wrong");
					retVal = custom[index];
					break;
				}
				
				else if (!custom[index].equals(scurve + 0)){
					printLine("SCurve: " + custom[index] + " is in WRONG PLACE. The index should start at zero");
					retVal = scurve + 0;
					break;
				}
				
				// numCurves comes from the destination handler, so the curve count in the custom
				// file sets how many consecutive names are checked.
				for (int kk = 0; kk < numCurves; kk++) {
					if ( (index + kk) < custom.length) {
						if (!custom[index+kk].equals(scurve + kk) ) {
							retVal = scurve + kk;
							return retVal;
						}
					}
					else {
						printLine("ERROR: all customer SCurves do not fit in section");
					}
					
				}
			}
		}
		
		
		return retVal;
	}
	
	/**
	 * Copies path line by line into a sibling file and returns its path, or an empty string on any
	 * exception. Example: conf/Didapi.ini is copied to conf/DidapiIni.backup. The backup path
	 * differs from path only when path contains .ini.
	 */
	private static String makeBackUpFile(String path) {
		String retVal = "";
		
		File fileToBackUp = new File(path);
		
		String backupPath = path.replace(".ini", "Ini.backup");
		
		File backupFile = new File(backupPath);
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileToBackUp));
			PrintWriter writer = new PrintWriter(new FileWriter(backupFile));
			
			String line = "";
			
			while((line = reader.readLine()) != null) {
				writer.println(line);
			}
			
			// Reached only after the whole file was read, so a completed copy returns the backup
			// path.
			if (line == null) {
				retVal = backupPath;
			}
			
			writer.close();
			reader.close();
		}
		catch(Exception e) {
			printLine("makeBackUpFile() reader throws: " + e.getMessage());
			retVal = "";
		}
		
		return retVal;
	}
	
	/**
	 * Deletes the failed merge result when a path is given. Then, if a backup exists, it renames
	 * the given default file to Didapi.ini in the working directory. If that rename fails, an
	 * existing Didapi.ini there is deleted and the rename is tried once more.
	 */
	private static void restoreDefault(String failedPath) {
		if (!failedPath.isEmpty()) {
			File failed = new File(failedPath);
			if (!failed.delete()) {
				printLine("ERROR: Cannot delete failed merge result: " + failedPath);
			}
		}
		
		
		if ( m_sourceFile != null) {
			if (m_sourceFile.exists()) {
				String oldDefault = m_sourceFile.getName();
				if (!m_backUpPath.isEmpty()) {
					if (!m_sourceFile.renameTo(new File("Didapi.ini"))) {
						
						File file = new File("Didapi.ini");
						
						if (file.exists())
							file.delete();
						
						if (!m_sourceFile.renameTo(new File("Didapi.ini"))) {
							printLine("ERROR: Cannot rename given default " + m_sourceFile.getPath() + " -file as Didapi.ini");
						}
						else {
							printLine("Given default " + oldDefault + " -file renamed as Didapi.ini");
						}
					}
					else {
						printLine("Given default " + oldDefault + " -file renamed as Didapi.ini");
					}
				}
				else {
					printLine("ERROR: Cannot rename given default " + oldDefault + " -file as Didapi.ini. Backup of a customer custom Didapi.ini is not be available.");
				}
			}
			else {
				printLine("ERROR: Given default -file does not exist");
			}
		}
	}
	
	
	/**
	 * Trims every line, drops a blank line that follows another blank line, and puts one blank
	 * line before a header that follows a non-blank line. It ends the file with a blank line.
	 * Example: a, blank, blank, [B] becomes a, blank, [B], and a followed by [B] becomes a, blank,
	 * [B].
	 */
	private static void trimIni(String path) throws IOException {
		File file = new File(path);
		
		String tempPath = path.replace(".ini", ".temporary");
		File tempFile = new File(tempPath);
		
		BufferedReader reader = new BufferedReader(new FileReader(file));
		PrintWriter writer = new PrintWriter(new FileWriter(tempFile));
		
		String prevLine = "";
		boolean skipLine = false;
			
		String line;
		while((line = reader.readLine()) != null) {
			line = line.trim();
			
			// prevLine starts empty, so a blank first line is dropped too; a skip covers only the
			// current line.
			if (line.isEmpty() && prevLine.isEmpty()) {
				skipLine = true;
			}
			
			if (line.contains("[") && line.contains("]")) {
				if (!prevLine.isEmpty()) {
					writer.println();
				}
			}

			if (!skipLine) {
				writer.println(line);
			}
			else {
				skipLine = false;
			}
			prevLine = line;
		}
		
		writer.println();
		writer.close();
		reader.close();

		file.delete();
		tempFile.renameTo(new File(path));
		
	}
	
	
	private static void printHelp() {
		printLine("");
		printLine("PmIniMerge version: " + version);
		printLine("");
		printLine("This tool is meant to aid merging default Didapi.ini to");
		printLine("customer custom Didapi.ini. Merge will add new default Didapi.ini");
		printLine("sections and scurves to customer Didapi.ini. Merge will not");
		printLine("change existing sections in customer Didap.ini. Customer custom");
		printLine("Dipapi.ini sections will be sorted according default Didapi.ini.");
		printLine("Customer custom sections or SCurves that are not present in default");
		printLine("Didapi.ini will be moved to the end of the file.");
		printLine("");
		printLine("Give path to default Didapi.ini and customer custom Didapi.ini as an");
		printLine("arguments (in that order).");
		printLine("");
		printLine("For example: java -jar PmIniMerge.jar <path_default> <path_customer>");
		
		// printLine writes nothing to the console while messages are suppressed, so the help text
		// is printed directly as well.
		if (suppressMessages) {
			System.out.println("");
			System.out.println("PmIniMerge version: " + version);
			System.out.println("");
			System.out.println("This tool is meant to aid merging default Didapi.ini to");
			System.out.println("customer custom Didapi.ini. Merge will add new default Didapi.ini");
			System.out.println("sections and scurves to customer Didapi.ini. Merge will not");
			System.out.println("change existing sections in customer Didap.ini. Customer custom");
			System.out.println("Dipapi.ini sections will be sorted according default Didapi.ini.");
			System.out.println("Customer custom sections or SCurves that are not present in default");
			System.out.println("Didapi.ini will be moved to the end of the file.");
			System.out.println("");
			System.out.println("Give path to default Didapi.ini and customer custom Didapi.ini as an");
			System.out.println("arguments (in that order).");
			System.out.println("");
			System.out.println("For example: java -jar PmIniMerge.jar <path_default> <path_customer>");
		}
	}
	
	/**
	 * Sets fixed keys in the custom file through m_destination. For each of the four DIMAX2
	 * sections, a missing AutoLevelsEnabled becomes 0 and a missing UseLogarithm becomes 1.
	 * AutoLevelsEnabled is forced to 0 when both are 1. LogLevel is raised to 1 when it is 0 or
	 * less, and an empty LogFilePath is written as an empty value.
	 */
	private static void doSpecialSettings() {
		String section = "DIMAX2_P";
		for (int ii = 0; ii < 4; ii++) {
			if (ii == 1) {
				section = "DIMAX2_B";
			}
			else if (ii == 2) {
				section = "DIMAX2_T";
			}
			else if (ii == 3) {
				section = "DIMAX2_C";
			}
			
			
			int autoLevels = getAutoLevelsEnabled(section, m_destination);
			
			// A negative value, which includes the -1 returned for an empty key, counts as
			// missing.
			if (autoLevels < 0) {
				setAutoLevelsEnabled(section, 0, m_destination);
				autoLevels = 0;
			}
			
			int useLog = getUseLogarithm(section, m_destination);
			
			if (useLog < 0) {
				setUseLogarithm(section, 1, m_destination);
				useLog = 1;
			}
			
			if (autoLevels == 1 && useLog == 1) {
				setAutoLevelsEnabled(section, 0, m_destination);
			}
		}
		
		if (getLogLevel(m_destination) <= 0) {
			setLogLevel(1, m_destination);
		}
		
		if (getLogFilePath(m_destination) == null) {
			setLogFilePath(m_destination, "");
		}
	}
	
	/**
	 * Returns the integer value of the key, or -1 when the handler reports it empty; the other
	 * getters below follow the same pattern.
	 */
	private static int getAutoLevelsEnabled(String section, IniHandler iniHandler) {
		int retVal = -1;
		String key = "AutoLevelsEnabled";
		
		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		
		return retVal;
	}
	
	private static void setAutoLevelsEnabled(String section, int value, IniHandler iniHandler) {
		String key = "AutoLevelsEnabled";
		String line = key + "=" + value;
		printLine(section + " set: " + line);
		iniHandler.addTo(section, key, line);
		
	}
	
	private static int getUseLogarithm(String section, IniHandler iniHandler) {
		int retVal = -1;
		String key = "UseLogarithm";
		
		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		
		return retVal;
	}
	
	private static void setUseLogarithm(String section, int value, IniHandler iniHandler) {
		String key = "UseLogarithm";
		String line = key + "=" + value;
		printLine(section + " set: " + line);
		iniHandler.addTo(section, key, line);
	}
	
	private static int getLogLevel(IniHandler iniHandler){
		int retVal = -1;
		String section  = "LOGFILE";
		String key = "LogLevel";
		
		try {
			retVal = iniHandler.getIntKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			printLine(section + ", key: " + key + " is empty.");
			retVal = -1;
		}
		return retVal;
	}
	
	private static void setLogLevel(int value, IniHandler iniHandler) {
		String section = "LOGFILE";
		String key = "LogLevel";
		String line = key + "=" + value;
		printLine(section + " set: " + line);
		iniHandler.addTo(section, key, line);
	}
	
	/**
	 * Returns null instead of -1 for an empty key, since any string, including an empty one, is a
	 * valid value.
	 */
	private static String getLogFilePath(IniHandler iniHandler) {
		String retVal = "";
		String section = "LOGFILE";
		String key = "LogFilePath";
		
		try {
			retVal = iniHandler.getStringKeyValue(section, key);
		} catch (EmptyIniStringException e) {
			retVal = null;
		}
		
		return retVal;
	}
	
	private static void setLogFilePath(IniHandler iniHandler, String value) {
		String section = "LOGFILE";
		String key = "LogFilePath";
		String line = key + "=" + value;
		printLine(section + " set: " + line);
		iniHandler.addTo(section, key, line);
	}

}
