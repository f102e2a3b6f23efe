/*
 * Converts one flat record from a query result into a flat event map and returns it after passing
 * it through Maps.unflatten. The record's "sep_query_id" selects which of eight translators runs.
 * Each translator removes the columns it uses from the input map, so whatever is left in the input
 * afterwards is the set of unmapped columns. Some codes that have no mapping are put back into the
 * input so they stay visible there. For most query kinds, a type-specific step runs first, then
 * the shared device, user and server fields, and then a cleanup that supplies fallback device
 * fields. Notification alerts skip the shared steps and may return null so the record is dropped.
 */
package com.lanretro.dx.sepm;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.parser.JsonParseException;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.lang.module.ModuleDescriptor.Version;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and cannot be instantiated. Every method mutates the caller's log map
 * as it reads from it.
 */
final class Translator {

  /**
   * These values match the Integer found in "sep_query_id". Each one selects a branch in
   * translate.
   */
  private static final int AgentSecurityLogQuery = 1;
  private static final int AgentTrafficLogQuery = 2;
  private static final int AlertsQuery = 3;
  private static final int BehaviorLogQuery = 4;
  private static final int NotificationAlertsQuery = 5;
  private static final int AgentSystemLogQuery = 6;
  private static final int ServerSystemLogQuery = 7;
  private static final int ServerAuditLogQuery = 8;

  private Translator() {}

  static Map<String, Object> translate(Map<String, Object> log) {
    // Removing the id keeps it out of the leftover columns. The value must be an Integer: null
    // fails on unboxing, and other number types fail the cast. An id outside 1 to 8 matches no
    // case, so only the common fields and cleanup apply.
    int id = (int) log.remove("sep_query_id");
    Maps.FMap<String, Object> o = Maps.b();
    switch (id) {
      case AgentSecurityLogQuery:
        translateStartEndTimes(log, o);
        translateAgentSecurityLog(log, o);
        break;
      case AgentTrafficLogQuery:
        translateStartEndTimes(log, o);
        translateAgentTrafficLog(log, o);
        break;
      case AlertsQuery:
        translateAlerts(log, o);
        break;
      case BehaviorLogQuery:
        translateStartEndTimes(log, o);
        translateAgentBehaviorLog(log, o);
        break;
      case NotificationAlertsQuery:
        // This is the only early return. The result is neither unflattened nor given common
        // fields. It is null when the notification carries a payload whose version is too old.
        return translateNotificationAlerts(log, o) ? o : null;
      case AgentSystemLogQuery:
        translateAgentSystemLog(log, o);
        break;
      case ServerSystemLogQuery:
        translateServerSystemLog(log, o);
        break;
      case ServerAuditLogQuery:
        translateServerAdminLog(log, o);
        break;
    }
    // This runs after the type-specific step so that the server-log translators, which only get()
    // "time_stamp" and the server name and uid, still leave those columns here to be removed.
    translateCommonFields(log, o);
    cleanup(log, o);
    return Maps.unflatten(o);
  }

  /**
   * Maps the columns shared by all remaining query kinds. Each source column is removed, so none
   * of them survives as a leftover, even when its value is null.
   */
  private static void translateCommonFields(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("logging_device_name", log.remove("sep_server_name"));
    o.put("logging_device_uid", log.remove("sep_server_uid"));
    o.put("logging_device_post_time", log.remove("time_stamp"));
    String userName = (String) log.remove("user_name");
    // The domain is tied to the user. With no user name, the domain column is still removed and
    // dropped, so it is not reported alone.
    if (!Strings.isEmpty(userName)) {
      o.put("user_name", userName);
      o.put("user$name", userName);
      o.put("user$domain", log.remove("domain_name"));
    } else {
      log.remove("domain_name");
    }
    o.o("device_domain", log.remove("computer_domain_name"));
    o.o("device_uid", log.remove("hardware_key"));
    o.o("device_ref_uid", log.remove("computer_id"));
    o.o("device_os_name", log.remove("operation_system"));
    o.o("device_hw_bios_ver", log.remove("bios_version"));
    o.o("device_hw_cpu_type", log.remove("processor_type"));
    o.o("stic_hw_uid", log.remove("telemetry_hwid"));
    o.o("stic_uid", log.remove("telemetry_mid"));
    o.put("product_ver", log.remove("agent_version"));
    o.put("timezone", log.remove("timezone"));
    o.o("policy$uid", log.remove("profile_serial_no"));
  }

  /**
   * Fills the device ip, mac and name from the generic computer columns only where a type-specific
   * step has not already set them. The generic columns are removed either way.
   */
  private static void cleanup(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.putIfAbsent("device_ip", log.remove("ip_addr1_text"));
    o.putIfAbsent("device_mac", log.remove("mac_addr1"));
    o.putIfAbsent("device_name", log.remove("computer_name"));
    // Null-valued leftovers are discarded. Non-null unmapped columns stay in log for the caller.
    log.entrySet().removeIf(e -> e.getValue() == null);
  }

  private static final String DeviceMac = "device_mac";

