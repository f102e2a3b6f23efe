/*
 * Static helpers that move vendor attributes out of a raw attribute map (av) into an output FMap,
 * under keys such as connection$..., threat$... and policy$.... Each consumed key is removed from
 * av, so the keys that were not mapped stay behind in av. Other helpers turn numeric and localized
 * text codes into disposition, file activity and severity values, split file paths into name and
 * folder, and render a packed int as a dotted IPv4 string. connectionService reads the
 * connection$direction_id that networkConnection stores, so networkConnection must run first.
 * networkConnection also reads device_name, device_ip and device_mac from dataOM, so those must
 * already be set.
 */
package com.lanretro.dx.sepm;

import com.lanretro.lib.event.Severity;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;

import java.util.HashMap;
import java.util.Map;

final class Utils {
	
	private Utils(){}

	/**
	 * A number of at least 100000000000 is taken as milliseconds and a smaller one as seconds. For
	 * example, 1700000000 becomes 1700000000000, while 1700000000000 is returned unchanged. Null
	 * and non-numbers give null.
	 */
	static Long toUTCTime(Object t) {
		if (t instanceof Number) {
			long n = ((Number)t).longValue();
			return (n >= 100000000000L) ? n : n * 1000L; 
		}
		return null;
	}

	/**
	 * A value with exactly three colon-separated parts is read as uid:version:seconds. For
	 * example, "abc:7:1600000000" gives uid abc, version 7 and effective_date 1600000000000. Any
	 * other shape, such as "Default" or "a:b", is stored whole as policy$name. If the third part
	 * is not numeric, timestamp throws NumberFormatException.
	 */
	static void policy(Maps.FMap<String,Object> data, String value) {
		if (Strings.isEmpty(value)) return;
		String[] items = value.split(":");
		if (items.length == 3) {
			data.put("policy$uid", items[0]);
			data.put("policy$version", items[1]);
			data.put("policy$effective_date", timestamp(items[2]));
		} else {
			data.put("policy$name", value);
		}
	}

	/**
	 * reason_id is set to the PolicyViolation ordinal, which is 1. A null id is stored as the
	 * string "null". The first policy state is set to 4.
	 */
	static void policyRule(Maps.FMap<String,Object> data, Object id, String name) {
		data.put("reason_id", DetectionReason.PolicyViolation.ordinal());
		data.put("policy$rule_uid", String.valueOf(id));
		data.put("policy$rule_name", name);
		data.put("policy$state_ids[0]", 4);
	}

	/**
	 * Direction 1 is inbound: the remote host becomes the source and the local device the
	 * destination. Any other direction, including null, swaps these roles. app_name always becomes
	 * the service of the local side. The same av keys are removed whichever branch runs, and the
	 * direction is stored untranslated.
	 */
	static void networkConnection(Map<String,Object> av, Maps.FMap<String,Object> dataOM) {
		Object direction = av.remove("traffic_direction");
		dataOM.put("connection$direction_id", direction);
		if (isInboundDirection(direction)) {
			dataOM.o("connection$src_name", av.remove("remote_host_name"));
			dataOM.o("connection$src_ip", av.remove("remote_host_ip_text"));
			dataOM.o("connection$src_mac", av.remove("remote_host_mac"));
			dataOM.o("connection$src_port", av.remove("remote_port"));
			dataOM.o("connection$dst_name", dataOM.get("device_name"));
			dataOM.o("connection$dst_ip", dataOM.get("device_ip"));
			dataOM.o("connection$dst_mac", dataOM.get("device_mac"));
			dataOM.o("connection$dst_port", av.remove("local_port"));
			dataOM.o("connection$dst_service", av.remove("app_name"));
		} else {
			dataOM.o("connection$src_name", dataOM.get("device_name"));
			dataOM.o("connection$src_ip", dataOM.get("device_ip"));
			dataOM.o("connection$src_mac", dataOM.get("device_mac"));
			dataOM.o("connection$src_port", av.remove("local_port"));
			dataOM.o("connection$src_service", av.remove("app_name"));
			dataOM.o("connection$dst_name", av.remove("remote_host_name"));
			dataOM.o("connection$dst_ip", av.remove("remote_host_ip_text"));
			dataOM.o("connection$dst_mac", av.remove("remote_host_mac"));
			dataOM.o("connection$dst_port", av.remove("remote_port"));
		}
		// A missing or unrecognised protocol is stored as 0.
		dataOM.put("connection$protocol_id", networkProtocol(av.remove("network_protocol")));
	}

	// Maps the product's protocol codes to IANA protocol numbers
	private static int networkProtocol(Object protocol) {
		if (protocol instanceof Number) {
			switch(((Number)protocol).intValue()) {
			case 2: return 6;	// TCP
			case 3: return 17;	// UDP
			case 4: return 1;	// ICMP
			}
		}
		return 0;
	}

