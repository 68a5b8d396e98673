/*
 * Runs an MQTT command-line client on Paho's synchronous MqttClient: main builds the client from
 * system properties, starts run() on its own thread, and blocks in waitFor until endClient signals
 * or the global timeout passes. run() connects (over TLS when the URI scheme asks for it), then
 * either publishes Hello messages and listens on one topic, or performs one special usage. BACKUP
 * writes each received message to a file, RESTORE_SUB subscribes a topic list, and RESTORE_MSG
 * republishes backed up files. The volatile producer and consumer flags are shared by the run
 * thread, Paho's callback thread and the read timer thread; only when both are cleared does
 * endClient wake waitFor, which then disconnects and checks the received count.
 */
package com.talvevik.clientmqtt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Mqtt client that can send numerous messages and receive until quiescence.
 * As a MqttCallback it widely prints any received message or errors.
 * <p>
 * Client ID and topic can be set with CLIENTID and TOPIC properties:
 * java -DCLIENTID=client_abc -DTOPIC=topic/spb -jar client.jar
 * <p>
 * If CLIENTID is not defined a random one is generated.
 * <p>
 * Using -DSILENT=true removes the output except at startup and exit.
 * <p>
 * The broker to connect can be selected by a URI set in -DURI=tcp://localhost:1883.
 * <p>
 * By default user and password are not set, they can be set with -DUSER=abc -DPASS=xyz.
 * <p>
 * Without special usage the client sends Hello messages on the specified topic,
 * it also listens to messages on this topic. The client stops after an amount of time,
 * or after a number (SEND and RECEIVE properties, respectively) of messages.
 */
public class ClientMQTT implements MqttCallback, Runnable
{
  /**
   * Each name constant is a system property key read through System.getProperty,
   * Integer.getInteger, Long.getLong or Boolean.getBoolean, with the matching _DFLT constant as
   * the fallback when the property is absent.
   */
  public static final String BROKER_URI = "URI";
  public static final String BROKER_URI_DFLT = "tcp://localhost:1883";
  public static final String TOPIC = "TOPIC";
  public static final String TOPIC_DFLT = "topic";
  public static final String USER = "USER";
  public static final String PASS = "PASS";
  public static final String CLIENTID = "CLIENTID";
  public static final String CLIENTID_DFLT = "client_";
  public static final String QOS = "QOS";
  public static final int QOS_DFLT = 1;
  public static final String NOCLEAN = "NOCLEAN";
  public static final String SILENT = "SILENT";
  public static final String SEND = "SEND";
  public static final int SEND_DFLT = 10;
  public static final String RECEIVE = "RECEIVE";
  public static final int RECEIVE_DFLT = 10;
  public static final String TIMEOUT = "TIMEOUT";
  public static final String READ_TIMEOUT = "READ_TIMEOUT";
  /**
   * Serves as the global wait in main and as the initial read timeout field, but main overwrites
   * that field with READ_TIMEOUT, which defaults to 0.
   */
  public static final long TIMEOUT_DFLT = 10000L;
  // {BACKUP, RESTORE_SUB, RESTORE_MSG} usages specific properties
  // topic list is separated by this regular expression, by default ';'
  public static final String TOPIC_SEP = "TOPIC_SEP";
  /**
   * The value is passed to String.split as a regular expression, so characters such as '.' or '|'
   * must be escaped to act as literal separators.
   */
  public static final String TOPIC_SEP_DFLT = ";";
  // backup/restore directory
  public static final String BACKUP_DIR = "BACKUP_DIR";
  public static final String BACKUP_DIR_DFLT = "backup";
  // restored message topic header, can use message client ID (%c) in
  // RESTORE_HDR
  public static final String RESTORE_HDR = "RESTORE_HDR";
  /**
   * Each '/'-separated segment starting with '%' must be exactly %c; sendBackupMessages replaces
   * it with client2restore, so "restore/%c" with client_0 gives the prefix "restore/client_0/".
   */
  public static final String RESTORE_HDR_DFLT = "restore/%c";
  // client id of backup messages to restore
  public static final String CLIENT2RESTORE = "CLIENT2RESTORE";
  // Special usages for the client

  enum SpecialUsage {
    /**
     * The command-line argument must match a constant name exactly, including case, to select it.
     */
    BACKUP, // backup messages in a directory
    RESTORE_SUB, // restore subscription
    RESTORE_MSG// restore from backup
  }

  /**
   * Returns null for an unknown name; a null name makes valueOf throw NullPointerException, which
   * is also caught and turned into null.
   */
  static SpecialUsage getSpecialUsage(String name)
  {
    try {
      return SpecialUsage.valueOf(name);
    } catch (Exception e) {
      return null;
    }
  }

