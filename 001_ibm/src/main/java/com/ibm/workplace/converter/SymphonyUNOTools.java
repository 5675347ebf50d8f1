/*
 * Starts a local office-suite process and drives it over a UNO socket bridge to turn documents
 * into a PDF or into one JPEG per draw page. The first construction in the JVM does the setup. It
 * finds the install, decides between the 1.x and 3.x layouts from plugin folder names, writes a
 * launch script (and for 3.x an ini file) from bundle templates, then runs that script.
 * getComponentLoader connects lazily to the office on port 8101 and caches the Desktop loader and
 * service factory that ConvertPdf and exportJPEG use. startOOoProcess reads the static
 * symphonyVersion and userPrefLocation, which buildenv and buildSymphony3 set, to pick the script
 * to run.
 */
package com.ibm.workplace.converter;

import com.ibm.collaboration.realtime.util.OSUtils;
import com.ibm.rtc.meetings.core.util.OS;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.NoConnectException;
import com.sun.star.document.XExporter;
import com.sun.star.document.XFilter;
import com.sun.star.drawing.XDrawPage;
import com.sun.star.drawing.XDrawPages;
import com.sun.star.drawing.XDrawPagesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XMultiServiceFactory;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

@SuppressWarnings("unused")
public class SymphonyUNOTools {
	private static final long serialVersionUID = 1L;
	/**
	 * Assigned by convertODF and only read for logging in getComponentLoader, which builds its own
	 * context.
	 */
	private XComponentContext _ctx = null;
	/**
	 * Per-instance cache: null until the first getComponentLoader call, then reused by every later
	 * conversion on this instance.
	 */
	private XComponentLoader officeComponentLoader = null;
	/**
	 * Office-side service factory, set in the same getComponentLoader pass as the loader;
	 * exportJPEG reads it only after calling getComponentLoader, so it is set by then.
	 */
	private XMultiServiceFactory xMultiServiceFactory = null;
	/**
	 * Written by buildSymphony1 from the base.app plugin folder name, as the text after its first
	 * underscore.
	 */
	private static String pluginVersion = null;
	/**
	 * Static, so only the first instance in the JVM builds the environment and launches the
	 * process; it is set after startOOoProcess returns, so an exception there leaves it false and
	 * the next construction tries again.
	 */
	private static boolean started = false;
	/**
	 * Holds "3.x" or "1.x"; buildenv overwrites it from the install's plugin folders, and
	 * startOOoProcess uses it to choose the launch script and whether to wait for it.
	 */
	private static String symphonyVersion = "3.x";
	/**
	 * Set only by buildSymphony3 to the bundle's template folder; startOOoProcess builds the 3.x
	 * script path from it on Windows and macOS.
	 */
	private static String userPrefLocation = null;
	static private Logger logger = Logger.getLogger(SymphonyUNOTools.class
			.getName());

	/**
	 * Drains one stream of the launched process into fine-level log lines on its own thread, so
	 * the child is not left blocked on a full pipe.
	 */
	static class StreamGobbler implements Runnable {
		String name;
		InputStream inputStream;
		Thread thread;

		public StreamGobbler(String name, InputStream inputStream) {
			this.name = name;
			this.inputStream = inputStream;
		}

		public void start() {
			this.thread = new Thread(this, "SymphonyUNOTools Converter Thread");
			this.thread.start();
		}

