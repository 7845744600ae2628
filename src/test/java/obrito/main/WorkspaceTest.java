package obrito.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.jidesoft.combobox.ColorChooserPanel;
import com.jidesoft.swing.JideSplitButton;

import obrito.ui.StatusPanel;
import obrito.ui.Toolbar;

import org.junit.jupiter.api.Test;

class WorkspaceTest extends TestBase
{
	static Toolbar Bar()
	{
		return Find(ObriTo.space, Toolbar.class, t -> true).get(0);
	}

	static List<JTextField> Fields(Dialog dialog)
	{
		return Find(dialog, JTextField.class, f -> true);
	}

	// the message of the option pane that opens, then closes it
	static String Message() throws Exception
	{
		Dialog pane = AwaitDialog(ObriTo.productName);
		String message = Find(pane, JOptionPane.class, p -> true).get(0).getMessage().toString();
		Click(pane, "OK");
		WaitFor(() -> !pane.isShowing(), 5);
		return message;
	}

	@Test
	void AddListenerWithDialog() throws Exception
	{
		Click(Bar(), "AddServer");
		Dialog dialog = AwaitDialog("Add Listener");
		List<JTextField> fields = Fields(dialog);
		assertEquals(ObriTo.webPort, fields.get(2).getText());
		fields.get(0).setText("Added");
		fields.get(1).setText("127.0.0.1:" + port);
		Click(dialog, "OK");
		WaitFor(() -> AppConfig.listeners.containsKey("Added"), 10);
		assertEquals(PrintServiceLookup.lookupDefaultPrintService().getName(), AppConfig.listeners.get("Added").GetProperty("printer"));
		assertTrue(Settings().contains("<server name=\"Added\""));
		WaitFor(() -> "Added".equals(Find(ObriTo.space, JList.class, l -> true).get(0).getSelectedValue()), 5);

		// an empty or taken name is refused
		Click(Bar(), "AddServer");
		dialog = AwaitDialog("Add Listener");
		Click(dialog, "OK");
		assertEquals("Please enter a Name for the Listener.", Message());
		Fields(dialog).get(0).setText("Added");
		Click(dialog, "OK");
		assertEquals("A Listener named Added already exists.", Message());
		assertEquals(1, AppConfig.listeners.size());
	}

	@Test
	void ModifyListenerWithDialog() throws Exception
	{
		Listener listener = AddListener("C4", "pw", "Unknown");
		Click(Bar(), "ModifyServer");
		Dialog dialog = AwaitDialog("Modify Listener");
		assertEquals("C4", Fields(dialog).get(0).getText());
		Fields(dialog).get(1).setText("server.example:2399");
		Fields(dialog).get(4).setText("p&<\"w");
		Click(dialog, "OK");
		WaitFor(() -> listener.GetProperty("Host").equals("server.example:2399"), 5);
		assertTrue(Settings().contains("host=\"server.example:2399\""));
		AppConfig.listeners.clear();
		AppConfig.ReadConfig();
		assertEquals("p&<\"w", AppConfig.listeners.get("C4").GetProperty("Password"));
	}

	@Test
	void DeleteListenerAsksStopsAndRemoves() throws Exception
	{
		Listener listener = AddListener("C5", "pw", "Unknown");
		listener.StartListener(false);
		WaitConnected(listener);
		Click(Bar(), "DeleteServer");
		Click(AwaitDialog(ObriTo.productName), "Yes");
		WaitFor(() -> !AppConfig.listeners.containsKey("C5") && !listener.IsBusy(), 10);
		assertFalse(Settings().contains("C5"));
	}

	@Test
	void PrinterChosenFromStatusPanel() throws Exception
	{
		Listener listener = AddListener("C14", "pw", "Unknown");
		JideSplitButton printers = Find(ObriTo.space, JideSplitButton.class, b -> true).get(0);
		Click(printers, "Refresh Printer List");
		WaitFor(() -> !Find(printers, AbstractButton.class, b -> "Printer_TestPrinter".equals(b.getActionCommand())).isEmpty(), 5);
		Click(printers, "Printer_TestPrinter");
		WaitFor(() -> listener.GetPrintService() != null, 5);
		assertEquals("TestPrinter", printers.getText());
		WaitFor(() -> Settings().contains("<printer>TestPrinter</printer>"), 5);
	}

