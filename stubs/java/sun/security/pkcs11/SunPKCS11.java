/*
 * Compile-time stand-in only. SmartcardTransport calls the Java 8 constructor SunPKCS11(InputStream),
 * which JDK 17, the build's JDK, no longer has. At run time the JDK's own class is used: on a Java 8
 * runtime the extension class loader finds it ahead of the class path and the constructor works; on
 * Java 9 and later its module's class is used, the call fails and SmartcardTransport falls back to
 * HttpTransport, as it does whenever the card can't be used.
 */
package sun.security.pkcs11;

import java.io.InputStream;
import java.security.Provider;

public final class SunPKCS11 extends Provider {

	private static final long serialVersionUID = 1L;

	public SunPKCS11(InputStream configStream) {
		super("SunPKCS11", 0, "compile-time stand-in");
		throw new UnsupportedOperationException("SunPKCS11(InputStream) is not available on this JDK");
	}
}
