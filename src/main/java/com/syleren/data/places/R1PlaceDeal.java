package com.syleren.data.places;

import java.io.DataInputStream;
import java.io.IOException;

public class R1PlaceDeal {
  public String Description;
  public String DealInfoUrl;
  public String IconUrl;
  int Priority;
  
  /**
   * Reads a place deal from the provided data input stream.
   * 
   * @param is the data input stream
   * @return the place deal
   * @throws IOException if something goes wrong
   */
  public static R1PlaceDeal readFromStream(DataInputStream is) throws IOException {
      R1PlaceDeal pd = new R1PlaceDeal();
      pd.Description = is.readUTF();
      pd.DealInfoUrl = is.readUTF();
      pd.IconUrl = is.readUTF();
      pd.Priority = is.readInt();
      return pd;
  } 

}
