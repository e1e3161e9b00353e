/*
 * Wraps an asynchronous MQTT 3.1.1 client that the constructor connects and waits for, so a built
 * instance is already connected. One millisecond timeout bounds socket connect, MQTT connect, the
 * TLS handshake, each publish and subscribe stage, and the disconnect in close. The byte limit
 * applies both ways: publish throws before sending, and inbound messages above it are dropped
 * before the caller's callback.
 */
package com.talvero.net.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAck;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

/** Operation-bounded asynchronous MQTT 3.1.1 client. */
public final class MqttTransport implements AutoCloseable {
  private final Mqtt3AsyncClient client;
  private final long timeoutMillis;
  private final int maxBytes;

  /** Connects with explicit TCP/TLS timeout and credentials. */
  public MqttTransport(String host, int port, String clientId, boolean tls, String username,
      byte[] password, Duration timeout, int maxBytes) throws Exception {
    if (maxBytes < 1 || timeout.toMillis() < 1) throw new IllegalArgumentException("Invalid MQTT limits");
    this.timeoutMillis = timeout.toMillis();
    this.maxBytes = maxBytes;
    var builder = MqttClient.builder().useMqttVersion3().identifier(clientId);
    var transport = builder.transportConfig().serverHost(host).serverPort(port)
        .socketConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .mqttConnectTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    if (tls) transport.sslConfig().handshakeTimeout(timeoutMillis, TimeUnit.MILLISECONDS).applySslConfig();
    transport.applyTransportConfig();
    client = builder.buildAsync();
    // Keep-alive is 30 seconds, and a clean session asks the broker to keep no state from earlier
    // connections.
    var connect = client.connectWith().cleanSession(true).keepAlive(30);
    // Credentials are sent only for a non-blank username, and the password is otherwise ignored.
    if (username != null && !username.isBlank()) {
      connect.simpleAuth().username(username).password(password).applySimpleAuth();
    }
    CompletableFuture<Mqtt3ConnAck> future = connect.send();
    try {
      // The constructor blocks here; on timeout or refusal the attempt is cancelled and the client
      // disconnected before the error is rethrown.
      future.get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (Exception error) {
      future.cancel(true);
      client.disconnect();
      throw error;
    }
  }

  /** Publishes with QoS and retention under the configured payload bound. */
  public CompletionStage<Void> publish(String topic, byte[] payload, MqttQos qos, boolean retain) {
    // An oversized payload fails at once with an exception, not through the returned stage.
    if (payload.length > maxBytes) throw new IllegalArgumentException("MQTT payload exceeds limit");
    // orTimeout fails the stage with a TimeoutException if the send is not done in time, and
    // thenApply turns the library's result into Void.
    return client.publishWith().topic(topic).payload(payload).qos(qos).retain(retain).send()
        .orTimeout(timeoutMillis, TimeUnit.MILLISECONDS).thenApply(ignored -> null);
  }

  /** Subscribes and forwards bounded inbound payloads to the supplied callback. */
  public CompletionStage<Void> subscribe(String filter, MqttQos qos, BiConsumer<String, byte[]> receive) {
    return client.subscribeWith().topicFilter(filter).qos(qos)
        .callback(message -> receive(message, receive)).send()
        .orTimeout(timeoutMillis, TimeUnit.MILLISECONDS).thenApply(ignored -> null);
  }

  private void receive(Mqtt3Publish message, BiConsumer<String, byte[]> receive) {
    var payload = message.getPayload().orElse(null);
    // A message without payload is forwarded as an empty array; with maxBytes 1024, a 1025-byte
    // payload is dropped with no notice.
    if (payload == null || payload.remaining() <= maxBytes) {
      receive.accept(message.getTopic().toString(), message.getPayloadAsBytes());
    }
  }

  @Override
  public void close() {
    try {
      // Disconnect failures and timeouts are ignored; an interrupt is kept by setting the thread's
      // flag again.
      client.disconnect().get(timeoutMillis, TimeUnit.MILLISECONDS);
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException | TimeoutException ignored) {
    }
  }
}
