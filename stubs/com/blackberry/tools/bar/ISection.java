// Stand-in for the bar library's manifest section interface.
package com.blackberry.tools.bar;

public interface ISection {
   /**
    * Returns the value of the first attribute of that name in this section, else null.
    */
   String getAttributeValue(String name);
}
