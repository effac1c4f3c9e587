package com.welvavex.util.minizip;

/**
 * Utilities for MiniZip
 * 
 */
public class MiniZipUtils {
   /**
    * This static block will load the native library.
    */
   static {
      // Loaded on first use of the class; every method here is native and needs this library
      // present.
      System.loadLibrary("miniziputils");
   }
   
   
   /**
    * Load signature of all files within a ZIP file
    * @param path File path to the ZIP file archive
    * @param is64Zip true if the file is expected to be a Zip64 file
    * @return Signature of the ZIP file entries
    */
	public static native String loadUNZ64FilePosFromFile(String path, boolean is64Zip);

	/**
	 * Pairs with the paged loader: gives the size used to pick startPos and maxFilePos ranges.
	 */
	public static native long loadUNZ64FilePosFromFileGetSize(String path, boolean is64Zip);

	public static native String loadUNZ64FilePosFromFilePaged(String path, long startPos, long maxFilePos, boolean is64Zip);
   
   /**
    * Retrieve the contents of a file located within a ZIP archive file
    * @param path File path to the ZIP file archive
    * @param entryFileName Name of the entry file inside the ZIP archive
    * @param is64Zip true if the file is expected to be a Zip64 file
    * @return array of bytes of the file's contents
    */
	public static native byte[] loadFileFromZipFile(String path,String entryFileName, boolean is64Zip);

	/**
	 * Retrieve the contents of a file located within a ZIP archive file using pos information (which is faster)
	 * @param path File path to the ZIP file archive
	 * @param entryFileName Name of the entry file inside the ZIP archive
	 * @param posInZipDirectory used to locate file without searching through the whole CD
	 * @param numOfFile used to locate file without searching through the whole CD
	 * @param is64Zip true if the file is expected to be a Zip64 file; false if you don't know or you don't want to pay the extra overhead of checking.
	 * @return array of bytes of the file's contents
	 */
	public static native byte[] loadFileFromZipFileUsingPos(String path,String entryFileName, long posInZipDirectory, long numOfFile, boolean is64Zip);

   /**
    * Retrieve the modification date/time of a file located within a ZIP archive file
    * @param zippedfilePath File path to the ZIP file archive
    * @param fileName Name of the entry file inside the ZIP archive
    * @param is64Zip true if the file is expected to be a Zip64 file
    * @return modification date/time of the entry
    */
   public static native long getModDateTime(String zippedfilePath,String fileName, boolean is64Zip);

}
