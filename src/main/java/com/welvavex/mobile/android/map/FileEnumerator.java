package com.welvavex.mobile.android.map;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * FileEnumerator enumerates all files in a directory and its subdirectories.
 *
 */
public class FileEnumerator {
	private File directory;
	private File files[];
	private File subdirs[];

	/**
	 * Create a file enumeration for the specified directory.
	 * 
	 * @param directory - the directory to enumerate
	 */
	public FileEnumerator(File directory) {
		this.directory = directory;
		// listFiles returns null when the path is not a readable directory; getNext treats a null
		// files array as an empty enumeration.
		files = this.directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !pathname.isDirectory();
			}
			
		});
		subdirs = this.directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		});
	}
	
	public Enumeration getEnumeration() {
		return new FileEnumeration();
	}

	/*
	 * Inner private class to perform the enumeration and return File objects.
	 */
	private class FileEnumeration implements Enumeration {
		/**
		 * Enumeration of the current subdirectory; getNext walks subdirectories depth-first after
		 * all plain files of this directory.
		 */
		private FileEnumeration fileEnumeration;
		private int fileIndex = 0;  //keep track of the current file index
		int subDirIndex = 0;  //keep track of the current subdirectory index
		private Object next;
		
		private FileEnumeration() {
			// Reads one element ahead so hasMoreElements is just a null check on next.
			next = getNext();
		}
		
		@Override
		public boolean hasMoreElements() {
			return next != null;
		}

		/**
		 * @return the next element in the enumeration
		 */
		@Override
		public Object nextElement() {
			if (next == null) {
				throw new NoSuchElementException();
			}
			Object returnNext = next;
			next = getNext();
			return returnNext;
		}
		
		private Object getNext() {
			Object next = null;
			if (files == null) {
				next = null;
			} else if (fileIndex < files.length) {
				next = files[fileIndex++];
			} else {
				//all files are enumerated, look through the subdirectories
				while ((fileEnumeration == null || !fileEnumeration.hasMoreElements()) &&
						subdirs != null && subDirIndex < subdirs.length) {
					//create an enumeration for a subdirectory
					fileEnumeration = (FileEnumeration)new  
						FileEnumerator(subdirs[subDirIndex++]).getEnumeration();
				}
				if (fileEnumeration != null && fileEnumeration.hasMoreElements()) {
					next = fileEnumeration.nextElement();
				}
			}
			return next;
		}
		
	}

}
