/*
 * Shared settings: license server address, per-device request URL, overwrite flag.
 */
package jLic;

class Def {
  static String UrlBase = "http://www.license-server.example/cgi-bin/lic-st.py?";
  static String SoftwareId = "0";

  static String IniFile = "jLic-St.ini";
  
  static String Url;
  static boolean Overwrite = false;
}
