/*
 * Stand-in for the Mac OS X host: starts a main class (the Swing client) as it starts on a Mac.
 * The JDK here is Linux's, and it reads os.name for its own socket options and fonts, so those are
 * set up first; then os.name says "Mac OS X" for the program's code (RCodes.MAC_OS_X), which runs
 * on the com.apple stand-ins.
 */
package machost;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

public class MacOSXHost {
	public static void main(String[] args) throws Exception {
		Class.forName("jdk.net.ExtendedSocketOptions");
		GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		System.setProperty("os.name", "Mac OS X");
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
	}
}
