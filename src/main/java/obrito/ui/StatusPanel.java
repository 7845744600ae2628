/*
 * Shows one listener's display text in a scrollable text area above a left-aligned row of three
 * buttons: a start/stop listener toggle, a clear button, and a printer split button whose
 * drop-down lists the print services found. Every button and printer menu item reports to
 * actionPerformed. It rebuilds the printer list itself for the refresh command and passes every
 * other command string to ObriTo.space.PerformServerOperation. initializeComponents copies a
 * listener's connection state, printer property and display text into the panel. The Create
 * methods must run before UpdateListenerButton or BuildPrinters, because those methods use the
 * fields the Create methods set.
 */
package obrito.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.plaf.basic.ThemePainter;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import shared.utils.ImageUtils;

import obrito.main.Listener;
import obrito.main.ObriTo;

public class StatusPanel extends JPanel implements ActionListener
{
	private JideButton listenerButton;
	private JideSplitButton printButton;
	private JTextArea area = null;

	/**
	 * The order of the addButton calls sets the left-to-right order of the buttons, and creating
	 * the buttons fills the listenerButton and printButton fields used later.
	 */
	public StatusPanel()
	{
		area = new JTextArea();
		JScrollPane pane = new JScrollPane(area);

		ButtonPanel buttonPanel = new ButtonPanel(SwingConstants.LEFT);
		buttonPanel.addButton(CreateListenerButton());
		buttonPanel.addButton(CreateClearButton());
		buttonPanel.addButton(CreatePrinterButton());

		setLayout(new BorderLayout());
		add(pane,BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

	}

	private JideButton CreateListenerButton()
	{
		this.listenerButton = new JideButton();
		this.listenerButton.addActionListener(this);
		// Starts in the stopped, not-connecting state, so the button reads Start and is enabled
		// until initializeComponents supplies the real state.
		UpdateListenerButton(false,false);

	    return this.listenerButton;
	}

	private JideSplitButton CreatePrinterButton()
	{
		this.printButton = new JideSplitButton();
		this.printButton.setForegroundOfState(ThemePainter.STATE_DEFAULT, Color.BLACK);
	    this.printButton.setIcon(ObriToIconsFactory.getImageIcon("icons/printer.png"));
	   
	    BuildPrinters();
	    
	    return this.printButton;
	}

	private JideButton CreateClearButton()
	{
		JideButton clearButton = new JideButton();
		clearButton.addActionListener(this);
		clearButton.setActionCommand("Clear");

		clearButton.setText("Clear");
		clearButton.setIcon(ObriToIconsFactory.getImageIcon("icons/clear.png"));
		clearButton.setToolTipText("click here to Clear the Active Display");

		return clearButton;
	}

	/**
	 * The action command set here is what actionPerformed forwards, so the workspace receives
	 * "Start" or "Stop". isConnecting disables the button whichever label isStarted chose.
	 */
	public void UpdateListenerButton(boolean isStarted,boolean isConnecting)
	{
		if(isStarted)
		{
			listenerButton.setActionCommand("Stop");

			listenerButton.setText("Stop Listener");
			listenerButton.setIcon(ObriToIconsFactory.getImageIcon("icons/stop.png"));
			listenerButton.setToolTipText("click here to Stop Listener");
		}
		else
		{
			listenerButton.setActionCommand("Start");

			listenerButton.setText("Start Listener");
			listenerButton.setIcon(ObriToIconsFactory.getImageIcon("icons/start.png"));
			listenerButton.setToolTipText("click here to Start Listener");
		}

		listenerButton.setEnabled(!isConnecting);
	}

	private void BuildPrinters()
	{
		// Clearing first makes a refresh rebuild the menu instead of appending duplicate printers,
		// and the refresh item is re-added so it stays at the top.
		printButton.removeAll();
		
		//Add Refresh Printers Button
		JMenuItem menuItem = new JMenuItem("Refresh Printer List",ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/refresh.png"),16,16));
        menuItem.setActionCommand("PrinterRefresh");
        menuItem.addActionListener(this);
        printButton.add(menuItem);
		
       //build printer list
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        // A null flavor with an empty attribute set applies no filter, so the lookup returns every
        // print service it knows, or an empty array, leaving only the refresh item.
        DocFlavor flavor = null;
        PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
        
        for (int i = 0; i < printService.length; i++)
        {
        	PrintService service = printService[i];
        	
        	menuItem = new JMenuItem(service.getName(),ImageUtils.createScaledImage(ObriToIconsFactory.getImageIcon("icons/printer.png"),16,16));
            // The "Printer_" prefix lets actionPerformed tell printer choices apart from other
            // commands, for example "Printer_Office_A" for a printer named Office_A.
            menuItem.setActionCommand("Printer_" + service.getName());
            menuItem.addActionListener(this);
            this.printButton.add(menuItem);
        }
        
	}

	public void actionPerformed(ActionEvent e)
	{
		if(e.getActionCommand().equals("PrinterRefresh"))
		{
			BuildPrinters();
			this.printButton.repaint();
		}
		else
		{
			if(e.getActionCommand().startsWith("Printer_"))
			{
				// A limit of 2 splits only at the first underscore, so "Printer_Office_A" gives
				// ["Printer", "Office_A"] and names that contain underscores stay whole.
				String[] data = e.getActionCommand().split("_", 2);
				this.printButton.setText(data[1]);
			}

			// Reached for Start, Stop, Clear and every printer choice. Only the refresh command
			// stays inside this panel.
			ObriTo.space.PerformServerOperation(e.getActionCommand());
		}
	}

	public void initializeComponents(Listener listener)
	{
		UpdateListenerButton(listener.IsConnected(),listener.IsConnecting());
		// The label comes from the listener's stored property, not from the lookup, so it is not
		// checked against the menu entries.
		this.printButton.setText(listener.GetProperty("printer"));
		UpdateDisplayText(listener.GetDisplay());
	}

	public void UpdateDisplayText(String text)
	{
		area.setText(text);
	}

}
