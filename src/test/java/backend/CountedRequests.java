package backend;

import java.util.concurrent.atomic.AtomicInteger;

/** For tests: counts the requests of one packet id that reach the replacement backend. */
public class CountedRequests {

	/** From now on each request of the packet id adds one to {@code count}; returns the handler to restore. */
	public static PacketHandler count(int packetId, AtomicInteger count) {
		PacketHandler handler = PacketEndpoint.handler(packetId);
		PacketEndpoint.register(packetId, (call, in, out) -> {
			count.incrementAndGet();
			handler.handle(call, in, out);
		});
		return handler;
	}
}
