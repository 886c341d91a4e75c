/*
 * Holds one shared, mutable server selection: a code and its URL. getServerConfig and switchServer
 * both change that single instance, which is also what getCurrentServerConfig returns, so any
 * caller holding a reference sees later changes. Cached network providers only get the new URL
 * when it is passed to NetworkProvider.updateServerConfig.
 */
package com.syleren.network;

public class ServerConfig {

	  public static final byte PRODUCTION = 0;
	  public static final String PRODUCTION_URL = "https://app.example/cell/cs.ashx";
	 
	  public static final byte STAGING = 1;
	  public static final String STAGING_URL = "http://staging.example/stagingcs/cs.ashx";

	  public static final byte DEV = 2;
	  public static final String DEV_URL = "http://dev.example/cellonlyserver/cs.ashx";
	  
	  public static final byte GENIUS = 3;
	  public static final String GENIUS_URL = "http://dev.example/GeniusAtWorkCellServer/cs.ashx";
	
	  private static ServerConfig config = new ServerConfig();
	
	
	  public String url = PRODUCTION_URL;
	  public byte server = PRODUCTION;
	  
	  private ServerConfig(){
		this.url = PRODUCTION_URL;
		this.server = PRODUCTION;	
	  }
	  
	  
	  /**
	   * An unknown code matches no case, and the instance is returned unchanged.
	   */
	  public static ServerConfig getServerConfig(byte serverCode){
		  switch(serverCode){		 
		  case PRODUCTION:
			 config.url = PRODUCTION_URL;
		     config.server = PRODUCTION;	  
		     break;
		  case STAGING:
		     config.url = STAGING_URL;
		     config.server = STAGING;	    
		     break;
		  case DEV:
		     config.url = DEV_URL;
		     config.server = DEV;	    
		     break;
		  case GENIUS:
		     config.url = GENIUS_URL;
		     config.server = GENIUS;
		     break;
		  }
		  
		  return config;
	  }
	
	  /**
	   * Gets the current ServerConfig object's Server URL 
	   * @return URL string
	   */
	  public String getServerURL(){
		return this.url;
	  }
	  
	  /**
	   * Gets the current code for the server running 
	   * @return code for the current running server
	   */
	  public byte getCurrentServer(){
		return this.server;
	  }
	  
	  /**
	   * Returns the current ServerConfig object
	   * @return The ServerConfig object
	   */
	  public static ServerConfig getCurrentServerConfig(){
		  return config;
	  }
	  
	  public static void switchServer(byte server){
		  switch(server){		 
		  case 0:
			 config.url = PRODUCTION_URL;
		     break;
		  case 1:
		     config.url = STAGING_URL;
		     break;
		  case 2:
		     config.url = DEV_URL;
		     break;
		  case 3:
			 config.url = GENIUS_URL;
		  }
		  
		  // Assigned whatever the value, so an unknown code is stored while url keeps its previous
		  // value.
		  config.server = server;
	  }
}