		/**
		 * Reads lines until end of stream, which arrives when the child closes that stream, then
		 * closes it; an IOException is printed and ends the thread.
		 */
		public void run() {
			try {
				InputStreamReader isr = new InputStreamReader(this.inputStream);
				BufferedReader br = new BufferedReader(isr);
				while (true) {
					String s = br.readLine();
					if (s == null)
						break;
					SymphonyUNOTools.logger.fine(String.format(
							"==========[%s] %s", new Object[] { this.name, s }));
				}

				this.inputStream.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Only the first construction runs buildenv and startOOoProcess; later instances skip straight
	 * to use and connect on demand through getComponentLoader.
	 */
	public SymphonyUNOTools() throws Exception {
		if (!started) {
			buildenv("");
			startOOoProcess();
			started = true;
		}
	}

	/**
	 * Loads the document hidden into a new frame, writes a PDF copy with the impress_pdf_Export
	 * filter, overwriting any existing output, then disposes the document; UNO exceptions come
	 * back as RuntimeException carrying only the message, while other exceptions propagate
	 * unchanged.
	 */
	public void ConvertPdf(String url, String outputUrl) throws Exception {
		try {
			String loadUrl = url;

			String storeUrl = outputUrl;

			PropertyValue[] loadProps = new PropertyValue[1];
			loadProps[0] = new PropertyValue();
			loadProps[0].Name = "Hidden";
			loadProps[0].Value = new Boolean(true);
			XComponent xComponent = getComponentLoader().loadComponentFromURL(
					loadUrl, "_blank", 0, loadProps);
			// The loaded component is queried as a model to reach its controller's frame; a
			// component without a controller would fail here before anything is stored.
			XFrame xFrame =

			UnoRuntime.queryInterface(XModel.class, xComponent)
					.getCurrentController().getFrame();
			xFrame.activate();

			XStorable xStorable = UnoRuntime.queryInterface(
					XStorable.class, xComponent);

			PropertyValue[] storeProps = new PropertyValue[2];
			storeProps[0] = new PropertyValue();
			storeProps[0].Name = "FilterName";
			storeProps[0].Value = "impress_pdf_Export";

			storeProps[1] = new PropertyValue();
			storeProps[1].Name = "OverWrite";
			storeProps[1].Value = new Boolean(true);

			// storeToURL writes a copy to the target URL through the chosen filter.
			xStorable.storeToURL(storeUrl.toString(), storeProps);

			// Disposing closes the document in the office; it is reached only when the store
			// succeeded.
			xComponent.dispose();

			logger.fine("document save success!");
		} catch (com.sun.star.uno.Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Loads the document hidden and exports each draw page through one GraphicExportFilter as
	 * JPEG; outputDir is used as a URL prefix and each page file is written directly under it.
	 */
	public void exportJPEG(String inputPath, String outputDir)
			throws Exception {
		XComponent inputDoc = null;
		XDrawPage page = null;

		PropertyValue[] inProps = new PropertyValue[1];
		inProps[0] = new PropertyValue();
		inProps[0].Name = "Hidden";
		inProps[0].Value = new Boolean(true);

		inputDoc = getComponentLoader().loadComponentFromURL(inputPath,
				"_blank", 0, inProps);

		// The factory is populated by the getComponentLoader call just above, which is why that
		// call has to come first.
		Object obj = xMultiServiceFactory
				.createInstance("com.sun.star.drawing.GraphicExportFilter");

		XExporter xexporter = UnoRuntime.queryInterface(
				XExporter.class, obj);

		PropertyValue[] outProps = new PropertyValue[2];
		outProps[0] = new PropertyValue();
		outProps[0].Name = "MediaType";
		outProps[0].Value = "image/jpeg";

		outProps[1] = new PropertyValue();
		outProps[1].Name = "URL";
		outProps[1].Value = outputDir;

		// Page file names: index 0 gives "page.jpeg"; any other index gives "page" plus its hex
		// value padded to four digits and ".jpg", so i=1 gives page0001.jpg and i=26 gives
		// "00001a", cut to "001a", so page001a.jpg.
		int pagecount = getDrawPageCount(inputDoc);
		for (int i = 0; i < pagecount; i++) {
			String fileName = null;
			if (i == 0) {
				fileName = "page.jpeg";
			} else {
				String tmpStr = "0000"
						+ Integer.toHexString(Integer.valueOf(i).intValue());
				tmpStr = tmpStr.substring(tmpStr.length() - 4);
				fileName = "page" + tmpStr + ".jpg";
			}

			// The same property array is reused across pages, so only the URL entry is rewritten
			// each time.
			outProps[1].Value = outputDir + "/" + fileName;

			page = getDrawPageByIndex(inputDoc, i);

			// The filter exports whatever its source document is, so setting each page as the
			// source restricts every export to that one page.
			xexporter.setSourceDocument(UnoRuntime
					.queryInterface(XComponent.class, page));

			UnoRuntime.queryInterface(XFilter.class, xexporter)
					.filter(outProps);
		}

		inputDoc.dispose();
	}

	/**
	 * Needs a component that supplies draw pages (drawing or presentation); for other documents
	 * queryInterface yields null and the next call throws a NullPointerException.
	 */
	public static int getDrawPageCount(XComponent _xDrawComponent) {
		XDrawPagesSupplier oDPS = UnoRuntime
				.queryInterface(XDrawPagesSupplier.class, _xDrawComponent);
		XDrawPages xDrawPages = oDPS.getDrawPages();
		return xDrawPages.getCount();
	}

	/**
	 * Index must lie in 0 to getDrawPageCount minus 1; outside that range getByIndex throws
	 * IndexOutOfBoundsException.
	 */
	public static XDrawPage getDrawPageByIndex(XComponent _xDrawComponent,
			int _index) throws com.sun.star.lang.IndexOutOfBoundsException,
			com.sun.star.lang.WrappedTargetException {
		XDrawPagesSupplier oDPS = UnoRuntime
				.queryInterface(XDrawPagesSupplier.class, _xDrawComponent);
		XDrawPages oDPs = oDPS.getDrawPages();
		Object oDrawPage = oDPs.getByIndex(_index);
		return UnoRuntime.queryInterface(XDrawPage.class, oDrawPage);
	}

	/**
	 * Dispatches on targetType ignoring case; any type other than pdf or jpeg returns without
	 * doing anything.
	 */
	public void convertODF(String inputFile, String targetFile,
			String targetType) throws Exception {
		this._ctx = Bootstrap.createInitialComponentContext(null);
		if (targetType.equalsIgnoreCase("pdf"))
			ConvertPdf(inputFile, targetFile);
		else if (targetType.equalsIgnoreCase("jpeg")) {
			exportJPEG(inputFile, targetFile);
		}
	}

	/**
	 * On first use, resolves the office's remote service manager over a loopback socket. It
	 * retries for up to 10 seconds, and on timeout launches the office again and retries for
	 * another 10 seconds before throwing. From the remote DefaultContext it then creates the
	 * Desktop, which serves as the document loader.
	 */
	public XComponentLoader getComponentLoader() throws Exception {
		if (null == this.officeComponentLoader) {
			logger.fine("=================" + this._ctx);
			XComponentContext xContext = null;

			// A local bootstrap context is needed only to create the URL resolver; the office-side
			// context replaces it further down.
			xContext = Bootstrap.createInitialComponentContext(null);

			XMultiComponentFactory xMCF = xContext.getServiceManager();

			Object objectUrlResolver = xMCF
					.createInstanceWithContext(
							"com.sun.star.bridge.UnoUrlResolver", xContext);

			XUnoUrlResolver urlResolver = UnoRuntime
					.queryInterface(XUnoUrlResolver.class, objectUrlResolver);

			String urlConnection = "uno:socket,host=127.0.0.1,port=8101;urp;StarOffice.ServiceManager";

			Object modelConnection = null;
			long startConnect = System.currentTimeMillis();
			long timeOut = 10000L;

			// Retries with no pause until more than 10000 ms have passed since startConnect; only
			// NoConnectException is retried, and any other exception leaves the method at once.
			while (modelConnection == null) {
				try {
					modelConnection = urlResolver.resolve(urlConnection);
				} catch (NoConnectException connEx) {
					if (System.currentTimeMillis() > startConnect + timeOut) {
						logger.warning("Didn't get editor service in time");
						break;
					}

				}

			}

			// Reached only after the first wait timed out; the second wait throws, wrapping the
			// last NoConnectException, instead of giving up quietly.
			if (modelConnection == null) {
				startOOoProcess();

				startConnect = System.currentTimeMillis();

				while (modelConnection == null) {
					try {
						modelConnection = urlResolver.resolve(urlConnection);
					} catch (NoConnectException connEx) {
						if (System.currentTimeMillis() > startConnect + timeOut) {
							logger.warning("Didn't get editor service in time - 2nd try");
							throw new Exception(connEx);
						}
					}
				}
			}

			XMultiComponentFactory xOfficeMultiComponentFactory = UnoRuntime
					.queryInterface(XMultiComponentFactory.class,
							modelConnection);

			// The remote factory's DefaultContext lives in the office, so services created with
			// it, such as the Desktop below, run in the office process.
			Object oDefaultContext = UnoRuntime
					.queryInterface(XPropertySet.class,
							xOfficeMultiComponentFactory)
					.getPropertyValue("DefaultContext");

			xContext = UnoRuntime
					.queryInterface(XComponentContext.class, oDefaultContext);

			xMCF = xContext.getServiceManager();

			this.xMultiServiceFactory = UnoRuntime
					.queryInterface(XMultiServiceFactory.class, xMCF);

			this.officeComponentLoader = UnoRuntime
					.queryInterface(
							XComponentLoader.class,
							xOfficeMultiComponentFactory
									.createInstanceWithContext(
											"com.sun.star.frame.Desktop",
											xContext));
			// A null loader is only logged here and then returned as null, so the caller's next
			// call on it fails.
			if (this.officeComponentLoader == null) {
				logger.warning("==========Server didn't provide an instance forStarOffice.ServiceManager");
			}

		}

		return this.officeComponentLoader;
	}

	/**
	 * Returns false, writing no scripts and leaving symphonyVersion unchanged, when the probed
	 * install folder is missing; otherwise writes the 3.x or 1.x launch files and returns true.
	 */
	public boolean buildenv(String stroffice_path) throws Exception {
		boolean result = true;

		String sofficePath = getSofficePath();
		File f = new File(sofficePath);

		if (!f.exists()) {
			result = false;
		}

		if (!result) {
			logger.warning("Can't find Symphony at the default folder");
			return false;
		}

		// getSymphonyVersion returns only "3.x" or "1.x", so the else branch covers exactly the
		// 1.x layout.
		symphonyVersion = getSymphonyVersion(sofficePath);
		if (symphonyVersion.equals("3.x"))
			buildSymphony3(sofficePath);
		else {
			buildSymphony1(sofficePath);
		}

		return true;
	}

	/**
	 * Fills the bundle's launch-script and ini templates for the current OS and writes them out.
	 * Script lines get plugin versions, the install path, home directory, Java path and config
	 * directory; ini lines get only plugin versions, home directory and install path. If either
	 * template is missing, both output files are still created, but empty.
	 */
	private void buildSymphony3(String sofficePath) throws IOException {
		ArrayList<String> templateExamples = new ArrayList<String>();
		ArrayList<String> symFileBody = new ArrayList<String>();
		String str = null;
		BufferedWriter bw = null;
		FileWriter fw2;

		String configDir = null;
		String outputFileName = null;
		String inputFileName = null;
		String symFileName = null;
		String outputSymFileName = null;
		String javaPath = null;
		// The bundle's symphony folder is resolved to a real file path so that scripts can be
		// written beside the templates on Windows and macOS.
		Path path = new Path("symphony");
		URL fileURL = FileLocator.find(Platform.getBundle("com.ibm.rtc.meetings.documents"),
				path, null);
		configDir = new File(FileLocator.toFileURL(fileURL).getPath())
				.getAbsolutePath();
		File folder = new File(configDir);
		// On Windows the outputs sit in the bundle folder, and configDir switches to forward
		// slashes before it is stored and substituted.
		if (OS.isWindows()) {
			inputFileName = "winstart.bat";
			outputFileName = folder + "/winstart.bat";
			symFileName = "symwin.ini";
			outputSymFileName = folder + "/symwin.ini";
			configDir = configDir.replace(File.separatorChar, '/');
			@SuppressWarnings("static-access")
			String jvmHome = OSUtils.getRcpLauncherProps().getProperty("jvm.location");
			// Keeps jvm.location up to the end of its last "bin" and swaps the launcher home
			// placeholder for getSametimePath, so "${rcp.home}/jvm/bin/classic" becomes that path
			// plus "jvm/bin".
			javaPath = jvmHome.substring(0,jvmHome.lastIndexOf("bin")+3).replace("${rcp.home}/", this.getSametimePath());
		} else if (OS.isOSX()) {
			inputFileName = "startsym30.sh";
			outputFileName = folder + "/startsym30.sh";
			symFileName = "symwin.ini";
			outputSymFileName = folder + "/symwin.ini";
		} else {
			inputFileName = "linstart.sh";
			outputFileName = System.getProperty("user.home") + "/linstart.sh";
			symFileName = "symlin.ini";
			outputSymFileName = System.getProperty("user.home") + "/symlin.ini";
			@SuppressWarnings("static-access")
			String jvmHome = OSUtils.getRcpLauncherProps().getProperty("jvm.location");
			javaPath = jvmHome.substring(0,jvmHome.lastIndexOf("bin")+3).replace("${rcp.home}/", this.getSametimePath());
		}
		userPrefLocation = configDir;

		Path templatePath = new Path(inputFileName);
		fileURL = FileLocator.find(Platform.getBundle("com.ibm.rtc.meetings.documents"),
				templatePath, null);
		String templateFilePath = new File(FileLocator.toFileURL(fileURL)
				.getPath()).getAbsolutePath();

		templatePath = new Path(symFileName);
		fileURL = FileLocator.find(Platform.getBundle("com.ibm.rtc.meetings.documents"),
				templatePath, null);
		String symFilePath = new File(FileLocator.toFileURL(fileURL).getPath())
				.getAbsolutePath();

		File fe = new File(templateFilePath);
		File symFile = new File(symFilePath);
		// Both templates have to exist for either to be read; one missing leaves both line lists
		// empty.
		if ((fe.exists()) && (symFile.exists())) {
			FileReader fr = new FileReader(templateFilePath);
			FileReader symFr = new FileReader(symFilePath);

			BufferedReader br = new BufferedReader(fr);
			BufferedReader symBr = new BufferedReader(symFr);
			while ((str = br.readLine()) != null) {
				templateExamples.add(str);
			}
			br.close();
			fr.close();

			while ((str = symBr.readLine()) != null) {
				symFileBody.add(str);
			}
			symBr.close();
			symFr.close();
		}

		fw2 = new FileWriter(outputFileName);
		bw = new BufferedWriter(fw2);

		FileWriter symFw = new FileWriter(outputSymFileName);
		BufferedWriter symBw = new BufferedWriter(symFw);

		// A line containing "_version" is split on "version". Each piece containing the plugin
		// marker keeps its tail from the marker's last occurrence, and getPluginVersion's result
		// is appended to that tail. So a piece ending in prefix P_ becomes P_ plus the text after
		// the first underscore of the matching plugin folder, and the literal word "version"
		// disappears. A null lookup result is appended as the text "null".
		for (int i = 0; i < templateExamples.size(); i++) {
			str = templateExamples.get(i);
			if (str.contains("_version")) {
				StringBuffer sbuf = new StringBuffer();
				String[] splittedString = str.split("version");
				for (int n = 0; n < splittedString.length; n++) {
					if (splittedString[n].contains("com.ibm.symphony")) {
						String pluginStr = splittedString[n]
								.substring(splittedString[n]
										.lastIndexOf("com.ibm.symphony"));
						splittedString[n] = splittedString[n].replace(
								pluginStr,
								pluginStr + getPluginVersion(sofficePath, pluginStr));
					}
					sbuf.append(splittedString[n]);
				}
				str = sbuf.toString();
			}
			// SymphonyInstallPath/ is replaced including its slash because sofficePath already
			// ends in one. Home paths use forward slashes, which also keeps replaceAll from
			// reading backslashes in the replacement as escapes.
			String temp = str
					.replaceAll("SymphonyInstallPath/", sofficePath)
					.replaceAll(
							"UserHomeDir",
							System.getProperty("user.home").replace(
									File.separatorChar, '/'));
			// Each "java -cp" and "java -jar" is rewritten to a quoted absolute java binary, so
			// the script does not rely on java being on PATH.
			if (javaPath == null) {
				temp = temp.replaceAll(
						"java -cp",
						"\"" + System.getProperty("java.home").replace(File.separatorChar, '/')
								+ "/bin/java\" -cp").replaceAll("java -jar",
										"\"" + System.getProperty("java.home").replace(File.separatorChar, '/')
										+ "/bin/java\" -jar");
			}
			else {
				temp = temp.replaceAll("java -cp", "\"" + javaPath + "/java\" -cp").replaceAll("java -jar", "\"" + javaPath + "/java\" -jar");
			}

			// ConfigDir is substituted only in the script template, not in the ini.
			temp = temp.replaceAll("ConfigDir", configDir);
			bw.write(temp);
			bw.newLine();
		}

		// Same version splicing as in the script loop, followed only by the home-directory and
		// install-path replacements.
		for (int i2 = 0; i2 < symFileBody.size(); i2++) {
			String strTmp = symFileBody.get(i2);
			if (strTmp.contains("_version")) {
				StringBuffer sbuf = new StringBuffer();
				String[] splittedString = strTmp.split("version");
				for (int n = 0; n < splittedString.length; n++) {
					if (splittedString[n].contains("com.ibm.symphony")) {
						String pluginStr = splittedString[n]
								.substring(splittedString[n]
										.lastIndexOf("com.ibm.symphony"));
						splittedString[n] = splittedString[n].replace(
								pluginStr,
								pluginStr + getPluginVersion(sofficePath, pluginStr));
					}
					sbuf.append(splittedString[n]);
				}
				strTmp = sbuf.toString();
			}

			strTmp = strTmp
					.replaceAll(
							"UserHomeDir",
							System.getProperty("user.home").replace(
									File.separatorChar, '/'));
			strTmp = strTmp.replaceAll("SymphonyInstallPath/", sofficePath);
			symBw.write(strTmp);
			symBw.newLine();
		}
		bw.flush();
		symBw.flush();

		bw.close();
		symBw.close();

		fw2.close();
		symFw.close();
	}

	/**
	 * Fills one OS-specific launch template for the 1.x layout into the user's home directory. It
	 * also prepends any PATH additions the template makes to this JVM's java.library.path
	 * property.
	 */
	private void buildSymphony1(String sofficePath) throws Exception {
		ArrayList<String> propExamples = new ArrayList<String>();
		String str = null;
		BufferedWriter bw = null;
		String configFileName = new String(System.getProperty("user.home")
				+ "/startSymphony.sh");
		String configFileSrcName = new String(
				"startSymphony.sh");
		// On macOS the output name stays startSymphony.sh in the home directory, matching the path
		// startOOoProcess uses for 1.x.
		if (OS.isWindows()) {
			configFileSrcName = "startSymphony.bat";
			configFileName = System.getProperty("user.home")
					+ "/startSymphony.bat";
		} else if (OS.isOSX())
			configFileSrcName = "macStartSymphony.sh";
		else {
			configFileSrcName = "startSymphony.sh";
		}

		Path path = new Path(configFileSrcName);
		URL fileURL = FileLocator.find(Platform.getBundle("com.ibm.rtc.meetings.documents"),
				path, null);
		configFileSrcName = new File(FileLocator.toFileURL(fileURL).getPath())
				.getAbsolutePath();

		File fd = new File(configFileSrcName);
		// A missing template leaves the list empty, so the output gets only the trailing blank
		// line.
		if (fd.exists()) {
			FileReader fr = new FileReader(configFileSrcName);
			BufferedReader br = new BufferedReader(fr);
			while ((str = br.readLine()) != null) {
				propExamples.add(str);
			}
			br.close();
			fr.close();
		}
		FileWriter fw = new FileWriter(configFileName);
		bw = new BufferedWriter(fw);
		// "version" in the template stands for the version of the base.app plugin, the plugin
		// by which getSymphonyVersion tells a 1.x install.
		pluginVersion = getPluginVersion(sofficePath, "base.app");

		for (int i = 0; i < propExamples.size(); i++) {
			// Every occurrence of "version" is replaced, not only whole words. If no base.app
			// folder was found, pluginVersion is null and replaceAll throws a
			// NullPointerException.
			str = propExamples.get(i).replaceAll(
					"SymphonyInstallPath/", sofficePath).replaceAll("version",
							pluginVersion);
			bw.write(str);
			bw.newLine();

			// A line "set PATH=%PATH%;C:/x/bin" contributes "C:/x/bin", the text after its first
			// semicolon, joined with ";" on Windows. On other systems the text after the first
			// colon is used and joined with ":".
			if ((str.startsWith("set PATH=%PATH%;")) && (OS.isWindows())) {
				String s1 = str.substring(str.indexOf(";") + 1);
				String tmp = System.getProperty("java.library.path");
				System.setProperty("java.library.path", s1 + ";" + tmp);
			} else if (str.startsWith("set PATH=%PATH%;")) {
				String s1 = str.substring(str.indexOf(":") + 1);
				String tmp = System.getProperty("java.library.path");
				System.setProperty("java.library.path", s1 + ":" + tmp);
			}

		}

		// A blank line is added after the template's last line.
		bw.newLine();

		bw.flush();

		bw.close();
		fw.close();
	}

	/**
	 * Returns the first candidate install root, always ending in "/", whose plugins folder exists.
	 * On Windows it tries Program Files (x86) or, if absent, Program Files, then a fallback under
	 * C:/ that is not checked. On macOS and Linux the second candidate is returned without a
	 * check, leaving buildenv's exists test to catch a missing install.
	 */
	private String getSofficePath() {
		String sofficePath = null;

		String lastPath = "framework/shared/eclipse/plugins";
		String macLastPath = "MacOS/shared/eclipse/plugins";
		if (OS.isWindows()) {
			String prefix = "C:/Program Files (x86)";
			if (!new File(prefix).exists())
				prefix = "C:/Program Files";
			sofficePath = prefix + "/IBM/Lotus/Symphony/";
			if (!new File(sofficePath + lastPath).exists()) {
				sofficePath = prefix + "/IBM/Lotus/Notes/";
				if (!new File(sofficePath + lastPath).exists())
					sofficePath = "C:/Lotus/Symphony/";
			}
		} else if (OS.isOSX()) {
			sofficePath = "/Applications/Symphony.app/Contents/";
			if (!new File(sofficePath + macLastPath).exists()) {
				sofficePath = "/Applications/Notes.app/Contents/";
				new File(sofficePath + macLastPath);
			}
		} else {
			sofficePath = "/opt/ibm/lotus/Symphony/";
			if (!new File(sofficePath + lastPath).exists()) {
				sofficePath = "/opt/ibm/lotus/notes/";
				new File(sofficePath + lastPath);
			}
		}
		return sofficePath;
	}

	/**
	 * Chooses the launcher home that replaces the placeholder in jvm.location. The second
	 * candidate is returned whether or not it exists.
	 */
	private String getSametimePath() {
		String sametimePath = null;

		if (OS.isWindows()) {
			String prefix = "C:/Program Files (x86)";
			if (!new File(prefix).exists())
				prefix = "C:/Program Files";
			sametimePath = prefix + "/IBM/Lotus/Sametime Connect/";
			if (!new File(sametimePath).exists()) {
				sametimePath = prefix + "/IBM/Lotus/Notes/";
				new File(sametimePath);
			}
		} else if (OS.isOSX()) {
			sametimePath = "/Applications/Sametime.app/Contents/";
			if (!new File(sametimePath).exists()) {
				sametimePath = "/Applications/Notes.app/Contents/";
				new File(sametimePath);
			}
		} else {
			sametimePath = "/opt/ibm/lotus/Sametime/";
			if (!new File(sametimePath).exists()) {
				sametimePath = "/opt/ibm/lotus/notes/";
				new File(sametimePath);
			}
		}
		return sametimePath;
	}

	/**
	 * Runs the launch script that matches the OS and symphonyVersion: through CMD /c with a quoted
	 * path on Windows, or through bash elsewhere after a chmod. Both child streams are drained by
	 * StreamGobbler threads.
	 */
	public void startOOoProcess() throws Exception {
		logger.fine("=================startOOoProcess ");
		int count = 0;
		Process oooProc = null;
		if (OS.isWindows()) {
			String configPath = null;
			if (symphonyVersion.equals("1.x"))
				configPath = System.getProperty("user.home")
						+ "\\startSymphony.bat";
			else {
				configPath = userPrefLocation + "/winstart.bat";
			}
			String[] arrayOfString = new String[3];
			arrayOfString[0] = "CMD.exe";
			arrayOfString[1] = "/c";
			arrayOfString[2] = ("\"" + configPath + "\"");
			oooProc = Runtime.getRuntime().exec(arrayOfString);
		} else {
			String configPath = null;
			if (OS.isOSX())
				if (symphonyVersion.equals("1.x"))
					configPath = System.getProperty("user.home")
							+ "/startSymphony.sh";
				else {
					configPath = userPrefLocation + "/startsym30.sh";
				}
			else {
				if (symphonyVersion.equals("1.x"))
					configPath = System.getProperty("user.home")
							+ "/startSymphony.sh";
				else {
					configPath = System.getProperty("user.home")
							+ "/linstart.sh";
				}
			}
			// chmod is started but not awaited; bash is given the script as an argument, so the
			// execute bit is not needed for this run.
			String[] chmodCmd = new String[3];
			chmodCmd[0] = "chmod";
			chmodCmd[1] = "+x";
			chmodCmd[2] = configPath;
			Runtime.getRuntime().exec(chmodCmd);
			String[] bashCmd = new String[2];
			bashCmd[0] = "bash";
			bashCmd[1] = configPath;
			oooProc = Runtime.getRuntime().exec(bashCmd);
		}

		if (oooProc != null) {
			// The labels only tag log lines; the process's standard output is logged as "stdin".
			StreamGobbler errorGobbler = new StreamGobbler("stdin",
					oooProc.getInputStream());
			StreamGobbler outputGobbler = new StreamGobbler("stderr",
					oooProc.getErrorStream());

			errorGobbler.start();
			outputGobbler.start();
			// Only for 3.x on Windows or macOS does this block until the script exits, and a
			// nonzero exit code is only logged; in every other case the method returns as soon as
			// the process starts.
			if ((symphonyVersion.equals("3.x"))
					&& ((OS.isWindows()) || (OS.isOSX())) && 
					(oooProc.waitFor() != 0)) {
				logger.warning("startOOoProcess is failed");
			}
		} else
			logger.warning("startOOoProcess is failed");
	}

	/**
	 * Resolves lib/jarName relative to this class's package and returns its file path.
	 */
	@SuppressWarnings("unused")
	public String getclasspth(String jarName) {
		String classpath = super.getClass().getResource("lib/" + jarName)
				.getPath().toString();
		// Drops the leading slash, so "/C:/lib/a.jar" becomes "C:/lib/a.jar"; a resource that is
		// not found makes getResource return null and throws above.
		if (classpath.startsWith("/")) {
			classpath = classpath.substring(1);
		}
		return classpath;
	}

	/**
	 * Returns the text after the first underscore of the first plugin directory whose name
	 * contains pluginStr, so "x.base.app_1.2.3" gives "1.2.3". Returns null when no directory
	 * matches. listFiles order is unspecified, so with several matches any one may win.
	 */
	public String getPluginVersion(String sofficePath, String pluginStr) {
		String fileName = null;
		String version = null;
		File configFile = null;
		if (OS.isOSX()) {
			configFile = new File(sofficePath
					+ "MacOS/shared/eclipse/plugins/");
		} else
			configFile = new File(sofficePath
					+ "framework/shared/eclipse/plugins/");
		// listFiles returns null when the plugins folder is missing, and the loop then throws a
		// NullPointerException.
		File[] fileList = configFile.listFiles();

		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				fileName = fileList[i].getName();
				if (fileName.contains(pluginStr)) {
					version = fileName.substring(fileName.indexOf('_') + 1);
					if (logger.isLoggable(Level.FINE)) {
						logger.fine("Version: " + version);
					}
					break;
				}
			}
		}
		return version;
	}

	/**
	 * Reports "1.x" only when the plugin directory found by the scan starts with the package
	 * prefix tested below, and "3.x" otherwise.
	 */
	public String getSymphonyVersion(String sofficePath) {
		String fileName = null;
		String version = "3.x";
		File configFile = null;
		if (OS.isOSX()) {
			configFile = new File(sofficePath
					+ "MacOS/shared/eclipse/plugins/");
		} else
			configFile = new File(sofficePath
					+ "framework/shared/eclipse/plugins/");
		File[] fileList = configFile.listFiles();

		// Stops at the first directory named with base.app or basis.base; if none matches,
		// fileName keeps the last directory name seen, and it stays null when there are no
		// directories, which throws below.
		for (int i = 0; i < fileList.length; i++) {
			if (fileList[i].isDirectory()) {
				fileName = fileList[i].getName();
				if ((fileName.contains("base.app")) || (fileName.contains("basis.base"))) {
					break;
				}
			}
		}
		if (fileName.startsWith("com.ibm.productivity")) {
			version = "1.x";
		}

		return version;
	}
}
