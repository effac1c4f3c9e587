package com.welvavex.util.minizip;

/**
 * File entry information
 * 
 */
public class UNZ64FilePos
{
   /**
    * Number of the file entry within the zip archive
    */
   public long num_of_file;
   
   /**
    * Position of the entry within the zip directory
    */
   public long pos_in_zip_directory;
}
