/*
 * Polls an HTTP data feed in a loop, turns each JSON array it returns into events put on the sink,
 * and keeps the server's cookies on disk as the read position. The constructor fixes the URL,
 * credentials, proxy and retrying requester. init() must run before polling, because it loads or
 * creates the cookie store and attaches it to the shared executor. pollDataFeed() repeats
 * doSingleRequest() while handleSuccess() reports more to read; an empty cookie store selects the
 * reset URL, and each handled response is followed by saveCookies(). Request failures, request
 * exceptions and cookie save errors end the module through an abnormal exit.
 */
package com.lanretro.dx.sesc;

import com.lanretro.collector.common.PollingCollectorModule;
import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.http.support.ProxySupport;
import com.lanretro.lib.flex.BadValueException;
import com.lanretro.lib.http.ProxySettings;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonStreamParser;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.UserAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Email collector module polls the email security data feed.
 *
 * <pre>
 * RESET URL: base url with reset=&lt;normalized reset date&gt;
 * NORMAL URL: base url
 *
 * On init:
 *  * if the cookie store file exists, read it in; otherwise start a new cookie store.
 *
 * On pollDataFeed():
 *  * repeat single requests (numbered from 1):
 *    * if no cookies, use the reset URL; otherwise the normal URL
 *    * on success, translate and put the events (unless reset or 204), then save cookies to file
 *    * on failure or exception, initiate an abnormal exit
 *    * continue while the response was a reset or 206 (Partial Content),
 *      sleeping read interval between reads
 * </pre>
 */
public class EmailModule extends PollingCollectorModule {

	private static final Logger logger = LoggerFactory.getLogger(EmailModule.class);

	/**
	 * File name of the serialized cookie store, resolved against the home directory; saveCookies()
	 * also uses it as the temp-file prefix.
	 */
	static final String COOKIE_STORE_FILENAME = ".cookies";
	
	// configuration values entered and supported
	private final String originalResetDate;
	/**
	 * An ISO instant truncated to whole seconds, sent as the reset parameter whenever the cookie
	 * store is empty; originalResetDate is kept only to show in the failure message.
	 */
	private final String resetDate;
	
	private final Path homeDirectory;

	    /** The path to the cookie store persistence file. */
	private final Path cookieStoreFile;

	    // WARNING: cookieStore initialized in init() only
	private BasicCookieStore cookieStore;

	/**
	 * When true, each translated event also carries the raw item serialized as JSON under
	 * orig_data.
	 */
	private final boolean retainOriginalData;
    
	/**
	 * Picks the translation branch in handleSuccess() and, when no url is configured, the last
	 * path segment of the default URL.
	 */
	private final String dataFeed;

	private final URI uri;

	private final String username;
	private final boolean useProxy;
	/**
	 * Null when use_proxy is false, so every use below checks for null or passes it to helpers
	 * that accept it.
	 */
	private final ProxySettings proxySettings;
	
	/**
	 * One executor shared by all requests: it holds the preemptive credentials and, after init(),
	 * the cookie store, so cookies set by a response are sent with the next request.
	 */
	private final Executor executor;
	
	private final HttpRequester requester;
	
	/**
	 * Settings are read and checked here, so a missing home directory or an unparsable reset_date
	 * throws BadValueException before any request is made.
	 */
	public EmailModule(Settings settings, Sink<Message> sink) {
		super("E0CD35AC-7326-4139-98F4-98CC77B9D444", settings, sink);

        this.cookieStore = null; // just to emphasize
		
		this.homeDirectory = settings.home().orElseThrow(
				() -> new BadValueException("No home directory")
				);

		this.retainOriginalData = collectorSettings.isRetainOriginalData();

		this.originalResetDate = settings.getString("reset_date");
		// An offset value is converted to UTC and the fraction dropped; for example
		// 10:15:30.5+02:00 becomes 08:15:30Z. An empty or missing value becomes the current time.
		this.resetDate = normalizeResetDate(originalResetDate);
		this.cookieStoreFile = homeDirectory.resolve(COOKIE_STORE_FILENAME).toAbsolutePath();

		this.dataFeed = settings.getString("data_feed", "all").intern();
		
		// An empty url setting falls back to the built-in default host with the feed name as its
		// path, so feed spam ends in /spam; a non-empty url is used as given and the feed name is
		// not appended.
		this.uri = getUri(settings.getString("url"), this.dataFeed);
		if (logger.isInfoEnabled()) {
			logger.info("Using url: {}", this.uri);
		}
		
		this.username = settings.getString("username");
		String password = settings.getString("password");

		// The credential scope comes from the final URI; getPort() is -1 when the URI has no
		// explicit port, which HttpHost treats as the scheme's default port.
		final HttpHost httpHost = new HttpHost(this.uri.getHost(), this.uri.getPort(), this.uri.getScheme());

		this.useProxy = settings.get("use_proxy", true);
		this.proxySettings = useProxy ? ProxySettings.createFromEnvironment() : null;

		// Proxy settings that force insecure connections switch to the executor from
		// FluentExecutors; otherwise the standard fluent executor is used.
		if (proxySettings != null && proxySettings.isForceInsecure()) {
			this.executor = FluentExecutors.newInsecureExecutor();

		} else {
			this.executor = Executor.newInstance();
		}
        // authPreemptive sends the basic credentials with the first request instead of waiting for
        // a 401 challenge.
        this.executor.auth(httpHost, this.username, password).authPreemptive(httpHost); 

        ProxySupport.optionalConfigureAuth(proxySettings, executor);
        
        HttpRequester.Builder builder = HttpRequester.builder()
        	.settingsWithStandardDefaults(settings.toMap());
        
        // The requester is told to retry the first authentication challenge only when a proxy is
        // in use.
        if (proxySettings != null) {
        	builder.retryFirstAuthChallenge();
        }
        this.requester = builder.build();
	}
    
