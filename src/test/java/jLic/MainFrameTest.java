package jLic;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class MainFrameTest {
  @Test
  public void UpdateShowsResultAndSavesIp() throws Exception {
    System.setProperty("user.home", Files.createTempDirectory("home").toString());
    MainFrame[] f = new MainFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      f[0] = new MainFrame();
      f[0].setVisible(true);
      assertEquals("192.168.1.100", f[0].m_IP.getText());
      f[0].m_IP.setText("127.0.0.1");
      f[0].m_Update.doClick();
    });
    for (int i=0; i<600 && f[0].m_Result.getText().trim().isEmpty(); i++) Thread.sleep(50);
    SwingUtilities.invokeAndWait(() -> {
      assertEquals("Error: No response from the device", f[0].m_Result.getText());
      assertEquals(true, f[0].m_Update.isEnabled());
      f[0].dispose();
    });
    assertEquals("127.0.0.1", Updater.ReadIni("IP"));
  }
}
