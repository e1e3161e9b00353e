/*
 * Tests SerialTransport over a socat pseudo-terminal pair that is started fresh before each test
 * and stopped after it, so both link names exist only while a test runs. The tests check that both
 * names are listed, that bytes cross intact in each direction, that a read with nothing pending
 * returns 0 and a read after close throws, and that bad settings, unknown ports and a second open
 * of the same port are rejected. assertCrosses sends two writes and gathers reads until all 12
 * bytes of "hello serial" have arrived.
 */
package com.talvero.net.com;

import static com.fazecast.jSerialComm.SerialPort.EVEN_PARITY;
import static com.fazecast.jSerialComm.SerialPort.NO_PARITY;
import static com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs on a pseudo-terminal pair from socat, linked as /dev/ttyUSB90 and /dev/ttyUSB91. */
class SerialTransportTest {
  /**
   * Used as the read timeout; the timing check accepts any wait of at least 9/10 of it, which is
   * 180 ms for 200 ms.
   */
  private static final Duration TIMEOUT = Duration.ofMillis(200);
  private Process socat;

  @BeforeEach
  void startPair() throws Exception {
    // Raw mode with echo off passes bytes through unchanged and sends nothing back, and the output
    // is discarded so an unread pipe cannot fill and stall socat.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/ttyUSB90", "pty,raw,echo=0,link=/dev/ttyUSB91")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Polls every 100 ms and fails after 50 attempts (about 5 s), or at once if socat has already
    // exited.
    for (int attempt = 0; !Files.exists(Path.of("/dev/ttyUSB91")); attempt++) {
      assertTrue(attempt < 50 && socat.isAlive(), "socat did not start");
      Thread.sleep(100);
    }
  }

  @AfterEach
  void stopPair() throws Exception {
    // Waiting for the exit keeps the next test's socat from starting while this one still holds
    // the link names.
    socat.destroy();
    socat.waitFor();
  }

  /** Reads in chunks smaller than what was sent, since a read may return part of it. */
  private static void assertCrosses(SerialTransport from, SerialTransport to) throws IOException {
    from.send("hello ".getBytes());
    from.send("serial".getBytes());
    var got = new ByteArrayOutputStream();
    byte[] buffer = new byte[8];
    // An 8-byte buffer needs at least two reads for 12 bytes, and a timed-out read adds 0 bytes,
    // so the 50-read cap bounds a failing run to about 50 × 200 ms.
    for (int reads = 0; got.size() < 12 && reads < 50; reads++) {
      got.write(buffer, 0, to.read(buffer));
    }
    assertEquals("hello serial", got.toString());
  }

  @Test
  void listsThePair() {
    // Names are expected without the /dev/ prefix.
    assertTrue(SerialTransport.ports().containsAll(List.of("ttyUSB90", "ttyUSB91")));
  }

  @Test
  void exchangesBytesBothWays() throws Exception {
    // The two ends differ in speed and parity, yet the bytes are still expected intact, so this
    // checks only that both settings are accepted.
    try (var slow = new SerialTransport("ttyUSB90", 9600, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT);
        var fast = new SerialTransport("ttyUSB91", 115200, 8, ONE_STOP_BIT, EVEN_PARITY, TIMEOUT)) {
      assertCrosses(slow, fast);
      assertCrosses(fast, slow);
    }
  }

  @Test
  void readTimesOutWithNothingAndFailsAfterClose() throws Exception {
    var port = new SerialTransport("ttyUSB90", 9600, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT);
    long start = System.nanoTime();
    // With nothing pending, read waits out the timeout and returns 0 instead of throwing.
    assertEquals(0, port.read(new byte[4]));
    assertTrue(System.nanoTime() - start >= TIMEOUT.toNanos() * 9 / 10);
    port.close();
    // Once closed, the same read throws IOException instead of timing out.
    assertThrows(IOException.class, () -> port.read(new byte[4]));
  }

  @Test
  void rejectsBadSettingsAndUnopenablePorts() throws Exception {
    assertThrows(IllegalArgumentException.class,
        () -> new SerialTransport("ttyUSB90", 0, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT));
    // 999,999 ns is one nanosecond short of 1 ms and is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> new SerialTransport("ttyUSB90", 9600, 8, ONE_STOP_BIT, NO_PARITY, Duration.ofNanos(999_999)));
    // ttyUSB99 is not part of the pair, so opening it fails with jSerialComm's own exception.
    assertThrows(SerialPortInvalidPortException.class,
        () -> new SerialTransport("ttyUSB99", 9600, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT));
    // jSerialComm opens a port exclusively, so a second open is refused.
    try (var open = new SerialTransport("ttyUSB90", 9600, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT)) {
      assertThrows(IOException.class,
          () -> new SerialTransport("ttyUSB90", 9600, 8, ONE_STOP_BIT, NO_PARITY, TIMEOUT));
    }
  }
}
