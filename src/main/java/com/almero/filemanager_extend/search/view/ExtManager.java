package com.almero.filemanager_extend.search.view;

import android.content.res.Resources;

import com.almero.filemanager_extend.R;

/**
 * This reads the extension list for each file category from string-array resources. Nothing is
 * cached, so each call reads the resource again.
 */
public class ExtManager {
	/**
	 *  Constructor
	 */
	public ExtManager(Resources res) {
		this.resources = res;
	}

	/**
	 *  Get all image file extension list
	 */
	public String[] loadExtImages() {
		return resources.getStringArray(R.array.extImages);
	}
	
	/**
	 *  Get all movie file extension list
	 */
	public String[] loadExtMovies() {
		return resources.getStringArray(R.array.extMovies);
	}

	/**
	 *  Get all music file extension list
	 */
	public String[] loadExtMusic() {
		return resources.getStringArray(R.array.extMusic);
	}

	/**
	 *  Get all doc file extension list
	 */
	public String[] loadExtDocs() {
		return resources.getStringArray(R.array.extDocs);
	}

	/**
	 *  Resources
	 */
	private final Resources resources;
}
