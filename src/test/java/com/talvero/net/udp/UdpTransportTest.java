/*
 * Tests UdpTransport on loopback with OS-chosen ports; each transport takes a bind address, a
 * receive timeout and a maximum datagram size, and receive() returns a Packet with the data and
 * the sender's address. The tests cover delivery with the sender reported, size limits in both
 * directions, the receive timeout, and connect() limiting which peer is heard.
 */
package com.talvero.net.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.time.Duration;
import org.junit.jupiter.api.Test;

class UdpTransportTest {
    private static final InetSocketAddress ANY = new InetSocketAddress("127.0.0.1", 0);
    private static final Duration TIMEOUT = Duration.ofMillis(300);

    @Test
    void exchangesDatagramsWithTheirSender() throws Exception {
        try (var sender = new UdpTransport(ANY, TIMEOUT, 100); var receiver = new UdpTransport(ANY, TIMEOUT, 100)) {
            // Port 0 is replaced by the port actually bound.
            assertNotEquals(0, receiver.address().getPort());
            sender.send(receiver.address(), "hi".getBytes());
            // 100 bytes equals the limit and is accepted.
            sender.send(receiver.address(), new byte[100]);
            UdpTransport.Packet first = receiver.receive();
            assertArrayEquals("hi".getBytes(), first.data());
            assertEquals(sender.address(), first.remote());
            assertArrayEquals(new byte[100], receiver.receive().data());
        }
    }

    @Test
    void enforcesSizeTimeoutAndConnectedPeer() throws Exception {
        try (var small = new UdpTransport(ANY, TIMEOUT, 10);
                var other = new UdpTransport(ANY, TIMEOUT, 100);
                var peer = new UdpTransport(ANY, TIMEOUT, 100)) {
            assertThrows(IllegalArgumentException.class, () -> small.send(other.address(), new byte[11]));
            other.send(small.address(), new byte[11]);
            other.send(small.address(), new byte[10]);
            // The 11-byte datagram exceeds the limit of 10 and fails with plain IOException, not a
            // subclass such as the timeout below.
            assertThrowsExactly(IOException.class, small::receive);
            // The oversized datagram is consumed by the failing receive, so the next receive gets
            // the 10-byte one.
            assertEquals(10, small.receive().data().length);
            long start = System.nanoTime();
            assertThrows(SocketTimeoutException.class, small::receive);
            assertTrue(System.nanoTime() - start >= TIMEOUT.toNanos() * 9 / 10);
            // Once connected to peer, the byte from other is dropped; since other sent first,
            // getting 2 first shows 1 was filtered out.
            small.connect(peer.address());
            other.send(small.address(), new byte[] {1});
            peer.send(small.address(), new byte[] {2});
            assertArrayEquals(new byte[] {2}, small.receive().data());
        }
    }
}
