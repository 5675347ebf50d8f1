/*
 * Runs the launcher in a child JVM with a temporary ini file and a shell command that writes its
 * environment to a file, then checks that each ini assignment shows up in that environment. The
 * child's output goes to log.txt in the same directory. The test waits for the launcher to exit
 * and then polls for the output file, which allows for the started command finishing after the
 * launcher has returned.
 */
package com.ibm.symphony.internal;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The launcher as the README starts it: the ini's variables reach the started command. */
public class StartSymphony3Test {

	@Test(timeout = 30000)
	public void setsIniVariablesAndStartsCommand() throws Exception {
		File dir = Files.createTempDirectory("sym").toFile();
		File ini = new File(dir, "symlin.ini");
		// a line without '=' is skipped; a value keeps its own '='
		Files.write(ini.toPath(), Arrays.asList("# comment", "SYM_A=one=two", "SYM_B=", "SYM_C=3"));
		File out = new File(dir, "out.txt");
		String java = System.getProperty("java.home") + "/bin/java";
		// The command writes to a bare file name and dir is passed as the last argument, so the
		// check only passes if the command runs with dir as its working directory.
		Process p = new ProcessBuilder(java, "-Djava.library.path=target", "-cp", "target/classes",
				StartSymphony3.class.getName(), ini.getPath(),
				"sh -c env>" + out.getName(), dir.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "log.txt")).start();
		assertEquals(true, p.waitFor(20, TimeUnit.SECONDS));
		// Polls for at most 100 × 100 ms, about 10 s, which stays inside the 30 s test timeout
		// together with the 20 s wait above.
		for (int i = 0; i < 100 && !out.exists(); i++) Thread.sleep(100);
		// The file can exist before the shell has finished writing it, so the test waits a little
		// longer before reading.
		Thread.sleep(200);
		String env = new String(Files.readAllBytes(out.toPath()));
		assertEquals(true, env.contains("SYM_A=one=two\n"));
		// An empty value must still produce the variable, as "SYM_B=" with nothing after it.
		assertEquals(true, env.contains("SYM_B=\n"));
		assertEquals(true, env.contains("SYM_C=3\n"));
	}
}
