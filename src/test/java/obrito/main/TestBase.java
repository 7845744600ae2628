package obrito.main;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

// Test helper: the stand-in server, a fresh main window and listeners for each test, and finders for the windows' parts.
public abstract class TestBase
{
	static final File RUN = new File(System.getProperty("user.dir"));
	static final File SERVER = new File(RUN, "server");
	static final File OPENED = new File(RUN, "opened.txt");
	static int port;
	static Process server;

	@BeforeEach
	void SetUp() throws Exception
	{
		if (server == null)
			StartServer();
		new File(RUN, "settings.xml").delete();
		AppConfig.listeners.clear();
		AppConfig.ReadConfig();
		AppConfig.setProperty("ConnectInterval", "1");
		SwingUtilities.invokeAndWait(() -> ObriTo.space = new Workspace());
	}

	@AfterEach
	void TearDown() throws Exception
	{
		for (Listener listener : AppConfig.listeners.values())
			listener.StopListener();
		SwingUtilities.invokeAndWait(() -> {
			for (Window window : Window.getWindows())
				window.dispose();
		});
	}

	private static void StartServer() throws Exception
	{
		Path base = Path.of(System.getProperty("basedir", "../.."));
		for (String script : new String[] {"pcl2pswr", "pdf2pswr", "pcl2pdfwr"})
			if (!Files.exists(RUN.toPath().resolve(script)))
				Files.createSymbolicLink(RUN.toPath().resolve(script), base.resolve(script).toAbsolutePath());
		// the desktop opens files with a recorder
		Files.createDirectories(RUN.toPath().resolve("xdg/applications"));
		Path recorder = Files.writeString(RUN.toPath().resolve("xdg/record"), "#!/bin/sh\necho \"$@\" >> " + OPENED + "\n");
		recorder.toFile().setExecutable(true);
		Files.writeString(RUN.toPath().resolve("xdg/applications/record.desktop"), "[Desktop Entry]\nType=Application\nName=Record\nExec="
			+ recorder + " %u\nMimeType=application/pdf;message/rfc822;x-scheme-handler/http;\n");
		Files.writeString(RUN.toPath().resolve("xdg/mimeapps.list"), "[Default Applications]\napplication/pdf=record.desktop\n"
			+ "message/rfc822=record.desktop\nx-scheme-handler/http=record.desktop\n");

		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		SERVER.mkdirs();
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", base.resolve("stubs/server/ObriToServer.java").toString(),
			String.valueOf(port), SERVER.getPath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		WaitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch (Exception exc)
			{
				return false;
			}
		}, 60);
	}

	// a listener of a new code on the stand-in server, in AppConfig and shown in the main window
	static Listener AddListener(String code, String password, String printer) throws Exception
	{
		Files.writeString(SERVER.toPath().resolve("users.properties"), code + "=" + password + "\n", StandardCharsets.ISO_8859_1,
			java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		Properties properties = new Properties();
		properties.put("Name", code);
		properties.put("Host", "127.0.0.1:" + port);
		properties.put("Port", String.valueOf(port));
		properties.put("Login", code);
		properties.put("Password", password);
		properties.put("printer", printer);
		Listener listener = new Listener(properties);
		AppConfig.listeners.put(code, listener);
		SwingUtilities.invokeAndWait(() -> {
			ObriTo.space.dispose();
			ObriTo.space = new Workspace();
		});
		return listener;
	}

	static void Drop(String code, String name, byte[] data) throws Exception
	{
		File folder = new File(SERVER, code);
		folder.mkdirs();
		Files.write(new File(folder, name).toPath(), data);
	}

	static byte[] Latin1(String text)
	{
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	static void WaitFor(BooleanSupplier condition, int seconds) throws Exception
	{
		for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(100))
			if (System.currentTimeMillis() > end)
				fail("Condition not met in " + seconds + "s");
	}

	static void WaitConnected(Listener listener) throws Exception
	{
		WaitFor(() -> listener.IsConnected() && listener.GetDisplay().contains("Monitoring Directory"), 30);
	}

	static String Read(File file)
	{
		try
		{
			return Files.readString(file.toPath());
		}
		catch (Exception exc)
		{
			return "";
		}
	}

	static String Settings()
	{
		return Read(new File(RUN, "settings.xml"));
	}

	// every component of that type under root, menus' items included
	@SuppressWarnings("unchecked")
	static <T> List<T> Find(Component root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root) && test.test((T) root))
			found.add((T) root);
		if (root instanceof JMenu)
			found.addAll(Find(((JMenu) root).getPopupMenu(), type, test));
		if (root instanceof Container)
			for (Component child : ((Container) root).getComponents())
				found.addAll(Find(child, type, test));
		return found;
	}

	static AbstractButton Button(Component root, String textOrCommand)
	{
		return Find(root, AbstractButton.class, b -> textOrCommand.equals(b.getText()) || textOrCommand.equals(b.getActionCommand())).get(0);
	}

	// clicks later on the event thread, so that a modal dialog it opens does not hold the test
	static void Click(Component root, String textOrCommand)
	{
		AbstractButton button = Button(root, textOrCommand);
		SwingUtilities.invokeLater(button::doClick);
	}

	static Dialog AwaitDialog(String title) throws Exception
	{
		Dialog[] found = new Dialog[1];
		WaitFor(() -> {
			for (Window window : Window.getWindows())
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle()))
					found[0] = (Dialog) window;
			return found[0] != null;
		}, 20);
		return found[0];
	}
}
