/*
 * Does the host program's part and no more: builds SendService, starts it, sends or checks as the
 * arguments say, prints what came back and stops it.
 *
 * java -cp "target/classes:target/lib/*:." example/SendExample.java A|S SERVICE SENDER MESSAGE-FILE
 * java -cp "target/classes:target/lib/*:." example/SendExample.java check
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import sole.client.SendService;

public class SendExample {

	public static void main(String[] args) throws Exception {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put(SendService.PARAM_CLIENT_ID, "example-host");
		parameters.put(SendService.PARAM_CLIENT_VERSION, "1.0");
		SendService service = new SendService(parameters);
		System.out.println("getVersionePorta: " + service.getVersionePorta());
		System.out.println("getDemaConfig: " + service.getDemaConfig());

		boolean started = service.startSole();
		System.out.println("startSole: " + started);
		if (!started) {
			return;
		}
		if ("check".equals(args[0])) {
			System.out.println("checkTransport: " + service.checkTransport());
		} else {
			String message = Files.readString(Path.of(args[3]));
			if ("A".equals(args[0])) {
				System.out.println("sendMessageA: " + service.sendMessageA(args[1], args[2], message));
			} else {
				System.out.println("sendMessageS: " + service.sendMessageS(args[1], args[2], message));
			}
		}
		service.stopSole();
		// a smartcard dialog leaves Swing's event thread running, which keeps the JVM alive
		System.exit(0);
	}
}
