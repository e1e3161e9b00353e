package com.talvero.net.com;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Serial port endpoint with separately locked reads and writes. */
public final class SerialTransport implements AutoCloseable {
  private final SerialPort port;
  /**
   * Reads and writes take different locks, so one reader and one writer can use the port at once.
   * Callers in the same direction are serialised.
   */
  private final Object readLock = new Object();
  private final Object writeLock = new Object();

  /** Lists available serial port names. */
  public static List<String> ports() {
    return Arrays.stream(SerialPort.getCommPorts()).map(SerialPort::getSystemPortName).toList();
  }

  /** Opens a serial port with the given line parameters and read/write timeouts. */
  public SerialTransport(String name, int baud, int dataBits, int stopBits, int parity, Duration timeout)
      throws IOException {
    if (timeout.toMillis() < 1 || baud < 1) {
      throw new IllegalArgumentException("Invalid serial settings");
    }
    port = SerialPort.getCommPort(name);
    int timeoutMillis = Math.toIntExact(timeout.toMillis());
    // Short-circuit order means the port is opened only after both parameters and timeouts are
    // accepted. Any false result leaves it unopened.
    boolean opened = port.setComPortParameters(baud, dataBits, stopBits, parity)
        && port.setComPortTimeouts(
            SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING,
            timeoutMillis,
            timeoutMillis)
        && port.openPort();
    if (!opened) throw new IOException("Cannot open serial port " + name);
  }

  /** Reads a semi-blocking chunk. The explicit buffer bounds retained memory. */
  public int read(byte[] buffer) throws IOException {
    synchronized (readLock) {
      // A semi-blocking read may return fewer bytes than the buffer holds, including zero. Only a
      // negative count is treated as failure.
      int count = port.readBytes(buffer, buffer.length);
      if (count < 0) throw new IOException("Serial read failed");
      return count;
    }
  }

  /** Blocking write into the operating-system transmit queue. */
  public void send(byte[] bytes) throws IOException {
    synchronized (writeLock) {
      // A short count is reported as failure, although part of the data may already have been
      // written.
      if (port.writeBytes(bytes, bytes.length) != bytes.length) {
        throw new IOException("Incomplete serial write");
      }
    }
  }

  @Override
  public void close() {
    port.closePort();
  }
}