  /**
   * The start time always goes into device_time. A count and end time are added only when the
   * event repeated or spanned time. For example, repetition 1, begin 100 and end 150 gives count 1
   * and device_end_time 150. Repetition 1 with begin equal to end adds neither.
   */
  private static void translateStartEndTimes(Map<String, Object> log, Maps.FMap<String, Object> o) {
    Long t1 = deviceTime(log);
    Long t2 = (Long) log.remove("end_time");
    Integer repetition = (Integer) log.remove("repetition");
    o.put("device_time", t1);
    if (repetition != null && t2 != null && (repetition > 1 || t1 < t2)) {
      o.put("count", repetition);
      o.put("device_end_time", t2);
    }
  }

  /**
   * Prefers "begin_time" and falls back to "event_time". When "begin_time" is present,
   * "event_time" is left in the log.
   */
  private static Long deviceTime(Map<String, Object> log) {
    Long startTime = (Long) log.remove("begin_time");
    if (startTime != null)
      return startTime;
    return (Long) log.remove("event_time");
  }

  private static final String ContentVersion = "content_ver";

  /**
   * Fills the device, file, policy and content fields shared by all security-log events, then lets
   * "event_id" choose the category, type and disposition. Most branches also remove the threat and
   * connection columns they do not map.
   */
  private static void translateAgentSecurityLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    String message = (String) log.remove("event_desc");
    o.o("message", message);
    o.put("severity_id", Utils.translateSeverity((Number) log.remove("severity")));
    o.o("device_name", log.remove("host_name"));
    o.o("device_ip", log.remove("local_host_ip_text"));
    o.o(DeviceMac, log.remove("local_host_mac"));
    Map<String, Object> file = Utils.parseFileName((String) log.remove("app_name"),
                                                    (String) log.remove("sha256"),
                                                    (String) log.remove("md5"));
    if (!file.isEmpty())
      o.put("actor$file", file);
    o.o("ref_uid", log.remove("agent_security_log_idx"));
    Utils.policy(o, (String) log.remove("mem_saep_policy_id_ver_ts"));
    o.o(ContentVersion, Utils.contentVersion(log));
    Number eventId = (Number) log.remove("event_id");
    // The event id is kept among the leftovers under a new key. It must be present, because
    // intValue() is called on it next.
    log.put("sep_event_id", eventId);
    switch (eventId.intValue()) {
      case 201:
      case 205:
      case 219:
      case 220:
        o.put("category_id", 3);    // System log
        o.put("type_id", 1);
        o.put("id", 4);  // other
        break;
      case 202:
        networkDetectionEvent(o, Utils.DetectionDisposition.Allowed);
        Utils.removeThreatAttributes(log);
        Utils.networkConnection(log, o);
        Utils.policyRule(o, eventId, "Port Scan");
        break;
      case 203:
        networkDetectionEvent(o, Utils.DetectionDisposition.Allowed);
        Utils.removeThreatAttributes(log);
        Utils.policyRule(o, eventId, "Denial of Service");
        break;
      case 204:
        networkDetectionEvent(o, Utils.DetectionDisposition.Allowed);
        Utils.removeThreatAttributes(log);
        Utils.policyRule(o, eventId, "Trojan");
        break;
      case 206:
        o.o("connection$url$path", log.remove("intrusion_url"));
        // Every outcome of event 206 carries the threat-detection reason, including the
        // network-statistics path below.
        o.put("reason_id", Utils.DetectionReason.ThreatDetection.ordinal());
        if (!Strings.isEmpty(message)) {
          // Descriptions with the "DCPT" prefix become deception network events instead of IPS
          // detections. The break leaves the whole switch, skipping the later IPS handling.
          if (message.startsWith("DCPT DNS:")) {
            networkActivityEvent(o);
            Utils.removeThreatAttributes(log);
            Utils.networkConnection(log, o);
            Utils.connectionService(o, "dns");
            break;
          }
          if (message.startsWith("DCPT RDP:")) {
            networkActivityEvent(o);
            Utils.removeThreatAttributes(log);
            Utils.networkConnection(log, o);
            Utils.connectionService(o, "rdp");
            break;
          }
          // The disposition is derived from the description text. The threat object is then read
          // from the remaining columns.
          networkDetectionEvent(o, Utils.translateIPSEventId(message));
          Utils.networkConnection(log, o);
          Utils.threatObject(log, o, Utils.ThreatTypeId.SecurityRisk);
          // A threat id of 10000 names the rule "Port Scan". The id must be a Number here, and the
          // check compares its int value.
          Object threatID = o.get("threat$id");
          if (threatID instanceof Number)
            if (((Number) threatID).intValue() == 10000)
              o.put("policy$rule_name", "Port Scan");
          break;
        }
        // no description: treat as network statistics
        o.put("category_id", 5);
        o.put("type", "NETWORK_STATISTICS");
        o.put("type_id", 8007);
        o.put("id", 3);
        o.put("feature_name", "NETWORK_IPS");
        o.put("feature_uid", "D1C28B9C-8EA1-42FE-BBD9-9B269270BAB2");
        // No threat object is built on this path, so the signature columns are removed rather than
        // left as leftovers.
        Utils.networkConnection(log, o);
        log.remove("cids_sign_id");
        log.remove("str_cids_sign_id");
        log.remove("cids_sign_sub_id");
        break;
      case 207:
        networkDetectionEvent(o, Utils.DetectionDisposition.Blocked);
        Utils.networkConnection(log, o);
        Utils.removeThreatAttributes(log);
        break;
      case 208:
        networkDetectionEvent(o, Utils.DetectionDisposition.Allowed);
        Utils.removeThreatAttributes(log);
        Utils.policyRule(o, eventId, "MAC Spoofing");
        break;
      case 209:
        complianceEvent(o, 2);
        Utils.removeThreatAttributes(log);
        Utils.removeNetworkConnection(log);
        break;
      case 210:
        complianceEvent(o, 1);
        Utils.removeThreatAttributes(log);
        Utils.removeNetworkConnection(log);
        break;
      case 211:
        networkDetectionEvent(o, Utils.DetectionDisposition.Allowed);
        Utils.networkConnection(log, o);
        Utils.removeThreatAttributes(log);
        break;
      case 216:
      case 217:
      case 218:
        o.put("category_id", 3);    // System log
        o.put("type_id", 1);
        o.put("id", 4);  // other
        Utils.removeThreatAttributes(log);
        break;
      case 221:
      case 237:
        complianceEvent(o, 0);
        Utils.removeThreatAttributes(log);
        Utils.removeNetworkConnection(log);
        break;

      // Events 238 and 242 differ only in disposition: 238 is blocked and 242 is allowed. Both set
      // activity 4.
      case 238:
        deviceControlEvent(o, Utils.DetectionDisposition.Blocked);
        o.put("activity_id", 4);
        Utils.removeThreatAttributes(log);
        Utils.removeNetworkConnection(log);
        break;

      case 242:
        deviceControlEvent(o, Utils.DetectionDisposition.Allowed);
        o.put("activity_id", 4);
        Utils.removeThreatAttributes(log);
        Utils.removeNetworkConnection(log);
        break;

      case 249:
        networkDetectionEvent(o, Utils.translateIPSEventId(message));
        o.put("reason_id", Utils.DetectionReason.ThreatDetection.ordinal());
        Utils.threatObject(log, o, Utils.ThreatTypeId.SecurityRisk);
        o.o("connection$url$path", log.remove("intrusion_url"));
        break;

      // The exploit events 250 and 251 describe the offending process through
      // processDetectionEvent and attach an Exploit threat. Their connection columns are neither
      // mapped nor removed here.
      case 250:
          processDetectionEvent(Utils.DetectionDisposition.Blocked, log, o);
          Utils.threatObject(log, o, Utils.ThreatTypeId.Exploit);
      break;

      case 251:
          processDetectionEvent(Utils.DetectionDisposition.Allowed, log, o);
          Utils.threatObject(log, o, Utils.ThreatTypeId.Exploit);
      break;

      default:
          o.put("category_id", 3);    // System log
          o.put("type_id", 1);
          o.put("id", 4);  // other
          Utils.removeThreatAttributes(log);
          Utils.removeNetworkConnection(log);
    }
  }

  private static final String AlertActionIndex = "actualaction_idx";

  /**
   * Firewall traffic events always use the NETWORK_DETECTION type. The disposition comes from
   * Utils.translateFirewallEventId and the message is built from the event id.
   */
  private static void translateAgentTrafficLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("category_id", 1);
    o.put("type", "NETWORK_DETECTION");
    o.put("type_id", 8040);
    o.put("id", Utils.translateFirewallEventId(log).ordinal());
    o.put("feature_name", "FIREWALL");
    o.put("feature_uid", "34D4A8D7-D88F-4164-8D62-DB6FD3D4FBA5");
    // The message is built before Utils.networkConnection. Its port fallbacks only get()
    // "local_port" and "remote_port", so both remain in the log for that call.
    o.put("message", firewallEventMessage(log));
    o.o("device_name", log.remove("host_name"));
    o.o("device_ip", log.remove("local_host_ip_text"));
    o.o(DeviceMac, log.remove("local_host_mac"));
    Utils.networkConnection(log, o);
    o.put("severity_id", Utils.translateSeverity((Number) log.remove("severity")));
    Map<String, Object> file = Utils.parseFileName((String) log.remove("app_name"),
            (String) log.remove("sha256"),
            (String) log.remove("md5"));
    if (!file.isEmpty())
      o.put("actor$file", file);
    // The rule id and name are removed and handed to Utils.policyRule together.
    Utils.policyRule(o, log.remove("rule_id"), (String) log.remove("rule_name"));
  }

  /**
   * Turns the firewall event id into readable text and stores the id back as "sep_event_id". For
   * example, 306 with nested type 8 and remote_port 0 gives "ICMP [type=8, code=0]". An unlisted
   * id such as 310 gives "Unknown: 310".
   */
  private static String firewallEventMessage(Map<String, Object> log) {
    Number eventId = (Number) log.remove("event_id");
    log.put("sep_event_id", eventId);
    switch (eventId.intValue()) {
      case 301:
        return "TCP Initiated";
      case 302:
        return "UDP Datagram";
      case 303:
        return "PING Request";
      case 304:
        return "TCP Completed";
      case 305:
        return "Other Traffic";
      case 306:
        return "ICMP [type=" + protocol_type(log) + ", code=" + protocol_subtype(log) + "]";
      case 307:
        return "ETHERNET [type=0x" + protocol_type(log) + "]";
      case 308:
        return "IP [Protocol number=" + protocol_type(log) + "]";
      case 309:
        return "ICMPv6 [type=" + protocol_type(log) + ", code=" + protocol_subtype(log) + "]";
    }
    return "Unknown: " +  eventId;
  }

  /**
   * Returns the nested protocol type when it is a non-zero Number, otherwise local_port as text.
   * An absent port yields "null".
   */
  private static String protocol_type(Map<String, Object> log) {
    Object type = log.remove("nested_protocol_type");
    if (type instanceof Number && ((Number) type).intValue() != 0)
      return type.toString();
    return String.valueOf(log.get("local_port"));

  }

  /**
   * Works like protocol_type but uses the nested subtype, falling back to "remote_port".
   */
  private static String protocol_subtype(Map<String, Object> log) {
    Object type = log.remove("nested_protocol_sub_type");
    if (type instanceof Number && ((Number) type).intValue() != 0)
      return type.toString();
    return String.valueOf(log.get("remote_port"));
  }

  /**
   * Builds a file-detection event from a virus alert. Several fields are written more than once,
   * and the later write wins: threat$type_id by the virus type, and policy$rule_category_id by the
   * detection score and then by virus type 500.
   */
  private static void translateAlerts(Map<String, Object> log, Maps.FMap<String, Object> o) {
    fileDetectionEvent(o);
    String source = (String) log.remove("source");
    o.put("subfeature_name", source);
    if ("Heuristic Scan".equals(source)) {
      o.put("feature_name", "BEHAVIORAL_ANALYSIS");
      o.put("feature_uid", "FE6874D6-68FA-4831-BD23-006854B90A93");
      o.put("threat$type_id", Utils.ThreatTypeId.Behavioral.ordinal());
      o.put("policy$rule_category_id", 1);
    } else {
      o.put("feature_name", "MALWARE_PROTECTION");
      o.put("feature_uid", "A36D2836-4F03-42DE-B55F-3957FC1489C8");
      o.put("threat$type_id", Utils.ThreatTypeId.SecurityRisk.ordinal());
    }
    o.o("threat$risk_id", log.remove("hid_level"));
    o.o("message", log.remove("description"));
    o.put("reason_id", Utils.DetectionReason.ThreatDetection.ordinal());
    Number ip = (Number) log.remove("local_host_ip");
    // The address arrives as an integer, and zero is treated as absent.
    if (ip != null && ip.intValue() != 0)
      o.put("device_ip", Utils.ipAddress(ip.intValue()));
    o.o("device_time", log.remove("alertdatetime"));
    Number no_of_viruses = (Number) log.remove("noofviruses");
    Object alertenddatetime = log.remove("alertenddatetime");
    // The end time counts only for a multi-virus alert. It is removed even when the count is 1 or
    // missing, so it never remains as a leftover.
    if (no_of_viruses != null && no_of_viruses.intValue() > 1) {
      o.put("count", no_of_viruses.intValue());
      o.o("device_end_time", alertenddatetime);
    }
    // The same alert index serves as both ref_uid and detection_uid.
    Object idx = log.remove("idx");
    o.put("ref_uid", idx);
    o.put("detection_uid", idx);
    o.put("file", fileDetectionFile(log));
    Utils.policy(o, (String) log.remove("hid_saep_policy_id_ver_ts"));
    o.o("policy$rule_category_id", rule_category_id(log));
    Number virusType = (Number) log.remove("type");
    if (virusType != null)
      switch (virusType.intValue()) {
        case 0:
        case 1:
          o.put("threat$type_id", Utils.ThreatTypeId.Malware.ordinal());
          break;
        case 3:
          o.put("threat$type_id", Utils.ThreatTypeId.Heuristic.ordinal());
          break;
        case 500:
          o.put("policy$rule_category_id", 6);
          break;
        default:
          // An unmapped virus type is returned to the log so it stays visible among the leftovers.
          log.put("type", virusType);
      }

    o.o(ContentVersion, Utils.contentVersion(log));
    o.o("scan_uid", Utils.nonZeroNumber(log.remove("scan_id")));
    o.o("quarantine_uid", Utils.nonZeroNumber(log.remove("vbin_id")));
    o.o("threat$id", log.remove("vid"));
    o.o("threat$name", log.remove("virusname"));
    Number actionIndex = (Number) log.remove(AlertActionIndex);
    if (actionIndex != null) {
      // The action code decides both id and severity. For example, 4 or 98 gives id 4 and Major,
      // and 16 gives id 10 and Warning. An unknown code gives id 0 and Major, and the code is put
      // back into the log.
      switch (actionIndex.intValue()) {
        case -1:
        case 12:
          o.put("id", 8);
          o.put("severity_id", Severity.Major.value);
          break;
        case 1:
          o.put("id", 12);
          o.put("severity_id", Severity.Info.value);
          break;
        case 3:
        case 19:
          o.put("id", 11);
          o.put("severity_id", Severity.Info.value);
          break;
        case 4:
        case 98:
          o.put("id", 4);
          o.put("severity_id", Severity.Major.value);
          break;
        case 5:
        case 6:
        case 13:
        case 18:
          o.put("id", 6);
          o.put("severity_id", Severity.Info.value);
          break;
        case 9:
        case 10:
        case 11:
          o.put("id", 13);
          o.put("severity_id", Severity.Info.value);
          break;
        case 14:
        case 99:
          o.put("id", 14);
          o.put("severity_id", Severity.Warning.value);
          break;
        case 15:
          o.put("id", 7);
          o.put("severity_id", Severity.Major.value);
          break;
        case 16:
          o.put("id", 10);
          o.put("severity_id", Severity.Warning.value);
          break;
        case 17:
        case 26:
          o.put("id", 2);
          o.put("severity_id", Severity.Info.value);
          break;
        case 20:
        case 21:
        case 24:
          o.put("id", 1);
          o.put("severity_id", Severity.Info.value);
          break;
        case 22:
        case 23:
        case 25:
          o.put("id", 3);
          o.put("severity_id", Severity.Major.value);
          break;
        default:
          log.put(AlertActionIndex, actionIndex);
          o.put("id", 0);
          o.put("severity_id", Severity.Major.value);
      }
    }
  }

  private static boolean translateNotificationAlerts(Map<String, Object> log, Maps.FMap<String, Object> o) {
    // "type" is only read, so it stays in the log on the fallback path. The default "Unknown"
    // applies when it is absent.
    String type = (String) log.getOrDefault("type", "Unknown");
    String msg = (String) log.remove("msg");
    o.put("ref_uid", log.remove("idx"));
    o.put("logging_device_post_time", log.remove("time_stamp"));
    if (isTDATEvent(type, msg))
      try {
        @SuppressWarnings("unchecked")
        Map<String, Object> tdad = (Map<String, Object>) JsonParser.to(msg);
        String ver = (String) tdad.get("feature_ver");
        if (ver == null || Version.parse(ver.replaceFirst("^v", "")).compareTo(Version.parse("3.6.0.3i")) <= 0)
          return false;
        // The payload keys are copied over the ref_uid and post time written above, so same-named
        // JSON keys win. Clearing the log leaves no leftover columns.
        o.putAll(tdad);
        log.clear();
        return true;
      } catch (JsonParseException | IllegalArgumentException ignore) {
      }
    o.put("category_id", 3);    // System log
    o.put("type_id", 1);
    o.put("id", 4);  // other
    o.put("type", type);
    o.put("severity_id", Severity.Info.value);
    o.o("device_time", log.remove("alertdatetime"));
    o.o("message", log.remove("subject"));
    o.o("status_detail", msg);
    return true;
  }

  /**
   * The message must be non-empty and start with '{' so that only EXT payloads that look like JSON
   * objects are parsed.
   */
  private static boolean isTDATEvent(String type, String msg) {
    return "EXT".equals(type) && !Strings.isEmpty(msg) && msg.charAt(0) == '{';
  }

  private static void translateAgentSystemLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("category_id", 3);    // System log
    o.put("type_id", 1);
    o.put("id", 4);  // other
    // The raw event id becomes "type". The category, type_id and id are fixed values.
    o.put("type", log.remove("event_id"));
    o.put("severity_id", Utils.translateAgentSystemSeverity((Number) log.remove("severity")));
    o.put("feature_name", "Agent System Log");
    o.o("subfeature_name", log.remove("event_source"));
    o.put("ref_uid", log.remove("log_idx"));
    o.o("message", log.remove("event_desc"));
    o.o("device_time", log.remove("event_time"));
  }

  /**
   * The server time, name and uid are read with get() because translateCommonFields removes them
   * later as logging-device fields. This way, both device and logging-device fields receive them.
   */
  private static void translateServerSystemLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("category_id", 3);    // System log
    o.put("type_id", 1);
    o.put("id", 4);  // other
    o.put("type", log.remove("event_id"));
    o.put("feature_name", "Server System Log");
    o.put("severity_id", Utils.translateServerSystemSeverity((Number) log.remove("severity")));
    o.o("message", log.remove("event_desc"));
    o.o("device_time", log.get("time_stamp"));
    o.o("device_name", log.get("sep_server_name"));
    o.o("device_uid", log.get("sep_server_uid"));
  }

  private static void translateServerAdminLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("feature_name", "Server Admin Log");
    o.put("severity_id", Utils.translateServerSystemSeverity((Number) log.remove("severity")));
    o.o("message", log.remove("event_desc"));
    o.o("user_name", log.remove("admin_name"));
    o.o("device_time", log.get("time_stamp"));
    o.o("device_name", log.get("sep_server_name"));
    o.o("device_uid", log.get("sep_server_uid"));
    // The id must be an Integer. 4097 and 4098 share id 1 and differ in status_id (1 versus 2).
    // 4099 uses id 2. Any other id becomes a generic system event.
    int eventId = (int) log.remove("event_id");
    o.put("type", eventId);
    switch (eventId) {
      case 4097:
        o.put("category_id", 4);
        o.put("type_id", 20);
        o.put("id", 1);
        o.put("status_id", 1);
        break;
      case 4098:
        o.put("category_id", 4);
        o.put("type_id", 20);
        o.put("id", 1);
        o.put("status_id", 2);
        break;
      case 4099:
        o.put("category_id", 4);
        o.put("type_id", 20);
        o.put("id", 2);
        o.put("status_id", 1);
        break;
      default:
        o.put("category_id", 3);    // System log
        o.put("type_id", 1);
        o.put("id", 4);  // other
    }
  }

  /**
   * Handles behavior-log events. Rule events 501 and 502 with a "DCPT" rule name become deception
   * events, other named rules become application-control events, and 999 becomes a tamper
   * detection. Everything else, including 501 or 502 with no rule name, falls to the generic
   * system-log values at the end.
   */
  private static void translateAgentBehaviorLog(Map<String, Object> log, Maps.FMap<String, Object> o) {
    Integer eventId = (Integer) log.remove("event_id");
    String ruleName = (String) log.remove("rule_name");
    String desc = (String) log.remove("description");
    // The event id is kept among the leftovers. It must be present, because the switch below
    // unboxes it.
    log.put("sep_event_id", eventId);
    o.put("ref_uid", log.remove("log_idx"));
    o.put("severity_id", Utils.translateSeverity((Number) log.remove("severity")));
    o.o("message", desc);
    o.o("device_name", log.remove("host_name"));
    o.o("device_ip", log.remove("ip_addr_text"));
    o.o("actor$pid", Utils.nonZeroNumber(log.remove("caller_process_id")));
    String file = (String) log.remove("caller_process_name");
    if (!Strings.isEmpty(file)) {
      // The description is searched for an MD5 to attach to the calling process file, and no
      // SHA-256 is supplied. The description must be non-null here, because the matcher does not
      // accept null.
      Map<String, Object> actor = Utils.parseFileName(file, null, deceptionFileMD5(desc));
      if (!actor.isEmpty())
        o.put("actor$file", actor);
    }
    // get() rather than remove(), so translateCommonFields still finds "user_name" for the event's
    // user fields.
    o.o("actor$user$name", log.get("user_name"));
    switch (eventId) {
      case 501:
      case 502:
        if (!Strings.isEmpty(ruleName)) {
          if (ruleName.startsWith("DCPT")) {
            o.put("category_id", 5);
            o.put("feature_name", "DECEPTION");
            o.put("feature_uid", "5F25F9DB-701A-45E5-91CF-B2EA946BE18B");
            o.put("message", ruleName);
            // The rule name overrides any description as the message. translateDeceptionEvent sets
            // the type and id, or resets the category to 3 for unknown DCPT rules.
            translateDeceptionEvent(ruleName, log, o);
          } else {
            o.put("category_id", 3);  // System
            o.put("type_id", 1);
            o.put("id", 4);  // Other
            o.put("feature_uid", "25DFB16F-A981-476C-8D1E-D6AB79FE97AC");
            o.put("feature_name", "APP_CONTROL_LITE");
            o.put("subfeature_name", ruleName);
          }
          // Returning here keeps the generic system-log values at the end of the method from
          // overwriting the ones just set.
          return;
        }
        break;
      // The tamper branch takes the blocked disposition and policy-violation reason, and its file
      // comes from the "parameter" column.
      case 999: // Agent tamper
        fileDetectionEvent(o);
        o.put("id", Utils.DetectionDisposition.Blocked.ordinal());
        o.put("feature_name", "TAMPER_PROTECTION");
        o.put("feature_uid", "AEE6075A-D731-4710-A761-C037ED10844D");
        o.put("reason_id", Utils.DetectionReason.PolicyViolation.ordinal());
        o.put("file", Utils.parseFileName((String) log.remove("parameter")));
        return;
    }

    o.put("category_id", 3);    // System log
    o.put("type_id", 1);
    o.put("id", 4);  // other
  }

  /**
   * Picks the event type from the rule-name prefix, for example "DCPT RegValueW..." gives
   * REGISTRY_VALUE_EVENT with id 1. The prefixes are tested in order, and none of them is a prefix
   * of another, so at most one branch matches.
   */
  private static void translateDeceptionEvent(String ruleName, Map<String, Object> log, Maps.FMap<String, Object> o) {
    // "vapi_name" is removed for every rule, although only the file branch uses it to choose the
    // activity id.
    String vapiName = (String) log.remove("vapi_name");
    if (ruleName.startsWith("DCPT RDP")) {
      o.put("type_id", 8007);
      o.put("type", "NETWORK_EVENT");
      o.put("id", 1);
      o.put("connection$direction_id", 2);
      o.put("connection$src_service", "rdp");
    } else if (ruleName.startsWith("DCPT File")) {
      o.put("type_id", 8003);
      o.put("type", "FILE_EVENT");
      o.put("id", Utils.deceptionFileActivityEventId(vapiName));
      Map<String, Object> file = Utils.parseFileName((String) log.remove("parameter"));
      Maps.put(file, "size", log.remove("file_size"));
      o.put("file", file);
    } else if (ruleName.startsWith("DCPT Cred")) {
      o.put("type_id", 8000);  // session event
      o.put("type", "SESSION_EVENT");
      o.put("id", 1);
      o.put("logon_type_id", 1);
      o.put("status_id", 2);  // failure
      o.put("status_detail", "User does not exist");
    } else if (ruleName.startsWith("DCPT Proc")) {
      // Only a "DCPT ProcCre" prefix gives id 1. Any other "DCPT Proc" rule gives id 2.
      int id = ruleName.startsWith("DCPT ProcCre") ? 1 : 2;
      o.put("type_id", 8001);
      o.put("type", "PROCESS_EVENT");
      o.put("id", id);
      Map<String, Object> file = Utils.parseFileName((String) log.remove("parameter"));
      Maps.put(file, "size", log.remove("file_size"));
      o.put("process$file", file);
    } else if (ruleName.startsWith("DCPT FS")) {
      o.put("type_id", 8007);
      o.put("type", "NETWORK_EVENT");
      o.put("id", 1);
      o.put("connection$direction_id", 2);
      o.put("connection$src_service", "smb");
    } else if (ruleName.startsWith("DCPT DLL")) {
      o.put("type_id", 8002);
      o.put("type", "MODULE_EVENT");
      o.put("id", 1);
      Map<String, Object> file = Utils.parseFileName((String) log.remove("parameter"));
      Maps.put(file, "size", log.remove("file_size"));
      o.put("module$file", file);
    } else if (ruleName.startsWith("DCPT RegKey")) {
      // A "DCPT RegKeyW" prefix gives id 1, and other key rules give id 3. Similarly, the value
      // rules below give 1 for "DCPT RegValueW" and 2 otherwise.
      int id = ruleName.startsWith("DCPT RegKeyW") ? 1 : 3;
      o.put("type_id", 8005);
      o.put("type", "REGISTRY_KEY_EVENT");
      o.put("id", id);
      o.put("reg_key$path", log.remove("parameter"));
    } else if (ruleName.startsWith("DCPT RegValue")) {
      int id = ruleName.startsWith("DCPT RegValueW") ? 1 : 2;
      o.put("type_id", 8006);
      o.put("type", "REGISTRY_VALUE_EVENT");
      o.put("id", id);
      // Utils.splitPath fills this fresh map from the registry parameter under the "path" key.
      Map<String, Object> key = new HashMap<>(4);
      Utils.splitPath((String) log.remove("parameter"), "path", key);
      o.put("reg_value", key);
    } else {
      o.put("category_id", 3);    // System log
      o.put("type_id", 1);
      o.put("id", 4);  // other
    }
  }

  /**
   * Matches a run of 32 hex digits. The possessive quantifier never backtracks into the run.
   */
  private static final Pattern md5 = Pattern.compile("([0-9a-fA-F]{32}+)");

  /**
   * Returns the first 32-digit hex run in the description, or null when there is none. A longer
   * hex run yields only its first 32 characters.
   */
  private static String deceptionFileMD5(String desc) {
    Matcher matcher = md5.matcher(desc);
    if (matcher.find())
      return matcher.group();
    return null;
  }

  /**
   * The caller's id is used as is: 2 for event 209, 1 for event 210, and 0 for events 221 and 237.
   */
  private static void complianceEvent(Maps.FMap<String, Object> o, int id) {
    o.put("category_id", 1);
    o.put("type_id", 8071);
    o.put("type", "HOST_COMPLIANCE");
    o.put("id", id);
    o.put("feature_name", "COMPLIANCE");
    o.put("feature_uid", "B349A0D4-33B3-4EA1-AF86-4E9192175A1B");
  }

  /**
   * Used for IPS messages with the "DCPT DNS:" or "DCPT RDP:" prefix, so they are reported under
   * the deception feature rather than as IPS detections.
   */
  private static void networkActivityEvent(Maps.FMap<String, Object> o) {
    o.put("category_id", 5);
    o.put("type_id", 8007);
    o.put("type", "NETWORK_EVENT");
    o.put("id", 1);
    o.put("feature_name", "DECEPTION");
    o.put("feature_uid", "5F25F9DB-701A-45E5-91CF-B2EA946BE18B");
  }

  /**
   * The id is the ordinal of the given disposition.
   */
  private static void networkDetectionEvent(Maps.FMap<String, Object> o, Utils.DetectionDisposition id) {
    o.put("category_id", 1);
    o.put("type", "NETWORK_DETECTION");
    o.put("type_id", 8040);
    o.put("id", id.ordinal());
    o.put("feature_name", "NETWORK_IPS");
    o.put("feature_uid", "D1C28B9C-8EA1-42FE-BBD9-9B269270BAB2");
  }

  /**
   * Also consumes the content version and the app name and hashes. The raw app name doubles as the
   * process file's product_name.
   */
  private static void processDetectionEvent(Utils.DetectionDisposition id, Map<String, Object> log, Maps.FMap<String, Object> o) {
    o.put("category_id", 1);
    o.put("type_id", 8027);
    o.put("type", "HOST_PROCESS_DETECTION");
    o.put("id", id.ordinal());
    o.put("feature_name", "EXPLOIT_PROTECTION");
    o.put("feature_uid", "225EB6FA-6404-4086-A45F-3C9AB5C21D36");
    o.o(ContentVersion, Utils.contentVersion(log));
    String file = (String) log.remove("app_name");
    Map<String, Object> process = Utils.parseFileName(file, (String) log.remove("sha256"),
            (String) log.remove("md5"));
    Maps.put(process, "product_name", file);
    o.put("process$file", process);
  }

  /**
   * Sets only the category and type. Callers supply the id, feature and reason, and
   * translateAlerts sets no id when the action index is absent.
   */
  private static void fileDetectionEvent(Maps.FMap<String, Object> o) {
    o.put("category_id", 1);
    o.put("type", "HOST_FILE_DETECTION");
    o.put("type_id", 8031);
  }

  /**
   * Always records a policy-violation reason alongside the given disposition.
   */
  private static void deviceControlEvent(Maps.FMap<String, Object> o, Utils.DetectionDisposition id) {
    o.put("category_id", 1);
    o.put("type", "PERIPHERAL_DEVICE_DETECTION");
    o.put("type_id", 8038);
    o.put("id", id.ordinal());
    o.put("feature_name", "DEVICE_CONTROL");
    o.put("feature_uid", "AEDBB7C6-4258-4A97-A6CE-57D07BDCC0E7");
    o.put("reason_id", Utils.DetectionReason.PolicyViolation.ordinal());
  }

  /**
   * Maps the detection score to a rule category: 0 or 127 gives 1, 1 or 4 gives 2, 2 gives 3, 3
   * gives 4, and 5 gives 5. Any other score gives 0 and is put back into the log. An absent score
   * gives null.
   */
  private static Integer rule_category_id(Map<String, Object> log) {
    Number scan = (Number) log.remove("detection_score");
    if (scan == null)
      return null;
    switch (scan.intValue()) {
      case 0:
      case 127:
        return 1;
      case 1:
      case 4:
        return 2;
      case 2:
        return 3;
      case 3:
        return 4;
      case 5:
        return 5;
    }
    log.put("detection_score", scan);
    return 0;
  }

  private static Map<String, Object> fileDetectionFile(Map<String, Object> log) {
    // app_hash and checksum sit in the same positions that sha256 and md5 take in the other
    // parseFileName calls.
    Map<String, Object> file = Utils.parseFileName((String) log.remove("filepath"),
            (String) log.remove("app_hash"), (String) log.remove("checksum"));
    // type_id is always 1, whatever else the alert supplies.
    file.put("type_id", 1);
    Maps.put(file, "size", log.remove("file_size"));
    Maps.put(file, "product_name", log.remove("app_name"));
    Maps.put(file, "version", log.remove("app_version"));
    Maps.put(file, "creator_process", log.remove("downloader"));
    Maps.put(file, "company_name", log.remove("company_name"));
    Maps.put(file, "signature_issuer", log.remove("cert_issuer"));
    Maps.put(file, "signature_company_name", log.remove("cert_signer"));
    Maps.put(file, "signature_value", log.remove("symvt_flag"));
    Maps.put(file, "signature_serial_number", log.remove("cert_serial_no"));
    Maps.put(file, "signature_created_date", Utils.toUTCTime(log.remove("signature_timestamp")));
    // A thumbprint becomes a one-element fingerprint list labelled sha1.
    Object cert_thumbprint = log.remove("cert_thumbprint");
    if (cert_thumbprint != null)
      file.put("signature_fingerprints", Collections.singletonList(Maps.b().p("algorithm", "sha1")
                                                                .p("value", cert_thumbprint)));
    Maps.put(file, "rep_score", log.remove("rep_score"));
    Maps.put(file, "rep_prevalence", log.remove("prevalence"));
    // first_seen codes map to bands: 11 gives 5, 21 gives 7, 31 gives 14, 41 gives 30, 51 gives
    // 365, and 71 gives 366. Any other code gives band 0 and is put back into the log.
    Number first_seen = (Number) log.remove("first_seen");
    if (first_seen != null) {
      int discovered_band;
      switch (first_seen.intValue()) {
        case 11:
          discovered_band = 5;
          break;
        case 21:
          discovered_band = 7;
          break;
        case 31:
          discovered_band = 14;
          break;
        case 41:
          discovered_band = 30;
          break;
        case 51:
          discovered_band = 365;
          break;
        case 71:
          discovered_band = 366;
          break;
        default:
          discovered_band = 0;
          log.put("first_seen", first_seen);
      }
      Maps.put(file, "rep_discovered_band", discovered_band);
    }
    // The url object is attached only when the url or web domain yields an entry.
    Maps.FMap<String, Object> url = Maps.b().o("text", log.remove("url"))
                                  .o("host", log.remove("web_domain"));
    if (!url.isEmpty())
      file.put("url", url);
    return file;
  }
}
