/*
 * Maps four file extensions to MIME type strings in a static table filled once at class load.
 */
package com.almero.filemanager_extend;

import java.util.HashMap;

public class AdditionalMimeType {

	public static HashMap<String, String> extensionTomimeType = new HashMap<String, String>();
	
	static {

		// emelody
		extensionTomimeType.put("imy", "audio/e-melody");

		// aac
		extensionTomimeType.put("aac", "audio/aac");

		extensionTomimeType.put("qcp", "audio/vnd.qcelp");

		extensionTomimeType.put("awb", "audio/awb");
		
	}
	
	public static String getMimeTypeFromExtension(String extension) {
		
		// The key is matched exactly as passed, with no case folding; unknown extensions give
		// null.
		if (extensionTomimeType.containsKey(extension)) {
			return extensionTomimeType.get(extension);
		}
		
		return null;
	}
	
}
