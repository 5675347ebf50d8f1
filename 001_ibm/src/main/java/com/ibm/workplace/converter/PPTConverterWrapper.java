/*
 * Converts a presentation to PDF by running the bundled OffCnvrt.exe with the input and output
 * paths as arguments. Two StreamGobbler threads drain the child's stdout and stderr, so the child
 * does not stall on a full pipe. Meanwhile the calling thread polls for the child's exit, sleeping
 * longer between polls over time. If the child runs past the timeout it is destroyed. IO and
 * interrupt errors are printed and swallowed, so render returns normally whether or not a PDF was
 * produced.
 */
package com.ibm.workplace.converter;

import com.ibm.rtc.meetings.documents.DocumentActivator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class PPTConverterWrapper {

	Logger logger = Logger.getLogger(PPTConverterWrapper.class.getName());

	public PPTConverterWrapper()
	{
	}

	public void render(String inPPTPath, String outPDFPath)
	{
	    if (logger.isLoggable(Level.FINE)) {
	        logger.entering(PPTConverterWrapper.class.getName(), "render", new String[] { inPPTPath, outPDFPath });
	    }

	    Process process = null;
	    try {
	        // Backoff schedule. The first eight sleeps add up to 2650 ms, and after that the index
	        // stays on the last entry, so polling continues every 1000 ms. With the default
	        // timeout, total_time first exceeds 120000 ms at 2650 + 118 × 1000 = 120650 ms, and
	        // the process is destroyed then.
	        long msRetryTimes[] = {50, 100, 250, 250, 500, 500, 500, 500, 1000 };
	        int index = 0;
	        long total_time = 0;
	        // Default value is 2 minutes, overridable by preference.
	        long timeOut = 120000; // in ms
	        boolean jobDone = false;

	        String sTimeOut = DocumentActivator.getDefault().getPreferenceStore().getString("clientConversionTimeout");
	        // If the preference is null or empty, the default stays. A non-numeric value makes
	        // Long.valueOf throw NumberFormatException. Neither catch below handles that
	        // exception, so it propagates out of render before any process is started.
	        if (sTimeOut != null && !sTimeOut.equals("")) {
	            timeOut = Long.valueOf(sTimeOut);
	        }

	        Path exePath = new Path("OffCnvrt.exe");
	        Bundle bundle = Platform.getBundle("com.ibm.rtc.meetings.documents");
	        URL platformURL = FileLocator.find(bundle, exePath, null);
	        File exe = new File(FileLocator.toFileURL(platformURL).getPath());

	        String[] cmdArgArray = new String[3];
	        cmdArgArray[0] = exe.getAbsolutePath();
	        cmdArgArray[1] = inPPTPath;
	        cmdArgArray[2] = outPDFPath;

	        if (logger.isLoggable(Level.FINE)) {
	            logger.fine("OffCnvrt Executable Path: " + exe.getAbsolutePath());
	        }

	        process = Runtime.getRuntime().exec(cmdArgArray);
	        if(process != null)
	        {
	            // These labels appear only in the FINE log lines that prefix each output line.
	            String type = "stdin";
	            StreamGobbler stdout = new StreamGobbler(type, process.getInputStream());
	            type = "stderr";
	            StreamGobbler stderr = new StreamGobbler(type, process.getErrorStream());
	            // Both drain threads are started before polling begins, so output is consumed
	            // while the child runs.
	            stdout.start();
	            stderr.start();

	            while (jobDone == false) {
	                Thread.sleep(msRetryTimes[index]);
	                total_time += msRetryTimes[index];
	                try {
	                    // exitValue throws IllegalThreadStateException while the child is still
	                    // running, so reaching the next line means the child has exited.
	                    process.exitValue(); // i.e. process is done
	                    jobDone = true;
	                } catch (IllegalThreadStateException e) {
	                    // try again later
	                    // or destroy if time has expired
	                    if (total_time > timeOut) {
	                        // After a timeout the method still returns normally; only the info log
	                        // records it.
	                        process.destroy();
	                        jobDone = true;
	                        logger.info("conversion exceeded timeout of " + timeOut);
	                    } else if (index + 1 < msRetryTimes.length) {
	                        ++index;
	                    }
	                }
	            }
	        }
	    }
	    catch(IOException e)
	    {
	        e.printStackTrace();
	    } catch (InterruptedException e)
	    {
	        e.printStackTrace();
	    }

	    if (logger.isLoggable(Level.FINE)) {
	        logger.exiting(PPTConverterWrapper.class.getName(), "render");
	    }
	}

	/**
	 * Reads a child-process stream line by line until end of stream, on its own thread. Lines are
	 * logged only at FINE, but they are read and discarded at every level.
	 */
	static class StreamGobbler implements Runnable
	{
	    String name = null;
	    InputStream is = null;
	    Thread thread = null;
	    Logger logger = Logger.getLogger(StreamGobbler.class.getName());

	    public StreamGobbler(String name, InputStream is)
	    {
	        if (logger.isLoggable(Level.FINE)) {
	            logger.entering(StreamGobbler.class.getName(), "constructor");
	        }
	        this.name = name;
	        this.is = is;
	        if (logger.isLoggable(Level.FINE)) {
	            logger.exiting(StreamGobbler.class.getName(), "constructor");
	        }
	    }

	    public void start()
	    {
	       // Each gobbler starts its own thread, and all of these threads share the same name.
	       thread = new Thread(this, "PPTConverterWrapper Thread");
	       thread.start();
	    }
	    
	    public void run() {
	        if (logger.isLoggable(Level.FINE)) {
	            logger.entering(StreamGobbler.class.getName(), "run");
	        }

	        try {
	            InputStreamReader isr = new InputStreamReader(is);
	            BufferedReader br = new BufferedReader(isr);
	            while (true) {
	                String s = br.readLine();
	                if (s == null) {
	                    break;
	                }
	                if (logger.isLoggable(Level.FINE)) {
	                    logger.fine("==========["+ name + "] " + s);
	                }
	            }
	            // The stream is closed only after end of stream; if readLine throws, the stream is
	            // left open.
	            is.close();
	        } catch (IOException ioe) {
	            ioe.printStackTrace();
	        }

	        if (logger.isLoggable(Level.FINE)) {
	            logger.exiting(StreamGobbler.class.getName(), "run");
	        }
	    }
	}

}
