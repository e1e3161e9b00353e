/*
 * Tests TcpTransport, whose constructor takes four positive ints. The tests show the second as the
 * number of connections a server accepts at once, the third as the frame limit in bytes (at most
 * 16 MiB) and the fourth as an idle limit after which a quiet connection is closed. Servers and
 * clients bind to loopback port 0 and reach each other through bound(). Frames keep their
 * boundaries and order both ways, sends on oversized, non-connection and closed channels are
 * refused, and close() shuts every channel and rejects later calls.
 */
package com.talvero.net.tcp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.Channel;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import org.junit.jupiter.api.Test;

class TcpTransportTest {
  /**
   * Port 0 lets the OS choose, so bound() is needed to learn the real address.
   */
  private static final InetSocketAddress ANY = new InetSocketAddress("127.0.0.1", 0);
  private static final Duration TIMEOUT = Duration.ofSeconds(5);

  private static InetSocketAddress bound(Channel channel) {
    return (InetSocketAddress) channel.localAddress();
  }

  @Test
  void exchangesFramesInOrder() throws Exception {
    var seen = new LinkedBlockingQueue<byte[]>();
    var replies = new LinkedBlockingQueue<byte[]>();
    try (var server = new TcpTransport(1, 4, 1000, 30);
        var client = new TcpTransport(1, 4, 1000, 30)) {
      // Echo server: each frame is recorded and then sent back on the channel it came in on.
      Channel listening = server.listen(ANY, (channel, bytes) -> {
        seen.add(bytes);
        server.send(channel, bytes);
      });
      Channel channel = client.connect(bound(listening), TIMEOUT, (ignored, bytes) -> replies.add(bytes));
      // The middle frame is exactly the 1000-byte limit, and its last byte is set so a lost tail
      // would not compare equal.
      byte[][] frames = {"one".getBytes(), new byte[1000], "three".getBytes()};
      frames[1][999] = 9;
      // Each send is awaited before the next; the frames then come back as three separate arrays,
      // so message boundaries are kept rather than merged into one byte stream.
      for (byte[] frame : frames) client.send(channel, frame).toCompletableFuture().get(5, SECONDS);
      for (byte[] frame : frames) {
        assertArrayEquals(frame, seen.poll(5, SECONDS));
        assertArrayEquals(frame, replies.poll(5, SECONDS));
      }
    }
  }

  @Test
  void sendRejectsOversizedForeignAndClosedChannels() throws Exception {
    try (var transport = new TcpTransport(1, 4, 10, 30)) {
      Channel listening = transport.listen(ANY, (channel, bytes) -> { });
      Channel channel = transport.connect(bound(listening), TIMEOUT, (ignored, bytes) -> { });
      // 11 bytes is one over the limit of 10.
      assertThrows(IllegalArgumentException.class, () -> transport.send(channel, new byte[11]));
      // The listening channel is not a connection, so sending on it is refused.
      assertThrows(IllegalArgumentException.class, () -> transport.send(listening, new byte[1]));
      channel.close().sync();
      // On a closed channel of a transport that is still open, send fails with
      // RejectedExecutionException, unlike the IllegalStateException it throws after the transport
      // itself is closed.
      assertThrows(RejectedExecutionException.class, () -> transport.send(channel, new byte[1]));
    }
  }

