/*
 * Checks that each incoming message decodes to a map carrying API version 1, then splits its
 * notifications into single records that go to the output queue. A reply goes to a separate, named
 * response sink. Control runs consume, then processNotifications, then handleAll, and
 * productVersion derives a version from the user-agent metadata that is attached to every
 * forwarded record. The response sink is resolved in init and closed in terminated, so init must
 * run before any consume call. Decode and handling failures are turned into bad-request replies
 * instead of being thrown from consume.
 */
package com.lanretro.dx.atp;

import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ATPCollectorModule extends TransformerModule<Message, Message> {

  private static final Logger logger = LoggerFactory.getLogger(ATPCollectorModule.class);

  /**
   * Matched with Integer.equals against the decoded "version" value, so only an Integer 1 passes;
   * a Long 1 or the string "1" fails and gets a 412 reply.
   */
  private static final Integer SEDR_API_VERSION = 1;
  private static final String RESPONSE_SINK_FIELD = "response";

  private Sink<Message> responseSink;
  private final String responseSinkName;

  public ATPCollectorModule(Settings config, Source<Message> inQueue, Sink<Message> outQueue) {
    super(config, inQueue, outQueue);
    this.responseSinkName = config.mustGet(RESPONSE_SINK_FIELD);

    if (logger.isInfoEnabled()) {
      logger.info("Using response sink: {}", responseSinkName);
    }
  }

  @Override
  public void init() throws Exception {
    super.init();
    // Falls back to Sink.nullSink() instead of leaving the field null, so consume and terminated
    // can call responseSink without a null check.
    this.responseSink = getSink(responseSinkName).orElse(Sink.nullSink());
  }

  @Override
  protected void consume(Message incoming) throws InterruptedException {
    try {
      Object object = incoming.decode();

      if (object instanceof Map<?, ?>) {
        // get message content
        Map<String, Object> map = Message.cast(object);
        // get message metadata
        Map<String, Object> metadata = incoming.metadata();

        Object messageVersion = map.get("version");
        // The version is checked before any notification is read, so a message with the wrong
        // version produces only the 412 reply and no records.
        if (SEDR_API_VERSION.equals(messageVersion)) {
          processNotifications(map, metadata);
        } else {
          String badRequestMsg = String.format("Unexpected message version - expected %d but got %s", SEDR_API_VERSION, messageVersion);

          logger.warn(badRequestMsg);
          responseSink.put(message(Maps.create("message", badRequestMsg), metadata, 412));
        }
      } else {
        // A null decode result also lands here, because instanceof is false for null.
        String errorMessage = object != null ?
            "Invalid message class: " + object.getClass().getCanonicalName() :
            "Invalid message: no data";

        logger.warn(errorMessage);
        responseSink.put(badRequestMessage(errorMessage, incoming.metadata()));
      }
    } catch (IOException e) {
      logger.warn("Unable to decode message", e);
      responseSink.put(badRequestMessage("Unable to decode message. " + e.getMessage(), incoming));
    } catch (Exception e) {
      logger.warn("Caught exception", e);
      responseSink.put(badRequestMessage(e.getMessage(), incoming.metadata()));
    }
  }

  @Override
  protected void terminated() {
    // The response sink is owned by this module, so it is closed here before the superclass shuts
    // down.
    responseSink.close();
    super.terminated();
  }

  private void processNotifications(Map<String, Object> map, Map<String, Object> metadata) throws InterruptedException {
    List<Map<String, Object>> notifications = Message.cast(map.get("notifications"));

    // An empty notifications list still gets an OK reply, but no records are produced.
    if (Lists.isEmpty(notifications)) {
      logger.debug("Received a message without notifications");
      responseSink.put(okReplyMessage("No notifications", metadata));
      return;
    }

    String productVer = productVersion(metadata);

    if (logger.isDebugEnabled()) {
      logger.debug("Handling message with {} notification(s). Headers: {}",
          notifications.size(),
          Json.toString(metadata));
    }

    // auth_check is only special when it is the sole notification; inside a larger batch it goes
    // through handleAll like any other type.
    if (notifications.size() == 1) {
      Map<String, Object> notification = notifications.get(0);
      String typeVal = String.valueOf(notification.get("type"));

      // special handling for auth check
      if ("auth_check".equals(typeVal)) {
        logger.info("Notification auth_check: {}", productVer);
        responseSink.put(okReplyMessage("auth_check", metadata));
        return;
      }
    }

    // The count is of records, not notifications: two notifications with 3 and 2 records reply
    // "Processed 5 event(s)".
    int count = handleAll(notifications, Collections.singletonMap("product_ver", productVer));
    responseSink.put(okReplyMessage("Processed " + count + " event(s)", metadata));
  }

  private int handleAll(List<Map<String, Object>> notifications, Map<String, Object> meta) throws InterruptedException {
    int count = 0;

    for (Map<String, Object> notification : notifications) {
      List<Map<String, Object>> list = Message.cast(notification.get("records"));

      if (list != null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Received notification with {} record(s)", list.size());
        }

        // A non-string type throws ClassCastException here, which consume turns into a bad-request
        // reply.
        String typeVal = (String) notification.get("type");

        for (Map<String, Object> record : list) {
          // Changes the record map in place and keeps any type the record already has.
          record.putIfAbsent("type", typeVal); // supply the record with the type if necessary
          put(SimpleMessage.withMeta(record, meta));
          ++count;
        }
      } else {
        logger.debug("Received notification with null records");
      }
    }

    return count;
  }

  /**
   * Takes everything after the last '/' in the user-agent: for "Agent/4.1.0", last is 5, vpos is 6
   * and the result is "4.1.0". "Agent/" (vpos equals length) and "/4.1" (last is 0) both keep
   * "0.0.0".
   */
  private static String productVersion(Map<String, Object> metadata) {
    /* the product version is taken from the User-Agent HTTP header */
    String userAgent = (String) metadata.get("user-agent");
    String result = "0.0.0";

    if (userAgent != null) {
      int last = userAgent.lastIndexOf('/');
      int vpos = last + 1;

      if (last > 0 && vpos < userAgent.length()) {
        result = userAgent.substring(vpos);
        logger.debug("User-Agent: {}, Product version: {}", userAgent, result);
      } else
        logger.warn("Missing product version in User-Agent header: {}", userAgent);
    } else {
      logger.warn("Message has no User-Agent header; cannot determine product version");
    }

    return result;
  }
}
