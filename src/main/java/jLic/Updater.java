/*
 * Writes a server-issued license into a network device over UDP. With no address argument, main
 * hands off to MainFrame.main; otherwise Update runs DevInit, DevConnect, DevEcho, DevGetInfo,
 * Write and Reboot in order, and any step's Exception message becomes the reported error. All
 * steps share one connected socket and the m_tBuf and m_rBuf buffers, so each rebuilds its header
 * with PktEtm or PktUpg before sending. DevGetInfo must precede Write because it sets Def.Url,
 * which Lic reads.
 */
package jLic;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class Updater {
  /**
   * The last argument other than -overwrite becomes the device address; -overwrite may appear
   * anywhere.
   */
  public static void main (String[] args) {
    int i;
    String sIP;

    sIP = "";
    for (i=0; i<args.length; i++) {
      if (args[i] == null) continue;
      if (args[i].equals("-overwrite")) {
        Def.Overwrite = true;
        continue;
      }
      sIP = args[i];
    }
    if (sIP.isEmpty()) {
      MainFrame.main(args);
    }else {
      Updater t = new Updater();
      t.Update(sIP);
    }
  }

  /**
   * Holds the error text, or on success the summary line; Error tells which.
   */
  public String Message = "";
  public boolean Error;

  Lic m_Lic;
  DatagramSocket m_Skt;
  InetAddress m_Addr;
  
  byte[] m_tBuf = new byte[1200];
  byte[] m_rBuf = new byte[1200];
  
  byte[] m_ROM = new byte[1024];
  
  int m_ProId;
  int m_UserId;
  int m_ModelId;

  MainFrame.Task m_task;
  
  public Updater (MainFrame.Task task) {
    m_Lic = new Lic();
    m_Skt = null;
    m_Addr = null;    
    m_task = task;
  }
  public Updater () {
    m_Lic = new Lic();
    m_Skt = null;
    m_Addr = null;
    m_task = null;
  }

  /**
   * The socket is closed on both paths; elapsed time prints as seconds and milliseconds, e.g. 1234
   * ms gives 1.234 sec.
   */
  public void Update(String sIP) {
    long tStart, tStop;
    int tUsed;

    tStart = System.currentTimeMillis();

    try {
      Lib.ArpClear();
      DevInit(sIP);
      DevConnect();
      DevEcho();
      DevGetInfo();
      Write();
      Reboot();
      Lib.ArpClear();
      Error = false;
    }catch (Exception ex) {
      Message = ex.getMessage();
      Error = true;
    }
    if (m_Skt != null) m_Skt.close();
    tStop = System.currentTimeMillis();
    tUsed = (int)(tStop - tStart);

    if (Error) { 
      Msg("Error: " + Message);
    }else {
      Message = String.format("SN=%06d. %d.%03d sec", m_Lic.SN, tUsed/1000, tUsed%1000);
      Msg(Message);
    }
  }
  
  /**
   * Connects to UDP port 36 with a 500 ms timeout, so each later receive waits at most half a
   * second.
   */
  void DevInit (String sIP) throws Exception {
    try{
      m_Addr = InetAddress.getByName(sIP);
      m_Skt = new DatagramSocket(0);
      m_Skt.connect(m_Addr, 36);
      m_Skt.setSoTimeout(500);
      
    }catch (UnknownHostException e) {
      throw new Exception("Host address incorrect");
    }catch (IOException e) {
      throw new Exception("Socket creation error");
    }
  }

  /**
   * Sends code 23010 up to 50 times until a 128-byte reply arrives, then sends code 41107 once and
   * requires another 128-byte reply.
   */
  void DevConnect() throws Exception {
    DatagramPacket TxPkt, RxPkt;
    int nSize, n;
    
    n = 0;
    PktEtm(23010);
    TxPkt = new DatagramPacket(m_tBuf, 20);
    RxPkt = new DatagramPacket(m_rBuf, 128);
    while (n<50) {
      n ++;
      try {
        m_Skt.send(TxPkt);
      }catch (IOException e) {}
      try {
        m_Skt.receive(RxPkt);
        nSize = RxPkt.getLength();
      }catch (IOException e) {
        nSize = 0;
      }
      if (nSize == 128) break;
      if (n >= 50) throw new Exception("No response from the device");
    }
    
    // PktEtm rewrites m_tBuf in place, so the same TxPkt now carries the new code.
    PktEtm(41107);
    try {
      m_Skt.send(TxPkt);
    }catch (IOException e) {}
    try {
      m_Skt.receive(RxPkt);
      nSize = RxPkt.getLength();
    }catch (IOException e) {
      nSize = 0;
    }
    if (nSize != 128) throw new Exception("No response of upgrading request");

    Lib.Sleep(100);
  }
  
  /**
   * Runs 50 rounds; each puts the round number in byte 6 and needs a 144-byte reply echoing it,
   * with three tries 100 ms apart.
   */
  void DevEcho() throws Exception {
    DatagramPacket TxPkt, RxPkt;
    int nSize, n, nTry;
    
    PktUpg(48);
    TxPkt = new DatagramPacket(m_tBuf, 16);
    RxPkt = new DatagramPacket(m_rBuf, 256);
    for (n=0; n<50; n++) {
      nSize = 0;
      for (nTry=0; nTry<3; nTry++) {
        try {
          m_tBuf[6] = (byte)n;
          m_Skt.send(TxPkt);
          m_Skt.receive(RxPkt);
          nSize = RxPkt.getLength();
        }catch (IOException e) {
          nSize = 0;
        }
        if (nSize == 144 && m_rBuf[6] == n) break;
        Lib.Sleep(100);
      }
      // nTry reaches 3 only when no try matched.
      if (nTry >= 3) throw new Exception("Echo test failed");
    }
  }
  
  /**
   * Code 73 returns identifiers as little-endian ints at offsets 16, 20 and 24, plus 12 bytes from
   * offset 36.
   */
  void DevGetInfo() throws Exception {
    DatagramPacket TxPkt, RxPkt;
    int nSize, n;
    
    PktUpg(73);
    TxPkt = new DatagramPacket(m_tBuf, 16);
    RxPkt = new DatagramPacket(m_rBuf, 256);
    nSize = 0;
    try {
      m_Skt.send(TxPkt);
      m_Skt.receive(RxPkt);
      nSize = RxPkt.getLength();
    }catch (IOException e) {
      nSize = 0;
    }
    if (nSize != 144) throw new Exception("Get device info failed");
    
    m_ProId = Lib.Byte2Int(m_rBuf, 16);
    m_UserId = Lib.Byte2Int(m_rBuf, 20);
    m_ModelId = Lib.Byte2Int(m_rBuf, 24);
    
    String s = String.format("PD=%d&UD=%d&MD=%d&SD=%s&CD=", m_ProId, m_UserId, m_ModelId, Def.SoftwareId);
    // Each byte gives two uppercase hex digits, negatives included (byte -1 gives FF), so CD is 24
    // characters.
    for (int i=0; i<12; i++) {
      s += String.format("%02X", m_rBuf[i+36]);
    }
    Def.Url = Def.UrlBase + s;
    
    // Code 108 reports the stored license; 0x3039 at offset 16 is 12345, the same marker GetLic
    // checks.
    PktUpg(108);
    nSize = 0;
    try {
      m_Skt.send(TxPkt);
      m_Skt.receive(RxPkt);
      nSize = RxPkt.getLength();
    }catch (IOException e) {
      nSize = 0;
    }
    if (nSize != 144) throw new Exception("Lic get failed");

    if (!Def.Overwrite) {
      n = Lib.Byte2Int(m_rBuf, 16);
      // Without -overwrite the device is rebooted and the run stops before Write.
      if (n == 0x3039) {
        Reboot();
        Lib.Sleep(100);
        throw new Exception("Already licensed");
      }
    }
  }
  
  /**
   * Code 88; success is a 16-byte reply whose byte 2 is 0x3d.
   */
  void Reboot() throws Exception {
    DatagramPacket TxPkt, RxPkt;
    int nSize;
    
    PktUpg(88);
    TxPkt = new DatagramPacket(m_tBuf, 16);
    RxPkt = new DatagramPacket(m_rBuf, 256);
    try {
      m_Skt.send(TxPkt);
      m_Skt.receive(RxPkt);
      nSize = RxPkt.getLength();
    }catch (IOException e) {
      nSize = 0;
    }
    if (nSize == 16 && m_rBuf[2] == 0x3d) return;
    throw new Exception("Reboot failed");
  }
  
  /**
   * Sends the server image after the 16-byte header as a 272-byte packet, up to three tries 200 ms
   * apart, accepting a 16-byte reply. AckLic's result is not used, so SN stays 0 in the summary if
   * it failed.
   */
  void Write() throws Exception {
    DatagramPacket TxPkt, RxPkt;
    int nSize, nTry, rSize;
    boolean err = false;
    
    Msg("Writing");
    
    rSize = m_Lic.GetLic(m_ROM);
    if (rSize != 256) throw new Exception("Can't connect to the license server");    
    
    PktUpg(76);
    RxPkt = new DatagramPacket(m_rBuf, 128);
    for (nTry=0; nTry<3; nTry++) {
      System.arraycopy(m_ROM, 0, m_tBuf, 16, 256);
      try {
        TxPkt = new DatagramPacket(m_tBuf, 272);
        m_Skt.send(TxPkt);
        m_Skt.receive(RxPkt);
        nSize = RxPkt.getLength();
      }catch (IOException e) {
        nSize = 0;
      }
      err = false;
      if (nSize == 16) break;
      Lib.Sleep(200);
      err = true;
    }
    if (err) throw new Exception("Write data failed");
    
    m_Lic.AckLic();
    Msg("Write Ok");
  }
  
  // header of a packet to the device's normal firmware
  void PktEtm(int Code) {
    byte[] v = m_tBuf;
    int i;
    
    // Code goes big-endian into bytes 2 and 3, e.g. 23010 becomes 0x59 0xE2; bytes 4..31 are
    // cleared.
    v[0] = 'C';
    v[1] = '!';
    v[2] = (byte)(Code>>8); v[3] = (byte)(Code&0xff);
    for (i=4; i<32; i++) v[i] = 0;
  }
  
  // header of a packet to the device in upgrade mode
  void PktUpg(int Code) {
    byte[] v = m_tBuf;
    int i;
    
    // Only the low byte of Code is kept; bytes 3..31 are cleared and any payload is written
    // afterwards.
    v[0] = (byte)0x9A;
    v[1] = 'N';
    v[2] = (byte)Code;
    for (i=3; i<32; i++) v[i] = 0;
  }
  
  /**
   * Prints only in console mode; with a task nothing is shown.
   */
  void Msg(String sText) {
    if (m_task == null) {
      System.out.printf("%s\n", sText);
    }
  }
  
  /**
   * Reads five lines from the ini file in the home directory, replaces the one for sKey (IP, Dir,
   * File, User, Pwd in that order) and rewrites all five.
   */
  public static void WriteIni(String sKey, String sVal) {
    String[] sArg = new String[10];
    String sHome = System.getProperty("user.home");
    String sFileIni = sHome + "/" + Def.IniFile;
    BufferedReader fIni = null;
    BufferedWriter fOut = null;
    int i;
    
    try {
      fIni = new BufferedReader(new FileReader(sFileIni));
      for (i=0; i<5; i++) { sArg[i] = fIni.readLine(); }
      fIni.close();
    }catch (IOException ex) {}
    
    if (sKey.equals("IP")) sArg[0] = sVal;
    if (sKey.equals("Dir")) sArg[1] = sVal;
    if (sKey.equals("File")) sArg[2] = sVal;
    if (sKey.equals("User")) sArg[3] = sVal;
    if (sKey.equals("Pwd")) sArg[4] = sVal;
      
    try{
      fOut = new BufferedWriter(new FileWriter(sFileIni));
      for (i=0; i<5; i++) fOut.write(sArg[i] + "\n");
      fOut.close();
    }catch (IOException ex){}
  }

  /**
   * Creates a default file on first use; an unknown key or a line past the end of the file gives
   * null.
   */
  public static String ReadIni(String sKey) {
    String[] sArg = new String[10];
    String sHome = System.getProperty("user.home");
    String sFileIni = sHome + "/" + Def.IniFile;
		File f = new File(sFileIni);
    BufferedReader fIni = null;
    int i;
    
    if (!f.exists()) {
      try{
        BufferedWriter fOut = new BufferedWriter(new FileWriter(sFileIni));
        fOut.write("192.168.1.100\n");
        fOut.write("\n");
        fOut.write("ROM.bin\n");
        fOut.write("admin\n");
        fOut.write("\n");
        fOut.write("\n");
        fOut.write("\n");
        fOut.write("\n");
        fOut.close();
      }catch (IOException ex) {}
    }
    try {
      fIni = new BufferedReader(new FileReader(sFileIni));
      for (i=0; i<5; i++) {sArg[i] = fIni.readLine();}
      fIni.close();
    }catch (IOException ex) {}
    if (sKey.equals("IP")) return sArg[0];
    if (sKey.equals("Dir")) return sArg[1];
    if (sKey.equals("File")) return sArg[2];
    if (sKey.equals("User")) return sArg[3];
    if (sKey.equals("Pwd")) return sArg[4];
    return null;
  }

}
