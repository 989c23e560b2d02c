package jLic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

public class UpdaterTest {
  Process m_Dev;

  void StartDevice(String sOption) throws Exception {
    m_Dev = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Device.java", sOption)
      .redirectErrorStream(true).start();
    new BufferedReader(new InputStreamReader(m_Dev.getInputStream())).readLine();
  }

  @After
  public void StopDevice() throws Exception {
    Def.Overwrite = false;
    if (m_Dev != null) {
      m_Dev.destroy();
      m_Dev.waitFor();
    }
  }

  String Run(String... args) {
    PrintStream o = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      Updater.main(args);
    }finally {
      System.setOut(o);
    }
    return b.toString();
  }

  @Test
  public void IniDefaultsAndWrite() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    assertEquals("192.168.1.100", Updater.ReadIni("IP"));
    assertEquals("ROM.bin", Updater.ReadIni("File"));
    assertEquals("admin", Updater.ReadIni("User"));
    Updater.WriteIni("User", "tech");
    assertEquals("tech", Updater.ReadIni("User"));
    assertEquals("192.168.1.100", Updater.ReadIni("IP"));
    assertEquals("ROM.bin", Updater.ReadIni("File"));
  }

  @Test
  public void UpdateStopsAtLicenceServer() throws Exception {
    StartDevice("");
    String s = Run("127.0.0.1");
    assertTrue(s, s.startsWith("Writing\n"));
    assertTrue(s, s.endsWith("Error: Can't connect to the license server\n"));
  }

  @Test
  public void ConnectRetryKeepsCommandHeader() throws Exception {
    DatagramSocket d = new DatagramSocket(36);
    Updater t = new Updater();
    t.DevInit("127.0.0.1");
    Thread th = new Thread(() -> { try { t.DevConnect(); }catch (Exception ex) {} });
    th.start();
    DatagramPacket p = new DatagramPacket(new byte[1200], 1200);
    d.receive(p);
    byte[] first = Arrays.copyOf(p.getData(), p.getLength());
    d.send(new DatagramPacket(new byte[16], 16, p.getSocketAddress()));
    d.receive(p);
    byte[] second = Arrays.copyOf(p.getData(), p.getLength());
    d.send(new DatagramPacket(new byte[128], 128, p.getSocketAddress()));
    d.receive(p);
    d.send(new DatagramPacket(new byte[128], 128, p.getSocketAddress()));
    d.close();
    th.join();
    assertArrayEquals(first, second);
  }

  @Test
  public void LicensedDeviceNeedsOverwrite() throws Exception {
    StartDevice("-licensed");
    assertEquals("Error: Already licensed\n", Run("127.0.0.1"));
    String s = Run("-overwrite", "127.0.0.1");
    assertTrue(s, s.startsWith("Writing\n"));
    assertTrue(s, s.endsWith("Error: Can't connect to the license server\n"));
  }

  @Test
  public void ErrorPaths() {
    assertEquals("Error: Host address incorrect\n", Run("device.invalid"));
    assertEquals("Error: No response from the device\n", Run("127.0.0.1"));
  }
}