  public static void main(String[] args)
  {
    SpecialUsage specialUsage = null;
    // Only a single argument can select a special usage; an unknown argument or any other non-zero
    // count prints the help below and exits with status 0, while no argument runs the default send
    // and receive test.
    if (args.length == 1) {
      specialUsage = getSpecialUsage(args[0]);
      if (specialUsage != null) {
        System.out.println("special usage " + specialUsage.name());
      }
    }
    if (args.length != 0 && specialUsage == null) {
      System.out.println("usage: java -DURI=tcp://localhost:1883 -DTOPIC=topic -DCLIENTID=client_0\n" +
        "\t-DQOS=1 -DUSER=user -DPASS=pass -DNOCLEAN=true -DSILENT=true\n" +
        "\t-DSEND=10 -DRECEIVE=10 -DTIMEOUT=10000 -jar clientmqtt.jar [help]\n");

      System.err.println("Options, set by Java environment variable " +
        "(\"-Dproperty=value\" in command line)");
      System.err.println("  - URI: URI to access the broker, by default \"tcp://localhost:1883\".");
      System.err.println("  - USER: User name for authentication (optional).");
      System.err.println("  - PASS: Password for authentication (optional).");
      System.err.println("  - CLIENTID: Identifier of the session, by default \"client_\" + random.");
      System.err.println("  - TOPIC: Topic path, by default \"topic\".");
      System.err.println("  - NOCLEAN: if defined true, cleanSession flag is set to false.");
      System.err.println(
        "  - SILENT: If defined true, the output is minimum.");
      System.err.println("  - SEND: number of messages to send by the test, by default 10. If less\n" +
        "    than 0, no messages are sent.");
      System.err.println("  - RECEIVE: number of messages to receive by the test, by default 10. If 0,\n"
        +
        "    no messages are received. If less than 0, messages are received until a timeout expires.");
      System.err.println("  - READ_TIMEOUT: Maximum amount of time to wait for next message, by default" +
        " no limit.");
      System.err.println("  - TIMEOUT: Maximum amount of time for the global execution, by default" +
        " 10000ms.\n");

      System.err.println("Options for SSL/TLS connections:");
      System.err.println(
        "  -Dprotocol=protocol        | the standard name of the requested protocol,\n" +
        "                             | by default found from URI.");
      System.err.println(
        "  -Dalgo=algo                | the standard name of the requested algorithm,\n" +
        "                             | by default \"SunX509\".");
      System.err.println(
        "  -DkeyStoreType=storeType   | the type of keystore for client certificate,\n" +
        "                             | by default \"PKCS12\".");
      System.err.println(
        "  -DkeyStore=keyStore        | the keystore file for client certificate.");
      System.err.println(
        "  -DkeyStorePass=password    | the password of the keyStore file.");
      System.err.println("  -DkeyPass=keyPass          | the password of the keys in the keyStore file,\n"
        +
        "                             | by default same as keyStorePass.");
      System.err.println("  -DtrustStoreType=storeType | the type of keystore for trusted authority\n" +
        "                             | certificate, by default \"JKS\".");
      System.err.println(
        "  -DtrustStore=trustStore    | the keystore file for trusted authority\n" +
        "                             | certificate.");
      System.err.println(
        "  -DtrustStorePass=password  | the password of the trustStore file,\n" +
        "                             | by default same as keyStorePass.");
      System.err.println(
        "  -DhostnameCheck=true       | if true, activates the broker hostname\n" +
        "                             | verification,| by default false.\n");

      System.out.println(
        "special usage backup messages: java -DURI=tcp://localhost:1883 -DQOS=2\n" +
          "\t-DCLIENTID=client_0 -DUSER=user -DPASS=pass -DNOCLEAN=true -DSILENT=true\n" +
          "\t-DTIMEOUT=10000 -DBACKUP_DIR=/tmp/backup -jar clientmqtt.jar BACKUP");
      System.out.println(
        "   - backup messages for CLIENTID into directory BACKUP_DIR.\n");
      System.out.println(
        "special usage restore subscription: java -DURI=tcp://localhost:1883 -DQOS=2\n" +
          "\t-DCLIENTID=client_0 -DTOPIC=topic -DUSER=user -DPASS=pass -DNOCLEAN=true\n" +
          "\t-DSILENT=true -DTIMEOUT=10000 -jar clientmqtt.jar RESTORE_SUB");
      System.out.println("  - restore a subscription for CLIENTID.\n");
      System.out.println(
        "special usage restore messages: java -DURI=tcp://localhost:1883\n" +
          "\t-DCLIENT2RESTORE=client_0 -DRESTORE_HDR=restore/%c -DSILENT=true\n" +
          "\t-DUSER=user -DPASS=pass -DBACKUP_DIR=/tmp/backup\n" +
          "\t-jar clientmqtt.jar RESTORE_MSG");
      System.out.println(
        "  - restore messages for CLIENT2RESTORE from directory BACKUP_DIR.\n");

      System.err.println("  - BACKUP_DIR: Directory to backup/restore messages to/from (optional).\n"
        +
        "    Defaults to backup. A subdirectory is created/expected for each client.");
      System.err.println("  - CLIENT2RESTORE: Id of the client to restore, should match the CLIENTID of\n"
        +
        "     the previous BACKUP. Messages are restored by a separate client (CLIENTID)" +
        ", defaults to restoreClient4<CLIENT2RESTORE>.");
      System.err.println("  - RESTORE_HDR: Prefix to the publication topic, added to the original topic\n"
        +
        "    of the backed up message. Reuse the original topic if \"\". Defaults to\n" +
        "    restore/%c, where %c is replaced by the clientId.");
      System.exit(0);
    }

    ClientMQTT client = new ClientMQTT(specialUsage);
    // READ_TIMEOUT is set before the thread starts because setConsumerRunning reads the field
    // inside run; its default of 0 creates no read timer, so the consumer then ends only by
    // message count or the global timeout.
    client.setTimeout(Long.getLong(READ_TIMEOUT, 0));
    // run executes concurrently with waitFor below; on any failure it exits the JVM with -1
    // itself.
    new Thread(client).start();

    long timeout = Long.getLong(TIMEOUT, TIMEOUT_DFLT);
    try {
      // After the wait, waitFor disconnects whether or not the work finished; a TimeoutException
      // for too few messages, or a disconnect error, ends the process with -1.
      client.waitFor(timeout);
    } catch (Exception exc) {
      System.err.println("ERROR: " + exc.getMessage());
      System.exit(-1);
    }
    System.exit(0);
  }

