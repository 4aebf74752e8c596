// Stand-in for the vendor's elliptic-curve security provider. It registers under the name
// Certicom and offers no services of its own: the JDK's providers do the EC and RSA work.
package com.certicom.ecc.jcae;

import java.security.Provider;

public class Certicom extends Provider {
   public Certicom() {
      super("Certicom", "1.0", "Stand-in provider with no services");
   }
}
