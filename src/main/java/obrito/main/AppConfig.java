package obrito.main;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppConfig
{
   public static Hashtable<String, Listener> listeners = new Hashtable<String, Listener>();
   private static Properties properties = new Properties();
   // each host's cycle: the host itself, then its fallback hosts
   private static Hashtable<String, ArrayList<String>> fallbacks = new Hashtable<String, ArrayList<String>>();
   private static final String[] proxyNames = {"ProxyHost", "ProxyPort", "ProxyUser", "ProxyPassword"};

	//=========================================================================
	public static void ReadFallbacks(InputStream stream) throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		NodeList hosts = doc.getElementsByTagName("host");

		for (int i = 0; i < hosts.getLength(); i++)
		{
			Element host = (Element) hosts.item(i);
			ArrayList<String> cycle = new ArrayList<String>();
			cycle.add(host.getAttribute("name").trim());

			NodeList nodes = host.getElementsByTagName("fallback");
			for (int j = 0; j < nodes.getLength(); j++)
				cycle.add(nodes.item(j).getTextContent().trim());

			fallbacks.put(cycle.get(0), cycle);
		}
	}

	//=========================================================================
	// the host after currentHost in baseHost's cycle; baseHost when it has no fallbacks
	public static String GetNextFallback(String baseHost, String currentHost)
	{
		ArrayList<String> cycle = fallbacks.get(baseHost);

		if (cycle == null)
			return baseHost;

		return cycle.get((cycle.indexOf(currentHost) + 1) % cycle.size());
	}

	//=========================================================================
	private static File GetConfigFile()
	{
		return new File(System.getProperty("user.dir"), "settings.xml");
	}

	//=========================================================================
	public static void ReadConfig() throws Exception
	{
		// the notes folder, where each note keeps its text
		new File(System.getProperty("user.home"), "ObriTo").mkdirs();

		File configFile = GetConfigFile();
		if (!configFile.exists())
			return;

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);

		NodeList nodes = doc.getElementsByTagName("property");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element element = (Element) nodes.item(i);
			properties.setProperty(element.getAttribute("name"), element.getTextContent());
		}

		nodes = doc.getElementsByTagName("server");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Listener listener = new Listener((Element) nodes.item(i));
			listeners.put(listener.GetProperty("Name"), listener);
		}
	}

	//=========================================================================
	public static synchronized void writeConfig()
	{
		try (Writer out = Files.newBufferedWriter(GetConfigFile().toPath(), StandardCharsets.UTF_8))
		{
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<settings>");

			for (String name : properties.stringPropertyNames())
				out.write("\r\n<property name=\"" + Escape(name) + "\">" + Escape(properties.getProperty(name)) + "</property>");

			for (Listener listener : new ArrayList<Listener>(listeners.values()))
				out.write(listener.GetXML());

			out.write("\r\n</settings>\r\n");
		}
		catch (Exception exc)
		{
			ObriTo.LogErrData("Unable to write settings.xml", exc);
		}
	}

	//=========================================================================
	static String Escape(String value)
	{
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	//=========================================================================
	public static String getProperty(String name, String defaultValue)
	{
		return properties.getProperty(name, defaultValue);
	}

	//=========================================================================
	public static void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	//=========================================================================
	// proxy host, port, user and password; "" where unset
	public static String[] GetProxyParms()
	{
		String[] parms = new String[proxyNames.length];

		for (int i = 0; i < parms.length; i++)
			parms[i] = properties.getProperty(proxyNames[i], "");

		return parms;
	}

	//=========================================================================
	public static void UpdateProxy(String[] parms)
	{
		for (int i = 0; i < proxyNames.length; i++)
			properties.setProperty(proxyNames[i], parms[i]);
	}
}
