/*
 * Reads and rewrites a line-based INI file whose path is fixed at construction. Lookups reopen the
 * file on each call and scan for a "[section]" header line, then for a "key = value" line before
 * the next line containing "[". The typed getters parse the text after the first "=". Writes never
 * edit in place: they copy the file into a sibling ".tmp" file with the change applied, delete the
 * original and rename the copy over it. Every file access except the one in countSCurves is
 * skipped unless the constructor's existence and read/write checks passed.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class IniHandler {
	/**
	 * Path given to the constructor, reset to null when the file is missing or is not both
	 * readable and writable.
	 */
	private String m_FileName = null;
	private boolean m_initialized = false;

	/**
	 * A missing file fails both checks, because File.canRead and canWrite return false for it, so
	 * both error lines are printed. The object is still created, and callers learn of the failure
	 * only through isInitialized, through lookups that throw, or through defaults being returned.
	 */
	public IniHandler(String fileName) {
		
		m_FileName = fileName;
		File file = new File(fileName);
		
		if (!file.exists()) {
			CmdLine.printLine("ERROR: File: " + file.getPath() + " not found.");
			m_FileName = null;
		}
		
		if ( (!file.canRead()) || (!file.canWrite()) ) {
			CmdLine.printLine("ERROR: No access (R/W) rights to file: " + file);
			m_FileName = null;
		}
			
		if (m_FileName != null) {
			m_initialized = true;
		}
		else {
			m_initialized = false;
		}
	}
	
	public boolean isInitialized(){
		return m_initialized;
	}
		
	public String fullPath(){
		return m_FileName; 
	}
	
	/**
	 * The header must start the line, so "  [motor]" does not match. With an empty key, finding
	 * the header alone gives true. Otherwise the lines after the first matching header are checked
	 * until a key line, a line containing "[", or end of file. For key "power", "power = 5" gives
	 * true. An IOException is logged and gives false.
	 */
	public boolean isKey(String section, String key) {
		
		boolean retVal = false;
		
		try {
			if (m_initialized) {
				
				// Open the file
				BufferedReader br = new BufferedReader(new FileReader(m_FileName));
	  
				// Read file line by line
				String strLine;	 
				while ((strLine = br.readLine()) != null) {
					// Is it correct section line
					String testString = "[" + section + "]";
					if ( strLine.regionMatches(0, testString, 0, testString.length() ) ) {
						// See if next line is the correct key
						if ( !key.isEmpty() ) {
							boolean keyFound = false;
							while ( !keyFound ) {
								if ((strLine = br.readLine()) != null) {
									if ( isKeyLine(strLine, key) ) {
										keyFound = true;
										retVal = true;
										break;
									}
									if ( strLine.contains("[") ) {
										break;
									}
								}
								else {
									break;
								}
							}
						}
						else {
							retVal = true;
						}
						break;
					}
				}
				
				// Close the input stream	 
				br.close();
			}
		} catch (IOException e) {
			CmdLine.printLine("isKey(" + section + ", " + key + ") throws"); 
			e.printStackTrace();
		}
		
		return retVal;
	}

	
	/**
	 * searchCorrectLine returns null for an empty key, so an empty key always takes the else
	 * branch, which appends "[section]" only when isKey finds no such header. A found key is
	 * rewritten in place by the two-argument saveLineToIniFile. A missing key goes through
	 * writeMissingKeyAndValue, which inserts it into its section or appends the section. On that
	 * path the result is true whenever no exception escapes.
	 */
	public boolean addTo(String section, String key, String keyAndValueLine) {
		
		boolean retVal = false;

		// Check if data exists
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine != null) {
				if (saveLineToIniFile(section, keyAndValueLine)) {
					retVal = true;
				}
				else {
					retVal = false;
					CmdLine.printLine("ERROR: saveToIniFile(" + section + ", " + key + ", " + keyAndValueLine +  ") returns false");
				}
			}
			else {
				if (key.isEmpty()) {
					if ( isKey(section, key) || writeMissingSection(section)) {
						retVal = true;
					}
				}
				else {
					writeMissingKeyAndValue(section, key, keyAndValueLine);
					retVal = true;
				}
			}
		} catch(Exception e) {
			CmdLine.printLine("writeMissingSection; section = " + section + ", key = " + key + 
					", keyAndValueLine = " + keyAndValueLine + " throws: " + e.getMessage() );
			e.printStackTrace();
		}
		
		return retVal;
	}	
	
	/**
	 * A missing key and an unparsable value both throw EmptyIniStringException, while an
	 * IOException is only logged and 0.0 is returned.
	 */
	public double getDoubleKeyValue(String section, String key)
			throws EmptyIniStringException {
		double retVal = 0.0;
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine == null) {
				throw new EmptyIniStringException("No key found: [" + section
						+ "], key: " + key);
			} else {
				// Read row from ini file
				int keyIndex = seekKeyvalueIndex(strLine); // Start index for
															// keyvalue
				String keyValue = strLine.substring(keyIndex);
				// For "gain = 1.5", seekKeyvalueIndex gives 6, the substring is " 1.5", and
				// removing spaces leaves "1.5".
				keyValue = keyValue.replaceAll(" ", "");
				try {
					retVal = Double.parseDouble(keyValue);
				} catch (Exception e) {
					throw new EmptyIniStringException("Illegal value at ["
							+ section + "], key: " + key + ", keyValue = "
							+ keyValue);
				}
			}
		} catch (IOException e) {
			CmdLine.printLine("getDoubleKeyValue(" + section + ", " + key
					+ ") throws IOException");
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Uses the same lookup and space removal as getDoubleKeyValue, so "count = 1 000" parses as
	 * 1000. Integer.parseInt rejects "2.5" and values beyond int range, and both surface as
	 * EmptyIniStringException.
	 */
	public int getIntKeyValue(String section, String key)
			throws EmptyIniStringException {
		int retVal = 0;
		try {
			String strLine = searchCorrectLine(section, key);
			if (strLine == null) {
				throw new EmptyIniStringException("No key found: [" + section
						+ "], key: " + key);
			} else {
				// Read row from ini file
				int keyIndex = seekKeyvalueIndex(strLine); // Start index for
															// keyvalue
				String keyValue = strLine.substring(keyIndex);
				keyValue = keyValue.replaceAll(" ", "");
				try {
					retVal = Integer.parseInt(keyValue);
				} catch (Exception e) {
					throw new EmptyIniStringException("Illegal value at ["
							+ section + "], key: " + key + ", keyValue = "
							+ keyValue);
				}
			}
		} catch (IOException e) {
			CmdLine.printLine("getIntKeyValue(" + section + ", " + key
					+ ") throws");
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Unlike the numeric getters, this keeps spaces, so "name = abc" returns " abc" with its
	 * leading space.
	 */
	public String getStringKeyValue(String section, String key)
			throws EmptyIniStringException {

		String retVal = "";
		try {
			String strLine = searchCorrectLine(section, key);
			// Test retrieved value
			if (strLine == null) {
				throw new EmptyIniStringException("No key found: [" + section
						+ "], key: " + key);
			} else {
				// Read row from ini file
				int keyIndex = seekKeyvalueIndex(strLine); // Start index for
															// keyvalue
				retVal = strLine.substring(keyIndex);
				// Only an exactly empty remainder, as in "name =", throws. "name = " returns a
				// single space.
				if (retVal.isEmpty()) {
					throw new EmptyIniStringException("Illegal value at ["
							+ section + "], key: " + key
							+ ", retVal.isEmpty()");
				}
			}
		} catch (IOException e) {
			CmdLine.printLine("getIntKeyValue(" + section + ", " + key
					+ ") throws IOException");
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Matches are by prefix: the argument "SCURVE" counts "[SCURVE1]" and "[SCURVE_B]". The "[" +
	 * section text may appear anywhere on a line that has both brackets. The file is read twice,
	 * first to size the array and then to fill it. The result is null when nothing matches or the
	 * handler is not initialized.
	 */
	public String[] getSectionNames(String section) {

		String[] retVal = null;

		try {
			if (m_initialized) {

				// Open the file
				BufferedReader br = new BufferedReader(new FileReader(m_FileName));

				// Read the file and count sections
				String strLine = null;	 
				int numSections = 0;
				while ((strLine = br.readLine()) != null) {
					// Check line
					if ( (strLine.contains("[")) && (strLine.contains("]")) && (strLine.contains("[" + section)) ) {
						numSections++;
					}
				}
				br.close();

				if (numSections != 0) {
					retVal = new String[numSections];
					br = new BufferedReader(new FileReader(m_FileName));

					// Read the file again and get section names
					strLine = null;	 
					int index = 0;
					while ((strLine = br.readLine()) != null) {
						// Check line
						if ( (strLine.contains("[")) && (strLine.contains("]")) && (strLine.contains("[" + section)) ) {
							if ( strLine.contains("[")) {
								strLine = strLine.replace("[", "");
							}
							if ( strLine.contains("]")) {
								strLine = strLine.replace("]", "");
							}
							// Brackets and all whitespace are removed, so "[SCURVE 1]" becomes
							// "SCURVE1".
							strLine = strLine.replaceAll("\\s","");
							retVal[index] = strLine;
							index++;
							if (index > numSections) {
								break;
							}
						}
					}
				}
				// Close the input stream	 
				br.close();
			}
		} catch (IOException e) {
			CmdLine.printLine("getSectionNames(" + section
					+ ") throws IOException");
			e.printStackTrace();
		}

		return retVal;
	}

	/** 
	 * 
	 * @param scurveType S-curve type to look for in section lines
	 * @return number of SCURVE sections found from IniFile
	 * @throws IOException
	 */
	int countSCurves(String scurveType) throws IOException {
		
		// Counts lines containing "[" + scurveType anywhere, without requiring a closing "]". It
		// reads m_FileName without consulting m_initialized.
		int numCurves = 0;
		
		// Open the file
		BufferedReader br = new BufferedReader(new FileReader(m_FileName));

		// Read file line by line
		String line = null;
		while ((line = br.readLine()) != null) {
			if ( line.contains("[") ) {
				if ( line.contains("[" + scurveType) ) {
					numCurves++;
				}
			}
		}
		br.close();
		
		return numCurves;
	}
	
	// Private helper methods 
	
	private String searchCorrectLine(String section, String key) throws IOException{
		
		// Returns the raw key line from the first section whose header starts a line. It returns
		// null when the key is empty, the handler is uninitialized, the section is absent, or a
		// line containing "[" comes first. Any "[" ends the scan, even one inside a value.
		String retString = null;
		
		if (m_initialized && !key.isEmpty()) {
			// Open the file
			BufferedReader br = new BufferedReader(new FileReader(m_FileName));

			// Read file line by line
			String strLine = null;	 
			while ((strLine = br.readLine()) != null) {
			
				String tmpStrLine = "[" + section + "]";
				// Comparing section.length() + 2 characters covers exactly "[section]", so
				// "[motor2]" does not match section "motor".
				if (strLine.regionMatches(0, tmpStrLine, 0, section.length() + 2)) {
					// Now see if next line is correct key-value line
					while ((strLine = br.readLine()) != null) {
						// Key must match at line start, e.g. power vs. power_sp
						if (isKeyLine(strLine, key)) {
							retString = strLine;
							break;
						}
						if ( strLine.contains("[") ) {
							strLine = null;
							break;
						}
					}
					break;
				}
			}
			
			// Close the input stream	 
			br.close();
		}
		
		return retString; 
	}
	
	// The whole key must stand at line start, before "=": power does not match power_sp
	private boolean isKeyLine(String line, String key) {
		// Spaces between the key and "=" are allowed, as in "power  = 5". Whitespace before the
		// key, or a difference in letter case, makes the line fail to match.
		return line.regionMatches(0, key, 0, key.length()) && line.substring(key.length()).trim().startsWith("=");
	}
	
	/**
	 * Without "=", indexOf gives -1 and the result 0 selects the whole line. The callers pass
	 * lines accepted by isKeyLine, which always contain "=".
	 */
	private int seekKeyvalueIndex(String keyvalue){
		int retVal = keyvalue.indexOf("=");
		retVal = retVal+1;	// Position for actual value that will be readable
		return retVal; 
	}
	
	/**
	 * Appends a blank line and then lineToSave at the end of the file. Unlike the two-argument
	 * overload, it creates the file if it is missing. Only writeMissingSection calls it.
	 */
	private boolean saveLineToIniFile(String lineToSave) {
		
		boolean retVal = false;
		
		if (m_initialized) {		
			try {
				// Open original file for read
				File originalFile = new File(m_FileName);
				if (! originalFile.exists()) {
					originalFile.createNewFile();
				}
				// Create new file for write
				File tmpFile = new File(m_FileName + ".tmp");
				if (tmpFile.exists()) {
					tmpFile.delete();
				}
				tmpFile.createNewFile();
				originalFile.setWritable(true);
				tmpFile.setWritable(true);
				// Read the original
				BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
				
				PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
	
				// Write to tmp file
				String line = null;
				while ((line = reader.readLine()) != null ) {
					writer.println(line);
				}
				// Write the line
				line = ""; // Empty line for readability
				writer.println(line);
				line = lineToSave;
				writer.println(line);
				
				reader.close();
				writer.close();
				
				// Both streams are already closed, so the temporary copy is complete before it
				// replaces the deleted original.
				originalFile.delete();
				tmpFile.renameTo(originalFile); // replace
				
				retVal = true;
				
			} catch(Exception e) {
				CmdLine.printLine("saveToIniFile(" + lineToSave + ") throws: " + e.getMessage() );
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Rewrites the file with toSave placed in the given section. It replaces the first section
	 * line whose trimmed key equals the text before "=" in toSave. Failing that, it inserts toSave
	 * before the next header, or appends it, adding "[section]" when no header matched. When the
	 * file does not exist it writes nothing and returns false.
	 */
	private boolean saveLineToIniFile(String section, String toSave) {
		
		boolean retVal = false;
		
		if (m_initialized) {		
			try {
				// Open original file for read
				File originalFile = new File(m_FileName);
	
				// Create new file for write
				if (originalFile.exists()) {
					File tmpFile = new File(m_FileName + ".tmp");
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
					tmpFile.createNewFile();
					originalFile.setWritable(true);
					tmpFile.setWritable(true);
					// Read the original
					BufferedReader reader = new BufferedReader(new FileReader(m_FileName));
					
					PrintWriter writer = new PrintWriter(new FileWriter(tmpFile));
		
					// Write to tmp file
					String line = null;
					boolean thisSection = false;
					boolean written = false;
					boolean sectionFound = false;
					
					while ((line = reader.readLine()) != null) {
						if (thisSection) {
							// See if found key
							String keyFromLine = "";
							if ( line.contains("=") ) {
								keyFromLine = line.substring(0, line.indexOf("="));
							}
							// keyToSave is not trimmed. So "power=5" replaces "power = 3", but
							// "power = 5" matches nothing and is added as a new line. A toSave
							// without "=" makes substring throw, and the catch turns that into
							// false.
							String keyToSave = toSave.substring(0, toSave.indexOf("="));
							if (keyFromLine.trim().equals(keyToSave)) {
								writer.println(toSave);
								written = true;
								thisSection = false;
							}
							else {
								if ( line.contains("[") && line.contains("]") ) {
									// new section
									if (! written) {
										writer.println(toSave);
										thisSection = false;
										written = true;
									}
								}
								// Blank lines are dropped while the target section is still being
								// scanned.
								if (! line.isEmpty()) {
									writer.println(line);
								}
							}
						}
						else {
							writer.println(line);
						}
						
						// The header test runs after the line is copied, so the header itself is
						// written unchanged and only later lines count as section content. A
						// header matches when "[section]" appears anywhere in a bracketed line.
						if (line.contains("[") && line.contains("]")) {
							// Check if this section
							if ( line.contains("[" + section + "]") ) {
								thisSection = true;
								sectionFound = true;
							}
							else {
								thisSection = false;
							}
						}
					}
					// Reached when the section runs to end of file without the key, or when the
					// section never appeared.
					if (! written) {
						if (! sectionFound) {
							writer.println("[" + section + "]");
						}
						writer.println(toSave);
						written = true;
					}
			
					// close the buffers
					reader.close();
					writer.close();
					
					// Rename tmp file to .ini
					originalFile.delete();
					tmpFile.renameTo(originalFile); // replace
					retVal = true;
				}
			} catch(Exception e) {
				CmdLine.printLine("saveToIniFile(" + section + ", " + toSave + ") throws: " + e.getMessage() );
				e.printStackTrace();
			}
		}
		
		return retVal;
	}
		
	/**
	 * Appends the header after a blank line at the end of the file. addTo calls it only after
	 * isKey found no such header.
	 */
	private boolean writeMissingSection(String section) throws IOException{
	
		boolean retVal = false;
		if (m_initialized) {
			if ( saveLineToIniFile("[" + section + "]") ) {
				retVal = true;
			}
		}
		return retVal; 
	}
	
	/**
	 * Repeats the searchCorrectLine scan, so a key already present before the section's next "["
	 * line is left as it is. Only when the key is absent is keyAndValue written, through the
	 * two-argument saveLineToIniFile, whose boolean result is not used here.
	 */
	private void writeMissingKeyAndValue(String section, String key, String keyAndValue) throws IOException{
		
		boolean keyFound = false;
		
		if (m_initialized) {
			// Open the file
			BufferedReader br = new BufferedReader(new FileReader(m_FileName));

			// Read file line by line
			String strLine = null;
			while ((strLine = br.readLine()) != null) {
				if ( strLine.regionMatches(0, "[" + section + "]", 0, section.length()+2 ) ) {
					// Now see if a following line in the section is the key-value line
					while ((strLine = br.readLine()) != null) {
						if (isKeyLine(strLine, key)) {
							keyFound = true;
							break;
						}
						if ( strLine.contains("[") ) {
							strLine = null;
							break;
						}
					}
					break;
				}
			}
			br.close();
		}
		
		if (!keyFound) {
			saveLineToIniFile(section, keyAndValue);
		}
	}
	
	/**
	 * Clamps value into [min, max]: checkRange(12.5, 0, 10) gives 10 and checkRange(-1, 0, 10)
	 * gives 0. The min test comes first, so when min exceeds max, any value below min returns min.
	 */
	double checkRange( double value, double min, double max) {
		double retVal;
		
		if ( value < min ) {
			retVal = min;
		} 
		else if (value > max) {
			retVal = max;
		}
		else { 
			retVal = value;
		}
		
		return retVal;
	}
	
	/**
	 * Integer version with the same order of tests; checkRange(7, 1, 5) gives 5.
	 */
	int checkRange( int value, int min, int max) {
		int retVal;
		
		if ( value < min ) {
			retVal = min;
		} 
		else if (value > max) {
			retVal = max;
		}
		else { 
			retVal = value;
		}
		
		return retVal;
	}
	
}
