/*
 * Fetches a device license from the HTTP server addressed by Def.Url. GetLic downloads and decodes
 * a 256-byte image into the caller's buffer, then AckLic confirms it and stores the server's
 * serial number in SN.
 */
package jLic;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class Lic {
  int SN;

  /**
   * Returns 256 on success, 0 on a network error, a reply other than 512 characters, or an image
   * whose first little-endian int is not 12345.
   */
  int GetLic(byte[] dBuf) {
    int rSize;
    int n;
    byte[] rBuf = new byte[1024];
    URL url;
    HttpURLConnection ssl;
    
    try {
        url = new URL(Def.Url + "&act=req");
        ssl = (HttpURLConnection)url.openConnection();
        InputStream fIn = ssl.getInputStream();
        rSize=0;
        while (rSize < 600) {
          n = fIn.read(rBuf, rSize, 512);
          if (n <= 0) break;
          rSize += n;
        }
        fIn.close();
        if (rSize != 512) return 0;
    }catch (IOException e) {
      System.out.printf("Err: %s\n", e.toString());
      return 0;
    }
    
    // each byte arrives as two characters offset by 32, high nibble first
    for (int i=0; i<256; i++)
    {
      // E.g. characters '!' and '/' give 1 and 15, so the byte is 0x1F.
      int v = rBuf[i+i]-32;
      v <<= 4;
      v |= rBuf[i+i+1]-32;
      dBuf[i] = (byte)v;
    }

    n = Lib.Byte2Int(dBuf, 0);
    if (n != 12345) return 0;
    return 256;
  }
  
  /**
   * Succeeds only on a six-character reply, parsed as decimal into SN; otherwise returns 0 and SN
   * keeps its value.
   */
  int AckLic() {
    URL url;
    HttpURLConnection ssl;
    int rSize, n;
    byte[] m_rBuf = new byte[1024];
    
    try {
      url = new URL(Def.Url + "&act=ack");
      ssl = (HttpURLConnection)url.openConnection();
      InputStream fIn = ssl.getInputStream();
      rSize=0;
      while (rSize < 600) {
        n = fIn.read(m_rBuf, rSize, 256);
        if (n <= 0) break;
        rSize += n;
      }
      fIn.close();
      if (rSize != 6) return 0;
      SN = Integer.parseInt(new String(m_rBuf, 0, 6));
    }catch (IOException e) {
      System.out.printf("Err: %s\n", e.toString());
      return 0;
    }
    return 1;
  }
}
