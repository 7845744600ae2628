// Stand-in for the maker's updater splash (a program of its own, not rebuilt): it shows the product's
// name and version for about two seconds, then closes itself. It checks for and installs no update.
package UNIBASE_UPDATER.Forms;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class UniSplash extends JWindow
{
   // info: name~version~settings file
   public UniSplash(Frame owner, String info, String webPath, String homeDir, String[] proxyParms, String version)
   {
      super(owner);
      String[] fields = info.split("~");
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBorder(BorderFactory.createEmptyBorder(20, 40, 20, 40));
      panel.add(new JLabel(fields[0], SwingConstants.CENTER), BorderLayout.CENTER);
      panel.add(new JLabel(fields.length > 1 ? fields[1] : version, SwingConstants.CENTER), BorderLayout.SOUTH);
      setContentPane(panel);
      pack();
      setLocationRelativeTo(null);
      Timer timer = new Timer(2000, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            dispose();
         }
      });
      timer.setRepeats(false);
      timer.start();
   }
}
