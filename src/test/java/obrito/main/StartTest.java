package obrito.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.UIManager;

import UNIBASE_UPDATER.Forms.UniSplash;

import com.jidesoft.plaf.LookAndFeelFactory;

import obrito.ui.StatusPanel;
import obrito.ui.Toolbar;

import org.junit.jupiter.api.Test;

class StartTest extends TestBase
{
	static final String SETTINGS = "<settings><property name=\"autoUpdate\">AUTO</property><server name=\"Main\" port=\"2399\">"
		+ "<login host=\"127.0.0.1:9\" user=\"M\" pass=\"p\"/><printer>Unknown</printer><noteColor>1,2,3</noteColor></server></settings>";
	static boolean splashShown = false;

	// ObriTo.main in this process, once, with logging, in the tests' working folder
	static synchronized void StartProgram() throws Exception
	{
		if (new File(RUN, "session.unj").exists())
			return;
		Files.writeString(new File(RUN, "settings.xml").toPath(), SETTINGS.replace("AUTO", "true"));
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> splashShown |= event.getID() == WindowEvent.WINDOW_OPENED
			&& event.getSource() instanceof UniSplash, AWTEvent.WINDOW_EVENT_MASK);
		AppConfig.listeners.clear();
		Workspace before = ObriTo.space;
		ObriTo.main(new String[] {"logging"});
		WaitFor(() -> ObriTo.space != before && ObriTo.space.isShowing(), 20);
	}

	// ObriTo in a process of its own, in folder
	static Process Run(File folder) throws Exception
	{
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--add-exports",
			"java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED", "-Duser.home=" + System.getProperty("user.home"),
			"-cp", System.getProperty("java.class.path"), "obrito.main.ObriToProcess").directory(folder).redirectErrorStream(true).start();
	}

	@Test
	void StartShowsMainWindowWithListeners() throws Exception
	{
		// a new lock file: the lock of an earlier start in this process stays with the deleted one
		new File(RUN, "session.unj").delete();
		StartProgram();
		assertTrue(splashShown);
		assertTrue(AppConfig.listeners.containsKey("Main"));
		assertTrue(LookAndFeelFactory.isJideExtensionInstalled() && UIManager.getLookAndFeel() != null);
		assertEquals(1, Find(ObriTo.space, Toolbar.class, t -> true).size());
		assertEquals(1, Find(ObriTo.space, StatusPanel.class, p -> true).size());
		assertEquals("Main", Find(ObriTo.space, JList.class, l -> true).get(0).getModel().getElementAt(0));
	}

	@Test
	void SecondInstanceIsRefused() throws Exception
	{
		StartProgram();
		Process second = Run(RUN);
		assertTrue(second.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, second.exitValue());
		assertTrue(new String(second.getInputStream().readAllBytes()).contains("An Instance of Obrito is already running."));
	}

	@Test
	void ExitStopsSavesAndEnds() throws Exception
	{
		File folder = new File(RUN, "exit");
		folder.mkdirs();
		Files.writeString(new File(folder, "settings.xml").toPath(), SETTINGS.replace("AUTO", "false"));
		Process program = Run(folder);
		BufferedReader output = new BufferedReader(new InputStreamReader(program.getInputStream()));
		for (String line = output.readLine(); line != null && !line.equals("Shown"); line = output.readLine())
			;
		program.getOutputStream().write('\n');
		program.getOutputStream().flush();
		assertTrue(program.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, program.exitValue());
		assertTrue(Read(new File(folder, "settings.xml")).contains("\r\n<server name=\"Main\" port=\"2399\">"));
	}

	@Test
	void LoggingWritesLogFiles() throws Exception
	{
		StartProgram();
		Listener listener = AddListener("C23", "pw", "Unknown");
		listener.UpdateDisplay("Logged line");
		ObriTo.LogCommsData("Comms line");
		ObriTo.LogErrData("Error line", new Exception("Failure"));
		assertTrue(Read(new File(RUN, "ObriTo.log")).contains("C23 - Logged line"));
		assertTrue(Read(new File(RUN, "UniJackcomms.log")).contains("Comms line"));
		assertTrue(Read(new File(RUN, "UniJackerr.log")).contains("java.lang.Exception: Failure"));
	}
}