	private static URI getUri(String url, String dataFeed) {
		return Strings.isEmpty(url) ?
			URI.create("https://datafeeds.emailsecurity.lanretro.com/" + dataFeed) :
				URI.create(url);
	}
    
	@Override
	public void init() throws Exception {

		// The base class initializes first; the cookie store is set up only after that.
		super.init();
		
		// A saved store lets polling continue from the last saved position; without it the first
		// request goes to the reset URL.
		if (Files.exists(cookieStoreFile)) {
			if (logger.isInfoEnabled()) {
				logger.info("{} - init - reading cookie store file: {}", name, cookieStoreFile);
			}
			try (
				ObjectInputStream ois = new ObjectInputStream(
					new BufferedInputStream(Files.newInputStream(cookieStoreFile)));
			) {
        	    // The file holds a Java-serialized BasicCookieStore written by saveCookies(); a
        	    // read or class error propagates out of init().
        	    cookieStore = (BasicCookieStore) ois.readObject();
			}
		} else {

			if (logger.isInfoEnabled()) {
				logger.info("{} - init - cookie store file doesn't exist; starting new one: {}",
					name,
					cookieStoreFile);
			}
        	cookieStore = new BasicCookieStore();
		}
        // cookieStore stays null until this point, so doSingleRequest() needs init() to have run
        // first.
        this.executor.use(cookieStore);
	}

	/**
	 * Repeats single requests for as long as there is more to read.
	 */
    protected void pollDataFeed(String context) throws InterruptedException {
    	
    	boolean pollAgain;
    	int requestNumber = 0;
    	
    	do {
    		// First time is number 1.
    		requestNumber++;

			pollAgain = doSingleRequest(context + " request " + requestNumber);
    		
    		// The sleep happens only between reads that report more data, and only for a positive
    		// interval; with 0 the next request follows at once. An interrupt during the sleep
    		// propagates out of the loop.
    		if (pollAgain && readIntervalMilliseconds > 0) {

    			if (logger.isDebugEnabled()) {
    				logger.debug("{} request {} with partial response - sleeping for {}ms before next read",
    					context,
    					requestNumber,
    					readIntervalMilliseconds);
    			}
    			Thread.sleep(readIntervalMilliseconds);
    		}
        
    	} while (pollAgain);
    }

