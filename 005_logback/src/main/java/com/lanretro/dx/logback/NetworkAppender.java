package com.lanretro.dx.logback;

import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Strings;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Sends ICDX events to the loopback address via UDP. All the incoming MDC parameters will
 * appear in the resulting event excepted those listed by the setter
 * {@link #setExcluded(String)} which may be changed through configuration.
 */
public class NetworkAppender extends IcdxAppender {

  static final int DefaultPort = 9000;

  private int port = DefaultPort;

  /**
   * The IP port to which to send events.
   * 
   * @param port
   *          The port, default 9000.
   */
  public void setPort(int port) {
    this.port = port;
  }

  private List<String> excluded = Collections.emptyList();
  private DatagramSocket socket;

  /**
   * Configure the names of fields which are <b>not</b> to be forwarded as event parameters.
   * 
   * @param names
   *          The names to exclude.
   */
  public void setExcluded(String names) {
    // Replaces the whole exclusion list and does not add to it.
    excluded = Strings.split(names);
  }

  @Override
  public void start() {
    if (!isStarted()) {
      try {
        // The socket is bound to an ephemeral local port. The configured port is used only as the
        // destination. If creation fails, the appender stays stopped.
        socket = new DatagramSocket();
        super.start();
      }
      catch (SocketException e) {
        addError("Unable to create UDP socket: " + port, e);
      }
    }
  }

  @Override
  public void stop() {
    if (isStarted()) {
      socket.close();
      super.stop();
    }
  }

  @Override
  protected Map<String, String> cleanupPropertyMap(Map<String, String> map) {
    for (String name : excluded) {
      map.remove(name);
    }

    // Special clean-up
    renameKey(map, "jti", "session_uid");
    renameKey(map, "user_id", "user_name");
    return map;
  }

  @Override
  protected void append(Map<String, Object> data) {
    byte[] bytes = Json.toBytes(data);
    try {
      // UDP gives no delivery guarantee. Only local send errors reach the catch block, and they
      // are reported together with the full payload.
      socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
    }
    catch (IOException e) {
      addError("Failed to send: " + new String(bytes, StandardCharsets.UTF_8), e);
    }
  }

  private static void renameKey(Map<String, String> map, String from, String to) {
    String value = map.remove(from);
    if (!Strings.isEmpty(value)) {
      map.put(to, value);
    }
  }
}
