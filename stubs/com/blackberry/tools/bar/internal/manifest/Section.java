// Stand-in for the bar library's manifest section: attributes in order.
package com.blackberry.tools.bar.internal.manifest;

import com.blackberry.tools.bar.ISection;

import java.util.ArrayList;
import java.util.List;

public class Section implements ISection {
   final List<Attribute> attributes = new ArrayList<>();

   public void addAttribute(Attribute attribute) {
      this.attributes.add(attribute);
   }

   public String getAttributeValue(String name) {
      for(Attribute a : this.attributes) {
         if(a.name.equals(name)) {
            return a.value;
         }
      }
      return null;
   }
}
