package obrito.main;

import com.jidesoft.dialog.JideOptionPane;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import shared.utils.ConvertUtils;

import obrito.ui.ObriToIconsFactory;
import obrito.ui.StatusPanel;
import obrito.ui.Toolbar;

public class Workspace extends JFrame
{
	private Toolbar toolbar = null;
	private StatusPanel statusPanel = null;
	private DefaultListModel<String> listenerModel = new DefaultListModel<String>();
	private JList<String> listenerList = null;
	private DefaultTableModel noteModel = null;
	private ArrayList<Note> tableNotes = new ArrayList<Note>();
	private TrayIcon trayIcon = null;
	// the listener the status panel and the notes table show
	private volatile Listener shown = null;

	//=========================================================================
	public Workspace()
	{
		super(ObriTo.productName + " " + ObriTo.version);

		toolbar = new Toolbar();
		statusPanel = new StatusPanel();

		listenerList = new JList<String>(listenerModel);
		listenerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listenerList.setCellRenderer(new DefaultListCellRenderer()
		{
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				Listener listener = AppConfig.listeners.get(value);
				boolean connected = listener != null && listener.IsConnected();
				setIcon(ObriToIconsFactory.getImageIcon(connected ? "icons/start.png" : "icons/stop.png"));
				setText(value + (connected ? " - Connected" : " - Not Connected"));
				return this;
			}
		});
		listenerList.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
					ShowListener();
			}
		});

		noteModel = new DefaultTableModel(new Object[] {"Date", "Subject"}, 0)
		{
			@Override
			public boolean isCellEditable(int row, int column)
			{
				return false;
			}
		};
		final JTable noteTable = new JTable(noteModel);
		noteTable.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = noteTable.getSelectedRow();
				if (e.getClickCount() == 2 && row >= 0 && shown != null)
					ShowNote(shown, tableNotes.get(row));
			}
		});

		JSplitPane rightPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, statusPanel, new JScrollPane(noteTable));
		rightPane.setDividerLocation(300);
		JSplitPane mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(listenerList), rightPane);
		mainPane.setDividerLocation(220);

		add(toolbar, BorderLayout.NORTH);
		add(mainPane, BorderLayout.CENTER);

		// closing hides the window to the tray, or exits where there is no tray icon
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				if (trayIcon != null)
					setVisible(false);
				else
					PerformBarOperation("Exit");
			}
		});

		RefreshListeners(null);
		setSize(800, 550);
		setLocationRelativeTo(null);
		setVisible(true);
	}

	//=========================================================================
	public void CreateTray()
	{
		if (!SystemTray.isSupported())
			return;

		try
		{
			TrayIcon icon = new TrayIcon(ObriToIconsFactory.getImageIcon("icons/start.png").getImage(), ObriTo.productName, toolbar.GetPopupMenu());
			icon.setImageAutoSize(true);
			// double-click
			icon.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					PerformBarOperation("Maximize");
				}
			});
			SystemTray.getSystemTray().add(icon);
			trayIcon = icon;
		}
		catch (Exception exc)
		{
			ObriTo.LogErrData("Unable to create the tray icon", exc);
		}
	}

	//=========================================================================
	public static void SetJIDELAF()
	{
		LookAndFeelFactory.installDefaultLookAndFeelAndExtension();
	}

	//=========================================================================
	public static void ShowErrorDialog(Component parent, String message, Exception exc)
	{
		ObriTo.LogErrData(message, exc);

		if (exc != null && exc.getMessage() != null)
			message += "\n" + exc.getMessage();

		JideOptionPane.showMessageDialog(parent, message, ObriTo.productName, JOptionPane.ERROR_MESSAGE);
	}

	//=========================================================================
	// from any thread: the status panel shows the shown listener's display
	public static void UpdateConsole(String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				Workspace space = ObriTo.space;
				if (space != null && space.shown != null)
					space.statusPanel.UpdateDisplayText(space.shown.GetDisplay());
			}
		});
	}

	//=========================================================================
	// from a listener's thread; the state shown is read from the listener itself
	public void UpdateConnectionStatus(boolean disconnected, boolean connectionEvent, final Listener listener)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				listenerList.repaint();
				if (listener == shown)
					statusPanel.UpdateListenerButton(listener.IsConnected(), listener.IsConnecting());
				toolbar.UpdateControlButtons();
			}
		});
	}

	//=========================================================================
	private void RefreshListeners(String select)
	{
		ArrayList<String> names = new ArrayList<String>(AppConfig.listeners.keySet());
		Collections.sort(names);

		listenerModel.clear();
		for (String name : names)
			listenerModel.addElement(name);

		if (select != null && names.contains(select))
			listenerList.setSelectedValue(select, true);
		else if (!names.isEmpty())
			listenerList.setSelectedIndex(0);

		ShowListener();
		toolbar.UpdateControlButtons();
	}

	//=========================================================================
	private void ShowListener()
	{
		String name = listenerList.getSelectedValue();
		shown = name == null ? null : AppConfig.listeners.get(name);

		if (shown != null)
			statusPanel.initializeComponents(shown);
		else
			statusPanel.UpdateDisplayText("");

		Hashtable<String, Boolean> buttonList = new Hashtable<String, Boolean>();
		buttonList.put("modify", Boolean.valueOf(shown != null));
		buttonList.put("remove", Boolean.valueOf(shown != null));
		toolbar.UpdateBar(buttonList);

		RefreshNotes();
	}

	//=========================================================================
	// from any thread: the notes table shows the shown listener's notes
	private void RefreshNotes()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				noteModel.setRowCount(0);
				tableNotes.clear();
				if (shown == null)
					return;

				for (Note note : new ArrayList<Note>(shown.GetNotes()))
				{
					tableNotes.add(note);
					noteModel.addRow(note.GetData());
				}
			}
		});
	}

	//=========================================================================
	public void ShowNote(final Listener listener, final Note note)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				final JDialog window = new JDialog(Workspace.this, note.GetTitle());

				JLabel header = new JLabel(note.GetTitle() + "   " + note.GetDateTime());
				header.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				JTextArea text = new JTextArea(note.GetNoteText().replace(String.valueOf((char) 252), "\n"));
				text.setEditable(false);
				text.setLineWrap(true);
				text.setWrapStyleWord(true);

				JPanel buttonPanel = new JPanel();
				JButton save = new JButton("Save");
				save.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						note.Save();
						window.dispose();
						RefreshNotes();
					}
				});
				buttonPanel.add(save);

				// a note that can't be closed has Save as its only way out
				if (note.HideOptions())
					window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				else
				{
					window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
					JButton delete = new JButton("Delete");
					delete.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							listener.DeleteNote(note);
							window.dispose();
							RefreshNotes();
						}
					});
					buttonPanel.add(delete);
				}

				Color color = note.GetColor();
				if (color != null)
				{
					window.getContentPane().setBackground(color);
					buttonPanel.setBackground(color);
					text.setBackground(color);
				}

				window.add(header, BorderLayout.NORTH);
				window.add(new JScrollPane(text), BorderLayout.CENTER);
				window.add(buttonPanel, BorderLayout.SOUTH);
				window.setSize(400, 300);
				window.setLocationRelativeTo(null);
				window.setVisible(true);
			}
		});
	}

	//=========================================================================
	// commands of the status panel, on the shown listener; "NoteRefresh" from a listener's thread
	public void PerformServerOperation(String command)
	{
		Listener listener = shown;

		if (command.equals("NoteRefresh"))
			RefreshNotes();
		else if (listener == null)
			return;
		else if (command.equals("Start"))
			listener.StartListener(false);
		else if (command.equals("Stop"))
			listener.StopListener();
		else if (command.equals("Clear"))
			listener.ClearDisplay();
		else if (command.startsWith("Printer_"))
		{
			try
			{
				listener.SetPrinter(command.substring("Printer_".length()));
			}
			catch (Exception exc)
			{
				listener.UpdateDisplay(exc.getMessage());
			}
			statusPanel.initializeComponents(listener);
			AppConfig.writeConfig();
		}
	}

	//=========================================================================
	// commands of the toolbar, its File menu and the tray menu
	public void PerformBarOperation(String command)
	{
		if (command.equals("Maximize"))
		{
			setVisible(true);
			setExtendedState(JFrame.NORMAL);
			toFront();
		}
		else if (command.equals("Start"))
		{
			for (Listener listener : new ArrayList<Listener>(AppConfig.listeners.values()))
				if (!listener.IsConnected())
					listener.StartListener(false);
		}
		else if (command.equals("Stop") || command.equals("Exit"))
		{
			for (Listener listener : new ArrayList<Listener>(AppConfig.listeners.values()))
				if (listener.IsConnected())
					listener.StopListener();

			if (command.equals("Exit"))
			{
				AppConfig.writeConfig();
				ObriTo.ReleaseStartupLock();
				System.exit(0);
			}
		}
		else if (command.equals("AddServer"))
			ShowListenerDialog(null);
		else if (command.equals("ModifyServer") && shown != null)
			ShowListenerDialog(shown);
		else if (command.equals("DeleteServer") && shown != null)
		{
			Listener listener = shown;
			String name = listener.GetProperty("Name");

			if (JOptionPane.showConfirmDialog(this, "Delete the Listener " + name + "?", ObriTo.productName, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
				return;

			listener.StopListener();
			AppConfig.listeners.remove(name);
			AppConfig.writeConfig();
			RefreshListeners(null);
		}
	}

	//=========================================================================
	// adds a listener (null) or modifies one
	private void ShowListenerDialog(final Listener listener)
	{
		final String[] names = {"Name", "Host", "Port", "Login", "Password"};
		final String[] labels = {"Name:", "Host (host[:port]):", "Port:", "Login:", "Password:"};
		final JTextField[] fields = new JTextField[names.length];
		final Color[] noteColor = new Color[1];
		final JDialog dialog = new JDialog(this, listener == null ? "Add Listener" : "Modify Listener", true);

		JPanel panel = new JPanel(new GridLayout(names.length + 1, 2, 10, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		for (int i = 0; i < names.length; i++)
		{
			fields[i] = names[i].equals("Password") ? new JPasswordField(20) : new JTextField(20);
			if (listener != null)
				fields[i].setText(listener.GetProperty(names[i]));
			panel.add(new JLabel(labels[i]));
			panel.add(fields[i]);
		}
		if (listener == null)
			fields[2].setText(ObriTo.webPort);

		final JButton colorButton = new JButton("Note colour...");
		if (listener != null)
			colorButton.setBackground(ConvertUtils.GetColor(listener.GetProperty("noteColor")));
		colorButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Color color = ListenerFunctions.ShowColorPanel(dialog, colorButton.getBackground());
					if (color != null)
					{
						noteColor[0] = color;
						colorButton.setBackground(color);
					}
				}
				catch (Exception exc)
				{
					ShowErrorDialog(dialog, "Unable to choose the Note colour", exc);
				}
			}
		});
		panel.add(new JLabel("Note colour:"));
		panel.add(colorButton);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String name = fields[0].getText().trim();
				Listener other = AppConfig.listeners.get(name);

				// Name is the key of the listeners
				if (name.equals(""))
				{
					JOptionPane.showMessageDialog(dialog, "Please enter a Name for the Listener.", ObriTo.productName, JOptionPane.ERROR_MESSAGE);
					return;
				}
				if (other != null && other != listener)
				{
					JOptionPane.showMessageDialog(dialog, "A Listener named " + name + " already exists.", ObriTo.productName, JOptionPane.ERROR_MESSAGE);
					return;
				}

				try
				{
					Listener target = listener;
					if (target == null)
					{
						Properties properties = new Properties();
						for (int i = 0; i < names.length; i++)
							properties.put(names[i], fields[i].getText().trim());
						target = new Listener(properties);
					}
					else
					{
						AppConfig.listeners.remove(target.GetProperty("Name"));
						for (int i = 0; i < names.length; i++)
							target.SetProperty(names[i], fields[i].getText().trim());
					}
					if (noteColor[0] != null)
						target.SetNoteColor(noteColor[0]);

					AppConfig.listeners.put(name, target);
					AppConfig.writeConfig();
					dialog.dispose();
					RefreshListeners(name);
				}
				catch (Exception exc)
				{
					ShowErrorDialog(dialog, "Unable to save the Listener", exc);
				}
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispose();
			}
		});
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(ok);
		buttonPanel.add(cancel);

		dialog.add(panel, BorderLayout.CENTER);
		dialog.add(buttonPanel, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
	}
}
