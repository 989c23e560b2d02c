package jLic;

import java.awt.FlowLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class MainFrame extends JFrame {
  public static void main(String[] args) {
    SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
  }

  JTextField m_IP = new JTextField(Updater.ReadIni("IP"), 15);
  JButton m_Update = new JButton("Update");
  JLabel m_Result = new JLabel(" ");

  public MainFrame() {
    super("jLic");
    setDefaultCloseOperation(EXIT_ON_CLOSE);
    setLayout(new FlowLayout());
    add(m_IP);
    add(m_Update);
    add(m_Result);
    m_Update.addActionListener(e -> {
      Updater.WriteIni("IP", m_IP.getText());
      m_Update.setEnabled(false);
      new Task(m_IP.getText()).execute();
    });
    pack();
  }

  class Task extends SwingWorker<Updater, Void> {
    String m_sIP;

    Task(String sIP) {
      m_sIP = sIP;
    }

    protected Updater doInBackground() {
      Updater t = new Updater(this);
      t.Update(m_sIP);
      return t;
    }

    protected void done() {
      try {
        Updater t = get();
        m_Result.setText(t.Error ? "Error: " + t.Message : t.Message);
      }catch (Exception ex) {
        m_Result.setText("Error: " + ex.getMessage());
      }
      m_Update.setEnabled(true);
      pack();
    }
  }
}
