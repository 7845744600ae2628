package obrito.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;

class MessageTest extends TestBase
{
	static Listener Started(String code, String printer) throws Exception
	{
		Listener listener = AddListener(code, "pw", printer);
		listener.StartListener(false);
		WaitConnected(listener);
		return listener;
	}

	static JTextArea NoteText(Dialog note)
	{
		return Find(note, JTextArea.class, t -> true).get(0);
	}

	static byte[] Pdf(String text) throws Exception
	{
		File pcl = File.createTempFile("test", ".pcl", RUN);
		Files.writeString(pcl.toPath(), text);
		new ProcessBuilder("./pcl2pdfwr", pcl.getName(), pcl.getName() + ".pdf").directory(RUN).start().waitFor();
		return Files.readAllBytes(new File(RUN, pcl.getName() + ".pdf").toPath());
	}

	@Test
	void ScreenMessagesOpenNotes() throws Exception
	{
		Listener listener = Started("C9", "Unknown");
		Drop("C9", "m1", Latin1("\u0080ScreenMessage3\u0080Hello\u00fcWorld"));
		JTextArea text = NoteText(AwaitDialog("Hello"));
		assertEquals("Hello\nWorld", text.getText());
		assertEquals(Color.RED, text.getBackground());
		assertEquals(1, listener.GetNotes().size());
		assertTrue(Settings().contains("<color>255,0,0</color>"));

		Drop("C9", "m2", Latin1("\u0080ScreenMessageNoClose\u0080Locked"));
		Dialog locked = AwaitDialog("Locked");
		assertEquals(new Color(153, 204, 255), NoteText(locked).getBackground());
		assertEquals(WindowConstants.DO_NOTHING_ON_CLOSE, ((JDialog) locked).getDefaultCloseOperation());
		assertTrue(Find(locked, AbstractButton.class, b -> b.getText().equals("Delete")).isEmpty());
	}

	@Test
	void NotesAreSavedDeletedShownAgainAndKept() throws Exception
	{
		Listener listener = AddListener("C10", "pw", "Unknown");
		Note kept = new Note(listener, "Keep\u00fcme", false, null);
		Note dropped = new Note(listener, "Drop me", false, null);
		ObriTo.space.ShowNote(listener, kept);
		Click(AwaitDialog("Keep"), "Save");
		WaitFor(() -> kept.GetStatus() == Note.Status.Saved, 5);
		ObriTo.space.ShowNote(listener, dropped);
		Click(AwaitDialog("Drop me"), "Delete");
		WaitFor(() -> !listener.GetNotes().contains(dropped), 5);

		new Note(listener, "Unread", false, null);
		listener.StartListener(false);
		AwaitDialog("Unread");

		JTable table = Find(ObriTo.space, JTable.class, t -> true).get(0);
		ObriTo.space.PerformServerOperation("NoteRefresh");
		WaitFor(() -> table.getRowCount() == 2, 5);
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		});
		assertEquals("Keep\nme", NoteText(AwaitDialog("Keep")).getText());

		// a restart reads them back
		AppConfig.listeners.clear();
		AppConfig.ReadConfig();
		Note read = AppConfig.listeners.get("C10").GetNotes().get(0);
		assertEquals("Keep\u00fcme", read.GetNoteText());
		assertEquals(Note.Status.Saved, read.GetStatus());
		assertEquals(Note.Status.UnRead, AppConfig.listeners.get("C10").GetNotes().get(1).GetStatus());

		// a note whose file is gone is left out, and the listener still loads
		new File(RUN, "home/ObriTo/" + read.GetXML().replaceAll("(?s).*<noteId>(.*)</noteId>.*", "$1")).delete();
		AppConfig.listeners.clear();
		AppConfig.ReadConfig();
		assertEquals(1, AppConfig.listeners.get("C10").GetNotes().size());
	}

	@Test
	void DocumentsArePrinted() throws Exception
	{
		Started("C11", "TestPrinter");
		int count = TestPrinter.printed.size();
		Drop("C11", "raw", Latin1("line\n"));
		WaitFor(() -> TestPrinter.printed.size() == count + 1, 10);
		assertArrayEquals(Latin1("line\r\n"), TestPrinter.printed.get(count));

		Drop("C11", "pcl", Latin1("\u0080PCLPRINT\u0080\u001bE\u001b&l0OPCL page"));
		WaitFor(() -> TestPrinter.printed.size() == count + 2, 20);
		assertTrue(new String(TestPrinter.printed.get(count + 1)).startsWith("%!PS"));

		Drop("C11", "pdf", Latin1("\u0080PRINTPDF\u0080" + new String(Pdf("PDF page"), "ISO-8859-1")));
		WaitFor(() -> TestPrinter.printed.size() == count + 3, 20);
		assertTrue(new String(TestPrinter.printed.get(count + 2)).startsWith("%!PS"));

		Drop("C11", "pdfl", Latin1("\u0080PRINTPDFL\u0080" + new String(Pdf("PDF page"), "ISO-8859-1")));
		WaitFor(() -> TestPrinter.printed.size() == count + 4, 20);
		assertTrue(new String(TestPrinter.printed.get(count + 3)).contains("java.awt.print.Pageable"));
	}

	@Test
	void DocumentsAndUrlsAreOpened() throws Exception
	{
		OPENED.delete();
		Listener listener = Started("C12", "Unknown");
		Drop("C12", "open", Latin1("\u0080OPENPDF\u0080" + new String(Pdf("Opened"), "ISO-8859-1")));
		WaitFor(() -> Read(OPENED).contains(".pdf"), 20);
		Drop("C12", "pcl", Latin1("\u0080PCLPDF\u0080\u001bEConverted PCL"));
		WaitFor(() -> Read(OPENED).split("\n").length == 2, 20);
		String pdf = Read(OPENED).split("\n")[1].trim();
		assertTrue(new PDFTextStripper().getText(Loader.loadPDF(new File(pdf))).contains("Converted PCL"));

		Drop("C12", "url", Latin1("\u0080URL\u0080example.com/page"));
		if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
			WaitFor(() -> Read(OPENED).contains("http://example.com/page"), 20);
		else
			WaitFor(() -> listener.GetDisplay().contains("The BROWSE action is not supported"), 20);
	}

	@Test
	void ZippedPayloadIsUnzippedFirst() throws Exception
	{
		Listener listener = Started("C13", "Unknown");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("note"));
			out.write(Latin1("Zipped note"));
		}
		Drop("C13", "zip", Latin1("\u0080UNZIPScreenMessage\u0080" + zip.toString("ISO-8859-1")));
		assertEquals("Zipped note", NoteText(AwaitDialog("Zipped note")).getText());
		assertEquals(1, listener.GetNotes().size());
	}

	@Test
	void UnknownHeaderIsIgnoredAndPrintHeaderPrints() throws Exception
	{
		Listener listener = Started("C11b", "TestPrinter");
		int count = TestPrinter.printed.size();
		Drop("C11b", "a", Latin1("\u0080FAX\u0080ignored"));
		Drop("C11b", "b", Latin1("\u0080PRINT\u0080printed"));
		WaitFor(() -> TestPrinter.printed.size() == count + 1, 10);
		assertArrayEquals(Latin1("printed"), TestPrinter.printed.get(count));
		assertTrue(listener.GetNotes().isEmpty());
	}

	@Test
	void NoPrintServiceIsReported() throws Exception
	{
		Listener listener = Started("C11c", "Unknown");
		Drop("C11c", "raw", Latin1("text"));
		WaitFor(() -> listener.GetDisplay().contains("Unable to Print Document - No Print Service"), 10);
	}
}
