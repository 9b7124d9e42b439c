/*
 * Shares the selected files by building a send intent and offering the activities that accept it
 * in a chooser dialog. share() sends one file with ACTION_SEND and a MIME type. It sends several
 * files, or the visible files of one folder, with ACTION_SEND_MULTIPLE and a list of file URIs.
 * onCreateChooseMenu asks the package manager for handlers, sorts them by label and shows them,
 * and startResolvedActivity launches the chosen one. The context is kept in a static field that
 * share() sets and the later methods read, and the open dialog is held in mSharePopup until it is
 * dismissed.
 */
package com.almero.filemanager_extend.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.drm.DrmManagerClient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Toast;

import com.almero.filemanager_extend.R;
import com.almero.filemanager_extend.search.engine.FileItem;
import com.almero.filemanager_extend.view.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileShare {

	/**
	 * Upper bound on files per share; a larger selection or folder gets a toast and nothing is
	 * sent, so 801 files are refused and 800 pass.
	 */
	public static final int MAX_FILE_COUNT_TO_SHARE = 800;
	
	/**
	 * Set while the chooser dialog exists; the dismiss listener resets it to null.
	 */
	public static Dialog mSharePopup = null;
	/**
	 * Assigned by share() before any chooser is built; onCreateChooseMenu and
	 * startResolvedActivity return without acting while it is null.
	 */
	private static Context mContext = null;
	
	public static void share(Activity context, List<FileItem> fileItems, DrmManagerClient drmMngClient) {
		// Also guards the get(0) calls below.
		if (fileItems.isEmpty()) return;

		// Only the first item's path is checked with the DRM client; if it can handle that path,
		// the whole share stops with a toast.
		if (drmMngClient.canHandle(fileItems.get(0).getFile().getAbsolutePath(), null)) { //drm file check
			new CustomToast(context, R.string.drm_protected, Toast.LENGTH_SHORT).show();
		} else {
			mContext = context;
			// For a multi-selection, a single directory anywhere in it ends the share silently,
			// before the count limit is checked.
			if(fileItems.size() != 1) {
				for(int i=0; i<fileItems.size(); i++ ) {
					if(fileItems.get(i).isDirectory()) {
						return;
					}
				}
				
				if(fileItems.size() > MAX_FILE_COUNT_TO_SHARE) {
					new CustomToast(context, R.string.exceed_max_count, Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
				// A wildcard type because the files can differ; the URI list is attached as
				// EXTRA_STREAM later, in onCreateChooseMenu.
				sendIntent.setType("*/*");
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				onCreateChooseMenu(sendIntent, mContext.getResources().getString(R.string.share), makeUrlList(fileItems));
			}else {			
				FileItem fileItem = fileItems.get(0);
				if(fileItem.isDirectory()){
					// A single folder is shared as the visible regular files directly inside it;
					// its subfolders are not descended into.
					List<FileItem> fileItemsInFolder = getDirFileList(fileItem.getFile().getAbsolutePath());
					// An empty folder ends the share with no message.
					if(fileItemsInFolder == null || fileItemsInFolder.size() <= 0 ) return;
					if (fileItemsInFolder.size() > MAX_FILE_COUNT_TO_SHARE) {
						new CustomToast(context, R.string.exceed_max_count, Toast.LENGTH_SHORT).show();
					} else {
						Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
						sendIntent.setType("*/*");
						sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						onCreateChooseMenu(sendIntent, mContext.getResources().getString(R.string.share), makeUrlList(fileItemsInFolder));
					}
				} else {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					 
					sendIntent.setType(getMimeType(fileItem));
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileItem.getFile()));
					// The list argument is null because the single URI is already on the intent.
					onCreateChooseMenu(sendIntent, mContext.getResources().getString(R.string.share), null);
				}
			}
		}
	}
	
	/**
	 * Returns an unmodifiable list of the non-hidden, non-directory entries directly under path; a
	 * path that is missing or unreadable gives an empty list.
	 */
	private static List<FileItem> getDirFileList(String path) {
		File file = new File(path);
		List<FileItem> dirFileList = new ArrayList<FileItem>();

		if ( file.exists() && file.canRead() ){
			File [] dirFiles = file.listFiles();    
			
			for (File tempFile : dirFiles) {
				if ( tempFile.isHidden() == false ) {
					FileItem item = new FileItem(tempFile);
					if (!tempFile.isDirectory()) {
						dirFileList.add(item);
					}
				}
			}
		}
		return Collections.unmodifiableList(dirFileList);
	}
	
	/**
	 * One file URI per item, in the same order as the items.
	 */
	private static ArrayList<Uri> makeUrlList(List<FileItem> fileItems) {
		ArrayList<Uri>  uriList = new ArrayList<Uri>();
		for(int i=0; i<fileItems.size(); i++) {
			FileItem fileItem = fileItems.get(i);
			uriList.add(Uri.fromFile(fileItem.getFile()));
		}
		return uriList;
	}
	
	/**
	 * Uses the item's own type when it is non-empty, otherwise builds one from the extension, so
	 * an item with no type and extension "xyz" gets "application/xyz".
	 */
	private static String getMimeType(FileItem fileItem) {
		String mime = "";
		mime = fileItem.getMimeType();
		if ( mime == null || mime.equals("")){
			mime = "application/" + fileItem.getExt();
		}
			
		return mime;
	}
	
	/**
	 * The handlers are queried with the intent as given, and extras go on a copy, resolvedIntent,
	 * which is the one launched.
	 */
	private static void onCreateChooseMenu(Intent intent, String title, final ArrayList<Uri> fileList) {
		if (mContext == null) return;
		
		PackageManager pm = mContext.getPackageManager();
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		
		// No matching activity gives a toast and no dialog.
		if (list.size() <= 0) {
			Toast.makeText(mContext, R.string.no_share_app, Toast.LENGTH_SHORT).show();
		} else {
			final Intent resolvedIntent = new Intent(intent);

			if (fileList != null) {
				resolvedIntent.putExtra(Intent.EXTRA_STREAM, fileList);
			}
			
			// Only a single file typed text/plain reaches this; entries of one package are dropped
			// from the list and re-added from a second ACTION_SEND text/plain query.
			if (intent.getType().equals("text/plain")) {
				Intent tempIntent = new Intent(Intent.ACTION_SEND);
				tempIntent.setType("text/plain");
				tempIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				List<ResolveInfo> binaryRawList = pm.queryIntentActivities(tempIntent, 0);
		
				// remove smartbeam entries from the list
				for (int i=0; i<list.size(); i++) {
					ResolveInfo info = list.get(i);
					if (info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
						list.remove(i);
					}
				}
				
				// add smartbeam entries from the second query to the list
				for (int i=0; i<binaryRawList.size(); i++) {
					ResolveInfo info = binaryRawList.get(i);
					if (info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
						list.add(info);
					}
				}
		
			}

			// With two or more handlers a sorted dialog is shown; with exactly one, it is launched
			// directly.
			if (list.size() > 1) {
				ResolveInfo.DisplayNameComparator rComparator = new ResolveInfo.DisplayNameComparator(pm);
				Collections.sort(list, rComparator);
				
				final CharSequence[] items = new CharSequence[list.size()];
				final Drawable[] itemsDrawable = new Drawable[list.size()];

				for (int i=0; i < list.size(); i++) {
					ResolveInfo info = list.get(i);

					// subSequence over the full length copies the label into the array.
					items[i] = info.loadLabel(pm).subSequence(0, info.loadLabel(pm).length());
					itemsDrawable[i] = info.loadIcon(pm);
				}
				
				// Labels and icons are parallel to list after sorting, so the dialog's which index
				// maps straight back to list.get(which).
				FileSharedListAdapter adapter = new FileSharedListAdapter(mContext, items, itemsDrawable);
				mSharePopup = new AlertDialog.Builder(mContext)
						.setTitle(title)
						.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// For text/plain, picking that same package launches a copy of the
								// intent retyped to "binary/raw"; any other pick uses
								// resolvedIntent unchanged.
								if (resolvedIntent.getType().equals("text/plain")) {
									ResolveInfo info = list.get(which);
									
									if (info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
										Intent binaryRawIntent = new Intent(resolvedIntent);
										binaryRawIntent.setType("binary/raw");
										startResolvedActivity(binaryRawIntent, list.get(which));
									} else
										startResolvedActivity(resolvedIntent, list.get(which));
								} else 
									startResolvedActivity(resolvedIntent, list.get(which));
							}
						}).create();
				
				mSharePopup.show();
				// The listener is set after show(); dismissing clears the static field.
				mSharePopup.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						mSharePopup = null;						
					}
				});
			} else {
				// The same retyping rule as in the dialog applies when only one handler exists.
				if (resolvedIntent.getType().equals("text/plain")) {
					ResolveInfo info = list.get(0);
					if (info.activityInfo.packageName.equals("com.almero.app.smartbeam")) {
						Intent binaryRawIntent = new Intent(resolvedIntent);
						binaryRawIntent.setType("binary/raw");
						startResolvedActivity(binaryRawIntent, list.get(0));
					} else 
						startResolvedActivity(resolvedIntent, list.get(0));
				} else {
					startResolvedActivity(resolvedIntent, list.get(0));
				}	
			}
		}	
	}
	
	/**
	 * Sets an explicit component on the intent, so the system starts exactly the chosen activity;
	 * an ActivityNotFoundException is printed and otherwise swallowed.
	 */
	private static void startResolvedActivity(Intent intent, ResolveInfo info) {
		try {			
			if (mContext == null) return;

			ActivityInfo ai = info.activityInfo;
	        intent.setComponent(new ComponentName(
	                    ai.applicationInfo.packageName, ai.name));
	
			mContext.startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}
}
