// Stand-in for JIDE's commercial licence check (jide-oss does not hold it). It accepts no key and
// unlocks nothing: the stand-ins in com.jidesoft.action and com.jidesoft.combobox have nothing locked.
package com.jidesoft.utils;

public class Lm
{
   public static void verifyLicense(String companyName, String projectName, String licenseKey)
   {
   }
}
