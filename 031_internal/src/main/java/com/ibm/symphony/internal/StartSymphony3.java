/*
 * Reads KEY=VALUE lines from an ini file and sets each one as an environment variable through the
 * Native singleton. It then asks that singleton to create a process from a command line and
 * working directory. main takes all three values from its arguments and calls StartWin, while
 * StartLinux uses a fixed ini path, command and directory. Both print each parsed name and value.
 * An IOException from opening or reading the file is printed and stops the run before
 * createProcess.
 */
package com.ibm.symphony.internal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class StartSymphony3 {

	public StartSymphony3() {
		super();	
	}

	public static void main(String[] args) {
		// Fewer than three arguments prints usage and returns without reading anything; extra
		// arguments are echoed but ignored.
		if(args.length < 3) {
			System.out.println("===============================");
			System.out.println("Use this jar file as follow: StartSymphony3 inifilepath commandline currentDir");
			System.out.println("===============================");
			return;
		}
		int i;
		for(i=0 ; i< args.length ; i++) {
			System.out.println("i:"+args[i]);
		}
		StartWin(args);
	}
		
	/**
	 * Ini lines without '=' are skipped. Only the first '=' splits, so "A=b=c" sets A to "b=c".
	 * The reader is never closed.
	 */
	public static void StartWin(String[] args){
		System.out.println("==============StartSymphony3===============");
		try {
			String configname = args[0];
			File winfile = new File(configname);
			BufferedReader fileReader = new BufferedReader(new FileReader (winfile));
			// ready() ends the loop once nothing more can be read without blocking; the null check
			// covers readLine reaching end of file.
			while (fileReader.ready()){
				String line = fileReader.readLine();
				// Example: "HOME=/tmp" gives n "HOME" and v "/tmp", "KEY=" gives an empty value,
				// and a blank line with no '=' is skipped.
				if (line == null || line.indexOf("=") < 0) continue;
				String n = line.substring(0, line.indexOf("="));
				String v = line.substring(line.indexOf("=")+1, line.length());
				System.out.println("n="+n);
				System.out.println("v="+v);
				Native.getInstance().setEnv(n, v);
			} 
			// Reached only after every ini entry has gone through setEnv; a failed open or read
			// jumps to the catch and skips this call.
			Native.getInstance().createProcess( args[1], args[2]);
			System.out.println("==============EmdStartSymphony3===============");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same parsing as StartWin, but the ini path, command line and working directory are fixed
	 * rather than taken from arguments; main never calls it.
	 */
	public static void StartLinux(){
		System.out.println("==============StartSymphony3===============");
		try {
			String configname = "";
			configname = "/home/sampleuser/symlin.ini";
			File winfile = new File(configname);
			BufferedReader fileReader = new BufferedReader(new FileReader (winfile));
			while (fileReader.ready()){
				String line = fileReader.readLine();
				if (line == null || line.indexOf("=") < 0) continue;
				String n = line.substring(0, line.indexOf("="));
				String v = line.substring(line.indexOf("=")+1, line.length());
				System.out.println("n="+n);
				System.out.println("v="+v);
				Native.getInstance().setEnv(n, v);
			}   	
			String command = "/opt/ibm/lotus/Symphony/framework/shared/eclipse/plugins/com.ibm.symphony.brand.linux_2.0.0.20100130-2016/program/soffice.bin -nologo -nodefault -norestore -nocrashreport -nofirststartwizard -symphony -accept=socket,host=127.0.0.1,port=8101:urp:StarOffice.ServiceManager";
			String currentDir = "/opt/ibm/lotus/Symphony/framework/shared/eclipse/plugins/com.ibm.symphony.brand.linux_2.0.0.20100130-2016/program/";
			Native.getInstance().createProcess(command, currentDir);
			System.out.println("==============EmdStartSymphony3===============");
		                   	
		} catch (IOException e) {
            e.printStackTrace();
		}
	}
}
