/*
 * Wraps a zip archive and keeps its File, so instances opened on the same absolute path are equal
 * and hash alike.
 */
package com.welvavex.mobile.android.map;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class WelvavexZipFile extends ZipFile {
	public File internalFile;

	public WelvavexZipFile(File file) throws IOException {
		super(file);
		internalFile = file;
	}

	@Override
	public int hashCode() {
		return internalFile.getAbsolutePath().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WelvavexZipFile) {
			String filepathHash = internalFile.getAbsolutePath();
			String fileHash = ((WelvavexZipFile) obj).internalFile.getAbsolutePath();
			return filepathHash.equals(fileHash);
		}
		return false;
	}

	/**
	 * Returns only the file's base name, whereas ZipFile.getName gives the path the archive was
	 * opened with.
	 */
	@Override
	public String getName() {
		return internalFile.getName();
	}

}
