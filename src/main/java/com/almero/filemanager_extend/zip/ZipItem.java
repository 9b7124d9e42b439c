/*
 * Holds one listed archive child: its name as stored in the folder index, its full key path, and
 * the archive entry, if any, that supplies its size and date.
 */
package com.almero.filemanager_extend.zip;

import java.io.File;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;

public class ZipItem
{
	private String mPath;
	private String mItemName;
	private String mExt;
	private ZipArchiveEntry mZipEntry;

	/**
	 * mItemName must be set before extractExtFrom runs, because isDirectory reads it.
	 */
	public ZipItem(String name)
	{
		mItemName = name;
		mZipEntry = null;
		mExt = extractExtFrom(name);
	}

	/**
	 * Folder names lose their trailing separator, so "b/" gives "b".
	 */
	public String getItemName()
	{
		return (mItemName.endsWith(File.separator))?
				mItemName.substring(0, mItemName.lastIndexOf(File.separator)) : mItemName;		
	}
	
	public void setZipEntry(ZipArchiveEntry zipEntry)
	{
		mZipEntry = zipEntry;
	}
	
	public ZipArchiveEntry getZipEntry()
	{
		return mZipEntry;
	}
	
	public boolean isDirectory()
	{
		return (mItemName.endsWith(File.separator)) ? true : false;
	}
	
	public void setFullpathName(String name)
	{
		mPath = name;
	}
	
	public String getFullpathName()
	{
		return mPath;
	}
	
	public String getExt()
	{
		return mExt;
	}
	
	/**
	 * Without an entry, both date and size report 0.
	 */
	public Long getModifiedDate()
	{
		long modifiedDate = 0L;
		
		if ( mZipEntry != null )
		{
			modifiedDate = mZipEntry.getTime();
		}

		return modifiedDate;
	}
	
	public Long getSize()
	{
		long size = 0L;

		if ( mZipEntry != null )
		{
			size = mZipEntry.getSize();
		}
		
		return size;
	}

	/**
	 * Returns the text after the last dot, so "x.tar.gz" gives "gz"; folders and names without a
	 * dot give "".
	 */
	private String extractExtFrom(String fileName)
	{
		int index = fileName.lastIndexOf(".");
		return (isDirectory() || index == -1)? "" : fileName.substring(index + 1, fileName.length());
	}
}