  @Test
  void boundsConnectionsFramesAndIdleTime() throws Exception {
    var replies = new LinkedBlockingQueue<byte[]>();
    var accepted = new LinkedBlockingQueue<Channel>();
    // The server allows one connection, a frame limit of 10 and an idle limit of 2; the client's
    // frame limit of 100 lets it send a frame that the server refuses.
    try (var server = new TcpTransport(1, 1, 10, 2);
        var client = new TcpTransport(1, 4, 100, 30)) {
      Channel listening = server.listen(ANY, (channel, bytes) -> {
        accepted.add(channel);
        server.send(channel, bytes);
      });
      Channel first = client.connect(bound(listening), TIMEOUT, (ignored, bytes) -> replies.add(bytes));
      client.send(first, new byte[] {1});
      assertArrayEquals(new byte[] {1}, replies.poll(5, SECONDS));
      // The only permit is taken, so the server closes a second connection at once.
      Channel second = client.connect(bound(listening), TIMEOUT, (ignored, bytes) -> { });
      assertTrue(second.closeFuture().await(1, SECONDS));
      assertTrue(first.isActive());
      // Listeners run in order, so this one runs after the permit is released.
      var released = new CompletableFuture<Void>();
      // The second connection never sent a frame, so the handler never ran for it, and the only
      // accepted channel is the server side of the first connection.
      accepted.take().closeFuture().addListener(ignored -> released.complete(null));
      // Nothing is sent on first after the echo, so the server's idle limit closes it.
      assertTrue(first.closeFuture().await(5, SECONDS), "idle channel closed");
      // Waits for the permit to be released, so the third connect is accepted rather than closed.
      released.get(5, SECONDS);
      Channel third = client.connect(bound(listening), TIMEOUT, (ignored, bytes) -> replies.add(bytes));
      client.send(third, new byte[] {3});
      assertArrayEquals(new byte[] {3}, replies.poll(5, SECONDS));
      // 11 bytes passes the client's limit of 100 but exceeds the server's limit of 10.
      client.send(third, new byte[11]);
      assertTrue(third.closeFuture().await(1, SECONDS), "oversized inbound frame ends the connection");
    }
  }

  @Test
  void closeEndsChannelsAndLaterCalls() throws Exception {
    var transport = new TcpTransport(1, 4, 10, 30);
    var accepted = new CompletableFuture<Channel>();
    Channel listening = transport.listen(ANY, (channel, bytes) -> accepted.complete(channel));
    Channel channel = transport.connect(bound(listening), TIMEOUT, (ignored, bytes) -> { });
    // The frame makes the server's handler run, which hands over the accepted channel.
    transport.send(channel, new byte[1]);
    Channel served = accepted.get(5, SECONDS);
    transport.close();
    // close() shuts the listening channel, the accepted channel and the client channel alike.
    assertFalse(listening.isOpen() || served.isOpen() || channel.isOpen());
    assertThrows(IllegalStateException.class, () -> transport.listen(ANY, (c, bytes) -> { }));
    assertThrows(IllegalStateException.class, () -> transport.connect(ANY, TIMEOUT, (c, bytes) -> { }));
    assertThrows(IllegalStateException.class, () -> transport.send(channel, new byte[1]));
  }

  @Test
  void rejectsInvalidLimitsAndRefusedConnects() throws Exception {
    assertThrows(IllegalArgumentException.class, () -> new TcpTransport(0, 1, 1, 1));
    // 16 × 1024 × 1024 + 1 = 16,777,217, one byte over the largest frame limit accepted.
    assertThrows(IllegalArgumentException.class, () -> new TcpTransport(1, 1, 16 * 1024 * 1024 + 1, 1));
    assertThrows(IllegalArgumentException.class, () -> new TcpTransport(1, 1, 1, 0));
    // A bound socket that does not listen refuses connections, and its port is not reused meanwhile.
    try (var transport = new TcpTransport(1, 1, 10, 30); var unlistened = new Socket()) {
      unlistened.bind(ANY);
      var address = (InetSocketAddress) unlistened.getLocalSocketAddress();
      // A zero connect timeout is rejected before any attempt is made.
      assertThrows(IllegalArgumentException.class,
          () -> transport.connect(address, Duration.ZERO, (channel, bytes) -> { }));
      // The refusal surfaces directly as ConnectException, not wrapped.
      assertThrows(ConnectException.class, () -> transport.connect(address, TIMEOUT, (c, bytes) -> { }));
    }
  }
}