  /**
   * Maximum gap in milliseconds between received messages before the consumer is ended, not the
   * global execution time.
   */
  private long timeout = TIMEOUT_DFLT;
  /**
   * recv is assigned only in the default usage and stays 0 for special usages, so the
   * received-count check in waitFor can only fail in the default usage.
   */
  private int send, recv;

  public ClientMQTT()
  {
    this(null);
  }

  /**
   * When true, each message is acknowledged explicitly by messageArrivedComplete after processing,
   * and messages arriving after the consumer has ended are returned unacknowledged.
   */
  private boolean manualAcks = false;

  // Special runtime properties, see java usage
  private SpecialUsage specialUsage;

  /**
   * Reads all configuration from system properties; missing required properties raise
   * IllegalArgumentException, which in main propagates out before any thread is started.
   */
  public ClientMQTT(SpecialUsage specialUsage)
  {
    this.specialUsage = specialUsage;
    uri = System.getProperty(BROKER_URI, BROKER_URI_DFLT);
    user = System.getProperty(USER);
    pass = System.getProperty(PASS);

    // Only the default usage and RESTORE_SUB use a topic; BACKUP and RESTORE_MSG leave it null.
    if (specialUsage == null) {
      topic = System.getProperty(TOPIC, TOPIC_DFLT);
    }
    else if (specialUsage == SpecialUsage.RESTORE_SUB) {
      // optional in case of backup or restore of messages
      topic = System.getProperty(TOPIC, null);
      if (topic == null)
        throw new IllegalArgumentException("missing topic list for the " +
          SpecialUsage.RESTORE_SUB.name() + " usage");
    }
    clientid = System.getProperty(CLIENTID);
    if (specialUsage == null) {
      if (clientid == null) {
        clientid = CLIENTID_DFLT + new Random().nextInt(1000000);
      }
    }
    else {
      String backupDirName = System.getProperty(BACKUP_DIR,
        BACKUP_DIR_DFLT);
      // Example: with only CLIENTID=client_0, client_0 becomes the client to restore and the
      // session uses restoreClient4client_0; with CLIENT2RESTORE=client_0 and CLIENTID=x, the
      // session uses x; with neither, an exception is thrown.
      if (specialUsage == SpecialUsage.RESTORE_MSG) {
        client2restore = System.getProperty(CLIENT2RESTORE);
        if (client2restore == null) {
          if (clientid == null) {
            throw new IllegalArgumentException("missing " + CLIENT2RESTORE +
              " property for the " + SpecialUsage.RESTORE_MSG.name() + " usage");
          }
          client2restore = clientid;
          clientid = "restoreClient4" + client2restore;
        }
        else if (clientid == null) {
          clientid = "restoreClient4" + client2restore;
        }
        // Restoring reads the directory named after the backed up client, while BACKUP and
        // RESTORE_SUB use one named after their own client id under the same base directory.
        backupDir = new File(backupDirName, client2restore);
      }
      else {
        if (clientid == null) {
          throw new IllegalArgumentException(
            "CLIENTID is required for special usage " + specialUsage.name());
        }
        backupDir = new File(backupDirName, clientid);
      }

      switch (specialUsage) {
      case BACKUP:
        // BACKUP accepts an existing directory or creates the whole path with mkdirs; an existing
        // plain file with that name is rejected.
        if (backupDir.exists()) {
          if (!backupDir.isDirectory()) {
            throw new IllegalArgumentException(
              "backup directory " + backupDirName + " is no directory");
          }
        }
        else {
          if (!backupDir.mkdirs()) {
            throw new IllegalArgumentException(
              "cannot create backup directory " + backupDirName);
          }
        }
        break;

      case RESTORE_MSG: {
        if (!backupDir.exists()) {
          throw new IllegalArgumentException(
            "backup directory " + backupDirName + " not found");
        }
        else if (!backupDir.isDirectory()) {
          throw new IllegalArgumentException(
            "backup directory " + backupDirName + " is no directory");
        }
        break;
      }

      default:
        break;
      }
    }

    // Boolean.getBoolean is true only for the text "true" ignoring case, so NOCLEAN=true yields a
    // persistent session (clean false) and any other value keeps the clean session.
    qos = Integer.getInteger(QOS, QOS_DFLT);
    clean = !Boolean.getBoolean(NOCLEAN);
    silent = Boolean.getBoolean(SILENT);
  }

