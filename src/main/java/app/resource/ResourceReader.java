/*
 * Reads data out of classpath resources, mostly packs that start with an int entry count and a
 * table of int offsets measured from the end of that table. openResource and readResourceBytes
 * seek to one entry, and the other helpers decode images, modified UTF-8 strings, whole byte
 * arrays and little-endian text records from those bytes.
 */
package app.resource;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceReader
{
  /**
   * Combines len bytes from the offset, most significant first; only the first byte is
   * sign-extended, so the bytes FF 10 give -240.
   */
  public static int readIntBigEndian(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = 0;
    for (int j = 0; j < paramInt2; j++) {
      i <<= 8;
      if (j == 0)
        i |= paramArrayOfByte[(j + paramInt1)];
      else {
        i |= paramArrayOfByte[(j + paramInt1)] & 0xFF;
      }
    }
    return i;
  }

  /**
   * Works like the big-endian reader, but the last byte is most significant and sign-extended; the
   * bytes 34 12 give 4660, and a single byte FF gives -1.
   */
  private static int readIntLittleEndian(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    int i = 0;
    for (int j = paramInt2 - 1; j >= 0; j--) {
      i <<= 8;
      if (j == paramInt2 - 1)
        i |= paramArrayOfByte[(j + paramInt1)];
      else {
        i |= paramArrayOfByte[(j + paramInt1)] & 0xFF;
      }
    }
    return i;
  }

  /**
   * Skips to the offset and reads a string with a two-byte length prefix in modified UTF-8,
   * returning null on an I/O error.
   */
  public static String readUtfAt(byte[] paramArrayOfByte, int paramInt)
  {
    DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(paramArrayOfByte));
    try {
      localDataInputStream.skip(paramInt);
      String str = localDataInputStream.readUTF();
      return str;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }return null;
  }

  /**
   * A negative index loads the path as an image itself, while otherwise the indexed entry is cut
   * from the pack. I/O errors propagate to the caller.
   */
  public static Image loadImage(String paramString, int paramInt)
    throws IOException
  {
    Image localImage = null;
    try {
      if (paramInt >= 0) {
        byte[] arrayOfByte = readResourceBytes(paramString, paramInt);
        localImage = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
      }
      else {
        localImage = Image.createImage(paramString);
      }
    } catch (IOException localIOException) {
      throw localIOException;
    }
    return localImage;
  }

  /**
   * Reads the whole offset table, keeps the entry's offset, then skips that far past the table, so
   * the stream is left at the entry's start and the caller must close it. A negative index returns
   * the stream at its beginning.
   */
  public static DataInputStream openResource(String paramString, int paramInt)
    throws IOException
  {
    DataInputStream localDataInputStream = null;
    localDataInputStream = new DataInputStream(paramString.getClass().getResourceAsStream(paramString));
    if (paramInt >= 0) {
      int i = localDataInputStream.readInt();
      int j=0, m=0;
      for (int k = 0; k < i; k++) {
        j = localDataInputStream.readInt();
        if (k == paramInt)
          m = j;
      }
      localDataInputStream.skip(m);
    }
    return localDataInputStream;
  }

  public static byte[] readResourceBytes(String paramString, int paramInt)
    throws IOException
  {
    String str = paramString;
    DataInputStream localDataInputStream = null;
    try {
      localDataInputStream = new DataInputStream(str.getClass().getResourceAsStream(str)); 
      int i=0, k=0, m=0, n=0, i1=0;
      if (paramInt >= 0) {
        m = localDataInputStream.readInt();
        for (n = 0; n < m; n++) {
          i1 = localDataInputStream.readInt();
          if (n == paramInt)
            i = i1;
          else if (n == paramInt + 1) {
            // An entry's length is the next entry's offset minus its own.
            k = i1 - i;
          }
        }
        localDataInputStream.skip(i);
      } else {
        // A negative index reads the whole resource, sized by available().
        k = localDataInputStream.available();
      }
      byte[] arrayOfByte = new byte[k];
      localDataInputStream.readFully(arrayOfByte);
      localDataInputStream.close();
      return arrayOfByte;
    } catch (IOException localIOException) {
      throw localIOException;
    }
  }

  /**
   * Reads an entire resource into an array sized by available(), returning null on an I/O error.
   */
  public static byte[] readResource(String paramString)
  {
    try
    {
      InputStream localInputStream = paramString.getClass().getResourceAsStream(paramString);
      int j = 0;
      j = localInputStream.available();

      byte[] arrayOfByte = new byte[j];

      new DataInputStream(localInputStream).readFully(arrayOfByte);
      localInputStream.close();
      return arrayOfByte;
    } catch (IOException localIOException) {
      localIOException.printStackTrace();
    }return null;
  }

  /**
   * Decodes a text record: out[0] gets a two-byte value and out[1] to out[4] get one signed byte
   * each, so out needs at least five elements. Returns null if the entry could not be read.
   */
  public static String readStringAt(String paramString, int paramInt, int[] paramArrayOfInt)
  {
    byte[] arrayOfByte = null;
    try {
      arrayOfByte = readResourceBytes(paramString, paramInt);
    } catch (Exception localException) {
      // Only an IOException is swallowed; runtime failures still propagate.
      if (localException instanceof RuntimeException)
        throw (RuntimeException) localException;
    }
    if (arrayOfByte != null) {
      paramArrayOfInt[0] = readIntLittleEndian(arrayOfByte, 0, 2);
      paramArrayOfInt[1] = readIntLittleEndian(arrayOfByte, 2, 1);
      paramArrayOfInt[2] = readIntLittleEndian(arrayOfByte, 3, 1);
      paramArrayOfInt[3] = readIntLittleEndian(arrayOfByte, 4, 1);
      paramArrayOfInt[4] = readIntLittleEndian(arrayOfByte, 5, 1);
      // The field at offset 6 is a byte length, so a value of 10 gives five UTF-16 little-endian
      // chars at offsets 8, 10, 12, 14 and 16.
      int i = readIntLittleEndian(arrayOfByte, 6, 2) / 2;
      char[] arrayOfChar = new char[i];
      for (int j = 0; j < i; j++) {
        arrayOfChar[j] = (char)readIntLittleEndian(arrayOfByte, (j << 1) + 8, 
          2);
      }
      return new String(arrayOfChar);
    }
    return null;
  }
}
