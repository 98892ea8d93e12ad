package com.valdemex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Waits until the stand-in server (stubs/server/StandInServer.java, started by the build before
 * the tests) accepts connections on 127.0.0.1:80 and :443. Cheap once it has: call it from every
 * test that reaches the network, in @Before or @BeforeClass.
 */
public final class ServerReady {

	private static final long WAIT_MILLIS = 30000;

	private static volatile boolean ready;

	private ServerReady() {
	}

	public static void await() {
		if (ready)
			return;
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (!(answers(80) && answers(443))) {
			if (System.currentTimeMillis() > end)
				throw new IllegalStateException("The stand-in server does not answer on 127.0.0.1:80 and :443. "
						+ "The build starts it before the tests (mvn test); by hand, as root: "
						+ "java stubs/server/StandInServer.java target/stubs/server.p12");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
		}
		ready = true;
	}

	private static boolean answers(int port) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", port), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
