/*
 * Represents one note and moves it between memory, a per-note text file in an ObriTo folder under
 * the user's home directory, and an XML element. A note is built in one of three ways: from a
 * saved XML element, which reads the body back from its file; as a new note, which registers
 * itself with a Listener; or from an imported property list. Each path sets content before
 * deriving the subject, and reserves a save name that is unused on disk and not yet handed out in
 * this run. GetXML is the write path: it returns the element text and, as a side effect, writes
 * the body to the note's file.
 */
package obrito.main;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import shared.utils.ConvertUtils;
import shared.utils.FileUtils;

public class Note {
	//=========================================================================
	public enum Status {UnRead, Saved}
	//=========================================================================
	private static DateFormat formatter = new SimpleDateFormat("dd-MMM-yy HH:mm:ss");
	/**
	 * Produces a 14-digit name (day, month, four-digit year, hour, minute, second) that serves as
	 * the base of each note's file name.
	 */
	private static DateFormat formatterName = new SimpleDateFormat("ddMMyyyyHHmmss");
	/**
	 * Ends in a separator, so a save name is appended directly to form the note's file path.
	 */
	private static String filePath = System.getProperty("user.home") + System.getProperty("file.separator") + "ObriTo" + System.getProperty("file.separator");
	// names handed out in this run, whose files may not be written yet
	private static Set<String> givenNames = ConcurrentHashMap.newKeySet();
	//=========================================================================
	private Date noteDate;
	private String subject, content;
	private String noteSaveName;
	/**
	 * Set only by the new-note constructor and read back through HideOptions; the other
	 * constructors leave it false.
	 */
	private boolean stopClose = false;
	//=========================================================================
	private Color color;
	private Status status;
	//=========================================================================

