package obrito.main;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

// Test helper: a printer named TestPrinter, found through PrintServiceLookup and the default where the
// machine has none, that keeps what each print job sends it.
public class TestPrinter extends PrintServiceLookup implements InvocationHandler
{
	static final List<byte[]> printed = Collections.synchronizedList(new ArrayList<byte[]>());
	static final PrintService service = (PrintService) Create(PrintService.class);
	static final DocPrintJob job = (DocPrintJob) Create(DocPrintJob.class);

	private static Object Create(Class<?> type)
	{
		return Proxy.newProxyInstance(TestPrinter.class.getClassLoader(), new Class<?>[] {type}, new TestPrinter());
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		switch (method.getName())
		{
			case "getName":
			case "toString":
				return "TestPrinter";
			case "createPrintJob":
				return job;
			case "getPrintService":
				return service;
			case "print":
				// a stream's bytes; for a document the JDK lays out, its flavour
				Doc doc = (Doc) args[0];
				printed.add(doc.getStreamForBytes() != null ? doc.getStreamForBytes().readAllBytes() : doc.getDocFlavor().toString().getBytes());
				return null;
			case "isDocFlavorSupported":
				return true;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return 1;
		}
		return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
	}

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes)
	{
		return new PrintService[] {service};
	}

	public PrintService[] getPrintServices()
	{
		return new PrintService[] {service};
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes)
	{
		return new MultiDocPrintService[0];
	}

	public PrintService getDefaultPrintService()
	{
		return service;
	}
}
