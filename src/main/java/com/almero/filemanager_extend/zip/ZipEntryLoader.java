/*
 * Opens a zip archive once, indexes its entry names into a map from folder path to child names,
 * and lets a caller browse that tree as a stack of folders and extract one file. The constructor
 * fills mZipEntryMap, and getRootDirList must run before the other browsing methods, since they
 * read the top of mPathStack. Each listing becomes ZipItem objects backed by the archive's entries
 * and ordered by ZipSort. unzipForEntry rereads the archive as a stream and copies one entry into
 * the app's data folder.
 */
package com.almero.filemanager_extend.zip;

import com.almero.filemanager_extend.Global;
import com.almero.filemanager_extend.search.engine.SingleMediaScanner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipEntryLoader
{
	private Global 										mGlobal;
	private ZipFile 									zipFile;

	/**
	 * Folder keys visited, with the root at the bottom and the folder being listed on top; keys
	 * have the form "/" or "/a/b/".
	 */
	private final Stack<String> 						mPathStack = new Stack<String>();
	/**
	 * Maps a folder key such as "/a/" to its children's names: folders keep a trailing separator
	 * ("b/"), files are bare ("c.txt"). A folder that has its own entry also holds an empty string
	 * that only marks the key; listings and counts skip it.
	 */
	private final HashMap<String, List<String>> 		mZipEntryMap = new HashMap<String, List<String>>();

	public ZipEntryLoader(Global global, File zipFileObj) throws ZipException, IOException
	{
		mGlobal = global;
		// Entry names are decoded as EUC-KR, or taken from a unicode path extra field where one is
		// present. unzipForEntry reads them the same way, so its name comparison matches.
		try {
			zipFile = new ZipFile(zipFileObj, "EUC-KR");
		} catch (IOException e) {
			// The archive library wraps the ZipException of a file that is no zip.
			if (e.getCause() instanceof ZipException)
				throw (ZipException) e.getCause();
			throw e;
		}
		Enumeration<ZipArchiveEntry> enumZipEntry = zipFile.getEntries();

		System.out.println("getEntries");

		while(enumZipEntry.hasMoreElements())
		{
			ZipArchiveEntry ze = enumZipEntry.nextElement();		
			// Depth counts parent folders: "a/b/c.txt" and "a/b/c/" both give 2, while "c.txt" and
			// "a/" give 0.
			int depth = getDepth(ze.getName());
			// Split drops the trailing empty piece, so "a/b/" gives [a, b] and "a/b/c.txt" gives
			// [a, b, c.txt].
			String[] dirDepth = new String(ze.getName()).split(File.separator);

			String key = new String();			
			// A depth-0 entry sits directly under the root key; otherwise getKey strips the last
			// name, so "a/b/c/" is filed under "/a/b/".
			if ( depth == 0 )
			{
				key += File.separator;
			}
			else
			{
				key += File.separator + getKey(ze.getName()) + File.separator;
			}
			
			List<String> value = (mZipEntryMap.containsKey(key))? mZipEntryMap.get(key) :  new ArrayList<String>();
			// Adds the entry's own name to its parent's list. For example, "a/b/c.txt" adds
			// "c.txt" under "/a/b/". A folder entry that follows its files is already listed.
			String name = (ze.getName().endsWith(File.separator))? dirDepth[dirDepth.length-1] + File.separator : dirDepth[dirDepth.length-1];
			if ( !value.contains(name) )
				value.add( name );
			mZipEntryMap.put(key, value);		

			// Second pass over every prefix, so a folder with no entry of its own is still listed
			// under its parent. For "a/b/c.txt" it adds "a/" to "/", "b/" to "/a/" and "c.txt" to
			// "/a/b/".
			String valueStr = null;
			if ( dirDepth.length > 0 )
			{
				valueStr = new String();
				key = File.separator;

				// A folder entry walks one step past its last name, and that step stores "" under
				// the folder's own key so an empty folder still has a list. dirDepth[i] is read on
				// that step only for files, where it is in range.
				int lastStep =( ze.getName().endsWith(File.separator))? dirDepth.length : dirDepth.length -1;
				for ( int i = 0 ; i <= lastStep ; i++)
				{	
					if ( i < lastStep )
					{
						valueStr = dirDepth[i] + File.separator;
					}
					else if ( i == lastStep )
					{
						if ( !ze.getName().endsWith(File.separator) )
						{
							valueStr = dirDepth[i];
						}
						else
						{
							valueStr = "";
						}						
					}
					
					value = (mZipEntryMap.containsKey(key))? mZipEntryMap.get(key) : new ArrayList<String>();
					
					if ( !value.contains(valueStr) )
					{
						value.add(valueStr);
						mZipEntryMap.put(key, value);
					}
					
					// The key grows by each segment and becomes the parent key for the next step.
					key += valueStr;
				}
			}
		}
	}
	
	/**
	 * Counts separators found after position 0, then drops a trailing one, which gives the number
	 * of parent folders.
	 */
	private int getDepth(String src)
	{
		int depth = 0;

		String sub = File.separator;
		for ( int index = 0 ; (index = src.indexOf(sub, index)) > 0 ; index += sub.length(), depth++);

		if ( src.endsWith(File.separator) ) depth--;
		return depth;
	}

	
	/**
	 * Returns the parent path without a leading or trailing separator: "a/b/c.txt" gives "a/b" and
	 * "a/b/" gives "a". It is only called for depth above 0, so there is a separator to cut at.
	 */
	private String getKey(String src)
	{
		String keyStr = new String();
		String subStr = new String();
		
		if ( src.endsWith(File.separator) )
		{
			subStr = src.substring(0, src.lastIndexOf(File.separator));
			keyStr = subStr.substring(0, subStr.lastIndexOf(File.separator));			
		}
		else
		{
			keyStr = src.substring(0, src.lastIndexOf(File.separator));
		}
		
		return keyStr;
	}
	
	/**
	 * Resets browsing to the root; the other listing methods all read the top of the stack.
	 */
	public List<ZipItem> getRootDirList()
	{
		mPathStack.clear();
		mPathStack.push(File.separator);
		
		return getCurFileList();
	}

	/**
	 * dir must be a map key such as "/a/b/", which is what getFullpathName returns for a folder
	 * item; a key not in the map yields an empty list.
	 */
	public List<ZipItem> getSpecificDirList(String dir)
	{
		mPathStack.push(dir);

		return getCurFileList();
	}

	/**
	 * The root is never popped, so at the root this relists the root.
	 */
	public List<ZipItem> getPreviousDirList()
	{
		if ( mPathStack.size() > 1 )
		{
			mPathStack.pop();
		}

		return getCurFileList();
	}
	
	/**
	 * Throws EmptyStackException if getRootDirList has not run yet.
	 */
	public String getCurrentDir()
	{
		return mPathStack.peek();
	}

	public boolean isRootDir()
	{
		return (mPathStack.peek().equals(File.separator))? true : false;
	}

	public List<ZipItem> getCurFileList()
	{
		String path = mPathStack.peek();
		List<String> list = mZipEntryMap.get(path);
		List<ZipItem> itemList = new ArrayList<ZipItem>();
		
		if ( list != null )
		{
			for ( String entryStr : list )
			{
				if ( entryStr != "" )
				{
					String entryName = path + entryStr;
					ZipItem item = new ZipItem(entryStr);
					
					item.setFullpathName(entryName);
					// Archive names have no leading separator, so "/a/b/c.txt" is looked up as
					// "a/b/c.txt". A folder implied only by its files' paths has no entry, so it
					// stays null and reports size and date 0.
					item.setZipEntry(zipFile.getEntry(entryName.substring(1, entryName.length())));
					System.out.print("ZipItem name:" + item.getItemName());
					if ( item.getZipEntry() != null )
					{
						System.out.println(", size:" + item.getZipEntry().getSize() +  ", modified date:" + item.getZipEntry().getTime());
					}
					else
					{
						System.out.println("ZipEntry is NULL!");
					}
					itemList.add(item);
				}
			}
		}
		
		// The sort order comes from stored settings, and an unknown sort type index throws inside
		// ZipSort.
		ZipSort.sort(itemList, mGlobal.getSettingDB().isAscendingSort(), mGlobal.getSettingDB().getSortTypeIndex());
		return itemList;
	}

	/**
	 * item must carry a non-null zip entry, whose name is matched while reading src as a stream.
	 * The stream is left at that entry, so the later reads copy only its bytes.
	 */
	public File unzipForEntry(File src, ZipItem item) throws IOException
	{
		String targetPath = new String(mGlobal.getFileManager().getInternalHomeDir() + "/Android/data/" + mGlobal.getPackageName() + File.separator );
		FileInputStream fis = null;
		BufferedOutputStream bos = null;
		ZipArchiveInputStream zis = null;
		ZipArchiveEntry entry = null;
		File target = null;
		
		fis = new FileInputStream(src);
		byte[] buf = new byte[8192];
		
		zis = new ZipArchiveInputStream(fis, "EUC-KR", true);

		while ( (entry = zis.getNextZipEntry()) != null )
		{
			if ( entry.getName().equals(item.getZipEntry().getName()) )
			{
				break;
			}
		}

		// Empties the extraction folder first: each old file's path goes to the media scanner and
		// the file is then deleted.
		File parent = new File(targetPath);
		if( parent.exists() )
		{
			File[] fileList = parent.listFiles();
			if ( fileList != null )
			{
				for ( File tmpFile : fileList )
				{
					new SingleMediaScanner(mGlobal, tmpFile.getAbsolutePath(), true);
					tmpFile.delete();
				}
			}
		}
		
		// The item's name, without any trailing separator, names the output file inside the
		// extraction folder.
		target = new File(targetPath, item.getItemName());
		parent = target.getParentFile();
		if ( !parent.exists() && !parent.mkdirs() )
		{
			throw new IOException("Unable to create folder" + parent);
		}
		target.createNewFile();

		bos = new BufferedOutputStream(new FileOutputStream(target));
		
		int nWritten = 0;
		
		try
		{
			// read returns -1 at the end of the entry, which ends the copy; all three streams are
			// closed both before a rethrow and on success.
			while( (nWritten = zis.read(buf) ) >= 0)
			{
				bos.write(buf, 0, nWritten) ;
			}
		}
		catch ( IOException e )
		{
			fis.close();
			bos.close();
			zis.close();
			throw e;
		}
		
		fis.close();
		bos.close();
		zis.close();

		// The new file is passed to the media scanner before it is returned.
		new SingleMediaScanner(mGlobal, target.getAbsolutePath(), false);

		return target;
	}
	
	/**
	 * Returns {folders, files}, counted recursively below the key dir. For example, "/a/" holding
	 * "b/", which holds two files, gives {1, 2}.
	 */
	public int[] getFileDirNum(String dir)
	{
		return new CalcFileDirNum(dir).getTotalFileDirNum();
	}

	private class CalcFileDirNum
	{
		private int _fileNum = 0;
		private int _dirNum = 0;

		public CalcFileDirNum(String dir)
		{
			getFileDirNum(dir);
		}

		public int[] getTotalFileDirNum()
		{
			return new int[] {_dirNum, _fileNum};
		}

		/**
		 * A child ending in a separator is a folder, so it is counted and its own key (dir plus
		 * name) is walked. A null dir or a key with no list adds nothing.
		 */
		public void getFileDirNum(String dir)
		{
			if ( dir == null ) return;
			
			String entryStr;
			List<String> list = mZipEntryMap.get(dir);

			if ( list != null )
			{
				for ( String tmpEntry : list )
				{
					if ( tmpEntry != "" )
					{						
						entryStr = dir + tmpEntry;
						if ( entryStr.endsWith(File.separator) )
						{
							_dirNum++;
							getFileDirNum(dir + tmpEntry);
						}
						else
						{
							_fileNum++;
						}
					}
				}
			}
		}
	}
}
