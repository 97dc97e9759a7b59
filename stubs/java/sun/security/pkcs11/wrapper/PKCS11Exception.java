/*
 * Compile-time stand-in only, beside SunPKCS11: at run time the JDK's own class is used.
 */
package sun.security.pkcs11.wrapper;

public class PKCS11Exception extends Exception {

	private static final long serialVersionUID = 1L;
}
