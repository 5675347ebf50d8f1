package com.ibm.workplace.converter;

import java.io.File;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class ODPConverterWrapper {

    public ODPConverterWrapper()
    {
    }

    public void renderWithCOM(String inputFile, String outputDir) throws Exception
    {
        Path VBFile = new Path("tojpgs.vbs");
        Bundle bundle = Platform.getBundle("com.ibm.rtc.meetings.documents");
        // FileLocator.toFileURL copies the resource out to disk when the bundle is packed, so the
        // script gets a real filesystem path it can run from.
        URL platformURL = FileLocator.find(bundle, VBFile, null);
        File VBScript = new File(FileLocator.toFileURL(platformURL).getPath());
        VBScript.getParentFile();
        String VBPath = VBScript.getAbsolutePath().replace('/','\\');
        inputFile = inputFile.replaceAll("\\\\", "/");
        outputDir = outputDir.replaceAll("\\\\", "/");
        String[] execArgs = { "wscript.exe", VBPath, "file:///" + inputFile, "file:///" + outputDir + "/" };
        Runtime r = Runtime.getRuntime();
        Process p = r.exec(execArgs);
        p.waitFor();
    }

    public void renderWithUNO(String inputFile, String outputDir) throws Exception
    {
        SymphonyUNOTools unoTools = new SymphonyUNOTools();
        unoTools.convertODF("file:///" + inputFile.replace("\\", "/"),
                            "file:///" + outputDir.replace("\\", "/"),
                            "jpeg");
    }
}
