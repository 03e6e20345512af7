/*
 * Numeric codes and messages for client and server errors; the controller compares EMS response
 * codes against these codes.
 */
package org.cyberix.softwlc.ott.macchecker;

public class Const {
  
  public static final int CLIENT_ERROR_CODE = 110;
  public static final String CLIENT_ERROR = "Client error";
  
  public static final int SERVER_ERROR_CODE = 120;
  public static final String SERVER_ERROR = "No EMS connection";
 
}