	/**
	 * Only a Number whose int value is 1 counts as inbound, so a string "1" does not.
	 */
	private static boolean isInboundDirection(Object direction) {
		return (direction instanceof Number) ? 1 == ((Number)direction).intValue() : false;
	}

	/**
	 * A null or empty path gives an empty map. path is added only when splitting found a
	 * separator, which leaves name, folder and path in the map. A bare "a.exe" yields only name.
	 */
	static Map<String,Object> parseFileName(String path) {
		final Map<String,Object> map = new HashMap<String,Object>(4);
		if (Strings.isEmpty(path)) return map;
		splitPath(path,"folder",map);
		if (map.size() > 1) {
			map.put("path", path);
		}
		return map;
	}

	/**
	 * The hashes are added only when the path produced at least a name, so an empty path gives an
	 * empty map even when hashes are supplied.
	 */
	static Map<String,Object> parseFileName(String path, String sha2hash, String md5hash) {
		final Map<String,Object> map = parseFileName(path);
		if (!map.isEmpty()) {
			Maps.put(map, "sha2", sha2hash);
			Maps.put(map, "md5", md5hash);
		}
		return map;
	}

	/**
	 * A backslash is tried first, and a forward slash only when no backslash split the path. If
	 * neither splits it, the whole path becomes name. For example, "C:\dir\a.exe" gives name a.exe
	 * and folder C:\dir, and "/tmp/x" gives name x and folder /tmp.
	 */
	static final void splitPath(final String path, final String folder, final Map<String,Object> av) {
		if (Strings.isEmpty(path)) return;
		if (split(path,folder,'\\',av) && split(path,folder,'/',av)) {
			av.put("name", path);
		}
	}

	/**
	 * A separator at index 0 does not count, so "/x" is not split. A trailing separator gives an
	 * empty name. The method returns true only when it wrote nothing.
	 */
	private static final boolean split(final String path, final String folder, int sep, final Map<String,Object> av) {
		int pos = path.lastIndexOf(sep);
		if (pos > 0) {
			av.put("name", path.substring(pos + 1));
			av.put(folder, path.substring(0,pos));
			return false;
		}
		return true;
	}

	/**
	 * type_id is the enum ordinal, so SecurityRisk is written as 6. cids_sign_sub_id is removed
	 * for every type but copied to threat$sub_id only for SecurityRisk.
	 */
	static void threatObject(Map<String,Object> av, Maps.FMap<String,Object> dataOM, ThreatTypeId typeId) {
		dataOM.o("threat$id", av.remove("cids_sign_id"));
		dataOM.o("threat$name", av.remove("str_cids_sign_id"));
		dataOM.put("threat$type_id", typeId.ordinal());
		Object subtype = av.remove("cids_sign_sub_id");
		if (typeId == ThreatTypeId.SecurityRisk) {
			dataOM.o("threat$sub_id", subtype);
		}
	}

	/**
	 * Removes the connection keys that networkConnection would consume, apart from app_name, and
	 * writes nothing.
	 */
	static void removeNetworkConnection(Map<String,Object> av) {
		av.remove("remote_host_name");
		av.remove("remote_host_mac");
		av.remove("remote_host_ip_text");
		av.remove("remote_port");
		av.remove("local_port");
		av.remove("network_protocol");
		av.remove("traffic_direction");
	}

	/**
	 * Drops the three keys that threatObject reads, without producing any output.
	 */
	static void removeThreatAttributes(Map<String,Object> av) {
		av.remove("cids_sign_id");
		av.remove("str_cids_sign_id");
		av.remove("cids_sign_sub_id");
	}

	/**
	 * blocked 0 gives Allowed and 1 gives Blocked. A missing value or any other number gives
	 * Unknown. The key is removed in every case, and a value that is not a Number makes the cast
	 * throw ClassCastException.
	 */
	static DetectionDisposition translateFirewallEventId(Map<String,Object> av) {
		Number disposition = (Number)av.remove("blocked");
		if (disposition != null) {
			if (disposition.intValue() == 0) {
				return DetectionDisposition.Allowed;
			}
			if (disposition.intValue() == 1) {
				return DetectionDisposition.Blocked;
			}
		}
		return DetectionDisposition.Unknown;
	}

