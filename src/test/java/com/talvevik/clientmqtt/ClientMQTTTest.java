/*
 * Tests the MQTT client end to end by running its main in a child JVM with system properties,
 * against one mosquitto broker started for the whole class. startBroker writes a config with a
 * plain and a TLS listener on free loopback ports, and it waits until both accept connections;
 * stopBroker ends the broker. Each test calls run, which adds the plain-port URI and the temp
 * backup directory before the caller's properties, so tests can pass their own URI. Tests then
 * check exit status and output through expect and count. The backup test also publishes and
 * collects restored messages with its own Paho client.
 */
package com.talvevik.clientmqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the client through its own main in a child JVM, as its users start it,
 * against a mosquitto broker started here on free loopback ports (plain and
 * TLS with a client certificate).
 */
class ClientMQTTTest
{
  /**
   * Shared by every test: it holds the broker config and log and one backup subdirectory per
   * client id, such as bk and m.
   */
  @TempDir
  static Path dir;
  static Process broker;
  static int port, tlsPort;

  record Run(int status, String out) {}

  @BeforeAll
  static void startBroker() throws Exception
  {
    port = freePort();
    tlsPort = freePort();
    Path conf = dir.resolve("mosquitto.conf");
    // The certificate options come after the second listener, so in mosquitto they apply to that
    // listener only, making it TLS with a required client certificate. The trailing empty string
    // ends the file with a newline.
    Files.writeString(conf, String.join("\n",
      "user " + System.getProperty("user.name"),
      "allow_anonymous true",
      "listener " + port + " 127.0.0.1",
      "listener " + tlsPort + " 127.0.0.1",
      "cafile " + resource("ca.crt"),
      "certfile " + resource("server.crt"),
      "keyfile " + resource("server.key"),
      "require_certificate true", ""));
    broker = new ProcessBuilder("mosquitto", "-c", conf.toString())
      .redirectErrorStream(true)
      .redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
    // Polls each port up to 100 times at 100 ms, about 10 s in all; it fails with the broker log
    // if mosquitto exits first or never listens.
    for (int p : new int[] {port, tlsPort}) {
      for (int tries = 0;; tries++) {
        try (Socket s = new Socket("127.0.0.1", p)) {
          break;
        } catch (Exception e) {
          assertTrue(broker.isAlive() && tries < 100,
            Files.readString(dir.resolve("mosquitto.log")));
          Thread.sleep(100);
        }
      }
    }
  }

  @AfterAll
  static void stopBroker() throws Exception
  {
    broker.destroy();
    broker.waitFor();
  }

