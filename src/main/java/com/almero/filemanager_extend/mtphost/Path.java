/*
 * Interns MTP object paths: fromString maps each path string to one shared Path in sPaths under
 * that map's lock, and getChild and getParent build strings and go through it. Each Path holds one
 * FileItem under its own monitor; setObject keeps the first one given and resetObject replaces it.
 * removeItem and clearAll drop entries, after which the same string gives a new Path, while Paths
 * already held elsewhere no longer equal those new ones under ==.
 */
package com.almero.filemanager_extend.mtphost;

import com.almero.filemanager_extend.search.engine.FileItem;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The key of an MTP object: "/mtphost/<deviceId>/<storageId>/0" is the storage root, and each
 * folder level below it adds the object's handle, e.g. "/mtphost/1002/65537/0/12/40". One path
 * string gives one Path object, so Paths can be compared with ==. A Path keeps the FileItem built
 * for its object.
 */
public class Path {
	/**
	 * Every Path stays here until removeItem or clearAll, so the map grows with every path ever
	 * asked for.
	 */
	private static final HashMap<String, Path> sPaths = new HashMap<String, Path>();

	private final String mPath;
	private FileItem mObject;

	private Path(String path) {
		mPath = path;
	}

	public static Path fromString(String path) {
		synchronized (sPaths) {
			Path p = sPaths.get(path);
			if (p == null) {
				p = new Path(path);
				sPaths.put(path, p);
			}
			return p;
		}
	}

	public Path getChild(int handle) {
		// For example, "/mtphost/1002/65537/0".getChild(12) gives "/mtphost/1002/65537/0/12".
		return fromString(mPath + "/" + handle);
	}

	/**
	 * Null for "/mtphost" itself.
	 */
	public Path getParent() {
		int i = mPath.lastIndexOf('/');
		// For example, "/mtphost/1002" gives "/mtphost", while "/mtphost" has its only slash at
		// index 0 and gives null.
		return i > 0 ? fromString(mPath.substring(0, i)) : null;
	}

	/**
	 * The last segment: the object's handle, or the storage id for the storage itself.
	 */
	public String getSuffix() {
		// For example, "/mtphost/1002/65537/0/12/40" gives "40".
		return mPath.substring(mPath.lastIndexOf('/') + 1);
	}

	/**
	 * The segments, e.g. {"mtphost", "1002", "65537", "0"}.
	 */
	public String[] getPathKeys() {
		// The leading slash is dropped first, so the array has no empty first element.
		return mPath.substring(1).split("/");
	}

	public synchronized FileItem getObject() {
		return mObject;
	}

	/**
	 * Keeps the item already set, if any (FileItem's constructor calls this); resetObject
	 * replaces it.
	 */
	public synchronized void setObject(FileItem object) {
		// The first item wins, so a later FileItem for the same Path does not replace it.
		if (mObject == null) mObject = object;
	}

	public synchronized void resetObject(FileItem object) {
		mObject = object;
	}

	/**
	 * Forgets the child with this handle and every path below it, as after the object was deleted.
	 * A later getChild for the handle gives a new Path without an item.
	 */
	public void removeItem(int handle) {
		// Children are matched by string prefix, not through Path objects.
		String child = mPath + "/" + handle;
		synchronized (sPaths) {
			Iterator<String> it = sPaths.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				// Adding "/" to the prefix keeps removing handle 4 from also removing ".../40".
				if (key.equals(child) || key.startsWith(child + "/")) it.remove();
			}
		}
	}

	public static void clearAll() {
		synchronized (sPaths) {
			// Drops every interned path; the Paths still held elsewhere keep their items.
			sPaths.clear();
		}
	}

	@Override
	public String toString() {
		return mPath;
	}
}