  public void setTimeout(long timeout)
  {
    this.timeout = timeout;
  }

  private MqttClient client = null;

  @Override
  public void run()
  {
    producerRunning = true;
    try {
      // Need to modify our URI if is symbolic TLS protocol
      URI brokerUri = new URI(uri);
      String scheme = brokerUri.getScheme();
      String tlsProtocol = null;
      if (scheme.equals("tls"))
        tlsProtocol = "TLS"; // default
      else if (scheme.startsWith("tlsv")) // accept tlsv1.1, tlsv1.2, ..
        tlsProtocol = "TLSv" + scheme.substring(4);
      else if (scheme.equals("ssl"))
        tlsProtocol = "SSL"; // default
      else if (scheme.startsWith("sslv")) // accept sslv4, sslv3, ..
        tlsProtocol = "SSLv" + scheme.substring(4);

      // Convert to real protocol name, keep host and port
      if (tlsProtocol != null)
        uri = "ssl" + uri.substring(scheme.length());
      // MemoryPersistence keeps in-flight QoS 1 and 2 state only for this process; any session
      // that survives a restart is the broker's, selected by clientid and the clean flag.
      client = new MqttClient(uri, clientid, new MemoryPersistence());
      client.setCallback(this);
      MqttConnectOptions options = new MqttConnectOptions();
      // true means any previous session is removed, and subscriptions deleted
      options.setCleanSession(clean);
      // The keep-alive interval is in seconds.
      options.setKeepAliveInterval(120);
      // A password is only sent together with a user name; PASS alone is ignored.
      if (user != null) {
        options.setUserName(user);
        if (pass != null)
          options.setPassword(pass.toCharArray());
      }

      if (tlsProtocol != null) {
        // An explicit protocol property overrides the protocol derived from the URI scheme.
        String protocol = System.getProperty("protocol");
        if (protocol == null)
          protocol = tlsProtocol;
        SSLContext sslContext = SSLContext.getInstance(protocol);

        // Client certificate store
        String keyStore = System.getProperty("keyStore");
        String keyStoreType = System.getProperty("keyStoreType", "PKCS12");
        String keyStorePass = System.getProperty("keyStorePass");
        // Without keyStore, the cafile, catype and passphrase properties supply the client key
        // store instead; the trust store below falls back likewise to ksfile, kstype and
        // passphrase.
        if (keyStore == null) {
          keyStore = System.getProperty("cafile");
          if (keyStore != null) {
            keyStoreType = System.getProperty("catype", keyStoreType);
            keyStorePass = System.getProperty("passphrase");
          }
        }
        // keyPass and trustStorePass default to keyStorePass, so one password suffices when all
        // three are the same.
        String keyPass = System.getProperty("keyPass", keyStorePass);

        // Trusted authority certificate store
        String trustStore = System.getProperty("trustStore");
        String trustStoreType = System.getProperty("trustStoreType", "JKS");
        String trustStorePass = System.getProperty("trustStorePass", keyStorePass);
        if (trustStore == null) {
          trustStore = System.getProperty("ksfile");
          if (trustStore != null) {
            trustStoreType = System.getProperty("kstype", trustStoreType);
            trustStorePass = System.getProperty("passphrase");
          }
        }

        // The same algorithm name is used for both the KeyManagerFactory and the
        // TrustManagerFactory.
        String algo = System.getProperty("algo", "SunX509");

        // A store left unset keeps its array null, and SSLContext.init then uses the default key
        // or trust managers of the installed providers.
        KeyManager[] keys = null;
        if (keyStore != null) {
          KeyStore ks = KeyStore.getInstance(keyStoreType);
          ks.load(new FileInputStream(keyStore), keyStorePass.toCharArray());
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(algo);
          kmf.init(ks, keyPass.toCharArray());
          keys = kmf.getKeyManagers();
        }

        TrustManager[] trusts = null;
        if (trustStore != null) {
          KeyStore tks = KeyStore.getInstance(trustStoreType);
          tks.load(new FileInputStream(trustStore),
            trustStorePass.toCharArray());
          TrustManagerFactory tmf = TrustManagerFactory.getInstance(algo);
          tmf.init(tks);
          trusts = tmf.getTrustManagers();
        }

        sslContext.init(keys, trusts, null);
        options.setSocketFactory(sslContext.getSocketFactory());

        // Broker hostname verification stays off unless hostnameCheck=true.
        boolean hostnameCheck = Boolean.getBoolean("hostnameCheck");
        options.setHttpsHostnameVerificationEnabled(hostnameCheck);
      }

      // RECEIVE of 0 or more enables manual acknowledgement; a negative RECEIVE keeps automatic
      // acks and receives until a read or global timeout.
      if (specialUsage == null) {
        recv = Integer.getInteger(RECEIVE, RECEIVE_DFLT);
        if (recv >= 0) {
          manualAcks = true;
        }
        client.setManualAcks(manualAcks);

        // The consumer flag and read timer are set before connect so that messages delivered right
        // after connecting, such as queued ones of a persistent session, already find a running
        // consumer.
        if (recv != 0)
          setConsumerRunning();
        client.connect(options);
        if (!silent)
          System.out.println("Connected to " + uri + " with client ID: " +
            client.getClientId());

        if (recv != 0) {
          if (!silent)
            System.out.println("Subscribing to topic");
          // Subscribing to the same topic it publishes on lets the client receive its own Hello
          // messages, so with the defaults 10 sent messages end the consumer at the tenth arrival.
          client.subscribe(topic, qos);
        }

        send = Integer.getInteger(SEND, SEND_DFLT);
        if (send > 0) {
          for (int i = 0; i < send; i++) {
            String msg = "Hello: " + new Date();
            client.publish(topic, msg.getBytes(), qos, false);
          }
          if (!silent)
            System.out.println(send + " messages sent.");
        }
        // If the consumer is still running, ending is left to consumerDone; otherwise waitFor is
        // woken now.
        producerDone();
      }
      else {
        // BACKUP keeps automatic acks, so Paho acknowledges once messageArrived returns; the other
        // special usages acknowledge manually.
        if (specialUsage != SpecialUsage.BACKUP) {
          manualAcks = true;
        }
        client.setManualAcks(manualAcks);
        setConsumerRunning();
        client.connect(options);

        if (!silent)
          System.out.println("Connected to " + uri + " with client ID: " +
            client.getClientId());

        switch (specialUsage) {
        // No subscription is made here, so messages come only from subscriptions already held in
        // the broker's session for this client id; the consumer then ends by read timer or global
        // timeout.
        case BACKUP:
          // no producer
          producerDone();
          break;

        case RESTORE_MSG:
          // All backup files are republished on this thread before both roles end at once.
          sendBackupMessages();
          producerDone();
          consumerDone();
          break;

        case RESTORE_SUB: {
          // Example: TOPIC "a/b;c/#" subscribes to "a/b" and then "c/#" at the configured QoS;
          // both roles end right after, leaving the subscriptions in the broker session when it is
          // not clean.
          String topicSep = System.getProperty(TOPIC_SEP, TOPIC_SEP_DFLT);
          String[] topics = topic.split(topicSep);
          for (String t : topics) {
            if (!silent)
              System.out.println("Subscribing to topic " + t);
            client.subscribe(t, qos);
          }
          producerDone();
          consumerDone();
          break;
        }

        default:
          break;
        }
      }
    } catch (Throwable exc) {
      // Any failure, including URI parsing or loading a key store, ends the whole process with
      // status -1 instead of returning to waitFor.
      System.err.println("ERROR: " + exc.getMessage());
      System.exit(-1);
    }
  }