  static int freePort() throws Exception
  {
    // Port 0 lets the OS choose an unused port, which is read back and released for the broker or
    // client to use.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  static String resource(String name) throws Exception
  {
    return Paths.get(ClientMQTTTest.class.getResource("/" + name).toURI()).toString();
  }

  // java -D<prop>... ClientMQTT [arg], on this broker and backup directory
  static Run run(String arg, String... props) throws Exception
  {
    List<String> cmd = new ArrayList<>(List.of(
      Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"),
      "-DURI=tcp://localhost:" + port, "-DBACKUP_DIR=" + dir));
    for (String prop : props)
      cmd.add("-D" + prop);
    cmd.add(ClientMQTT.class.getName());
    if (arg != null)
      cmd.add(arg);
    // Output is read to the end before waitFor, so the child cannot block on a full pipe.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    return new Run(p.waitFor(), out);
  }

  static void expect(int status, String text, Run r)
  {
    assertEquals(status, r.status, r.out);
    assertTrue(r.out.contains(text), r.out);
  }

  static int count(String out, String text)
  {
    // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts: "a
    // message # b message #" splits into three pieces, giving 2. The text is used as a regex.
    return out.split(text, -1).length - 1;
  }

  @Test
  void exchangeSendsAndReceivesOrTimesOut() throws Exception
  {
    Run r = run(null, "TOPIC=t/ex", "SEND=3", "RECEIVE=3");
    expect(0, "3 messages sent.", r);
    assertEquals(3, count(r.out, "message #"), r.out);

    // Only 3 of the 5 awaited messages ever arrive, so the 2000 ms timeout ends the run.
    expect(255, "ERROR: Timeout, 3 received messages",
      run(null, "TOPIC=t/late", "SEND=3", "RECEIVE=5", "TIMEOUT=2000"));
  }

  @Test
  void negativeReceiveReadsUntilReadTimeout() throws Exception
  {
    Run r = run(null, "TOPIC=t/all", "SEND=3", "RECEIVE=-1", "READ_TIMEOUT=1000");
    assertEquals(0, r.status, r.out);
    assertEquals(3, count(r.out, "message #"), r.out);
    // With a negative count, the run ends at the read timeout rather than through the consumer
    // finishing.
    assertFalse(r.out.contains("consumer has finished"), r.out);
  }

  @Test
  void helpPrintsUsageWithoutConnecting() throws Exception
  {
    // No broker listens on this fresh port, so any connect attempt would fail; help must still
    // exit 0.
    Run r = run("help", "URI=tcp://localhost:" + freePort());
    expect(0, "usage: java", r);
    assertFalse(r.out.contains("Connected"), r.out);
  }

  @Test
  void tlsWithClientCertificate() throws Exception
  {
    Run r = run(null, "URI=tls://localhost:" + tlsPort, "TOPIC=t/tls", "SEND=3", "RECEIVE=3",
      "trustStore=" + resource("trust.jks"), "trustStorePass=changeit",
      "keyStore=" + resource("client.p12"), "keyStorePass=changeit");
    expect(0, "Connected to ssl://localhost:" + tlsPort, r);
    assertEquals(3, count(r.out, "message #"), r.out);

    // trustStorePass defaults to keyStorePass
    expect(0, "3 messages sent.", run(null, "URI=tls://localhost:" + tlsPort, "TOPIC=t/tls",
      "SEND=3", "RECEIVE=3", "trustStore=" + resource("trust.jks"),
      "keyStore=" + resource("client.p12"), "keyStorePass=changeit"));
  }

  @Test
  void backupAndRestoreKeepTopicsPayloadsAndOrder() throws Exception
  {
    String longTopic = "b/" + "x".repeat(130); // two-byte length header
    // A persistent session for client bk makes the broker queue QoS 1 messages for both topics
    // while bk is offline.
    expect(0, "Subscribing to topic " + longTopic,
      run("RESTORE_SUB", "CLIENTID=bk", "NOCLEAN=true", "TOPIC=b/short;" + longTopic));

    MqttClient paho = new MqttClient("tcp://localhost:" + port, "tester", new MemoryPersistence());
    MqttConnectOptions options = new MqttConnectOptions();
    options.setMaxInflight(20); // a completed publish may still count as in flight for a while
    paho.connect(options);
    List<String> sent = new ArrayList<>();
    for (int i = 1; i <= 12; i++) {
      String topic = i == 5 ? longTopic : "b/short";
      paho.publish(topic, ("n" + i).getBytes(), 1, false);
      sent.add("restore/bk/" + topic + " n" + i);
    }
    expect(0, "message #12", run("BACKUP", "CLIENTID=bk", "NOCLEAN=true", "READ_TIMEOUT=1000"));
    File backupDir = dir.resolve("bk").toFile();
    // Backup writes one file per message.
    assertEquals(12, backupDir.list().length);

    List<String> restored = Collections.synchronizedList(new ArrayList<>());
    paho.subscribe("restore/#", 1, (t, m) -> restored.add(t + " " + new String(m.getPayload())));
    expect(0, "processing 12 msg files", run("RESTORE_MSG", "CLIENT2RESTORE=bk"));
    // Waits up to about 5 s for the restored messages to come back through the subscription.
    for (int tries = 0; restored.size() < sent.size() && tries < 50; tries++)
      Thread.sleep(100);
    paho.disconnect();
    assertEquals(sent, restored);
    // Restore removes each file it republishes.
    assertEquals(0, backupDir.list().length);
  }

  @Test
  void mistakesAreReportedWithTheirMessage() throws Exception
  {
    expect(1, "CLIENTID is required for special usage BACKUP", run("BACKUP"));
    expect(1, "missing topic list for the RESTORE_SUB usage", run("RESTORE_SUB", "CLIENTID=m"));
    expect(1, "missing CLIENT2RESTORE property", run("RESTORE_MSG"));

    // An empty file whose name has a non-numeric QoS part.
    Files.createFile(Files.createDirectories(dir.resolve("m")).resolve("msg_1_qx_r0"));
    expect(255, "Unexpected token: %x",
      run("RESTORE_MSG", "CLIENT2RESTORE=m", "RESTORE_HDR=restore/%x"));
    expect(0, "ignore malformed file msg_1_qx_r0", run("RESTORE_MSG", "CLIENT2RESTORE=m"));
  }
}