    private boolean doSingleRequest(String context) throws InterruptedException {
    	
		final URI uri;
		
		// An empty cookie store is the signal to reset. The flag is computed once, so the success
		// handler treats this same response as a reset even if it sets cookies.
		final boolean isReset = cookieStore.getCookies().isEmpty();
		
		try {
			if (isReset) {
				// For example, a base URI ending in /all becomes /all?reset=<resetDate>, with the
				// value encoded by URIBuilder.
				uri = new URIBuilder(this.uri)
					.addParameter("reset", resetDate)
					.build();
				
				if (logger.isDebugEnabled()) {
					logger.debug("{} - no cookies; requesting using reset URL: {}", context, uri);
				}
				
			} else {
				if (logger.isDebugEnabled()) {
					logger.debug("{} - requesting with normal URL: {}", context, this.uri);

					// The cookie list is only built when debug logging is on, so there is no
					// string building otherwise.
					StringBuilder sb = new StringBuilder();
					for (Cookie cookie : cookieStore.getCookies()) {
						sb.append("\n    ").append(cookie.toString());
					}
					logger.debug("{} - with cookies: {}", context, sb);
				}
				
				uri = this.uri;
			}

		} catch (URISyntaxException e) {
			// This should never happen, but it's necessary to catch the URISyntaxException
			// from URIBuilder's build() method.
			
			logger.error("{} - failed to build reset URI", context, e);
	    	// Exit status 255; returning false stops pollDataFeed's loop.
	    	initiateExit(255, "failed to build reset URI");
	    	return false;
		}

		
		// Executes the request through HttpRequester, with retries.
		return requester.executeWithRetry(context,
		
			() -> { /* request factory function */
			
			    // The factory builds a new Request each time it is invoked, asking for JSON in the
			    // charset taken from ContentType.APPLICATION_JSON.
			    Request request = Request.Get(uri)
			    	.userAgent(UserAgent.get())
			    	.addHeader("Accept", ContentType.APPLICATION_JSON.getMimeType())
			    	.addHeader("Accept-Charset", ContentType.APPLICATION_JSON.getCharset().toString());
    
    			ProxySupport.optionalViaProxy(context, this.proxySettings, request);

	            // returnResponse() buffers the entity in memory, so handleSuccess can still read
	            // the body after the connection is released.
	            return executor.execute(request).returnResponse();
			},
			
			response -> { /* success function */
				// The value returned by handleSuccess becomes the result of this request, which is
				// whether pollDataFeed loops again.
				return handleSuccess(context, isReset, response);
			},
			
			(status, cause) -> { /* failure function */
				// A failed status ends the module with the cause followed by a settings summary,
				// and stops the loop.
				initiateAbnormalExit(failMessage(cause));
				
				return false;
			},
			
			exception -> { /* exception function */

				initiateAbnormalExit(failMessage(Exceptions.friendlyMessage(exception)));
				
				return false;
			});
	}

	/**
	 * Handles what it can about the response, returning whether or not to continue trying (if more to read currently).
	 */
	private boolean handleSuccess(
			final String context,
			final boolean isReset,
			final HttpResponse response) {

		final int statusCode = response.getStatusLine().getStatusCode();

		// The body of a reset response is only logged; no events come from it.
		if (isReset) {
			handleReset(response);
			
		} else {
			/*
			 * The response body is expected to be a JSON array of objects;
			 * other content is logged and skipped.
			 */
			if (statusCode != 204) {
				try (
					InputStream is = response.getEntity().getContent();
				) {
					// A body that parses to something other than a List makes this cast throw
					// ClassCastException, which is logged below. The response is then skipped, but
					// its cookies are still saved.
					List<Map<String, Object>> list = (List<Map<String, Object>>) JsonStreamParser.to(is);

					if (!Lists.isEmpty(list)) {

						if (logger.isDebugEnabled()) {
							logger.debug("{} - response items: {}", dataFeed, list.size());
						}

						// Feed names not listed below produce no events.
						switch (dataFeed) {

							case "all":
								translateEmail(list);
								break;
							case "malware":
								// The malware and spam translators return a list of events per
								// item, so they go through translateDetections; the other feeds
								// yield one event per item.
								translateDetections(list, EmailMalware::translate);
								break;
							case "spam":
								translateDetections(list, EmailSpam::translate);
								break;
							case "clicktime":
								translateEmail(list, EmailClickTime::translate);
								break;
							case "isolation":
								translateEmail(list, EmailIsolation::translate);
								break;
							case "ec_reports":
								translateEmail(list, EmailAnalytics::translate);
								break;
							case "delivery":
								translateEmail(list, EmailDelivery::translate);
								break;
							default:
								// intentionally empty
						} 
					}
					
				} catch (ClassCastException e) {
					logger.warn("Response body is not a valid JSON", e);
				} catch (IOException e) {
					logger.warn("Failed to parse response body as JSON", e);
				} catch (BadValueException e) {
					logger.warn("Response has unexpectedly formatted data ", e);
				} catch (InterruptedException e) {
					// stopping: the cookies are not saved, so the batch is read again next time
					Thread.currentThread().interrupt();
					return false;
				} catch (Exception e) {
					logger.warn("Failed to process response body", e);
				}
			}
		}

		// Cookies are saved after every handled response, including a reset or a 204. Polling
		// continues only if the save worked and the response was a reset or 206 Partial Content: a
		// reset or a 206 gives true, a 200 or a 204 gives false.
		return saveCookies(context) && (isReset || statusCode == 206);
	}

