package obrito.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;

import obrito.ui.StatusPanel;
import obrito.ui.Toolbar;

import org.junit.jupiter.api.Test;

class ListeningTest extends TestBase
{
	@Test
	void ToolbarStartLogsInAndListens() throws Exception
	{
		Listener listener = AddListener("C6", "pw", "Unknown");
		Click(Find(ObriTo.space, Toolbar.class, t -> true).get(0), "Start");
		WaitConnected(listener);
		assertTrue(listener.GetDisplay().contains("Connection Established, Listening..."));
		assertTrue(listener.GetDisplay().contains("Monitoring Directory " + new File(SERVER, "C6").getPath()));
		WaitFor(() -> Button(ObriTo.space, "Stop Listener").isEnabled(), 5);

		// a forced start stops the running thread and listens with one thread in its place
		listener.StartListener(true);
		WaitConnected(listener);
		WaitFor(() -> Thread.getAllStackTraces().values().stream().filter(frames -> Arrays.stream(frames).anyMatch(frame ->
			frame.getClassName().equals(Listener.class.getName()) && frame.getMethodName().equals("run"))).count() == 1, 10);
	}

	@Test
	void StatusPanelStopDisconnects() throws Exception
	{
		Listener listener = AddListener("C7", "pw", "Unknown");
		StatusPanel panel = Find(ObriTo.space, StatusPanel.class, p -> true).get(0);
		AbstractButton button = Button(panel, "Start Listener");
		Click(panel, "Start Listener");
		WaitConnected(listener);
		WaitFor(() -> button.getText().equals("Stop Listener"), 5);
		Click(panel, "Stop Listener");
		WaitFor(() -> listener.GetDisplay().contains("Sending a Stop Request..."), 5);
		WaitFor(() -> !listener.IsBusy() && button.getText().equals("Start Listener"), 10);
		assertFalse(listener.IsConnected());
	}

	@Test
	void FilesAreFetchedDeletedAndRevokedCodeStops() throws Exception
	{
		Listener listener = AddListener("C8", "pw", "Unknown");
		listener.StartListener(false);
		WaitConnected(listener);
		Drop("C8", "first", Latin1("\u0080ScreenMessage\u0080One"));
		Drop("C8", "second", Latin1("\u0080ScreenMessage\u0080Two"));
		WaitFor(() -> listener.GetNotes().size() == 2 && new File(SERVER, "C8").list().length == 0, 10);
		// CheckIP, every fifth poll
		Files.writeString(new File(SERVER, "revoked.txt").toPath(), "C8\n");
		try
		{
			WaitFor(() -> !listener.IsBusy(), 15);
			assertTrue(listener.GetDisplay().contains("Code C8 has been revoked"));
		}
		finally
		{
			new File(SERVER, "revoked.txt").delete();
		}
	}

	@Test
	void BadPasswordAndRevokedCodeAreRefused() throws Exception
	{
		Listener listener = AddListener("C6b", "pw", "Unknown");
		listener.SetProperty("Password", "wrong");
		listener.StartListener(false);
		WaitFor(() -> !listener.IsBusy() && listener.GetDisplay().contains("Invalid Login Code or Password"), 10);
		assertTrue(listener.GetDisplay().contains("Unable to establish connection"));

		Files.writeString(new File(SERVER, "revoked.txt").toPath(), "C6b\n");
		try
		{
			listener.SetProperty("Password", "pw");
			listener.StartListener(false);
			WaitFor(() -> !listener.IsBusy() && listener.GetDisplay().contains("Code C6b has been revoked"), 10);
			assertFalse(listener.IsConnected());
		}
		finally
		{
			new File(SERVER, "revoked.txt").delete();
		}
	}

	@Test
	void DownHostFallsBackToNextHost() throws Exception
	{
		int deadPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			deadPort = socket.getLocalPort();
		}
		AppConfig.ReadFallbacks(new ByteArrayInputStream(("<fallbacks><host name=\"127.0.0.1:" + deadPort + "\"><fallback>127.0.0.1:"
			+ port + "</fallback></host></fallbacks>").getBytes()));
		Listener listener = AddListener("C24", "pw", "Unknown");
		listener.SetProperty("Host", "127.0.0.1:" + deadPort);
		listener.StartListener(false);
		WaitFor(() -> listener.IsConnected() && listener.GetDisplay().contains("Monitoring Directory"), 60);
	}

	@Test
	void FallbackCycle() throws Exception
	{
		AppConfig.ReadFallbacks(new ByteArrayInputStream(
			"<fallbacks><host name=\"a:1\"><fallback>b:1</fallback><fallback>c:1</fallback></host></fallbacks>".getBytes()));
		assertEquals("b:1", AppConfig.GetNextFallback("a:1", "a:1"));
		assertEquals("c:1", AppConfig.GetNextFallback("a:1", "b:1"));
		assertEquals("a:1", AppConfig.GetNextFallback("a:1", "c:1"));
		assertEquals("z:1", AppConfig.GetNextFallback("z:1", "z:1"));
	}
}
