package com.ibm.rtc.meetings.documents;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * A (hard coded) mapping that maps file extension to image that should be used within meetings
 *
 */
public class DocumentExtensionMap {
	
	/**
	 * The extension lists below are compile-time constants, so they are already set when this
	 * initializer runs even though they are declared after it.
	 */
	private static Map<String,String> fileExtensionMap = processExtensions();
	
	private static final String SPREADSHEET_EXTENSIONS = "123, 12m, acs, csv, dbs, dez, ens, fcd, fcs, mwkd, mwks, odf, ods, oss, otf, ots, qad, smd, sms, stc, sxc, sxm, wg2, wk4, wk6, xla, xlam, xlc, xlm, xls, xlsb, xlsm, xlsx, xlt, xltm, xltx, xlw";
	private static final String GRAPHIC_EXTENSIONS =   "bmp, cgm, cmx, cod, djv, djvu, drw, dxf, eshr, gif, hgs, ico, ief, img, jfif, jpe, jpeg, jpg, odi, oti, pbm, pcx, pgl, pgm, pic, pict, png, pnm, pntg, ppm, psd, psp6, ras, rgb, sdw, svg, svgz, tga, tif, tif6, tiff, wbmp, wpg, xbm, xpm, xwd"; 
	private static final String PDF_EXTENSIONS =       "ai, eps, ich, ich6, iwp, pdf, ps";
	private static final String TEXT_EXTENSIONS =      "323, asc, bas, c, etx, h, jw, log, mcw, msg, ow, pfs, qa, rtf, sow, text, tsv, tw, txt, uls, vw3, ws, xy";
	private static final String PRESENTATION_EXTENSIONS =  "flw, key, mass, odp, ope, otc, otp, pot, potm, potx, pp2, pp97, ppam, pps, ppsm, ppsx, ppt, pptm, pptx, prz, shw3, sti, sxi";
	private static final String WORD_EXTENSIONS ="doc, docm, docx, dot, dotm, dotx, en4, enw, leg, lwp, lwp7, manu, msw, mwp, mwp2, mwpf, odc, odg, odt, ort, otg, oth, otm, ott, pages, pcl, rtx, std, stw, sxd, sxq, sxw, w6, w97, wm, wp5, wp6, wpf";
	
	private static final String SPREADSHEET_IMAGE_NAME= "ftData32.png";
	private static final String GRAPHIC_IMAGE_NAME="ftGraphic32.png";
	private static final String PDF_IMAGE_NAME="ftPdf32.png";
	private static final String TEXT_IMAGE_NAME="ftText32.png";
	private static final String PRES_IMAGE_NAME="ftPresentation32.png";
	private static final String WORD_IMAGE_NAME="ftWordProcessing32.png";
	private static final String DEFAULT_IMAGE_NAME="ftDefault32.png";
	
	/**
	 * 
	 * @param fileExtension
	 * @return the name of the image that should be used given the file extension
	 */
	public static String getImageName(String fileExtension){
		// Lookup is exact and case-sensitive on the bare extension, with no leading dot. A null
		// key with this HashMap simply misses.
		String imageName = fileExtensionMap.get(fileExtension);
		// Any unknown extension falls back to the default image, so this method never returns
		// null.
		if (imageName == null){
			imageName  = DEFAULT_IMAGE_NAME;
		}
		return imageName;
	}
	
	/**
	 * populate the extension map based on the hard coded extension lists
	 */
	private static Map<String,String> processExtensions(){
		Map<String,String> map = new HashMap<String,String>();
		// The lists are applied in this order, so if an extension is listed twice, the later
		// list's image wins.
		processString(map, SPREADSHEET_EXTENSIONS,SPREADSHEET_IMAGE_NAME);
		processString(map, GRAPHIC_EXTENSIONS,GRAPHIC_IMAGE_NAME);
		processString(map, PDF_EXTENSIONS,PDF_IMAGE_NAME);
		processString(map,TEXT_EXTENSIONS,TEXT_IMAGE_NAME);
		processString(map,PRESENTATION_EXTENSIONS,PRES_IMAGE_NAME);
		processString(map,WORD_EXTENSIONS,WORD_IMAGE_NAME);
		return map;
	}
	
	/**
	 * map each extension of a string containing comma separated extension names to the given image name
	 * @param s
	 */
	private static void processString(Map<String,String> map, String s, String imageName){
		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens()){
			// Trimming is required because the lists are separated by ", ", so tokens such as "
			// xls" would otherwise never match a lookup.
			map.put(st.nextToken().trim(), imageName);
		}
	}
		

}
