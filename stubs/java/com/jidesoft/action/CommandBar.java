// Stand-in for JIDE Action Framework's CommandBar (commercial, not served): a menu bar that holds the
// menus and tool buttons. Docking is not rebuilt: the docking setters only keep their values.
package com.jidesoft.action;

import javax.swing.JMenuBar;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

public class CommandBar extends JMenuBar
{
   private int initSide, initMode, initIndex, initSubindex;
   private boolean stretch, floatable;

   public CommandBar(String name)
   {
      setName(name);
   }

   public void setInitSide(int side)
   {
      initSide = side;
   }

   public void setInitMode(int mode)
   {
      initMode = mode;
   }

   public void setInitIndex(int index)
   {
      initIndex = index;
   }

   public void setInitSubindex(int subindex)
   {
      initSubindex = subindex;
   }

   public void setStretch(boolean stretch)
   {
      this.stretch = stretch;
   }

   public void setFloatable(boolean floatable)
   {
      this.floatable = floatable;
   }

   public void addSeparator()
   {
      JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
      separator.setMaximumSize(new java.awt.Dimension(8, Short.MAX_VALUE));
      add(separator);
   }
}
