package com.syleren.data;

import com.syleren.util.LptUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * This class models a globally unique identifier.  
 *
 */
public class Guid implements Comparable<Guid>,Serializable {

	private static final long serialVersionUID = 665907057985848446L;
/**
   * Equivalent to Guid.Empty from .NET.
   */
  public static final Guid EMPTY = new Guid(new byte[16]);

  /**
   * Create a new guid based on a given immutable sequence of bytes.
   *
   * @param bytes The internal sequence of bytes used to define the GUID.
   */
  public Guid(byte[] bytes) {
    // Any length other than 16 is rejected; a null array throws NullPointerException instead.
    if (bytes.length != 16) {
      throw new IllegalArgumentException("Guids must be 16 bytes.");
    }
    // The array is kept, not copied, so a caller that later changes it changes this Guid.
    mBytes = bytes;
  }

  /**
   * Returns an immutable sequence of bytes used to define this GUID.
   *
   * @return The internal immutable sequence of bytes used to define this
   * GUID. To ensure that this object remains truly immutable, the returned
   * array must not be modified.
   */
  public byte[] getBytes() {
    return mBytes;
  }
  
  /**
   * This method is called to check if the GUID is not valid (Empty). 
   *
   * @return TRUE if the GUID is EMPTY, else FALSE. 
   */
  public boolean isEmpty() {
    return EMPTY.equals(this);
  }

  /**
   * Parse a GUID from an input stream.
   *
   * @param in An input stream to read from.
   * @return A newly created GUID read from the stream.
   * @throws IOException If the stream cannot be read.
   */
  public static Guid parseFromStream(DataInputStream in) throws IOException {
    byte[] bytes = new byte[16];
    in.readFully(bytes);
    return new Guid(bytes);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof Guid)) {
      return false;
    } else {
      Guid otherGuid = (Guid) other;
      return Arrays.equals(mBytes, otherGuid.mBytes);
    }
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation is appropriate for the byte sequence this Guid uses.
   */
  @Override
  public int hashCode() {
	  // Consistent with equals, since both depend only on the byte contents.
	  int result = 7;
	  for (int i=0; i<mBytes.length; i++){
		  result = result * 3 + mBytes[i];		 
	  }
	  return result;
  }

  @Override
  public String toString() {
    // The first three groups print their bytes in reverse order, matching the reordering in
    // parseFromServerString, so parsing and printing round-trip.
    return String.format("%s%s%s%s-%s%s-%s%s-%s%s-%s%s%s%s%s%s", 
        LptUtil.byteToHex(mBytes[3]),
        LptUtil.byteToHex(mBytes[2]),
        LptUtil.byteToHex(mBytes[1]),
        LptUtil.byteToHex(mBytes[0]),
        LptUtil.byteToHex(mBytes[5]),
        LptUtil.byteToHex(mBytes[4]),
        LptUtil.byteToHex(mBytes[7]),
        LptUtil.byteToHex(mBytes[6]),
        LptUtil.byteToHex(mBytes[8]),
        LptUtil.byteToHex(mBytes[9]),
        LptUtil.byteToHex(mBytes[10]),
        LptUtil.byteToHex(mBytes[11]),
        LptUtil.byteToHex(mBytes[12]),
        LptUtil.byteToHex(mBytes[13]),
        LptUtil.byteToHex(mBytes[14]),
        LptUtil.byteToHex(mBytes[15]));
  }

  /**
   * This method is called to create the GUID from the supplied server sring. 
   *
   * @param serverString The string used to create the GUID from. 
   * @return the GUID from the serverString, or EMPTY if it cannot be parsed. 
   */
  public static Guid parseFromServerString(String serverString) {
    try {
      // Strings come in as 00000000-0000-0000-0000-801cff2739cb
      StringBuffer formalizedGuid = new StringBuffer();
      // Dashes are dropped by tokenizing, so input with or without dashes is accepted.
      StringTokenizer stk = new StringTokenizer(serverString, "-");
      while (stk.hasMoreTokens()) {
        formalizedGuid.append(stk.nextToken());
      }
      String normStr = formalizedGuid.toString();
      byte[] tempBytes = LptUtil.hexStringToByteArray(normStr);
      byte[] finalByte = new byte[16];
      
      // A decoded array longer than 16 throws here and the method returns EMPTY; a shorter one
      // leaves trailing zeros.
      System.arraycopy(tempBytes, 0, finalByte, 0, tempBytes.length);
      
      // The first three groups arrive in reverse byte order; this swaps them into the order used
      // by the bytes read from streams.
      finalByte[0] = tempBytes[3];
      finalByte[1] = tempBytes[2];
      finalByte[2] = tempBytes[1];
      finalByte[3] = tempBytes[0];
      finalByte[4] = tempBytes[5];
      finalByte[5] = tempBytes[4];
      finalByte[6] = tempBytes[7];
      finalByte[7] = tempBytes[6];
      Guid guidToReturn = new 
      	Guid(finalByte);
      
      return guidToReturn;
      
    } catch (Exception e){
      return EMPTY;
    }
  }

  /**
   * {@inheritDoc}
   * 
   * This method is appropriate for the the byte sequence this GUID uses.  
   */
  @Override
  public int compareTo(Guid other) {
    if (other == this) {
      return 0;
    }

    // Use SDK's BigInteger for comparison purposes.
    BigInteger thisBigInt = new BigInteger(mBytes);
    BigInteger thatBigInt = new BigInteger(other.mBytes);
    return thisBigInt.compareTo(thatBigInt);
  }

  /**
   * Immutable byte array used to define this GUID.
   */
  private byte[] mBytes;

}
