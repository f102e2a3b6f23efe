package com.lanretro.collector.common;

import com.lanretro.lib.msg.Settings;

import java.util.Map;

/**
 * The settings that every collector shares: whether the original data is kept, and the identity
 * that each event is enriched with.
 */
public class CollectorSettings {
	private final boolean retainOriginalData;
	private final String productUuid;
	private final String collectorName;
	private final String collectorUuid;

	public CollectorSettings(Settings config, String productUuid) {
		// A missing key gives false.
		this.retainOriginalData = config.get("retain_original_data", Boolean.FALSE);
		this.productUuid = productUuid;
		this.collectorName = config.getString("name");
		this.collectorUuid = config.getString("uuid");
	}

	public boolean isRetainOriginalData() {
		return retainOriginalData;
	}

	/** Adds the product uid and the collector's name and uid, when set, to the event itself. */
	public Map<String, Object> enrichEvent(Map<String, Object> event) {
		// putIfAbsent keeps a product_uid that the translation already set, while the collector
		// name and uid always overwrite.
		event.putIfAbsent("product_uid", productUuid);
		if (collectorName != null) {
			event.put("collector_name", collectorName);
		}
		if (collectorUuid != null) {
			event.put("collector_uid", collectorUuid);
		}
		return event;
	}
}
