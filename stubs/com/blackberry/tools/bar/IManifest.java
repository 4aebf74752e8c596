// Stand-in for the bar library's manifest interface.
package com.blackberry.tools.bar;

public interface IManifest {
   /**
    * Returns the value of the first attribute of that name in any section, else null.
    */
   String getAttributeValue(String name);
}
