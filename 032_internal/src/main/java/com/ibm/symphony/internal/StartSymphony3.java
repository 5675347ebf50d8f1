/*
 * Sets environment values read from a name=value file through the platform Native helper, then
 * launches a child process and copies its output streams to the console on background threads.
 * main checks for three arguments (config file, command line, working directory), echoes them and
 * runs the Linux path. StartWin reads the same file but hands the command to Native.createProcess
 * instead of Runtime.exec.
 */
package com.ibm.symphony.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class StartSymphony3 {

	public static void main(String[] args) {
		
		// With fewer than three arguments only the usage text is printed and nothing is started;
		// arguments past the third are echoed but not used.
		if(args.length < 3) {
			System.out.println("===============================");
			System.out.println("Use this jar file as follow: StartSymphony3 inifilepath commandline currentDir");
			System.out.println("===============================");
			return;
		}
		for(int i = 0 ; i < args.length; i++) {
			System.out.println(new StringBuffer().append("i:").append(args[i]).toString());			
		}
		
		StartLinux(args);
		
	}
	public static void StartWin(String[] args) {
		System.out.println("==============StartSymphony3===============");	
		try
		{
			String configname = args[0];
			File winfile = new File(configname);
			BufferedReader fileReader = new BufferedReader(new FileReader(winfile));
			while(fileReader.ready())
			{
				String line = fileReader.readLine();
				// skip lines that are not of the form name=value
				if (line.indexOf("=") < 0) continue;
				// The line is split at its first '=', so "A=b=c" gives name "A" and value "b=c".
				String n = line.substring(0, line.indexOf("="));
				String v = line.substring(line.indexOf("=") + 1, line.length());
				System.out.println(new StringBuffer().append("n=").append(n).toString());
				System.out.println(new StringBuffer().append("v=").append(v).toString());
				Native.getInstance().setEnv(n, v);
			}
			
			Native.getInstance().createProcess(args[1], args[2]);
			System.out.println("==============EmdStartSymphony3===============");	
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
	public static void StartLinux(String[] args) {
		System.out.println("==============StartSymphony3===============");	
		try
		{
			String configname = "";
			configname = args[0];
			File winfile = new File(configname);
			BufferedReader fileReader = new BufferedReader(new FileReader(winfile));
			while(fileReader.ready())
			{
				String line = fileReader.readLine();
				// skip lines that are not of the form name=value
				if (line.indexOf("=") < 0) continue;
				// Same split as StartWin: "PATH=/x:/y" gives n "PATH" and v "/x:/y", which go to
				// Native.setEnv.
				String n = line.substring(0, line.indexOf("="));
				String v = line.substring(line.indexOf("=") + 1, line.length());
				System.out.println(new StringBuffer().append("n=").append(n).toString());
				System.out.println(new StringBuffer().append("v=").append(v).toString());
				Native.getInstance().setEnv(n, v);
			}
			
			//define command
			String command = "/opt/ibm/lotus/Symphony/framework/shared/eclipse/plugins/com.ibm.symphony.brand.linux_2.0.0.20100130-2016/program/soffice.bin" + " -nologo -nodefault -norestore -nocrashreport -nofirststartwizard" + " -symphony " + "\"-accept=socket,host=127.0.0.1,port=8101:urp:StarOffice.ServiceManager\"";
			//currentDirectory
			String currentDir = "/opt/ibm/lotus/Symphony/framework/shared/eclipse/plugins/com.ibm.symphony.brand.linux_2.0.0.20100130-2016/program/";
			
			// Runtime.exec splits args[1] into tokens on whitespace, and the null environment
			// array makes the child inherit this JVM's environment; args[2] is its working
			// directory.
			Process process = Runtime.getRuntime().exec(args[1],null,new File(args[2]));

			if (process != null) {
				StartSymphony3 starter = new StartSymphony3();
				// StreamGobbler is an inner class, so it needs an enclosing StartSymphony3
				// instance; draining both stdout and stderr keeps the child from stalling when a
				// pipe buffer fills.
				StartSymphony3.StreamGobbler s1 = starter.new StreamGobbler(System.out,process.getInputStream());
			    StartSymphony3.StreamGobbler s2 = starter.new StreamGobbler(System.err,process.getErrorStream());
			    s1.start();
			    s2.start();
		    }
			System.out.println("==============EmdStartSymphony3===============");	
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies an input stream line by line to a PrintStream on its own thread until end of stream.
	 */
	public class StreamGobbler implements Runnable {
	     PrintStream printStream;
	     InputStream is;
	     Thread thread;      
	     
	     public StreamGobbler(PrintStream printStream, InputStream is) {
	         this.printStream = printStream;
	         this.is = is;
	     }
	     
	     /**
	      * run only happens on a new thread once start is called; the thread is kept in the thread
	      * field.
	      */
	     public void start() {
	         thread = new Thread(this);
	         thread.start();
	     }
	           
	     public void run() {
	         try {
	             InputStreamReader isr = new InputStreamReader(is);
	             BufferedReader br = new BufferedReader(isr);  
	             while (true) {
	                 String s = br.readLine();
	                 if (s == null) break;
	                 // Each line also goes to System.out, so the stdout gobbler prints every child
	                 // line twice.
	                 System.out.println(s);                 
	                 printStream.println(s);
	             }
	             is.close();    
	         }
	         catch (Exception ex) {
	             ex.printStackTrace();
	         }
	     }
	}


}