	/**
	 * Searches the description, case-sensitively, for a localized "detected but not blocked"
	 * phrase. A match in any listed language gives Allowed. Any other text, including null or
	 * empty text, falls through to Blocked.
	 */
	static DetectionDisposition translateIPSEventId(String description_id) {
		if (!Strings.isEmpty(description_id)) {
			// English
			if (description_id.contains("not blocked")) return DetectionDisposition.Allowed;
			// Chinese (simplified)
			if (description_id.contains("已检测到")) return DetectionDisposition.Allowed;
			// Chinese (Traditional)
			if (description_id.contains("攻擊已偵測到，但未攔截。")) return DetectionDisposition.Allowed;
			// Russian
			if (description_id.contains("Атака обнаружена, но не заблокирована")) return DetectionDisposition.Allowed;
			// Portuguese
			if (description_id.contains("mas não bloque")) return DetectionDisposition.Allowed;
			// Polish
			if (description_id.contains("ale go nie zablokowano")) return DetectionDisposition.Allowed;
			// Korean
			if (description_id.contains("차단되지 않았습니다")) return DetectionDisposition.Allowed;
			// Japanese
			if (description_id.contains("攻撃を検出しましたが遮断しませんでした。")) return DetectionDisposition.Allowed;
			// Italian
			if (description_id.contains("attacco rilevato ma non bloccato")) return DetectionDisposition.Allowed;
			// French
			if (description_id.contains("détectée mais pas bloquée")) return DetectionDisposition.Allowed;
			// Spanish
			if (description_id.contains("ataque detectado pero no bloqueado")) return DetectionDisposition.Allowed;
			// German
			if (description_id.contains("nicht blockiert")) return DetectionDisposition.Allowed;
			// Czech
			if (description_id.contains("nebyl zablokován")) return DetectionDisposition.Allowed;
		}
		
		return DetectionDisposition.Blocked;
	}

	/**
	 * Matches the whole activity name exactly and case-sensitively. "File Read" gives 3, and only
	 * the English form is matched. The write and delete names in each listed language both give 2.
	 * Anything else, including null or empty, gives 0.
	 */
	static int deceptionFileActivityEventId(String description_id) {
		if (!Strings.isEmpty(description_id)) {
			switch(description_id) {
			// English
			case "File Read":
				return 3;
			// English
			case "File Write":
			// Czech
			case "Zápis souboru":
			// German
			case "Datei schreiben":
			// Spanish
			case "Escritura de archivo":
			// French
			case "Ecriture de fichier":
			// Italian
			case "Scrittura file":
			// Japanese
			case "ファイルの書き込み":
			// Korean
			case "파일 쓰기":
			// Polish
			case "Zapis pliku":
			// Portuguese
			case "Gravação do arquivo":
			// Russian
			case "Запись файла":
			// Chinese Simplified
			case "文件写入":
			// Chinese Traditional
			case "檔案寫入":
				return 2;
			// English
			case "File Delete":
			// Czech
			case "Odstranení souboru":
			// German
			case "Löschen von Dateien":
			// Spanish
			case "Eliminación de archivo":
			// French
			case "Suppression de fichier":
			// Italian
			case "Eliminazione file":
			// Japanese
			case "ファイル削除":
			// Korean
			case "파일 삭제":
			// Polish
			case "Usunięcie pliku":
			// Portuguese
			case "Exclusão de arquivo":
			// Russian
			case "Удаление файла":
			// Chinese Simplified
			case "文件删除":
			// Chinese Traditional
			case "檔案刪除":
				return 2;
			}
		}
		return 0;
	}

	/**
	 * content_ver and sequence are removed from av even when the result is null.
	 */
	static String contentVersion(Map<String,Object> av) {
		return contentVersion(av.remove("content_ver"), av.remove("sequence"));
	}

	/**
	 * For example, version 5 with sequence 12 gives "Version: 5; Sequence: 12". A missing sequence
	 * prints as "null".
	 */
	private static String contentVersion(Object version, Object seq) {
		return (version == null) ? null : String.format("Version: %s; Sequence: %s", version, seq);
	}

	// Severity ranges 0-3, 4-7, 8-11 and 12-15 map to Critical, Major, Minor and Info
	static int translateSeverity(Number severity_id) {
		// Null and values outside 0-15, such as -1 or 16, give Unknown. A value of 9 falls in 8-11
		// and becomes Minor.
		if (severity_id != null) {
			int id = severity_id.intValue();
			if (id >= 0 && id < 4) return Severity.Critical.value;
			if (id >= 4 && id < 8) return Severity.Major.value;
			if (id >= 8 && id < 12) return Severity.Minor.value;
			if (id >= 12 && id < 16) return Severity.Info.value;
		}
		return Severity.Unknown.value;
	}

	// Agent health: positive values are kept, anything else is Info
	static int translateAgentSystemSeverity(Number severity_id) {
		// Positive ids pass through with no upper bound, so 5 stays 5. Null, zero and negative
		// values give Info.
		if (severity_id != null) {
			int id = severity_id.intValue();
			if (id > 0) return id;
		}
		return Severity.Info.value;
	}

