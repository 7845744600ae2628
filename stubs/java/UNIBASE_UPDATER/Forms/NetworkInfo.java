// Stand-in for the maker's updater network dialog (a program of its own, not rebuilt): this machine's
// IP address and host name, with a Close button.
package UNIBASE_UPDATER.Forms;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import utils.NetParms;

public class NetworkInfo extends JDialog
{
   public NetworkInfo(Frame owner)
   {
      super(owner, "Network Information", true);
      String[] info = NetParms.getNetworkInfo();
      JPanel panel = new JPanel(new GridLayout(2, 2, 10, 5));
      panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      panel.add(new JLabel("IP Address:"));
      panel.add(new JLabel(info[0]));
      panel.add(new JLabel("Host Name:"));
      panel.add(new JLabel(info[1]));
      JButton close = new JButton("Close");
      close.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setVisible(false);
         }
      });
      JPanel buttons = new JPanel();
      buttons.add(close);
      add(panel, BorderLayout.CENTER);
      add(buttons, BorderLayout.SOUTH);
      pack();
      setLocationRelativeTo(owner);
   }
}
