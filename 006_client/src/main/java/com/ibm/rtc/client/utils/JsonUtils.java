/*
 * Turns a reply body into its list of update objects, and when parsing fails, writes the text to a
 * file and parses it again to report where it breaks. parseJson returns the "update" member, or
 * null when the parse yields no object or the member is absent, and rethrows the original
 * IOException after the dump.
 */
package com.ibm.rtc.client.utils;

import com.ibm.json.java.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

public class JsonUtils {
	
	private static Logger logger = Logger.getLogger(JsonUtils.class.getName());

	@SuppressWarnings("unchecked")
	public static ArrayList<JSONObject> parseJson(String json) throws IOException {
		ArrayList<JSONObject> updateList = null;
		try {
			JSONObject object = JSONObject.parse(json);
			if(object != null) {
				updateList = (ArrayList<JSONObject>) object.get("update");
			}
			return updateList;
		} catch (IOException e) {
			logger.warning(e.getMessage());
			dumpBadJson(json);
			throw e;
		}
	}
	
	public static void dumpBadJson(String json) {
		File file = null; 
		try {
			// one object per line so the parser error points near the bad spot
			String fixedJson = json.replaceAll("\\{","\n\\{");
			file = new File("badJson-"+System.currentTimeMillis()+".txt");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fixedJson.getBytes());
			fos.flush();
			fos.close();

			FileInputStream fis = new FileInputStream(file);
			try {
				JSONObject.parse(fis);
			} finally {
				fis.close();
			}
		} catch(Exception e) {
			logger.warning("String - exception: "+e.getMessage());
			if(e.getMessage() != null && file != null && file.getName() != null) {
				System.err.println("BAD JSON: check ["+e.getMessage()+"] in file["+file.getName()+"]");
			}
		}
	}
	
}
