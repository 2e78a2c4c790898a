/*
 * Appends lines to PmIniMerge.log in the working directory and can rename that log to mark a
 * failed run. Each println copies the whole log into PmIniMerge.temporary, adds the line, deletes
 * the log and renames the copy over it.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class Log {
	
	public static void println(String line) {
		File logFile = new File("PmIniMerge.log");
		File tmpFile = new File("PmIniMerge.temporary");
		BufferedReader reader = null;
        PrintWriter writer = null;
		try {
			// createNewFile leaves an existing log untouched and creates an empty one on first
			// use, so the reader always has a file to open.
			logFile.createNewFile();
			tmpFile.createNewFile();
			
			reader = new BufferedReader(new FileReader(logFile));
	        writer = new PrintWriter(new FileWriter(tmpFile));
	        
	        if (reader != null && writer != null) {
		        String readLine = "beginning";
			        while( (readLine = reader.readLine()) != null) {
			        	writer.println(readLine);
			        }
		        	writer.println(line);
	        }
	        reader.close();
	        writer.close();
	        
	        logFile.delete();
	        tmpFile.renameTo(new File(logFile.getPath()));
	        
		} catch (IOException e) {
			CmdLine.printLine("ERROR: Log.println throws: " + e.getMessage());
		}
	}
	
	/**
	 * Uses the same relative name as println, so a later println starts a new log.
	 */
	public static void renameFailedLog(){
		File file = new File("PmIniMerge.log");
		file.renameTo(new File ("PmIniMergeFAILED.log"));
	}
}
