/*
 * Carries length-prefixed binary frames over Netty TCP channels, both accepted by listen and
 * opened by connect, on one shared event loop group. Each such channel goes through one
 * initializer, which takes a connection permit, attaches a pending-byte counter and builds a
 * pipeline of timeouts, a four-byte length codec and a handler that copies each frame into an
 * array for the callback. send reserves bytes on that counter before writing and gives them back
 * when the write finishes. close marks the transport closed, closes all tracked channels and shuts
 * the group down.
 */
package com.talvero.net.tcp;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/** Netty TCP transport with bounded connections, frames and per-channel writes. */
public final class TcpTransport implements AutoCloseable {
  /**
   * Bytes handed to send but not yet written on one channel, each frame's four-byte prefix
   * included.
   */
  private static final AttributeKey<AtomicInteger> PENDING =
      AttributeKey.valueOf("fass.tcp.pending");

  private final EventLoopGroup group;
  private final DefaultChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
  /**
   * One permit per open accepted or outbound channel; server channels take none, as they never
   * pass through the initializer.
   */
  private final Semaphore connections;
  private final int maxFrame;
  private final int idleSeconds;
  private volatile boolean closed;

  /** All queue, frame and connection limits are fixed at construction time. */
  public TcpTransport(int threads, int maxConnections, int maxFrame, int idleSeconds) {
    if (threads < 1 || maxConnections < 1 || maxFrame < 1
        || maxFrame > 16 * 1024 * 1024 || idleSeconds < 1) {
      throw new IllegalArgumentException("Invalid TCP limits");
    }
    group = new MultiThreadIoEventLoopGroup(threads, NioIoHandler.newFactory());
    connections = new Semaphore(maxConnections);
    this.maxFrame = maxFrame;
    this.idleSeconds = idleSeconds;
  }

  /** Starts a length-prefixed server channel and registers it for shutdown. */
  public Channel listen(InetSocketAddress address, BiConsumer<Channel, byte[]> receive)
      throws InterruptedException {
    ensureOpen();
    Channel channel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
        .childOption(ChannelOption.TCP_NODELAY, true)
        .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT)
        .childHandler(initializer(receive)).bind(address).sync().channel();
    channels.add(channel);
    return channel;
  }

  /** Opens a client channel with the same frame and write-pressure policy. */
  public Channel connect(InetSocketAddress address, Duration timeout,
      BiConsumer<Channel, byte[]> receive) throws InterruptedException {
    ensureOpen();
    long millis = timeout.toMillis();
    // The connect timeout option is an int, so values above Integer.MAX_VALUE are refused before
    // the cast.
    if (millis < 1 || millis > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("Invalid TCP connect timeout");
    }
    return new Bootstrap().group(group).channel(NioSocketChannel.class)
        .option(ChannelOption.TCP_NODELAY, true)
        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) millis)
        .option(ChannelOption.WRITE_BUFFER_WATER_MARK, WriteBufferWaterMark.DEFAULT)
        .handler(initializer(receive)).connect(address).sync().channel();
  }

  /** Rejects frames larger than the configured limit before copying them. */
  public CompletionStage<Void> send(Channel channel, byte[] bytes) {
    ensureOpen();
    if (bytes.length > maxFrame) throw new IllegalArgumentException("TCP frame exceeds limit");
    // A channel becomes unwritable once its outbound buffer passes the high water mark, so a slow
    // peer leads to rejection here.
    if (!channel.isActive() || !channel.isWritable()) {
      throw new RejectedExecutionException("TCP peer unavailable or congested");
    }
    // Only the initializer sets this attribute, so its absence means this class did not build the
    // channel.
    AtomicInteger pending = channel.attr(PENDING).get();
    if (pending == null) {
      throw new IllegalArgumentException("Channel does not belong to a TCP transport");
    }
    int reserved = bytes.length + Integer.BYTES;
    // The cap is the larger of one full frame plus prefix and 64 KiB. With maxFrame 1000 the cap
    // is 65536: a 40000-byte send reserves 40004, and a second one would reach 80008, so it is
    // undone and refused. With maxFrame 100000 the cap is 100004, one maximal frame at a time.
    if (pending.addAndGet(reserved) > Math.max(maxFrame + Integer.BYTES, 64 * 1024)) {
      pending.addAndGet(-reserved);
      throw new RejectedExecutionException("TCP pending writes exceed limit");
    }
    CompletableFuture<Void> result = new CompletableFuture<>();
    try {
      // The copy lets the caller reuse its array at once; the listener returns the reservation on
      // every outcome and closes the channel after a failed write.
      channel.writeAndFlush(Unpooled.copiedBuffer(bytes)).addListener(future -> {
        pending.addAndGet(-reserved);
        if (future.isSuccess()) {
          result.complete(null);
        } else {
          channel.close();
          result.completeExceptionally(future.cause());
        }
      });
      return result;
    } catch (RuntimeException error) {
      // A synchronous failure never reaches the listener, so the reservation is returned here.
      pending.addAndGet(-reserved);
      throw error;
    }
  }

  private ChannelInitializer<SocketChannel> initializer(BiConsumer<Channel, byte[]> receive) {
    Objects.requireNonNull(receive);
    return new ChannelInitializer<>() {
      @Override
      protected void initChannel(SocketChannel channel) {
        // A refused channel is closed before the close listener is attached, so only channels that
        // took a permit give one back.
        if (closed || !connections.tryAcquire()) {
          channel.close();
          return;
        }
        channels.add(channel);
        channel.attr(PENDING).set(new AtomicInteger());
        channel.closeFuture().addListener(ignored -> connections.release());
        // The decoder's limit counts the prefix, so bodies up to maxFrame pass, and it strips
        // those four bytes; the prepender adds them on output. The timeout handlers close channels
        // with no read, or with a write unfinished, for idleSeconds.
        channel.pipeline()
            .addLast(new ReadTimeoutHandler(idleSeconds),
                new WriteTimeoutHandler(idleSeconds),
                new LengthFieldBasedFrameDecoder(maxFrame + Integer.BYTES,
                    0, Integer.BYTES, 0, Integer.BYTES),
                new LengthFieldPrepender(Integer.BYTES),
                new SimpleChannelInboundHandler<ByteBuf>() {
                  @Override
                  protected void channelRead0(ChannelHandlerContext context, ByteBuf buffer) {
                    // The handler releases the buffer after this method returns, so the bytes are
                    // copied out first.
                    byte[] bytes = new byte[buffer.readableBytes()];
                    buffer.readBytes(bytes);
                    receive.accept(context.channel(), bytes);
                  }

                  @Override
                  public void exceptionCaught(ChannelHandlerContext context, Throwable error) {
                    context.close();
                  }
                });
      }
    };
  }

  private void ensureOpen() {
    if (closed) throw new IllegalStateException("TCP transport closed");
  }

  @Override
  public void close() {
    // Setting the flag first makes initChannel refuse channels that connect during shutdown.
    closed = true;
    var closing = channels.close();
    var stopped = group.shutdownGracefully(0, 5, TimeUnit.SECONDS);
    // Waiting from one of the group's own event loops would block its shutdown.
    for (EventExecutor executor : group) {
      if (executor.inEventLoop()) return;
    }
    // Both waits are bounded and ignore interrupts.
    closing.awaitUninterruptibly(5_000);
    stopped.awaitUninterruptibly(6_000);
  }
}
