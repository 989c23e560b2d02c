package jLic;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

public class UpdaterTest {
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
}
