package com.selmetec.mookieapp.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileBox {

  private static final int READ_BUFFER_SIZE = 32000;

  /**
   * Returns null when the asset cannot be opened or read.
   */
  static public StringBuffer loadStringFromAsset(Context context, String filename) {
    AssetManager mgr = context.getAssets();
    StringBuffer buffer = null;
    try {
      InputStream in = mgr.open(filename);
      // The stream is closed by loadStringFromStream through its reader.
      buffer = FileBox.loadStringFromStream(in);
    } catch (IOException e) {
      // Ignore
    }
    return buffer;
  }

  /**
   * Decodes as UTF-8 and drops one leading BOM; returns null for a null stream or any failure.
   */
  static public StringBuffer loadStringFromStream(InputStream inputStream) {
    StringBuffer buffer = null;

    if (inputStream != null) {
      try {
        // Char buffer into which we will read text
        buffer = new StringBuffer();
        char[] inputBuffer = new char[READ_BUFFER_SIZE];
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        try {

          // The BOM can only appear in the first chunk read, so it is checked once.
          boolean skippedBom = false;

          // Read chars from the InputStream
          int numRead = 0;
          do {

            // Try to read a bufferload of chars
            numRead = inputStreamReader.read(inputBuffer /* dest */, 0 /* offset */,
                inputBuffer.length /* payload length */);

            // We got something
            if (numRead != -1) {

              int startOffset = 0;

              // First time through the loop
              if (!skippedBom) {

                // The reader decodes a UTF-8 BOM into a single U+FEFF char, skip it
                if (numRead >= 1 && inputBuffer[0] == '\uFEFF') {
                  startOffset = 1;
                }
                skippedBom = true;

              }

              // Add from start offset to end
              buffer.append(inputBuffer, startOffset, numRead - startOffset);
            }
          } while (numRead != -1);

        } finally {
          inputStreamReader.close();
        }

      } catch (Exception e) {
        e.printStackTrace();
        // Partial text is thrown away so callers never get a truncated result.
        buffer = null;
      }

    }

    return buffer;
  }

  static public Bitmap loadBitmapFromAsset(Context context, String filename) {
    AssetManager mgr = context.getAssets();
    Bitmap bitmap = null;
    try {
      InputStream in = mgr.open(filename);
      bitmap = FileBox.loadBitmapFromStream(in);
      // Not reached when reading throws, so the stream stays open in that case.
      in.close();
    } catch (IOException e) {
      // Ignore
    }
    return bitmap;
  }

  /**
   * Reads the whole stream into memory before decoding; null on failure or when the bytes are not
   * an image.
   */
  static public Bitmap loadBitmapFromStream(InputStream inputStream) {
    Bitmap bitmap = null;

    if (inputStream != null) {
      try {
        // BUFFER_SIZE is in bytes! Hence the use of byte[] instead of char[]
        final int BUFFER_SIZE = 8192;
        // Byte buffer into which we will read bytes
        byte[] buffer = new byte[BUFFER_SIZE];
        // Output stream into which we are reading
        ByteArrayOutputStream out = new ByteArrayOutputStream(BUFFER_SIZE);

        try {
          // Read bytes from the InputStream
          int bytesRead = 0;
          // Stops at the first read of 0 or -1 bytes.
          do {
            // Try to read a bufferload of bytes
            bytesRead = inputStream.read(buffer /* dest */, 0 /* offset */, buffer.length /*
                                                                                           * payload
                                                                                           * length
                                                                                           */);
            // We got something
            if (bytesRead > 0) {
              out.write(buffer, 0 /* offset */, bytesRead);
              out.flush();
            }
          } while (bytesRead > 0);

          // Convert to byte array
          byte[] imageIn = out.toByteArray();

          // Now decode
          bitmap = BitmapFactory.decodeByteArray(imageIn, 0 /* offset */, imageIn.length /*
                                                                                         * payload
                                                                                         * length
                                                                                         */);
        } finally {
          // Close the stream
          out.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
        bitmap = null;
      }
    }

    return bitmap;
  }

  /**
   * Returns true when it is possible to write to external storage
   *
   * @return boolean
   *         true on success. Can only write to external storage if SD Card is present and not locked
   *         read-only
   */
  static public boolean hasExternalStorageWritePermission() {
    String extState = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(extState);
  }

  /**
   * Creates a file named "temp..." in the package folder on external storage or in internal files;
   * null on failure.
   */
  static public File getTempFile(Context context, boolean onSDCard) {
    return FileBox.getTempFile(context, null, null, onSDCard);
  }

  static private File getTempFile(Context context, String prefix, String suffix, boolean onSDCard) {
    File tempFile = null;

    try {
      File storageDir = null;

      // Does user want to write to sdcard?
      if (onSDCard) {

        // Set storage directory on SD card
        storageDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());

        // The result is ignored, so an unmounted card is only noticed when file creation fails.
        FileBox.hasExternalStorageWritePermission();

        // Create directory for files
        if (!storageDir.exists()) {
          storageDir.mkdirs();
        }

      } else {
        // Set storage directory on local file store
        storageDir = context.getFilesDir();
      }

      try {
        // A null suffix makes File.createTempFile use ".tmp".
        tempFile = File.createTempFile(prefix == null ? "temp" : "temp" + prefix, /* prefix */
        suffix, /* suffix */
        storageDir /* directory */);
      } catch (IOException e) {
        e.printStackTrace();
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return tempFile;
  }

  /**
   * Overwrites the file at path; returns true only if every byte was written and flushed.
   */
  static public boolean fileWrite(byte[] bytes, String path) {
    boolean ok = false;
    try {
      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      try {
        fos = new FileOutputStream(path);
        bos = new BufferedOutputStream(fos);
        bos.write(bytes);
        bos.flush();
        ok = true;
      } finally {
        if (bos != null) {
          bos.close();
        }
        if (fos != null) {
          // Closing bos already closed fos, so this second close is expected to do nothing.
          fos.close();
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return ok;
  }

  /**
   * Returns null when the file is missing or cannot be read, and an empty array for an empty file.
   */
  static public byte[] fileRead(String path) {
    byte[] bytes = null;
    try {
      // Open file.
      File file = new File(path);
      if (file.exists()) {
        // Create an inputstream and bytearrayoutputstream.
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try {
          fis = new FileInputStream(file);
          bos = new ByteArrayOutputStream();
          byte[] buffer = new byte[READ_BUFFER_SIZE];
          int bytesRead = 0;
          do {
            bytesRead = fis.read(buffer, 0, READ_BUFFER_SIZE);
            if (bytesRead != -1) {
              bos.write(buffer, 0, bytesRead);
            }
          } while (bytesRead != -1);
          bytes = bos.toByteArray();
        } finally {
          if (bos != null) {
            bos.close();
          }
          if (fis != null) {
            fis.close();
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return bytes;
  }

  static public void fileDelete(String path) {
    File file = new File(path);
    if (file.exists()) {
      file.delete();
    }
  }

  /**
   * Deletes children depth-first, then the item itself; returns only the result of that last
   * delete.
   */
  static public boolean folderDelete(File fileOrDirectory) {
    // Exists?
    File[] children = fileOrDirectory.exists() ? fileOrDirectory.listFiles() : null;
    if (children != null) {

      // Process all children
      for (File child : children) {

        // Recurse into sub-folder
        if (child.isDirectory()) {
          folderDelete(child);
        } else {
          // Delete file
          child.delete();
        }
      }
    }

    return fileOrDirectory.delete();
  }

  /**
   * Only the last path element is created, since mkdir does not make parents.
   */
  static public void folderMake(boolean deleteFirst, String folder) {
    // Create folder
    File fileDirectory = new File(folder);

    // Exists?
    if (fileDirectory.exists()) {
      // Must we delete contents first?
      if (deleteFirst) {
        // Delete contents (and self)
        FileBox.folderDelete(fileDirectory);
        // Create from scratch
        if (!fileDirectory.mkdir()) {
          DebugBox.out("Unable to create folder " + fileDirectory.getPath());
        }
      }
    } else {
      // Create from scratch
      if (!fileDirectory.mkdir()) {
        DebugBox.out("Unable to create folder " + fileDirectory.getPath());
      }
    }
  }

}