  /**
   * received is incremented only inside the synchronized messageArrived; ended is set under the
   * same lock by endClient.
   */
  private int received = 0;
  private boolean ended = false;

  /**
   * Runs on the main thread; the ended check under the lock means an end signalled before this
   * call does not wait for a notification that already passed. wait releases the lock, letting
   * messageArrived and consumerDone run meanwhile, and a timeout of 0 waits without limit.
   */
  public synchronized void waitFor(long timeout) throws Exception
  {
    try {
      if (!ended)
        wait(timeout);
    } catch (InterruptedException e) {
      // return normally
    }
    try {
      client.disconnect(2000); // Disconnect the client
      client.close(); // Close the client
      if (!silent)
        System.out.println("Disconnected");
    } catch (MqttException exc) {
      // Rethrow
      throw exc;
    }
    // A negative recv never triggers this, since a non-negative count is always at least recv.
    if (received < recv) {
      throw new TimeoutException("Timeout, " + received +
          " received messages");
    }
  }

  // Guard against not closing until all processing is over
  private volatile boolean producerRunning = false;
  /**
   * Both flags must be false before endClient is called; producerDone and consumerDone each clear
   * their own and end only if the other is already clear.
   */
  private volatile boolean consumerRunning = false;

  /**
   * Returns at once when no producer is running, so a repeated call cannot end the client twice.
   */
  private void producerDone()
  {
    if (!producerRunning)
      return; // No producer
    producerRunning = false;
    if (consumerRunning)
      return;
    endClient();
  }

