/*
 * Static helpers for the updater: a sleep that ignores interrupts, little-endian int packing,
 * text-to-IPv4 parsing, and clearing the Windows ARP cache.
 */
package jLic;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

class Lib {
  public static void Sleep (int n) {
    try { Thread.sleep(n); } catch (InterruptedException e) {};
  }
  
  /**
   * Counts bytes before the first zero, stopping at 99 even if no zero was found.
   */
  public static int strlen (byte[] s) {
    int i;
    for (i=0; i<99 && s[i]!=0; i++);
    return i;
  }
  
  /**
   * Reads four bytes as a little-endian int, low byte at offset; e.g. bytes 39 30 00 00 give
   * 0x3039 = 12345.
   */
  public static int Byte2Int(byte[] buf, int offset)
  {
    int i;
    int acc = 0;

    for (i=3; i>=0; i--){
      int n = buf[offset + i];
      if (n < 0) n += 256;
      acc <<= 8;
      acc |= n;
    }
    return acc;
  }

  public static int Byte2Int_B(byte[] buf, int offset)
  {
    int i;
    int acc = 0;

    for (i=3; i>=0; i--){
      int n = buf[offset + i];
      if (n < 0) n += 256;
      acc <<= 8;
      acc |= n;
    }
    return acc;
  }
  
  /**
   * Inverse of Byte2Int: writes val low byte first into offset..offset+3.
   */
  public static void Int2Byte(byte[] buf, int offset, int val)
  {
    buf[offset] = (byte)(val & 0xff);
    buf[offset + 1] = (byte)((val >> 8) & 0xff);
    buf[offset + 2] = (byte)((val >> 16) & 0xff);
    buf[offset + 3] = (byte)((val >> 24) & 0xff);
  }
  
  /**
   * Resolves a name or literal; an unknown host yields four zero bytes instead of throwing.
   */
  public static byte[] Str2IP(String Str) {
    byte[] ip = null;
    try {
      ip = InetAddress.getByName(Str).getAddress();
    }catch (UnknownHostException e) {
      return new byte[4];
    }
    return ip;
  }
  
  public static byte[] Str2Addr(String Str) {
    String s = null;
    byte[] buf = Str.getBytes();
    byte[] Addr = new byte[4];
    int i = 0;
    int n = 0;
    
    for (; i<buf.length; i++) if (buf[i] == '.') n++;
    if (n != 3) return new byte[4];
    int n0;
    int n1;

    n0 = 0;
    n1 = 0;
    i = 0;
    n = 0;
    // Looping to buf.length inclusive lets the end of the string close the last part as a dot
    // would.
    while (i <= buf.length) {
      if (i >= buf.length || buf[i] == '.') {
        n1 = i;
        s = new String(buf, n0, n1-n0);
        try {
          int val = Integer.valueOf(s);
          if (val <= 255) {
            Addr[n++] = (byte)(val & 0xff);
          }else {
            return new byte[4];
          }
        }catch(NumberFormatException e) {
          return new byte[4];
        }
        n0 = n1 + 1;        
      }
      i ++;
    }
    return Addr;
  }
  
  /**
   * Runs arp /d only on Windows; a failed launch is ignored.
   */
  public static void ArpClear() {
    String osName = System.getProperty("os.name");    
    if(osName.startsWith("Windows")) {
      try {
        Runtime.getRuntime().exec("arp /d");
      } catch (IOException ex) {}
    }
  }
}