	/**
	 * The body is read only when debug logging is on, and a read error is just logged.
	 */
	private static void handleReset(HttpResponse response) {

		if (logger.isDebugEnabled()) {

			if (response.getEntity() == null) {
				logger.debug("Reset successful (no response body)");

			} else {
				try {
					logger.debug("Reset successful - response body: {}", EntityUtils.toString(response.getEntity()));

				} catch (IOException e) {
					logger.debug("Reset successful (failed to get entity)");
				}
			}
		}
	}

	/**
	 * Translates a mixed feed, choosing the translator by the keys present in each item.
	 */
	private void translateEmail(List<Map<String, Object>> list) throws InterruptedException {
		
		// Items are routed by marker key in this order: clicktimeInfo, fireglass_log, emailInfo.
		// An item with more than one key takes the first match, and one with none goes to
		// EmailAnalytics.
		if (retainOriginalData) {

			for (Map<String, Object> data : list) {

				String json = Json.toString(data);

				if (data.containsKey("clicktimeInfo")) {
					putEvent(enrichEvent(
						EmailClickTime.translate(data).p("orig_data", json),
						data));

				} else if (data.containsKey("fireglass_log")) {
					putEvent(enrichEvent(
						EmailIsolation.translate(data).p("orig_data", json),
						data));

				} else if (data.containsKey("emailInfo")) {
					// A detection item can yield several events, so it is handled as a list rather
					// than through enrichEvent.
					handleDetectionEvents(EmailDetection.translate(data), data, json);

				} else {

					putEvent(enrichEvent(EmailAnalytics.translate(data).p("orig_data", json), data));
				}
			}
			
		} else {
			
			for (final Map<String, Object> data : list) {

				if (data.containsKey("clicktimeInfo")) {
					putEvent(enrichEvent(EmailClickTime.translate(data), data));

				} else if (data.containsKey("fireglass_log")) {
					putEvent(enrichEvent(EmailIsolation.translate(data), data));

				} else if (data.containsKey("emailInfo")) {
					handleDetectionEvents(EmailDetection.translate(data), data);

				} else {

					putEvent(enrichEvent(EmailAnalytics.translate(data), data));
				}
			}
		}
	}

	/**
	 * Applies one single-event translator to every item; p() adds orig_data to the translated map
	 * before enrichment.
	 */
	private void translateEmail(
			List<Map<String, Object>> list,
			Function<Map<String, Object>, Maps.FMap<String, Object>> translator)
					throws InterruptedException {
		
		if (retainOriginalData) {
			
			for (Map<String, Object> data : list) {
				String json = Json.toString(data);
				putEvent(enrichEvent(translator.apply(data).p("orig_data", json), data));
			}

		} else {

			for (Map<String, Object> data : list) {
				putEvent(enrichEvent(translator.apply(data), data));
			}
		}
	}

	/**
	 * Each item can produce zero or more events; an empty result puts nothing.
	 */
	private void translateDetections(
			List<Map<String, Object>> list,
			Function<Map<String, Object>, List<Maps.FMap<String, Object>>> translator)
					throws InterruptedException {

		if (retainOriginalData) {
			
			for (Map<String, Object> data : list) {
				String json = Json.toString(data);
				handleDetectionEvents(translator.apply(data), data, json);
			}

		} else {

			for (Map<String, Object> data : list) {
				handleDetectionEvents(translator.apply(data), data);
			}
		}
	}

	/**
	 * Runs the collector's enrichment on the event, then attaches the raw item as product_data
	 * unless the item is empty, and returns the same event object.
	 */
	private Map<String, Object> enrichEvent(Map<String, Object> event, final Map<String, Object> map) {

		collectorSettings.enrichEvent(event);
		
		if (!map.isEmpty()) {
			event.put("product_data", map);
		}
		
		return event;
	}
	
	/**
	 * Only the first event of a detection gets product_data, so the raw item appears once per item
	 * rather than once per event; all events are enriched and put in order.
	 */
	private void handleDetectionEvents(
			final List<Maps.FMap<String, Object>> events,
			final Map<String, Object> map)
					throws InterruptedException {

		if (!events.isEmpty()) {
			
			if (!map.isEmpty()) {
				events.get(0).put("product_data", map);
			}
			
			for (Map<String, Object> event : events) {
				putEvent(collectorSettings.enrichEvent(event));
			}
		}
	}
	
	/**
	 * Same as the two-argument form, but orig_data is always set on the first event, even when the
	 * item map is empty.
	 */
	private void handleDetectionEvents(
			final List<Maps.FMap<String, Object>> events,
			final Map<String, Object> map,
			final String json)
					throws InterruptedException {

		if (!events.isEmpty()) {
			
			Maps.FMap<String, Object> e = events.get(0);
			
			if (!map.isEmpty()) {
				e.put("product_data", map);
			}
			e.put("orig_data", json);
			
			for (Map<String, Object> event : events) {
				putEvent(collectorSettings.enrichEvent(event));
			}
		}
	}

