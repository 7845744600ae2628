/*
 * Builds the main command bar: a File menu, add/remove/modify listener buttons and start/stop
 * buttons, plus an AWT popup menu, returned by GetPopupMenu, that repeats Show, Get Support,
 * Start, Stop and Exit. All items share actionPerformed. It opens the support screen dump and the
 * options, proxy and network dialogs itself and passes every other command to
 * ObriTo.space.PerformBarOperation. UpdateControlButtons counts connected and disconnected
 * listeners in AppConfig.listeners and feeds UpdateBar, which changes only the controls whose keys
 * it is given. SendScreenDump captures the screen to a PNG, wraps it in an email message, and
 * opens the saved message file with the desktop's default handler rather than sending it.
 */
package obrito.ui;

import UNIBASE_UPDATER.Forms.NetworkInfo;
import UNIBASE_UPDATER.Forms.SettingsForm;

import com.jidesoft.action.CommandBar;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideMenu;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.util.MimeMessageUtils;

import shared.utils.ImageUtils;

import obrito.main.AppConfig;
import obrito.main.Listener;
import obrito.main.ObriTo;
import obrito.main.Workspace;

import utils.NetParms;

public class Toolbar extends CommandBar implements ActionListener
{
	private JideButton addButton = null;
	private JideButton removeButton = null;
	private JideButton modifyButton = null;
	private JideButton startButton = null;
	private JideButton stopButton = null;
	private MenuItem startItem = null;
	private MenuItem stopItem = null;
	private JideMenu fileMenu = null;
	private PopupMenu popupMenu = null;

