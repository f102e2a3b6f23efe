/*
 * Turns each incoming message map into an output map through Translator.translate. When a result
 * comes back, it attaches the input map as product_data and, if retainRawData is set, a JSON copy
 * of the input as orig_data.
 */
package com.lanretro.dx.sepm;

import com.lanretro.collector.common.CollectorModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Maps;

import java.util.Map;

public class TransformerModule extends CollectorModule {
	
	public TransformerModule(Settings config, Source<Message> source, Sink<Message> sink) {
		super(config, source, sink);
	}
	
	@Override
	protected final String ProductUUID() { return "C384F963-DD83-48B4-BB71-A1EB51F7950F"; }

	@Override
	protected Map<String,Object> translate(Map<String,Object> msg) {
		// The input is serialised before translate runs, so orig_data holds the message as it was
		// received, even if translation changes msg.
		String orig = retainRawData ? Json.toString(msg) : null;
		Map<String,Object> out = Translator.translate(msg);
		if (out != null) {
			// An empty input map is not attached as product_data.
			if (!msg.isEmpty()) {
				out.put("product_data", msg);
			}
			Maps.put(out, "orig_data", orig);
		}
		return out;
	}
	
}