	private static String normalizeResetDate(String originalResetDate) {
    	
		// appendInstant(0) prints the instant in UTC with no fraction digits, so sub-second parts
		// are dropped.
		final DateTimeFormatter formatter = new DateTimeFormatterBuilder()
			.appendInstant(0)  // Standard ISO format (UTC) truncated to whole second
			.toFormatter();

		if (originalResetDate == null || originalResetDate.isEmpty()) {
			// No reset date set in configuration.
			
			final String now = formatter.format(Instant.now());
			if (logger.isInfoEnabled()) {
				logger.info("Using current date/time as reset date: {}", now);
			}
			return now;

		} else {
			
			try {
    			// Requires an explicit offset such as +02:00 or Z; text without one fails to parse
    			// and is rethrown as BadValueException.
    			final ZonedDateTime zdt = ZonedDateTime.parse(originalResetDate, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    			final String resetDate = formatter.format(zdt.toInstant());
    			
    			if (logger.isInfoEnabled()) {
    				logger.info("Using configured reset date \"{}\" normalized to \"{}\"",
    					originalResetDate,
    					resetDate);
    			}
    			return resetDate;
    			
    		} catch (DateTimeParseException e) {
    			throw new BadValueException(String.format("Could not parse \"reset_date\": %s", originalResetDate), e);
    		}
		}
	}

	/**
	 * Returns true only after the store is fully written and moved into place; on an I/O error it
	 * starts an abnormal exit and returns false.
	 */
	private boolean saveCookies(final String context) {

		if (logger.isDebugEnabled()) {
			logger.debug("{} - saving cookie store file: {}", context, cookieStoreFile);
		}
		
		try {
			// The temp file sits in the same directory as the target, which the atomic move needs,
			// so a reader never sees a half-written store.
			final Path tempFile = Files.createTempFile(homeDirectory, COOKIE_STORE_FILENAME, null);
			try {
				
				if (logger.isTraceEnabled()) {
					logger.trace("{} - writing cookies to temp file: {}", context, tempFile.toAbsolutePath());
				}
				try (
					ObjectOutputStream oos = new ObjectOutputStream(
						new BufferedOutputStream(Files.newOutputStream(tempFile)));
				) {
					oos.writeObject(cookieStore);
				}

				if (logger.isTraceEnabled()) {
					logger.trace("{} - atomic move of temp file to cookie store file: {}", context, cookieStoreFile.toAbsolutePath());
				}
				// ATOMIC_MOVE replaces the store file in one step; if the filesystem cannot do
				// that, the resulting IOException ends the module.
				Files.move(tempFile, cookieStoreFile, StandardCopyOption.ATOMIC_MOVE);

				return true;
				
			} finally {
				// After a successful move the temp file no longer exists; it remains only when
				// writing or moving threw, and in that case it is removed here.
				if (Files.deleteIfExists(tempFile)) {
					logger.warn("{} - temp file should not exist, and was deleted: {}",
						context,
						tempFile.toAbsolutePath());

				} else if (logger.isTraceEnabled()) {
					logger.trace("{} - temp file correctly no longer exists: {}", context, tempFile.toAbsolutePath());
				}
			}
			
		} catch (IOException e) {
			initiateAbnormalExit("problem saving cookie store: %s", cookieStoreFile.toString());
			return false;
		}
	}
	
	/**
	 * Builds the abnormal-exit message from the base message followed by the effective settings;
	 * the password itself is never included.
	 */
	private String failMessage(String baseMessage) {

		StringBuilder sb = new StringBuilder();
		
		sb.append(baseMessage)
		.append("\nDouble-check settings:")
		.append("\n    * Start Date/Time: ").append(Strings.doubleQuote(originalResetDate))
		.append("\n    * Calculated UTC-based Start Date/Time: ").append(Strings.doubleQuote(resetDate))
		.append("\n    * Username: ").append(username)
		.append("\n    * Password (not shown)")
		.append("\n    * Data Feed: ").append(dataFeed)
	    .append("\n      Full Data Feed URL: ").append(uri)
		.append("\n    * Read Interval (ms): ").append(readIntervalMilliseconds)
		.append("\n    * Idle Interval (ms): ").append(idleIntervalMilliseconds)
	    .append("\n    * Use Proxy: ").append(useProxy);
		
		// Proxy details are appended only by ProxySettings, which is given the possibly null
		// settings.
		ProxySettings.optionalAppendSettings(proxySettings, sb);
		
		return sb.toString();
    }
}
