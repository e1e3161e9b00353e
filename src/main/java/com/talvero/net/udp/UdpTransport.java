/*
 * Wraps one DatagramSocket bound to a local address, with a read timeout and a per-datagram size
 * cap checked on both send and receive. Incoming datagrams land in one reused buffer, so receive
 * is synchronized and each returned Packet gets its own trimmed copy.
 */
package com.talvero.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;

public final class UdpTransport implements AutoCloseable {
    public record Packet(InetSocketAddress remote, byte[] data) { }

    private final DatagramSocket socket;
    private final int maxBytes;
    private final DatagramPacket packet;

    public UdpTransport(InetSocketAddress local, Duration timeout, int maxBytes) throws SocketException {
        long timeoutMs = timeout.toMillis();
        // 65,507 is the largest IPv4 UDP payload; the timeout must fit setSoTimeout's int, and
        // zero would mean waiting forever.
        if (maxBytes < 1 || maxBytes > 65_507 || timeoutMs < 1 || timeoutMs > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid UDP limits");
        this.maxBytes = maxBytes;
        // One spare byte lets receive() detect datagrams larger than the limit.
        packet = new DatagramPacket(new byte[maxBytes + 1], maxBytes + 1);
        socket = new DatagramSocket(local);
        socket.setSoTimeout((int) timeoutMs);
    }

    public InetSocketAddress address() { return (InetSocketAddress) socket.getLocalSocketAddress(); }
    public void connect(InetSocketAddress remote) throws SocketException { socket.connect(remote); }

    public void send(InetSocketAddress remote, byte[] data) throws IOException {
        if (data.length > maxBytes) throw new IllegalArgumentException("UDP datagram exceeds limit");
        socket.send(new DatagramPacket(data, data.length, remote));
    }

    public synchronized Packet receive() throws IOException {
        // The socket shrinks the packet length to each datagram it receives, so without this reset
        // a later, larger datagram would be cut short.
        packet.setLength(maxBytes + 1);
        // Blocks for at most the timeout, then throws SocketTimeoutException.
        socket.receive(packet);
        // An oversized datagram fills the spare byte and the rest is dropped, so any length above
        // maxBytes means it was too large.
        if (packet.getLength() > maxBytes) throw new IOException("UDP datagram exceeds limit");
        return new Packet((InetSocketAddress) packet.getSocketAddress(),
                Arrays.copyOf(packet.getData(), packet.getLength()));
    }

    @Override public void close() { socket.close(); }
}