  // Ends the consumer when no message arrives within the read timeout
  class ReadTimer extends Timer
  {
    /**
     * Holds the single pending task, or null while a message is being processed or before the
     * first reset.
     */
    ReadTimerTask readTimeout;

    class ReadTimerTask extends TimerTask
    {
      @Override
      public void run()
      {
        // Runs on the Timer's own thread; consumerDone synchronizes on the enclosing ClientMQTT,
        // so it cannot fire in the middle of messageArrived.
        consumerDone();
      }
    }

    /**
     * Cancels the pending task and purges it from the queue so a later reset schedules against an
     * empty queue.
     */
    public void hold()
    {
      if (readTimeout == null)
        return;
      readTimeout.cancel();
      purge();
      readTimeout = null;
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each reset creates a new task that fires
     * timeout milliseconds from now.
     */
    public void reset()
    {
      if (readTimeout != null)
        hold();
      readTimeout = new ReadTimerTask();
      schedule(readTimeout, timeout);
    }
  }

  ReadTimer readTimer;

  /**
   * A read timer exists only when timeout is positive; otherwise readTimer stays null and every
   * timer call is skipped.
   */
  private void setConsumerRunning()
  {
    consumerRunning = true;
    if (timeout > 0) {
      readTimer = new ReadTimer();
      readTimer.reset();
    }
  }

  /**
   * Cancelling the whole Timer stops its thread, and nulling the field keeps messageArrived from
   * using the cancelled timer; this is reached from the timer thread, messageArrived and run.
   */
  private synchronized void consumerDone()
  {
    if (!consumerRunning)
      return; // No consumer
    if (readTimer != null) {
      readTimer.cancel();
      readTimer = null;
    }
    consumerRunning = false;
    if (producerRunning)
      return;
    endClient();
  }

  /**
   * Setting ended under the lock lets a waitFor that has not yet started skip the wait entirely.
   */
  private void endClient()
  {
    // wake up waitFor()
    synchronized(this) {
      ended = true;
      notifyAll();
    }
  }

  /**
   * Only logs; no reconnection is attempted, so the run then ends through the read timer or the
   * global timeout in waitFor.
   */
  @Override
  public void connectionLost(Throwable exc)
  {
    System.err.println("connectionLost: " + exc.getMessage());
    exc.printStackTrace();
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token)
  {
    if (!silent)
      System.out.println("deliveryComplete: " + token);
  }

