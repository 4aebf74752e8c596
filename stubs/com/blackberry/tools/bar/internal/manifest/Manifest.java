// Stand-in for the bar library's manifest: sections of "name: value" lines, each section closed
// by an empty line.
package com.blackberry.tools.bar.internal.manifest;

import com.blackberry.tools.bar.IManifest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class Manifest implements IManifest {
   private final List<Section> sections = new ArrayList<>();

   public void addSection(Section section) {
      this.sections.add(section);
   }

   public String getAttributeValue(String name) {
      for(Section s : this.sections) {
         String value = s.getAttributeValue(name);
         if(value != null) {
            return value;
         }
      }
      return null;
   }

   public void write(Writer out) throws IOException {
      for(Section s : this.sections) {
         for(Attribute a : s.attributes) {
            out.write(a.name + ": " + a.value + "\n");
         }
         out.write("\n");
      }
   }

   /**
    * Reads what write produces, with CRLF or LF line ends, adding its sections to this manifest.
    */
   public void read(Reader in) throws IOException {
      BufferedReader lines = new BufferedReader(in);
      Section section = null;
      for(String line = lines.readLine(); line != null; line = lines.readLine()) {
         int colon = line.indexOf(": ");
         if(colon < 0) {
            section = null;
         } else {
            if(section == null) {
               section = new Section();
               this.addSection(section);
            }
            section.addAttribute(new Attribute(line.substring(0, colon), line.substring(colon + 2)));
         }
      }
   }
}
