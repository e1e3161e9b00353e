/*
 * Tests MqttTransport against a mosquitto broker that is started once for the class inside a
 * temporary directory. Setup makes a self-signed certificate, a password file and a PKCS12 trust
 * store, points the JVM's default trust store properties at that store, picks two free ports and
 * writes a config with an anonymous plain listener and a password-protected TLS listener. It then
 * waits until both ports accept connections. Helpers build clients for either listener and block
 * on completion stages for up to 5 s, and into() turns each delivery into a "topic=payload" string
 * in a queue, so tests can assert what arrived and in what order.
 */
package com.talvero.net.mqtt;

import static com.hivemq.client.mqtt.datatypes.MqttQos.AT_LEAST_ONCE;
import static com.hivemq.client.mqtt.datatypes.MqttQos.EXACTLY_ONCE;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hivemq.client.mqtt.mqtt3.exceptions.Mqtt3ConnAckException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against a real mosquitto broker with a plain anonymous and a TLS password listener. */
class MqttTransportTest {
  /**
   * Passed to every client as its timeout; the absent-broker test requires failure in less than
   * this.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(5);
  @TempDir static Path dir;
  private static Process broker;
  private static int plain;
  private static int secure;

  @BeforeAll
  static void startBroker() throws Exception {
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost",
        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1", "-keyout", "key.pem", "-out", "cert.pem");
    // -c creates the file and -b takes the password from the command line.
    run("mosquitto_passwd", "-b", "-c", "passwd", "user", "secret");
    // keytool from the running JDK imports the certificate as trusted into the store the
    // properties below name.
    run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importcert", "-noprompt",
        "-file", "cert.pem", "-keystore", "trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
    // These are the JVM's default trust store settings, and they take effect only if set before
    // the default SSL context is first created.
    System.setProperty("javax.net.ssl.trustStore", dir.resolve("trust.p12").toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    plain = freePort();
    secure = freePort();
    // per_listener_settings makes allow_anonymous and password_file apply per listener, so the
    // plain listener stays anonymous while the TLS one needs the password; the final "" ends the
    // file with a newline.
    Files.writeString(dir.resolve("mosquitto.conf"), String.join("\n",
        "user " + System.getProperty("user.name"), "per_listener_settings true",
        "listener " + plain + " 127.0.0.1", "allow_anonymous true",
        "listener " + secure + " 127.0.0.1", "allow_anonymous false", "password_file " + dir.resolve("passwd"),
        "certfile " + dir.resolve("cert.pem"), "keyfile " + dir.resolve("key.pem"), ""));
    broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", dir.resolve("mosquitto.conf").toString())
        .redirectErrorStream(true).redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
    // Each port gets up to 50 probe connects 100 ms apart, and the wait fails early if the broker
    // exits.
    for (int port : new int[] {plain, secure}) {
      for (int attempt = 0; ; attempt++) {
        try (var probe = new Socket("127.0.0.1", port)) {
          break;
        } catch (java.io.IOException notYet) {
          assertTrue(attempt < 50 && broker.isAlive(), "mosquitto did not start");
          Thread.sleep(100);
        }
      }
    }
  }

  @AfterAll
  static void stopBroker() throws Exception {
    broker.destroy();
    broker.waitFor();
  }

  /**
   * Runs in the temporary directory, so relative names such as key.pem land there, and fails with
   * the command line as the message unless the exit code is 0.
   */
  private static void run(String... command) throws Exception {
    var process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, process.waitFor(), String.join(" ", command));
  }

  private static int freePort() throws Exception {
    // Port 0 makes the OS pick a free port, which is released again when the socket closes.
    try (var socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static MqttTransport plain(String clientId, int maxBytes) throws Exception {
    return new MqttTransport("127.0.0.1", plain, clientId, false, null, null, TIMEOUT, maxBytes);
  }

  private static MqttTransport secure(String clientId, String username, String password) throws Exception {
    // Connects as "localhost" so the name matches the certificate; the payload limit is 100 bytes.
    return new MqttTransport("localhost", secure, clientId, true, username, password.getBytes(), TIMEOUT, 100);
  }

  private static void done(CompletionStage<Void> stage) throws Exception {
    // A failed stage surfaces as ExecutionException, and one not done within 5 s as
    // TimeoutException.
    stage.toCompletableFuture().get(5, SECONDS);
  }

  private static BiConsumer<String, byte[]> into(BlockingQueue<String> queue) {
    // An empty payload yields "topic=", which the empty-message assertion relies on.
    return (topic, payload) -> queue.add(topic + "=" + new String(payload));
  }

  @Test
  void forwardsMatchingAndRetainedMessages() throws Exception {
    var got = new LinkedBlockingQueue<String>();
    try (var subscriber = plain("sub", 100); var publisher = plain("pub", 100)) {
      // The + wildcard matches one level, so a/1/x matches and a/other does not; since a/1/x is
      // the first item taken, a/other was never delivered.
      done(subscriber.subscribe("a/+/x", EXACTLY_ONCE, into(got)));
      done(publisher.publish("a/other", "no".getBytes(), AT_LEAST_ONCE, false));
      done(publisher.publish("a/1/x", "one".getBytes(), AT_LEAST_ONCE, false));
      done(publisher.publish("a/2/x", "two".getBytes(), EXACTLY_ONCE, false));
      done(publisher.publish("a/3/x", new byte[0], AT_LEAST_ONCE, false));
      // Retained while nobody subscribes to "kept", so only the later subscription can receive it,
      // through the broker's stored copy.
      done(publisher.publish("kept", "last".getBytes(), AT_LEAST_ONCE, true));
      assertEquals("a/1/x=one", got.poll(5, SECONDS));
      assertEquals("a/2/x=two", got.poll(5, SECONDS));
      assertEquals("a/3/x=", got.poll(5, SECONDS));
      done(subscriber.subscribe("kept", AT_LEAST_ONCE, into(got)));
      assertEquals("kept=last", got.poll(5, SECONDS));
    }
  }

  @Test
  void boundsPayloadsBothWays() throws Exception {
    var got = new LinkedBlockingQueue<String>();
    try (var small = plain("small", 4); var publisher = plain("large", 100)) {
      // The outgoing limit is checked at once and throws instead of returning a failed stage.
      assertThrows(IllegalArgumentException.class, () -> small.publish("b", new byte[5], AT_LEAST_ONCE, false));
      done(small.subscribe("b", AT_LEAST_ONCE, into(got)));
      // The 5-byte message exceeds the subscriber's 4-byte limit; the first item taken is the
      // 4-byte one, so the larger one never reached the callback.
      done(publisher.publish("b", "12345".getBytes(), AT_LEAST_ONCE, false));
      done(publisher.publish("b", "1234".getBytes(), AT_LEAST_ONCE, false));
      assertEquals("b=1234", got.poll(5, SECONDS));
    }
  }

  @Test
  void tlsListenerTakesOnlyTheRightCredentials() throws Exception {
    var got = new LinkedBlockingQueue<String>();
    try (var client = secure("tls", "user", "secret")) {
      done(client.subscribe("s", AT_LEAST_ONCE, into(got)));
      done(client.publish("s", "sealed".getBytes(), AT_LEAST_ONCE, false));
      assertEquals("s=sealed", got.poll(5, SECONDS));
    }
    // A wrong password and a blank username are both refused: the constructor throws
    // ExecutionException whose cause is the broker's refusal, so connecting completes inside the
    // constructor.
    for (String[] refused : new String[][] {{"user", "guess"}, {" ", "secret"}}) {
      assertInstanceOf(Mqtt3ConnAckException.class,
          assertThrows(ExecutionException.class, () -> secure("refused", refused[0], refused[1])).getCause());
    }
  }

  @Test
  void rejectsBadLimitsAndAbsentBroker() throws Exception {
    // A bound socket that never listens holds the port, so a connect there is refused at once; the
    // elapsed-time check shows the refusal is reported before TIMEOUT rather than waited out.
    try (var unlistened = new Socket()) {
      unlistened.bind(new InetSocketAddress("127.0.0.1", 0));
      long start = System.nanoTime();
      assertThrows(ExecutionException.class, () -> new MqttTransport("127.0.0.1", unlistened.getLocalPort(),
          "none", false, null, null, TIMEOUT, 10));
      assertTrue(System.nanoTime() - start < TIMEOUT.toNanos());
    }
    // A zero timeout and a zero payload limit are both rejected.
    assertThrows(IllegalArgumentException.class,
        () -> new MqttTransport("127.0.0.1", plain, "zero", false, null, null, Duration.ZERO, 10));
    assertThrows(IllegalArgumentException.class, () -> plain("empty", 0));
  }

  @Test
  void closeDisconnects() throws Exception {
    var client = plain("closing", 10);
    client.close();
    // After close, publish returns a stage that fails, which done() reports as ExecutionException.
    assertThrows(ExecutionException.class,
        () -> done(client.publish("c", new byte[1], AT_LEAST_ONCE, false)));
  }
}