	//=========================================================================
	//				Load from XML Element
	//=========================================================================
	public Note(Element settingElement) throws Exception {
		//=========================================================================
		// Grab Main Note
		//=========================================================================
		NodeList nodes = settingElement.getElementsByTagName("id");
		Element element = (Element) nodes.item(0);
		nodes = settingElement.getElementsByTagName("noteId");
		
		// Exactly one noteId tag marks the file-backed format; otherwise subject and content come
		// inline from the element and a fresh save name is reserved, so the next GetXML call
		// writes the content to a file and emits a noteId instead.
		if (nodes.getLength() == 1) {
			element = (Element) nodes.item(0);
			noteSaveName = ((Text) element.getFirstChild()).getData().trim();
			
			File noteFile = new File(filePath + noteSaveName);
			// Read with ISO-8859-1, the same charset GetXML writes with, so each stored byte maps
			// back to the same character.
			content = FileUtils.ReadFileData(noteFile, 20, "ISO-8859-1");
			GetSubject();
		} else {
			nodes = settingElement.getElementsByTagName("subject");
			element = (Element) nodes.item(0);
			subject = ((Text) element.getFirstChild()).getData().trim();
			
			nodes = settingElement.getElementsByTagName("content");
			element = (Element) nodes.item(0);
			content = ((Text) element.getFirstChild()).getData().trim();
			
			GetNoteSaveName();
		}
		
		nodes = settingElement.getElementsByTagName("color");
		element = (Element) nodes.item(0);
		// A missing or empty color, datetime or status tag yields null here, and the constructor
		// then fails with a NullPointerException.
		String value = ((Text) element.getFirstChild()).getData().trim();
		//=========================================================================
		// Get Color
		//=========================================================================
		color = ConvertUtils.GetColor(value);
		//=========================================================================
		// Get Date
		//=========================================================================
		nodes = settingElement.getElementsByTagName("datetime");
		element = (Element) nodes.item(0);
		value = ((Text) element.getFirstChild()).getData().trim();
		// An unparsable datetime falls back to the current time instead of failing the load.
		noteDate = GetDate(value);
		//=========================================================================
		// Get Status
		//=========================================================================
		nodes = settingElement.getElementsByTagName("status");
		element = (Element) nodes.item(0);
		value = ((Text) element.getFirstChild()).getData().trim();
		
		// Only the exact text 1 means Saved; any other value, including 0, reads as UnRead,
		// matching the 1 or 0 that GetXML writes.
		if (value.equals("1")) {
			status = Status.Saved;
		} else status = Status.UnRead;
	}
	//=========================================================================
	//			===== Create New Note
	//=========================================================================
	public Note(Listener parent, String noteEntry, boolean hideOptions, String colorCode) {
		//=========================================================================
		stopClose = hideOptions;
		//=========================================================================
		//Store Status
		//=========================================================================
		status = Status.UnRead;
		//=========================================================================
		if (colorCode == null) {
			// With no colour code, the default comes from the parent's noteColor property;
			// otherwise SetColor is used, and an unrecognised code leaves color null because
			// nothing set it earlier.
			color = ConvertUtils.GetColor(parent.GetProperty("noteColor"));
		} else SetColor(colorCode);
		//=========================================================================
		content = noteEntry;
		//=========================================================================
		noteDate = new Date();
		
		// Order matters: content is assigned first because GetSubject splits it (a null noteEntry
		// makes it throw), and the save name and subject are in place before AddNote hands the
		// finished note to the parent.
		GetNoteSaveName();
		GetSubject();
		
		parent.AddNote(this);
	}
	//=========================================================================
	//				=== Import from property list
	//=========================================================================
	public Note(String[] props, String color, String noteContent) throws Exception
	{
		//=========================================================================
		this.color = ConvertUtils.GetColor(color.replaceAll("~", ","));
		//=========================================================================
		content = noteContent;
		// The colour arrives with tildes where ConvertUtils.GetColor expects commas, so it is
		// converted first. The date is rebuilt as props[2], a space, then props[1], and must fit
		// the dd-MMM-yy HH:mm:ss pattern or the current time is used. props[3] gives Saved only
		// when it parses as true, ignoring case.
		GetSubject();
		//=========================================================================
		boolean ack = Boolean.parseBoolean(props[3]);
		//=========================================================================
		if (ack) {
			status = Status.Saved;
		} else status = Status.UnRead;
		//=========================================================================
		noteDate = GetDate(props[2] + " " + props[1]);
		//=========================================================================
		GetNoteSaveName();
	}
	//=========================================================================
	public void GetNoteSaveName() {
		// Worked case: if the 14-digit base already exists on disk or was handed out earlier in
		// this run, the loop tries base_1, then base_2, and so on, stopping at the first name that
		// passes both checks. The file itself is only created later, by GetXML.
		Date date = new Date();
		String fileName = formatterName.format(date);
		String nextName = fileName;
		
		File noteFile;
		int count = 0;
		
		// Append a counter until the file name is unused and not handed out
		while (true) {
			noteFile = new File(filePath + nextName);
			// add runs only when no file exists, so a name taken on disk is never put in the set;
			// add is atomic on the concurrent set, so two notes named in the same second on
			// different threads still get distinct names.
			if (!noteFile.exists() && givenNames.add(nextName)) {
				break;
			}
			count++;
			nextName = fileName + "_" + String.valueOf(count);
		}
		
		noteSaveName = nextName;
	}
	//=========================================================================
	public String GetXML() {
		//=========================================================================
		String returnString = "<note>";
		//=========================================================================
		returnString += "\r\n<color>" + ConvertUtils.GetColorAsStr(color) + "</color>";
		//=========================================================================
		returnString += "\r\n<noteId>" + noteSaveName + "</noteId>";
		//=========================================================================
		returnString += "\r\n<datetime>" + GetDateStr() + "</datetime>";
		//=========================================================================
		returnString += "\r\n<status>";
		if (status == Status.Saved) {
			returnString += "1";
		} else returnString += "0";
		returnString += "</status>";
		//=========================================================================
		returnString += "\r\n</note>";
		
		// The body is rewritten on every call, replacing the previous file; a failure is only
		// logged, so the returned element can name a file that was not written.
		try (FileOutputStream fos = new FileOutputStream(filePath + noteSaveName);
			//=========================================================================
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos, "ISO-8859-1"))) {
			//=========================================================================
			out.write(content);
			//=========================================================================
		} catch (Exception exc) {
			ObriTo.LogErrData("Unable to save the note " + noteSaveName, exc);
		}
		
		return returnString;
	}
	//=========================================================================
	public void SetColor(String value) {
		// A null result, meaning the code was not recognised, leaves the current colour as it was.
		Color returnColor = ConvertUtils.GetGenExcelColor(value);
		
		if (returnColor != null) {
			color = returnColor;
		}
	}
	//=========================================================================
	public String GetTitle() {
		//=========================================================================
		return subject;
	}
	//=========================================================================
	public Object[] GetData() {
		//=========================================================================
		return new Object[] {GetDateTime(), GetTitle()};
	}
	//=========================================================================
	public String GetNoteText() {
		//=========================================================================
		return content;
	}
	//=========================================================================
	public Date GetDateTime() {
		//=========================================================================
		return noteDate;
	}
	//=========================================================================
	public Color GetColor() {
		//=========================================================================
		return color;
	}
	//=========================================================================
	public boolean HideOptions() {
		//=========================================================================
		return stopClose;
	}
	//=========================================================================
	private Date GetDate(String dateStr) throws Exception {
		//=========================================================================
		try {
			// Any parse failure yields the current time, so this method returns a date rather than
			// passing the exception on.
			return formatter.parse(dateStr);
		} catch (Exception exc) {
			return new Date();
		}
	}
	//=========================================================================
	private String GetDateStr() {
		//=========================================================================
		return formatter.format(noteDate);
	}
	//=========================================================================
	public Status GetStatus() {
		//=========================================================================
		return status;
	}
	//=========================================================================
	public void Save() {
		//=========================================================================
		ObriTo.LogData("Saving Note Main");
		//=========================================================================
		status = Status.Saved;
		
		// The status is changed before the configuration is written; GetXML emits 1 for Saved.
		AppConfig.writeConfig();
	}
	//=========================================================================
	public void Delete() {
		//Delete the note file if it exists
		if (!noteSaveName.equals("")) {
			// A missing file is skipped and the result of delete is ignored; the name stays in
			// givenNames for the rest of the run.
			File noteFile = new File(filePath + noteSaveName);
			if (noteFile.exists()) {
				noteFile.delete();
			}
		}
	}
	
	// Subject is the first non-empty paragraph, cut to 25 characters
	private void GetSubject() {
		// Splits on the single character with code 252, which separates paragraphs. Example: a
		// first paragraph of only spaces trims to empty, so the loop moves on; a 40-character
		// paragraph is cut to its first 25 characters and then trimmed, so the subject can end up
		// shorter than 25. If every paragraph is empty, the subject stays empty.
		String[] paragraphs = content.split(String.valueOf((char)252));
		for (int i = 0; i < paragraphs.length; i++) {
			
			if (paragraphs[i].length() > 25) {
				subject = paragraphs[i].substring(0, 25).trim();
			} else subject = paragraphs[i].trim();
			
			if (!subject.equals("")) {
				break;
			}
		}
	}
	//=========================================================================
	//=========================================================================
}