	// Server health: 800, 900 and 1000 map to Info, Warning and Critical
	static int translateServerSystemSeverity(Number severity_id) {
		// Values other than the three codes pass through only when they lie in
		// 1..Severity.Critical.value. Null, zero, negative and larger values give Info.
		if (severity_id != null) {
			switch (severity_id.intValue()) {
			case 800: return Severity.Info.value;
			case 900: return Severity.Warning.value;
			case 1000: return Severity.Critical.value;
			default: {
				int id = severity_id.intValue();
				if (id > 0 && id <= Severity.Critical.value) return id;
			}
			}
		}
		return Severity.Info.value;
	}

	static Number nonZeroNumber(Object value) {
		// The zero test uses intValue, so 0.5 truncates to 0 and is dropped. A long whose low 32
		// bits are 0, such as 4294967296, is dropped too. Non-numbers give null.
		return ((value instanceof Number) && (((Number)value).intValue() != 0)) ? (Number)value : null;
	}

	private static long timestamp(String seconds) {
		// Converts decimal seconds to milliseconds, so "1600000000" gives 1600000000000. Spaces or
		// non-digit characters throw NumberFormatException.
		return Long.parseLong(seconds) * 1000L;
	}

	static void connectionService(Maps.FMap<String,Object> dataOM, String value) {
		// If connection$direction_id is 1, the value is written as the destination service.
		// Otherwise, including when the key is absent, it is written as the source service, which
		// matches the side where networkConnection puts app_name. Any service already stored on
		// that side is overwritten.
		if (isInboundDirection(dataOM.get("connection$direction_id"))) {
			dataOM.put("connection$dst_service", value);
		} else {
			dataOM.put("connection$src_service", value);
		}
	}
	
	/**
	 * Maps each remainder from 0 to 9 to its character for getChars.
	 */
	private static final char[] digits = {
			'0' , '1' , '2' , '3' , '4' , '5' ,
			'6' , '7' , '8' , '9' 
	};
	
	private static final int[] sizeTable = { 9, 99, 999 };

	// Requires 0 <= x <= 999
	private static final int stringSize(int x) {
		// Stops at the first bound not below x, so 42 fails 9, passes 99, and has 2 digits.
		for (int i=0; ; i++) {
			if (x <= sizeTable[i]) {
				return i+1;
			}
		}
	}
	
	// Writes the digits of a non-negative i backwards, ending just before index
	private static final void getChars(int i, int index, char[] buf) {
		int q, r;
		// charPos counts down from index. The do-while loop still writes a single '0' when i is 0.
		int charPos = index;
		
		// One digit per iteration, q = i / 10 for small i
		do {
			// 52429 / 2^19 is just over 0.1. For i = 255, 255 * 52429 = 13369395, which shifted
			// right by 19 gives 25, and then r = 255 - 250 = 5.
			q = i * 52429 >>> (16+3);
			r = i - ((q << 3) + (q << 1));  // r = i-(q*10) ...
			buf[--charPos] = digits[r];
			i = q;
		} while (i != 0);
	}

	static final String ipAddress(int raw) {
		final char[] buffer = new char[16];
		// Arithmetic >> keeps the sign bit of a negative int, but masking with 0xff still yields
		// each byte in the range 0-255.
		final int x1 = raw & 0xff; raw = raw >> 8;
		final int x2 = raw & 0xff; raw = raw >> 8;
		final int x3 = raw & 0xff; raw = raw >> 8;
		final int x4 = raw & 0xff;
		int r, pos;
		// For the first octet, pos is both its length and the end index passed to getChars. Each
		// later octet ends at pos + r, then pos moves past it and a dot follows.
		pos = stringSize(x4);
		getChars(x4, pos, buffer);
		buffer[pos++] = '.';
		r = stringSize(x3);
		getChars(x3, pos + r, buffer);
		pos += r;
		buffer[pos++] = '.';
		r = stringSize(x2);
		getChars(x2, pos + r, buffer);
		pos += r;
		buffer[pos++] = '.';
		r = stringSize(x1);
		getChars(x1, pos + r, buffer);
		// No dot follows the last octet, so the string ends at pos + r.
		return new String(buffer, 0, pos + r);
	}
	
	/**
	 * threatObject writes these ordinals to threat$type_id, so reordering or inserting constants
	 * changes the output values.
	 */
	enum ThreatTypeId {
		Unknown,
		Malware,
		Behavioral,
		PotentiallyUnwantedApplications,
		Exploit,
		Heuristic,
		SecurityRisk
	}

	/**
	 * Result type of translateFirewallEventId and translateIPSEventId.
	 */
	enum DetectionDisposition {
		Unknown,
		Blocked,
		Allowed
	}

	/**
	 * policyRule writes PolicyViolation.ordinal(), which is 1, as reason_id, so the order of the
	 * constants fixes that value.
	 */
	enum DetectionReason {
		Unknown,
		PolicyViolation,
		ThreatDetection
	}

	/**
	 * The same reason_id key that policyRule writes.
	 */
	final static String DetectionReasonField = "reason_id";


}
