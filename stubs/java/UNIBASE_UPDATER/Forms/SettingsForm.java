// Stand-in for the maker's updater settings dialog (a program of its own, not rebuilt): proxy host,
// port, user and password, the update server and automatic updates. After it closes, the static
// members hold what OK kept, or the values passed in on Cancel.
package UNIBASE_UPDATER.Forms;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class SettingsForm extends JDialog
{
   public static String[] returnString;
   private static String server;
   private static boolean autoUpdate;

   private JTextField[] proxyFields = {new JTextField(20), new JTextField(20), new JTextField(20), new JPasswordField(20)};
   private JTextField serverField = new JTextField(20);
   private JCheckBox autoUpdateBox = new JCheckBox("Check for updates automatically");

   // proxyParms: host, port, user, password; servers: update server, default server, auto update
   public SettingsForm(Frame owner, String[] proxyParms, String[] servers)
   {
      super(owner, "Proxy Settings", true);
      returnString = proxyParms.clone();
      server = servers[0];
      autoUpdate = Boolean.parseBoolean(servers[2]);

      String[] labels = {"Proxy Host:", "Proxy Port:", "Proxy User:", "Proxy Password:"};
      JPanel panel = new JPanel(new GridLayout(6, 2, 10, 5));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      for (int i = 0; i < 4; i++)
      {
         proxyFields[i].setText(proxyParms[i]);
         panel.add(new JLabel(labels[i]));
         panel.add(proxyFields[i]);
      }
      serverField.setText(server);
      panel.add(new JLabel("Update Server:"));
      panel.add(serverField);
      autoUpdateBox.setSelected(autoUpdate);
      panel.add(autoUpdateBox);

      JButton ok = new JButton("OK");
      ok.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            for (int i = 0; i < 4; i++)
               returnString[i] = proxyFields[i].getText().trim();
            server = serverField.getText().trim();
            autoUpdate = autoUpdateBox.isSelected();
            setVisible(false);
         }
      });
      JButton cancel = new JButton("Cancel");
      cancel.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setVisible(false);
         }
      });
      JPanel buttons = new JPanel();
      buttons.add(ok);
      buttons.add(cancel);
      add(panel, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(owner);
   }

   public static String getServer()
   {
      return server;
   }

   public static boolean getAutoUpdate()
   {
      return autoUpdate;
   }
}
