// Stand-in for the bar library's manifest attribute: one "name: value" line.
package com.blackberry.tools.bar.internal.manifest;

public class Attribute {
   final String name;
   final String value;

   public Attribute(String name, String value) {
      this.name = name;
      this.value = value;
   }
}