  /**
   * Synchronized with consumerDone and waitFor, so at most one message is processed at a time and
   * the count and flags stay consistent. After the consumer ends, manual-ack mode returns without
   * acknowledging, whereas automatic-ack mode still counts and processes the message.
   */
  @Override
  public synchronized void messageArrived(String topic,
                                          MqttMessage msg) throws Exception
  {
    if (!consumerRunning) {
      // Consumer has finished its work, stop collecting messages
      if (manualAcks) {
        if (!silent)
          System.out.println("ignore message from: " + topic);
        return;
      }
      if (!silent)
        System.out.println("new message from: " + topic +
          " while consumer has finished expected work");
    }
    // The timer is held so slow processing, such as a file write, is not taken for a silence
    // between messages.
    if (readTimer != null)
      readTimer.hold(); // disable timer while processing message
    received++;
    if (!silent)
      System.out.println("message #" + received + " from: " + topic);

    if (specialUsage == null) {
      if (manualAcks)
        client.messageArrivedComplete(msg.getId(), msg.getQos());

      // Only a positive recv ends the consumer by count; for example RECEIVE=10 ends it on the
      // tenth message.
      if (recv > 0 && received >= recv)
        consumerDone();
    }
    else if (specialUsage == SpecialUsage.BACKUP) {

      // Example: the third message with QoS 1, not retained, is named "msg_3_q1_r0". Numbering
      // restarts at 1 in each run, so an existing file with that name raises an exception instead
      // of being overwritten.
      String fileName = MSG_FILE_PREFIX + received + "_q" + msg.getQos() +
        "_r" + (msg.isRetained() ? "1" : "0");
      File msgFile = new File(backupDir, fileName);
      File tmpFile = new File(backupDir, fileName + TEMP_FILE_SUFFIX);

      if (msgFile.exists()) {
        throw new IllegalStateException(
          "file " + msgFile.getAbsolutePath() + " already exists");
      }

      // Writing to a "_temp" file first means a complete file appears only after the rename; a
      // leftover temp file splits into five parts and is skipped as malformed by
      // sendBackupMessages.
      FileOutputStream os = new FileOutputStream(tmpFile);
      try {
        // file format is: topic-length topic msg
        // we must preserve the original topic
        byte[] b = topic.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 topic length is written as a one- or two-byte header, so topics longer than
        // 2047 bytes make encodeLen throw.
        encodeLen(os, b.length); // Rather store the length with 1 or 2 bytes length
        os.write(b);
        os.write(msg.getPayload());
        os.close();
        // Nulling the stream tells the catch block it is already closed.
        os = null;
        if (!tmpFile.renameTo(msgFile)) {
          throw new IllegalStateException(
            "cannot rename file " + tmpFile.getAbsolutePath());
        }
        // The acknowledgement comes only after the file is in place under its final name.
        if (manualAcks)
          client.messageArrivedComplete(msg.getId(), msg.getQos());
      } catch (Exception e) {
        // On any failure the partial temp file is removed and the exception propagates to Paho.
        if (os != null)
          os.close();
        tmpFile.delete();
        throw e;
      }
    }
    if (readTimer != null)
      readTimer.reset(); // re-enable timer after processing message
  }

