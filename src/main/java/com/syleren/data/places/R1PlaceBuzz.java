package com.syleren.data.places;

import java.io.DataInputStream;
import java.io.IOException;

public class R1PlaceBuzz {
  public String DisplayName;
  public String Url;
  /**
   * Reads a place buzz entry from the provided data input stream.
   * 
   * @param is the data input stream
   * @return the place buzz entry
   * @throws IOException if something goes wrong
   */
  public static R1PlaceBuzz readFromStream(DataInputStream is) throws IOException {
    R1PlaceBuzz pi = new R1PlaceBuzz();
    pi.DisplayName = is.readUTF();
    pi.Url = is.readUTF();
    return pi;
  }
  

}
