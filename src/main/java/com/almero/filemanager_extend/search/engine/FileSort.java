/*
 * Sorts a list of FileItem in place by name, modified date, size or extension, keeping directories
 * and files as two separate blocks. sort splits the input with isDirectory, sorts each block with
 * one of the static comparators, and then refills the same list. Ascending puts directories before
 * files; descending puts files before directories.
 */
package com.almero.filemanager_extend.search.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSort {

    public static final int SORT_NAME = 0;
    public static final int SORT_MODIFIED_DATE = 1;
    public static final int SORT_SIZE = 2;
    public static final int SORT_TYPE = 3;



    private static final Comparator<FileItem> sizeAscSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {
            Long ll1 = tmpItem1.getSize();
            Long ll2 = tmpItem2.getSize();

            return ll1.compareTo(ll2);
        }
    };

    /**
     * Each descending comparator negates the ascending result; Long.compareTo only returns -1, 0
     * or 1, so the negation can't overflow.
     */
    private static final Comparator<FileItem> sizeDescSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {
            Long ll1 = tmpItem1.getSize();
            Long ll2 = tmpItem2.getSize();

            return -ll1.compareTo(ll2);
        }
    };

    /**
     * Case is ignored, so Readme and readme compare equal and keep their input order, because
     * Collections.sort is stable.
     */
    private static final Comparator<FileItem> nameAscSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return tmpItem1.getFileName().compareToIgnoreCase(tmpItem2.getFileName());
        }
    };

    private static final Comparator<FileItem> nameDescSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return -tmpItem1.getFileName().compareToIgnoreCase(tmpItem2.getFileName());
        }
    };

    /**
     * {@link Comparator} for sort by extension.
     */
    private final static Comparator<FileItem> typeAscSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return tmpItem1.getExt().compareToIgnoreCase(tmpItem2.getExt());
        }
    };

    private final static Comparator<FileItem> typeDescSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return -tmpItem1.getExt().compareToIgnoreCase(tmpItem2.getExt());
        }
    };

    private final static Comparator<FileItem> dateAscSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return tmpItem1.getDate().compareTo(tmpItem2.getDate());
        }
    };

    private final static Comparator<FileItem> dateDescSort = new Comparator<FileItem>() {
        @Override
        public int compare(FileItem tmpItem1, FileItem tmpItem2) {

            return -tmpItem1.getDate().compareTo(tmpItem2.getDate());
        }
    };

    /**
     * For SORT_SIZE and SORT_TYPE the directories are still ordered by name. Example: ascending by
     * size with directories B, a and files x of 30 bytes and y of 10 bytes gives a, B, y, x;
     * descending gives x, y, B, a.
     */
    public static void sort(List<FileItem> list, boolean isAsc, int sortType) {
        List<FileItem> dirList = new ArrayList<FileItem>();
        List<FileItem> fileList = new ArrayList<FileItem>();


        for (FileItem tmpItem : list) {
            if (tmpItem.isDirectory()) {
                dirList.add(tmpItem);
            } else {
                fileList.add(tmpItem);
            }
        }

        switch (sortType) {
            case SORT_NAME:
                Collections.sort(dirList, isAsc ?  nameAscSort : nameDescSort);
                Collections.sort(fileList, isAsc ?  nameAscSort : nameDescSort);
                break;

            case SORT_MODIFIED_DATE:
                Collections.sort(dirList, isAsc ?  dateAscSort : dateDescSort);
                Collections.sort(fileList, isAsc ?  dateAscSort : dateDescSort);
                break;

            case SORT_SIZE:
                Collections.sort(dirList, isAsc ?  nameAscSort : nameDescSort);
                Collections.sort(fileList, isAsc ?  sizeAscSort : sizeDescSort);
                break;

            case SORT_TYPE:
                Collections.sort(dirList, isAsc ?  nameAscSort : nameDescSort);
                Collections.sort(fileList, isAsc ?  typeAscSort : typeDescSort);
                break;

            // An unknown sortType throws before list.clear, so the caller's list is left as it
            // was.
            default:
                //can not reach
                throw new RuntimeException("cannot reach here in sort() method");
        }

        // The caller's own list is emptied and refilled, so it must be modifiable, and callers see
        // the new order through their existing reference.
        list.clear();

        // Descending also reverses the block order, putting files ahead of directories.
        if ( isAsc ) {
            for (FileItem tmpItem : dirList) {
                list.add(tmpItem);
            }

            for (FileItem tmpItem : fileList) {
                list.add(tmpItem);
            }
        } else {
            for (FileItem tmpItem : fileList) {
                list.add(tmpItem);
            }
            for (FileItem tmpItem : dirList) {
                list.add(tmpItem);
            }
        }
    }
}