  /**
   * Runs on the run thread; the lock keeps messageArrived from interleaving with the restore.
   */
  public synchronized void sendBackupMessages() throws Exception
  {
    // prefix the backed up msg topics
    String restoreHeader = System.getProperty(RESTORE_HDR, RESTORE_HDR_DFLT);
    StringBuffer restoreTopicHeader = new StringBuffer();

    // An empty RESTORE_HDR leaves the prefix empty, so messages return to their original topics;
    // otherwise every segment is followed by '/', e.g. "restore/%c" gives "restore/client_0/".
    if (!restoreHeader.isEmpty()) {
      String[] parts = restoreHeader.split("/");
      for (String part : parts) {
        if (part.startsWith("%")) {
          if (!part.substring(1).equals("c")) {
            throw new IllegalArgumentException(
              "Unexpected token: " + part);
          }
          restoreTopicHeader.append(client2restore);
        }
        else {
          restoreTopicHeader.append(part);
        }
        restoreTopicHeader.append('/');
      }
    }
    restoreHeader = restoreTopicHeader.toString();

    // read from directory
    File[] msgFiles = backupDir
      .listFiles(pathname -> pathname.getName()
        .startsWith(MSG_FILE_PREFIX));
    // Files are selected by the "msg_" prefix only; their full format is checked one by one in the
    // loop below.
    if (!silent)
      System.out.println("processing " + msgFiles.length + " msg files");
    // backup order: names of the same form are longer only by their number
    Arrays.sort(msgFiles, Comparator.comparingInt(
      (File f) -> f.getName().length()).thenComparing(File::getName));
    // Sorting by name length first, then by name, restores arrival order among files of the same
    // form, e.g. msg_2_q1_r0 before msg_10_q1_r0, whereas a plain name sort would put msg_10
    // first.
    for (File msgFile : msgFiles) {
      // A well-formed name splits into exactly four parts, e.g. "msg_3_q1_r0" gives msg, 3, q1 and
      // r0; the number part itself is not checked.
      String[] msgParts = msgFile.getName().split("_");
      if (msgParts.length != 4 || !msgParts[0].equals("msg")) {
        System.out
          .println("ignore malformed file " + msgFile.getName());
        continue;
      }
      // extract qos and retain from file name
      if (!msgParts[2].matches("q[0-9]")) {
        System.out
          .println("ignore malformed file " + msgFile.getName());
        continue;
      }
      // The pattern admits digits 0 to 9, so this range check skips names with q3 to q9.
      int qos = Integer.parseInt(msgParts[2].substring(1));
      if (qos < 0 || qos > 2) {
        System.out
          .println("ignore malformed file " + msgFile.getName());
        continue;
      }
      boolean retain = false;
      // The retain part must be exactly "r0" or "r1".
      if (msgParts[3].length() != 2 || msgParts[3].charAt(0) != 'r') {
        System.out
          .println("ignore malformed file " + msgFile.getName());
        continue;
      }
      if (msgParts[3].charAt(1) == '1') {
        retain = true;
      }
      else if (msgParts[3].charAt(1) != '0') {
        System.out
          .println("ignore malformed file " + msgFile.getName());
        continue;
      }

      FileInputStream is = new FileInputStream(msgFile);
      try {
        // An empty file makes decodeLen return -1, and the array allocation below then throws.
        int len = decodeLen(is);
        byte[] b = new byte[len];
        // A single read may return fewer bytes than requested; any shortfall is treated as a
        // malformed file.
        if (is.read(b) < len) {
          throw new IllegalStateException(
            "Malformed content of file " + msgFile.getName());
        }
        String topic = new String(b, StandardCharsets.UTF_8);
        // the length header takes 1 byte up to 127, 2 bytes above
        int msglen = (int) msgFile.length() - len - (len <= 127 ? 1 : 2);
        // Payload size is the file size minus topic bytes and header bytes; e.g. a 200-byte file
        // with a 10-byte topic holds 189 payload bytes.
        byte[] payload = new byte[msglen];
        if (is.read(payload) < msglen) {
          throw new IllegalStateException(
            "Incomplete file " + msgFile.getName());
        }
        // The stream is closed before publishing, and nulling it keeps the catch block from
        // closing it again.
        is.close();
        is = null;
        // The message is republished with its stored QoS and retain flag under the prefixed
        // original topic.
        client.publish(restoreHeader + topic,
            payload, qos, retain);
        // The file is deleted only after a successful publish; an exception stops the loop, leaves
        // the remaining files for a later run and reaches run, which exits.
        msgFile.delete();
      } catch (Exception e) {
        if (is != null)
          is.close();
        throw e;
      }
    }
  }

  // Stores the length with the UTF-8 encoding scheme:
  // 1 byte up to 127, 2 bytes up to 2047
  public void encodeLen(FileOutputStream os, int len) throws Exception
  {
    // Example: length 300 is written as 0xc4 (0xc0 | 300 >> 6, where 300 >> 6 = 4) and then 0xac
    // (0x80 | 44, the low six bits). Two bytes carry 5 + 6 = 11 bits, hence the upper limit of
    // 2047.
    if (len < 0) {
      throw new IllegalStateException("negative length value");
    }
    if (len <= 127) {
      os.write(len);
      return;
    }
    if (len > 2047) {
      throw new IllegalStateException("length value too big: " + len);
    }
    //  first byte is 11000000 | high order len bits
    os.write(0xc0 | (len >> 6));
    // second byte is 10000000 | low order len bits
    os.write(0x80 | (len & 0x3f));
  }

  // decode a length stored in the UTF8 format.
  public int decodeLen(FileInputStream is) throws Exception
  {
    // Example: bytes 0xc4 0xac give (0x04 << 6) | 0x2c = 256 + 44 = 300. A first byte above 127 is
    // taken as a two-byte header without checking its 110 prefix.
    int len = is.read();
    if (len <= 127) // (len & 10000000) == 0
      return len;

    // assume 110xxxxx
    len = (len & 0x1f) << 6;
    len |= is.read() & 0x3f;
    return len;
  }

  /**
   * file prefix for backed messages
   */
  private static final String MSG_FILE_PREFIX = "msg_";

  /**
   * file suffix for files not ready yet for processing
   */
  private static final String TEMP_FILE_SUFFIX = "_temp";

  /**
   * backup directory for messages
   */
  private File backupDir;

  /**
   * These fields are set in the constructor before the run thread starts and are then read by run,
   * the callbacks and waitFor; run rewrites uri for TLS schemes.
   */
  private String uri;
  private String user, pass;
  private String topic;
  private String clientid;
  /**
   * Set only for RESTORE_MSG; it names the backup subdirectory and replaces %c in the restore
   * prefix.
   */
  private String client2restore;
  private int qos;
  private boolean clean;
  private boolean silent;
}
