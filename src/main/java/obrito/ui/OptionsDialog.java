package obrito.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import obrito.main.AppConfig;
import obrito.main.ObriTo;

public class OptionsDialog extends JDialog implements ActionListener
{
	private JTextField intervalField = null;

	public OptionsDialog(Frame owner)
	{
		super(owner, ObriTo.productName + " Options", true);

		intervalField = new JTextField(AppConfig.getProperty("ConnectInterval", ObriTo.interval), 6);

		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(new JLabel("Poll interval (seconds):"));
		panel.add(intervalField);

		JPanel buttonPanel = new JPanel();
		JButton button = new JButton("OK");
		button.setActionCommand("OK");
		button.addActionListener(this);
		buttonPanel.add(button);
		button = new JButton("Cancel");
		button.setActionCommand("Cancel");
		button.addActionListener(this);
		buttonPanel.add(button);

		add(panel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (e.getActionCommand().equals("OK"))
		{
			String interval = intervalField.getText().trim();

			// the listeners read it with Integer.parseInt
			if (!interval.matches("[0-9]{1,9}") || Integer.parseInt(interval) < 1)
			{
				JOptionPane.showMessageDialog(this, "The poll interval must be a whole number of seconds above 0.", ObriTo.productName, JOptionPane.ERROR_MESSAGE);
				return;
			}

			AppConfig.setProperty("ConnectInterval", interval);
			AppConfig.writeConfig();
		}

		setVisible(false);
	}
}