	@Test
	void PrinterNoLongerThereRevertsToDefault() throws Exception
	{
		Listener listener = AddListener("C14b", "pw", "TestPrinter");
		SwingUtilities.invokeAndWait(() -> ObriTo.space.PerformServerOperation("Printer_Gone"));
		assertTrue(listener.GetDisplay().contains("Could not find Printer Gone Reverting to Default"));
		assertEquals(PrintServiceLookup.lookupDefaultPrintService().getName(), listener.GetProperty("printer"));
	}

	@Test
	void StatusDisplayShowsAndClears() throws Exception
	{
		Listener listener = AddListener("C15", "pw", "Unknown");
		JTextArea area = Find(Find(ObriTo.space, StatusPanel.class, p -> true).get(0), JTextArea.class, a -> true).get(0);
		listener.UpdateDisplay("Shown line");
		WaitFor(() -> area.getText().endsWith("\nShown line"), 5);
		Click(ObriTo.space, "Clear");
		WaitFor(() -> area.getText().equals("\nConnection Lost."), 5);
	}

	@Test
	void OptionsKeepsWholePollInterval() throws Exception
	{
		Click(Bar(), "Options");
		Dialog dialog = AwaitDialog("ObriTo Options");
		Fields(dialog).get(0).setText("0");
		Click(dialog, "OK");
		assertTrue(Message().startsWith("The poll interval must be a whole number"));
		assertEquals("1", AppConfig.getProperty("ConnectInterval", ""));
		Fields(dialog).get(0).setText("3");
		Click(dialog, "OK");
		WaitFor(() -> !dialog.isShowing(), 5);
		assertEquals("3", AppConfig.getProperty("ConnectInterval", ""));
		assertTrue(Settings().contains("<property name=\"ConnectInterval\">3</property>"));
	}

	@Test
	void NoteColourChosenInDialog() throws Exception
	{
		Listener listener = AddListener("C17", "pw", "Unknown");
		Click(Bar(), "ModifyServer");
		Dialog dialog = AwaitDialog("Modify Listener");
		Click(dialog, "Note colour...");
		Dialog chooser = AwaitDialog(ObriTo.productName);
		AbstractButton swatch = Find(Find(chooser, ColorChooserPanel.class, p -> true).get(0), AbstractButton.class, b -> true).get(10);
		SwingUtilities.invokeLater(swatch::doClick);
		WaitFor(() -> !chooser.isShowing(), 5);
		Click(dialog, "OK");
		Color color = swatch.getBackground();
		WaitFor(() -> listener.GetProperty("noteColor").equals(color.getRed() + "," + color.getGreen() + "," + color.getBlue()), 5);
		assertEquals(color, new Note(listener, "Coloured", false, null).GetColor());
	}

