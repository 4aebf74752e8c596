package net.rim.device.codesigning.debugtoken;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the tool's texts in the resource bundle messages.properties beside this class.
 */
public class Messages {
   /**
    * Loaded once when the class initializes, so a missing messages.properties makes that
    * initialization fail, not a single lookup.
    */
   private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("net.rim.device.codesigning.debugtoken.messages");

   private Messages() {
   }

   /**
    * Returns the text for key, or "!key!" when the bundle lacks it.
    */
   public static String getString(String key) {
      try {
         return RESOURCE_BUNDLE.getString(key);
      } catch (MissingResourceException e) {
         // Tests search the output for "!DebugTokenRequest." to catch keys the bundle lacks.
         return "!" + key + "!";
      }
   }
}
