// Stand-in for the device: answers the updater on UDP port 36 of this machine; "-licensed" starts it already licensed.
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class Device {
  public static void main(String[] args) throws Exception {
    Device d = new Device();
    boolean bLicensed = args.length > 0 && args[0].equals("-licensed");
    if (bLicensed) d.Int2Byte(d.m_Lic, 0, 12345);
    DatagramSocket skt = new DatagramSocket(36);
    System.out.printf("Device on UDP port 36, licensed: %b\n", bLicensed);
    d.Run(skt);
  }

  int m_ProId = 7;
  int m_UserId = 1001;
  int m_ModelId = 3;
  byte[] m_ChipId = "CHIP-0042-AB".getBytes();
  byte[] m_Lic = new byte[256];
  boolean m_Upgrade = false;
  long m_Restart = 0;

  void Run(DatagramSocket skt) throws Exception {
    byte[] rBuf = new byte[1200];
    DatagramPacket RxPkt = new DatagramPacket(rBuf, rBuf.length);

    while (true) {
      skt.receive(RxPkt);
      byte[] a = Answer(rBuf, RxPkt.getLength());
      System.out.printf("%02X %02X code %d, %d bytes: %s\n", rBuf[0], rBuf[1], Code(rBuf), RxPkt.getLength(),
        (a == null) ? "no answer" : a.length + " bytes answered");
      if (a != null) skt.send(new DatagramPacket(a, a.length, RxPkt.getSocketAddress()));
    }
  }

  byte[] Answer(byte[] r, int nSize) {
    byte[] a;

    if (System.currentTimeMillis() < m_Restart) return null;
    if (nSize >= 4 && r[0] == 'C' && r[1] == '!') {
      a = Header(r, nSize, 128, 32);
      if (Code(r) == 41107) m_Upgrade = true;
      return a;
    }
    if (!m_Upgrade || nSize < 16 || r[0] != (byte)0x9A || r[1] != 'N') return null;
    switch (Code(r)) {
    case 48:
      return Header(r, nSize, 144, 16);
    case 73:
      a = Header(r, nSize, 144, 16);
      Int2Byte(a, 16, m_ProId);
      Int2Byte(a, 20, m_UserId);
      Int2Byte(a, 24, m_ModelId);
      System.arraycopy(m_ChipId, 0, a, 36, 12);
      return a;
    case 108:
      a = Header(r, nSize, 144, 16);
      System.arraycopy(m_Lic, 0, a, 16, 128);
      return a;
    case 88:
      a = Header(r, nSize, 16, 16);
      a[2] = 0x3d;
      m_Upgrade = false;
      m_Restart = System.currentTimeMillis() + 1000;
      return a;
    }
    return null;
  }

  int Code(byte[] r) {
    return (r[0] == 'C') ? ((r[2] & 0xff) << 8) | (r[3] & 0xff) : r[2] & 0xff;
  }

  byte[] Header(byte[] r, int nSize, int nAnswer, int nHeader) {
    byte[] a = new byte[nAnswer];
    System.arraycopy(r, 0, a, 0, Math.min(nSize, nHeader));
    return a;
  }

  void Int2Byte(byte[] buf, int offset, int val) {
    for (int i=0; i<4; i++) buf[offset + i] = (byte)(val >> (8 * i));
  }
}
