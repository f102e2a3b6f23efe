package com.lanretro.dx.atp;

import com.lanretro.collector.common.CollectorSettings;
import com.lanretro.lib.app.TransformerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.util.Map;

/**
 * Translates ATP messages and supplies the translated, enriched events to the
 * output sink together with the incoming message metadata.
 */
public class AtpTransformer extends TransformerModule<Message, Message> {

  private static final String PRODUCT_NAME_V3X = "Symantec Advanced Threat Protection";
  private static final String PRODUCT_NAME_V4X = "Symantec Endpoint Detection and Response";

  private final CollectorSettings collectorSettings;
  private final boolean retainOriginalData;
  private final boolean acceptAllEvents;

  /**
   * Settings key accept_all_events defaults to false.
   */
  public AtpTransformer(Settings config, Source<Message> inQueue, Sink<Message> outQueue) {
    super(config, inQueue, outQueue);
    collectorSettings = new CollectorSettings(config, "A50EE697-3B5A-474A-9F93-1E2D1AFF2AB2");
    retainOriginalData = collectorSettings.isRetainOriginalData();
    acceptAllEvents = config.get("accept_all_events", Boolean.FALSE);
  }

  @Override
  protected void consume(Message message) throws InterruptedException {
    Map<String, Object> msg = message.toMap();
    /* keep the original message as JSON to be stored as the orig_data value */
    String origDataS = (retainOriginalData) ? Json.toString(msg) : null;
    /* got an event from ATP; need to translate it to Symantec event before it gets written */

    Map<String, Object> translateRes = Translator.translate(msg);

    if (translateRes != null) {
      // Assumes product_ver is set by ATPCollectorModule. If it is missing, productName throws a
      // NullPointerException.
      String version = (String) message.metadata("product_ver");

      // These assignments overwrite any product_ver or product_name the translator produced.
      translateRes.put("product_ver", version);
      translateRes.put("product_name", productName(version));

      // The original message as JSON is stored under orig_data, or null when retention is off.
      put(Maps.put(translateRes, "orig_data", origDataS), message.metadata());
    }
    else if (acceptAllEvents) {
      // write the event as received
      put(message);
    }
  }

  private void put(Map<String, Object> fields, Map<String, Object> meta) throws InterruptedException {
    put(SimpleMessage.message(collectorSettings.enrichEvent(fields), meta));
  }

  private static String productName(String version) {
    // Versions starting with "3." get the 3.x name. Everything else, including "0.0.0", gets the
    // 4.x name.
    return version.startsWith("3.") ? PRODUCT_NAME_V3X : PRODUCT_NAME_V4X;
  }
}
