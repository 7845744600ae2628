// Stand-in for JIDE Grids' ColorChooserPanel (commercial, not served): a panel of colour swatches;
// picking one selects it and tells the item listeners.
package com.jidesoft.combobox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ColorChooserPanel extends JPanel implements ItemSelectable
{
   private Color selectedColor;

   public ColorChooserPanel(int palette, boolean allowMoreColors, boolean allowDefaultColor)
   {
      super(new GridLayout(5, 8, 2, 2));
      for (int row = 0; row < 5; row++)
         for (int hue = 0; hue < 8; hue++)
            AddSwatch(hue == 7 ? Color.getHSBColor(0f, 0f, 1f - row / 4f)
               : Color.getHSBColor(hue / 7f, 0.2f + row * 0.2f, 1f - row * 0.1f));
   }

   private void AddSwatch(final Color color)
   {
      JButton swatch = new JButton();
      swatch.setBackground(color);
      swatch.setToolTipText(color.getRed() + "," + color.getGreen() + "," + color.getBlue());
      swatch.setPreferredSize(new Dimension(20, 20));
      swatch.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            setSelectedColor(color);
            for (ItemListener listener : listenerList.getListeners(ItemListener.class))
               listener.itemStateChanged(new ItemEvent(ColorChooserPanel.this, ItemEvent.ITEM_STATE_CHANGED, color, ItemEvent.SELECTED));
         }
      });
      add(swatch);
   }

   public void setSelectedColor(Color color)
   {
      selectedColor = color;
   }

   public Color getSelectedColor()
   {
      return selectedColor;
   }

   public void addItemListener(ItemListener listener)
   {
      listenerList.add(ItemListener.class, listener);
   }

   public void removeItemListener(ItemListener listener)
   {
      listenerList.remove(ItemListener.class, listener);
   }

   public Object[] getSelectedObjects()
   {
      return selectedColor == null ? null : new Object[] {selectedColor};
   }
}