	// a proxy that keeps each request's head and hands the request on to the stand-in server
	static List<String> StartProxy(ServerSocket socket)
	{
		List<String> requests = Collections.synchronizedList(new ArrayList<String>());
		Thread thread = new Thread(() -> {
			while (!socket.isClosed())
				try (Socket client = socket.accept(); Socket target = new Socket("127.0.0.1", port))
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
					String head = "";
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						head += line + "\r\n";
					requests.add(head);
					target.getOutputStream().write(Latin1(head.replaceFirst("http://[^?/ ]+/?", "/") + "Connection: close\r\n\r\n"));
					target.getInputStream().transferTo(client.getOutputStream());
				}
				catch (Exception exc)
				{
				}
		});
		thread.setDaemon(true);
		thread.start();
		return requests;
	}

	@Test
	void ProxySettingsAreSavedAndUsed() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			List<String> requests = StartProxy(socket);
			Click(Bar(), "Proxy");
			Dialog dialog = AwaitDialog("Proxy Settings");
			String[] values = {"127.0.0.1", String.valueOf(socket.getLocalPort()), "user", "secret", "http://updates.test/"};
			for (int i = 0; i < values.length; i++)
				Fields(dialog).get(i).setText(values[i]);
			Find(dialog, JCheckBox.class, c -> true).get(0).setSelected(false);
			Click(dialog, "OK");
			WaitFor(() -> AppConfig.GetProxyParms()[0].equals("127.0.0.1"), 5);
			assertArrayEquals(Arrays.copyOf(values, 4), AppConfig.GetProxyParms());
			String settings = Settings();
			assertTrue(settings.contains("<property name=\"autoUpdate\">false</property>"));
			assertTrue(settings.contains("<property name=\"WebPath\">http://updates.test/</property>"));

			// a host that only the proxy reaches
			Listener listener = AddListener("C18", "pw", "Unknown");
			listener.SetProperty("Host", "obrito.invalid:9");
			listener.StartListener(false);
			WaitConnected(listener);
			assertTrue(requests.get(0).startsWith("GET http://obrito.invalid:9"));
			assertTrue(requests.get(0).contains("Proxy-Authorization: Basic dXNlcjpzZWNyZXQ="));
		}
		finally
		{
			AppConfig.UpdateProxy(new String[] {"", "", "", ""});
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	void NetworkInformationShown() throws Exception
	{
		Click(Bar(), "Network");
		Dialog dialog = AwaitDialog("Network Information");
		assertFalse(Find(dialog, JLabel.class, l -> l.getText().matches("\\d+\\.\\d+\\.\\d+\\.\\d+")).isEmpty());
		Click(dialog, "Close");
		WaitFor(() -> !dialog.isShowing(), 5);
	}

	@Test
	void SupportRequestMadeAndOpened() throws Exception
	{
		Click(Bar(), "ScreenDump");
		File temp = new File(RUN, "Temp");
		WaitFor(() -> Read(OPENED).contains(".eml"), 20);
		assertTrue(new File(temp, "scrnDump.png").length() > 0);
		String[] lines = Read(OPENED).split("\n");
		String eml = Read(new File(lines[lines.length - 1].trim()));
		assertTrue(eml.contains("X-Unsent: 3") && eml.contains("filename=scrnDump.png"));
	}

	@Test
	void TrayAndToolbarFollowListenerState() throws Exception
	{
		Listener listener = AddListener("C21", "pw", "Unknown");
		Toolbar bar = Bar();
		AbstractButton start = Button(bar, "Start"), stop = Button(bar, "Stop");
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (int i = 0; i < bar.GetPopupMenu().getItemCount(); i++)
			items.add(bar.GetPopupMenu().getItem(i));
		MenuItem show = items.get(0), trayStart = items.get(3), trayStop = items.get(4);
		assertTrue(start.isEnabled() && trayStart.isEnabled() && !stop.isEnabled() && !trayStop.isEnabled());

		SwingUtilities.invokeLater(() -> trayStart.dispatchEvent(new ActionEvent(trayStart, ActionEvent.ACTION_PERFORMED, "Start")));
		WaitConnected(listener);
		WaitFor(() -> !start.isEnabled() && !trayStart.isEnabled() && stop.isEnabled() && trayStop.isEnabled(), 5);

		SwingUtilities.invokeAndWait(() -> ObriTo.space.setVisible(false));
		SwingUtilities.invokeLater(() -> show.dispatchEvent(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, "Maximize")));
		WaitFor(() -> ObriTo.space.isVisible(), 5);
	}

	@Test
	void OldNoteAndClientInfo() throws Exception
	{
		Listener listener = AddListener("C25", "pw", "Unknown");
		listener.AddOldNote(new String[] {"1", "10:11:12", "01-Jan-26", "true"}, "1~2~3", "Old note");
		Note note = listener.GetNotes().get(0);
		assertEquals("01-Jan-26 10:11:12", new java.text.SimpleDateFormat("dd-MMM-yy HH:mm:ss").format(note.GetDateTime()));
		assertEquals(new Color(1, 2, 3), note.GetColor());
		assertEquals(Note.Status.Saved, note.GetStatus());
		assertEquals("Old note", note.GetTitle());
		// notes named in the same second keep their own texts
		listener.AddOldNote(new String[] {"2", "10:11:13", "01-Jan-26", "false"}, "1~2~3", "Second note");
		AppConfig.writeConfig();
		AppConfig.listeners.clear();
		AppConfig.ReadConfig();
		assertEquals("Old note", AppConfig.listeners.get("C25").GetNotes().get(0).GetNoteText());

		String info = ListenerFunctions.GetClientInfo("uuid-1");
		assertTrue(info.startsWith("Client.Info\u00fd") && info.endsWith("\u00fduuid-1"));
		assertTrue(info.contains(System.getProperty("java.version")) && info.contains(System.getProperty("os.name")));
	}
}