	public Toolbar()
	{
		super("Toolbar");
		
		setInitSide(SwingConstants.TOP);
		setInitMode(3);
		setInitIndex(1);
		setInitSubindex(0);
		setStretch(true);
		setFloatable(false);

		fileMenu = new JideMenu("File");
		fileMenu.setMnemonic('F');
				
		// The popup uses AWT PopupMenu and MenuItem, separate from the Swing items. Each popup
		// entry copies its Swing twin's action command so both reach the same branch of
		// actionPerformed.
		popupMenu = new PopupMenu("ObriTo");
		MenuItem pitem = new MenuItem("Show");
		pitem.setActionCommand("Maximize");
		pitem.addActionListener(this);
		popupMenu.add(pitem);
		
		
		JMenuItem item = new JMenuItem("Get Support",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/support.png"),24,24));
		item.setToolTipText("click here to send a Screen Dump of your Desktop to Vendor Support");
		item.setActionCommand("ScreenDump");
		item.addActionListener(this);
		fileMenu.add(item);
		pitem = new MenuItem("Get Support");
		pitem.setActionCommand(item.getActionCommand());
		pitem.addActionListener(this);
		popupMenu.add(pitem);
		
		item = new JMenuItem("Proxy Settings...",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/proxy.png"),24,24));
		item.setActionCommand("Proxy");
		item.addActionListener(this);
		fileMenu.add(item);

		item = new JMenuItem("Network Information...",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/network.png"),24,24));
		item.setActionCommand("Network");
		item.addActionListener(this);
		fileMenu.add(item);
		
		item = new JMenuItem("Options...",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/config.png"),24,24));
		item.setActionCommand("Options");
		item.addActionListener(this);
		fileMenu.add(item);
		
		popupMenu.addSeparator();
		
		// startItem and stopItem are kept as fields so UpdateBar can enable and disable them
		// together with the matching toolbar buttons.
		startItem = new MenuItem("Start Listeners...");
		startItem.setActionCommand("Start");
		startItem.addActionListener(this);
		popupMenu.add(startItem);
		
		stopItem = new MenuItem("Stop Listeners...");
		stopItem.setActionCommand("Stop");
		stopItem.addActionListener(this);
		popupMenu.add(stopItem);
		
		fileMenu.add(new JSeparator());

		item = new JMenuItem("Exit",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/exit.png"),24,24));
		item.setActionCommand("Exit");
		item.addActionListener(this);
		fileMenu.add(item);
		
		pitem = new MenuItem("Exit");
		pitem.setActionCommand(item.getActionCommand());
		pitem.addActionListener(this);
		popupMenu.addSeparator();
		popupMenu.add(pitem);
		
		add(fileMenu);

		addButton = new JideButton(ObriToIconsFactory.getImageIcon("icons/add.png"));
		addButton.setToolTipText("click here to add additional ObriTo Listeners");
		addButton.setActionCommand("AddServer");
		addButton.addActionListener(this);
		add(addButton);

		removeButton = new JideButton(ObriToIconsFactory.getImageIcon("icons/delete.png"));
		removeButton.setToolTipText("click here to delete the selected ObriTo Listener");
		removeButton.setActionCommand("DeleteServer");
		removeButton.addActionListener(this);
		add(removeButton);

		modifyButton = new JideButton(ObriToIconsFactory.getImageIcon("icons/modify.png"));
		modifyButton.setToolTipText("click here to modify the selected ObriTo Listener");
		modifyButton.setActionCommand("ModifyServer");
		modifyButton.addActionListener(this);
		add(modifyButton);

		addSeparator();

		startButton = new JideButton(ObriToIconsFactory.getImageIcon("icons/start.png"));
		startButton.setToolTipText("click here to start all In-Active ObriTo Listeners");
		// Shares the "Start" command with startItem, so both fall through to PerformBarOperation.
		startButton.setActionCommand("Start");
		startButton.addActionListener(this);
		add(startButton);

		stopButton = new JideButton(ObriToIconsFactory.getImageIcon("icons/stop.png"));
		stopButton.setToolTipText("click here to stop all Active ObriTo Listeners");
		stopButton.setActionCommand("Stop");
		stopButton.addActionListener(this);
		add(stopButton);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Branches that return here handle their command locally. "Maximize", "Start", "Stop",
		// "Exit" and the server commands fall through to the workspace.
		if(e.getActionCommand().equals("ScreenDump"))
		{
			try
			{
				SendScreenDump();
			}
			catch(Exception exc)
			{
				Workspace.ShowErrorDialog(ObriTo.space,"Unable to send Request to Support", exc);
			}
			
			return;
		}
		else if(e.getActionCommand().equals("Options"))
		{
			// dispose runs as soon as setVisible returns.
			OptionsDialog dialog = new OptionsDialog(ObriTo.space);
			dialog.setVisible(true);
			dialog.dispose();

			return;
		}
		else if(e.getActionCommand().equals("Proxy"))
		{
			ShowProxy();

			return;
		}
		else if(e.getActionCommand().equals("Network"))
		{
			NetworkInfo dialog = new NetworkInfo(ObriTo.space);
			dialog.setVisible(true);
			dialog.dispose();

			return;
		}
		
		try
		{
			ObriTo.space.PerformBarOperation(e.getActionCommand());
		}
		catch(Exception exc)
		{
			Workspace.ShowErrorDialog(ObriTo.space, "Unable to Perform Toolbar Command", exc);
		}
	}

	public void UpdateBar(Hashtable<String, Boolean> buttonList)
	{
		// A null table leaves every control as it is.
		if(buttonList == null)
		{
			return;
		}

		if(buttonList.containsKey("start"))
		{
			// A Hashtable cannot hold null values, so once containsKey is true the get unboxes
			// safely to a boolean.
			startButton.setEnabled(buttonList.get("start"));
			startItem.setEnabled(buttonList.get("start"));
		}

		if(buttonList.containsKey("stop"))
		{
			stopButton.setEnabled(buttonList.get("stop"));
			stopItem.setEnabled(buttonList.get("stop"));
		}

		if(buttonList.containsKey("modify"))
		{
			modifyButton.setEnabled(buttonList.get("modify"));
		}

		if(buttonList.containsKey("remove"))
		{
			removeButton.setEnabled(buttonList.get("remove"));
		}
	}

	/**
	 * Needs the listeners already loaded into AppConfig.listeners, and it only touches start and
	 * stop, leaving modify and remove alone.
	 */
	public void UpdateControlButtons()
	{
		int noStarted = 0;
		int noStopped = 0;
		Hashtable<String, Listener> listenerList = AppConfig.listeners;

		Enumeration<Listener> servers = listenerList.elements();
		while (servers.hasMoreElements())
		{
			Listener server = servers.nextElement();

			if (!server.IsConnected())
			{
				noStopped++;
			}
			else
			{
				noStarted++;
			}

			// After one connected and one disconnected listener are seen, both flags are already
			// true, so the rest of the scan cannot change the result. For example, connected,
			// disconnected, connected stops after the second. An empty table disables both.
			if (noStarted > 0 && noStopped > 0)
			{
				break;
			}
		}

		//report back if functions are available
		Hashtable<String, Boolean> buttonList = new Hashtable<String, Boolean>();
		buttonList.put("stop", Boolean.valueOf(noStarted > 0));
		buttonList.put("start", Boolean.valueOf(noStopped > 0));

		UpdateBar(buttonList);
	}

	public PopupMenu GetPopupMenu()
	{
		return this.popupMenu;
	}

	private void ShowProxy()
	{
		// Index 0 is the configured WebPath, which falls back to ObriTo.webPath. Index 1 is that
		// default itself. Index 2 is the autoUpdate setting as a string, which defaults to "true".
		String[] servers = new String[3];
		servers[0] = AppConfig.getProperty("WebPath", ObriTo.webPath);
		servers[1] = ObriTo.webPath;
		servers[2] = AppConfig.getProperty("autoUpdate", String.valueOf(true));

		SettingsForm settings = new SettingsForm(ObriTo.space,AppConfig.GetProxyParms(),servers);
		settings.setVisible(true);

		//set proxy parms
		AppConfig.UpdateProxy(SettingsForm.returnString);
		AppConfig.setProperty("WebPath", SettingsForm.getServer());
		AppConfig.setProperty("autoUpdate", String.valueOf(SettingsForm.getAutoUpdate()));
		AppConfig.writeConfig();

		settings.dispose();

	}
	
	private static void SendScreenDump() throws Exception
	{
		Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Dimension screenSize = toolkit.getScreenSize();
	    Rectangle screenRect = new Rectangle(screenSize);

	    // The path is <user.dir>/Temp/scrnDump.png, so each dump overwrites the previous one.
	    String filePath = System.getProperty("user.dir") + System.getProperty("file.separator") + "Temp" + System.getProperty("file.separator") + "scrnDump.png";
	    
	    //Save Image
	    File dumpFile = new File(filePath);
	    // Creates the Temp folder if it is missing, and the result is ignored, so a failure shows
	    // up as an exception from ImageIO.write.
	    dumpFile.getParentFile().mkdirs();
	    
	    Robot robot = new Robot();
	    // The rectangle starts at 0,0 with the default toolkit's screen size, so only the area of
	    // that size is captured.
	    BufferedImage image = robot.createScreenCapture(screenRect);
	    ImageIO.write(image, "png", dumpFile);

	    //send file
	    List<String> attachments = new ArrayList<String>(1);
		attachments.add(filePath);

		try
		{
			HtmlEmail email = new HtmlEmail();
			email.setHostName("localhost");
			email.setFrom("support@vendor.example");
			email.addTo("support@vendor.example", "Vendor Support");
						
			email.attach(dumpFile);
			email.setHtmlMsg(String.format("<html><body><p>Please find enclosed the screen dump for IP: %s</p></img></body></html>",NetParms.getNetworkInfo()[0]));
			email.setSubject("ObriTo Screen Dump");
			
			// Building the message without sending it lets the headers be edited before it is
			// saved to a file.
			email.buildMimeMessage();
			MimeMessage message = email.getMimeMessage();
			message.setHeader("X-Unsent", "3");
			message.removeHeader("from");
			
			// The temporary file only supplies a unique name. It is deleted, and a file of the
			// same name is created under Temp and removed when the JVM exits.
			File emlFile = File.createTempFile("TMP", ".eml");
			String emlFileName = emlFile.getName();
			emlFile.delete();
			
			emlFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "Temp" + System.getProperty("file.separator") + emlFileName);
			emlFile.deleteOnExit();
			
			MimeMessageUtils.writeMimeMessage(message, emlFile);
			// Sending is left to whichever application opens the .eml file.
			Desktop.getDesktop().open(emlFile);
		}
		catch (Exception exc)
		{
			// Mail failures are logged and shown here, so the catch in actionPerformed only sees
			// capture or image-writing errors.
			ObriTo.LogErrData("Unable to Send Email to Support", exc);
			Workspace.ShowErrorDialog(null, "Unable to send Email to Support", exc);
		}
	}
}
