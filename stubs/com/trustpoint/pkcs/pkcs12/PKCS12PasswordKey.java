// Stand-in for the PKCS #12 library's password key: holds the password that opens the store.
package com.trustpoint.pkcs.pkcs12;

public class PKCS12PasswordKey {
   final char[] password;

   public PKCS12PasswordKey(char[] password) {
      this.password = password;
   }
}
