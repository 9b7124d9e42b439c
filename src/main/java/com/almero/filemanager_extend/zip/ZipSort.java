/*
 * Orders one folder listing in place by name, extension, size or modified date, ascending or
 * descending. Folders and files are sorted separately with the same comparator. Ascending then
 * puts folders first, and descending puts files first. Collections.sort is stable, so equal items
 * keep the order they had in the list.
 */
package com.almero.filemanager_extend.zip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ZipSort
{
	/**
	 * Values accepted for the sortType argument of sort; any other value throws.
	 */
	public static final int SORT_NAME = 0;
	public static final int SORT_TYPE = 1;
	public static final int SORT_SIZE = 2;
	public static final int SORT_MODIFIED_DATE = 3;

	/**
	 * Items without an archive entry report size 0 and sort as smallest.
	 */
	private static final Comparator<ZipItem> sizeAscSort = new Comparator<ZipItem>()
	{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			Long f1Size = arg0.getSize();
			Long f2Size = arg1.getSize();

			return f1Size.compareTo(f2Size);
		}
	};

	/**
	 * Descending comparators negate the ascending result; Long.compareTo only returns -1, 0 or 1,
	 * so negating it is exact.
	 */
	private static final Comparator<ZipItem> sizeDescSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			Long f1Size = arg0.getSize();
			Long f2Size = arg1.getSize();

			return -f1Size.compareTo(f2Size);
		}
	};

	/**
	 * Names compare ignoring case, so "Apple" and "apple" tie and keep their input order.
	 */
	private static final Comparator<ZipItem> nameAscSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return arg0.getItemName().compareToIgnoreCase(arg1.getItemName());
		}
	};

	private static final Comparator<ZipItem> nameDescSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return -arg0.getItemName().compareToIgnoreCase(arg1.getItemName());
		}
	};

	/**
	 * Every folder has an empty extension, so sorting by type leaves folders in their input order.
	 */
	private static final Comparator<ZipItem> typeAscSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return arg0.getExt().compareToIgnoreCase(arg1.getExt());
		}
	};

	private static final Comparator<ZipItem> typeDescSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return -arg0.getExt().compareToIgnoreCase(arg1.getExt());
		}
	};
	
	/**
	 * Items without an entry report date 0 and sort as oldest.
	 */
	private static final Comparator<ZipItem> dateAscSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return arg0.getModifiedDate().compareTo(arg1.getModifiedDate());
		}
	};

	private static final Comparator<ZipItem> dateDescSort = new Comparator<ZipItem>()
			{
		public int compare(ZipItem arg0, ZipItem arg1)
		{
			return -arg0.getModifiedDate().compareTo(arg1.getModifiedDate());
		}
	};


	public static void sort(List<ZipItem> list, boolean isAsc, int sortType)
	{
		List<ZipItem> dirList = new ArrayList<ZipItem>();
		List<ZipItem> fileList = new ArrayList<ZipItem>();

		for ( ZipItem tmpItem : list )
		{
			if ( tmpItem.isDirectory() )
			{
				dirList.add(tmpItem);
			}
			else
			{
				fileList.add(tmpItem);
			}
		}

		switch( sortType )
		{
		case SORT_NAME:
			Collections.sort(dirList, (isAsc)? nameAscSort : nameDescSort);
			Collections.sort(fileList, (isAsc)? nameAscSort : nameDescSort);
			break;
		case SORT_TYPE:
			Collections.sort(dirList, (isAsc)? typeAscSort : typeDescSort);
			Collections.sort(fileList, (isAsc)? typeAscSort : typeDescSort);
			break;
		case SORT_SIZE:
			Collections.sort(dirList, (isAsc)? sizeAscSort : sizeDescSort);
			Collections.sort(fileList, (isAsc)? sizeAscSort : sizeDescSort);
			break;
		case SORT_MODIFIED_DATE:
			Collections.sort(dirList, (isAsc)? dateAscSort : dateDescSort);
			Collections.sort(fileList, (isAsc)? dateAscSort : dateDescSort);
			break;
		default:
			// Reached for any sortType other than the four constants above.
			throw new RuntimeException("cannot reach here in sort() method");
		}

		// The caller's own list is cleared and refilled, so the result replaces its contents
		// rather than being returned.
		list.clear();
		if ( isAsc )
		{
			for ( ZipItem tmpItem : dirList )
			{
				list.add(tmpItem);
			}

			for (ZipItem tmpItem : fileList )
			{
				list.add(tmpItem);
			}
		}
		else
		{
			for ( ZipItem tmpItem : fileList )
			{
				list.add(tmpItem);
			}

			for ( ZipItem tmpItem : dirList )
			{
				list.add(tmpItem);
			}
		}
	}
}
