package obrito.ui;

import javax.swing.ImageIcon;

public class ObriToIconsFactory
{
	// name is relative to this package, e.g. "icons/add.png"
	public static ImageIcon getImageIcon(String name)
	{
		return new ImageIcon(ObriToIconsFactory.class.getResource(name));
	}
}
