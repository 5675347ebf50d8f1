/*
 * Static utility over a single trace file whose path, and the context sizes, are static fields
 * shared by every caller. setFileName must come first. Until then the read methods return 0 or an
 * empty string. The file can be truncated, its lines containing "Exception" counted, its whole
 * text read back, or a single matching exception cut out with its "at com." stack frames and lines
 * of context before and after it.
 */
package com.ibm.rtc.gateway.stats;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ErrorHandler{
	private static Logger _logger = Logger.getLogger(ErrorHandler.class.getName());
	/**
	 * Stays null until setFileName is called; getNumberOfExceptions, getAllTrace and
	 * getExceptionFromTrace test it first.
	 */
	private static String _fileName = null;
    /**
     * Lines of context that getExceptionFromTrace keeps before a match; 0 or less keeps none.
     */
    private static int _linesBefore = 20;
    private static int _linesAfter = 20;
	
	public static void setFileName (String fileName){
		_fileName = fileName;
	}
	
	public static void setLineBefore (int linesBefore){
		_linesBefore = linesBefore;
	}
	public static void setLinesAfter (int linesAfter){
		_linesAfter = linesAfter;
	}
	/**
	 * The only check made is that a path was set; the file itself is not opened. The path is
	 * printed to standard output on every call.
	 */
	public static boolean isTraceFileFilled() {
		System.out.println("The file name is " + _fileName);
		if (_fileName != null)
			return true;
		
		return false;
	}
	
	/**
	 * FileWriter opens in overwrite mode, so writing an empty string truncates the file; an I/O
	 * failure is logged at SEVERE instead of being thrown.
	 */
	public static void deleteFileContent() {
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(_fileName));
			out.write("");
			out.close();
		} catch (IOException e) {
			_logger.logp(Level.SEVERE, "ErrorHandler", "deleteFileContent", e.getLocalizedMessage());
		}
	  }
	
	/**
	 * The match is case-sensitive and per line: "java.io.IOException" and "Caused by:
	 * x.MyException" count 2, while two exceptions on one line count 1. Any failure, such as a
	 * missing file, gives 0.
	 */
	public static int getNumberOfExceptions( ){
		int numberOfExceptions = 0;
		try 
		{  
			if (_fileName == null) {
				return 0;
			}
			File aFile = new File(_fileName);
			FileReader inputFileReader = new FileReader(aFile);
			BufferedReader inputBufReader = new BufferedReader(inputFileReader);
			String line;	

			line = inputBufReader.readLine();
			while (line != null) 
			{
				if (line.indexOf("Exception") != -1)
					numberOfExceptions ++;		
				line = inputBufReader.readLine();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			numberOfExceptions = 0;
		}

		return numberOfExceptions; 
	}
	
	public static String getAllTrace( ){
		String data = "";
		try 
		{  
			if (_fileName == null) {
				return "";
			}
			File aFile = new File(_fileName);
			FileReader inputFileReader = new FileReader(aFile);
			BufferedReader inputBufReader = new BufferedReader(inputFileReader);
			String line;	

			line = inputBufReader.readLine();
			while (line != null) 
			{
				// readLine strips line terminators, so lines are joined with no separator: a file
				// holding "a" and "b" yields "ab".
				data = data + line;		
				line = inputBufReader.readLine();
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			data = "";
		}

		return data; 
	}
	
	/**
	 * exceptionOrder is 1-based, because the counter is raised before it is compared; 0, a
	 * negative number, or one above the match count never matches. A null or empty search text
	 * falls back to "Exception".
	 */
	public static String getExceptionFromTrace(int exceptionOrder, String exceptionToSearch) {

		if (_fileName == null) {
			return "";
		}
		
		int numberOfExceptions = 0;
		boolean isFound = false;
		boolean isEndOfFile = false;
		String exception = exceptionToSearch;
		StringBuffer data = new StringBuffer();
		if ((exceptionToSearch == null) || (exceptionToSearch.equals(""))) {
			exception = "Exception";
		}
		File aFile = new File(_fileName);
		int _beforeCounter = 0;
		int _afterCounter = 0;
		// Sliding window of the lines just before the current position, newest at index 0, capped
		// at _linesBefore by dropping the last element before each insert.
		ArrayList beforeLines = new ArrayList(Math.max(_linesBefore, 0));

		try {
			FileReader inputFileReader = new FileReader(aFile);
			BufferedReader inputBufReader = new BufferedReader(inputFileReader);
			String line;

			line = inputBufReader.readLine();
			while (line != null) {
				// Only non-matching lines enter the window. Matching lines of an earlier order are
				// counted but not kept as context.
				if ((isFound == false) && (line.indexOf(exception) == -1)) {
					if (_linesBefore <= _beforeCounter) {
						if (_linesBefore > 0)
							beforeLines.remove(_linesBefore - 1);
					} else
						_beforeCounter++;
					
					if (_linesBefore > 0)
						beforeLines.add(0, line);
				} else if ((isFound == false)
						&& (line.indexOf(exception) != -1)) {
					numberOfExceptions++;
					if (numberOfExceptions == exceptionOrder) {
						data.append(line).append("\n");
						isFound = true;
					} 
				} 
				else if ((isFound == true) && (isEndOfFile == false)) {
					// After the match, lines containing "at com." count as stack frames. The first
					// line without it ends that section and is itself dropped.
					if (line.indexOf("at com.") != -1) {
						data.append(line).append("\n");
					} else {
						isEndOfFile = true;
					}
				} 
				else if (isEndOfFile == true) {
					// The counter starts at 0 and the check is strictly greater, so _linesAfter +
					// 1 lines are appended: with 20, lines are added at counts 0 through 20, which
					// makes 21.
					if (_afterCounter > _linesAfter) {
						break;
					}
					data.append(line).append("\n");
					_afterCounter++;
				}
				line = inputBufReader.readLine();
			}

		} 
		catch (Exception e) 
		{
		// A read error keeps whatever was collected up to that point.
		e.printStackTrace();
		}

		// beforeLines holds the most recent line first, so prepending in order puts the oldest on top
		if (_beforeCounter >= _linesBefore) {
			// The window is prepended only when it filled up: with fewer than _linesBefore earlier
			// lines, no context is added. With no match at all, the window keeps sliding to the
			// end of the file, so the last _linesBefore non-matching lines are returned. With a
			// window of [L3, L2, L1] and a size of 3, the output is L1, L2, L3, then data.
			for (int i = 0; i < _linesBefore; i++) {
				StringBuffer line = new StringBuffer();
				line.append(beforeLines.get(i)).append("\n").append(data);
				data = new StringBuffer(line);
			}
		}
		
		return data.toString();
	}
	
	 
}
