package obrito.main;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

// Test helper: runs ObriTo.main in a process of its own. It prints the message of each dialog that opens
// and closes it, prints "Shown" when the main window opens, and on a line of input clicks File > Exit.
public class ObriToProcess
{
	public static void main(String[] args) throws Exception
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() != WindowEvent.WINDOW_OPENED)
				return;
			if (event.getSource() instanceof Workspace)
				System.out.println("Shown");
			else if (event.getSource() instanceof JDialog)
			{
				for (JOptionPane pane : TestBase.Find((JDialog) event.getSource(), JOptionPane.class, p -> true))
					System.out.println(pane.getMessage());
				((JDialog) event.getSource()).dispose();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		ObriTo.main(args);
		System.in.read();
		SwingUtilities.invokeLater(() -> TestBase.Button(ObriTo.space, "Exit").doClick());
	}
}
