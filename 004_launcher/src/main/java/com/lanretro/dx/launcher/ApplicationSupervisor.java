/*
 * Supervises service processes on a launcher host. Control messages arrive through consume, which
 * dispatches on the command id to handlers that list, start, restart, stop, create, delete, enable
 * and install services kept in a file repository, and each handler answers through put with an
 * HTTP-like status code. Running processes are tracked in a pid-keyed map that ProcessHandler
 * callbacks fill in onStart and clear in onExit. When a restart is requested, onExit queues a
 * Start message back into the source queue, throttled per path and uuid by a restart history. init
 * starts the enabled services at startup, main creates a service from a config file, and a nested
 * NuProcess handler lets install run tar and the installer synchronously.
 */
package com.lanretro.dx.launcher;

import com.lanretro.lib.app.InvalidConfigError;
import com.lanretro.lib.app.RunnableModule;
import com.lanretro.lib.msg.ControlMessage;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleMutableSettings;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Lists;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.TimeUtils;
import com.lanretro.util.app.InvalidConfigException;
import com.lanretro.util.app.SupervisorModule;
import com.lanretro.util.repo.FileRepository;
import com.lanretro.util.repo.Repository;
import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcess;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as the StateConsumer of every process it launches, so process start and exit
 * events come back to onStart and onExit here.
 */
public class ApplicationSupervisor extends SupervisorModule implements ProcessHandler.StateConsumer {

	private static final Logger logger = LoggerFactory.getLogger(ApplicationSupervisor.class);

	private static final String MissingParamMsg = "Missing required parameter: ";
	private static final String StartFailedMsg = "Unable to start the service";
	/**
	 * Key under which list replies carry their entries; ps writes the same literal key.
	 */
	private static final String AppList = "list";

	/**
	 * Service repository rooted at the "home" setting, defaulting to the relative folder "apps".
	 */
	private final FileRepository repo;
	/**
	 * Launcher installation directory, the parent of the configuration folder; install takes
	 * bin/launcher_dx and logback-installer.xml from here.
	 */
	private final Path LauncherPath;
	/**
	 * Parent of the launcher directory; install moves each unpacked service directory into it.
	 */
	private final Path IcdxHomePath;
	/**
	 * Folder given by the "download" setting; install reads archives from it and unpacks them
	 * there.
	 */
	private final Path DownloadPath;
	/**
	 * Running processes keyed by pid, written by the onStart and onExit callbacks and read by the
	 * request handlers, hence a concurrent map.
	 */
	private final Map<Integer, ProcessHandler> processes = new ConcurrentHashMap<>();
	/**
	 * Restart history of a service: a further restart within the period (in seconds)
	 * since the last accepted one counts as too many restarts.
	 */
	private static final class RestartPolicy {
		final int intensity;
		final int period;
		/**
		 * Seconds timestamp of the most recently accepted restart, or of creation for a new
		 * history.
		 */
		int time;
		RestartPolicy() {
			// Default window of 60 seconds.
			this(1, 60);
		}
		RestartPolicy(int intensity, int period) {
			this.time = TimeUtils.seconds(System.currentTimeMillis());
			this.intensity = intensity;
			this.period = period;
		}
		/**
		 * Accepts a restart only once period seconds have passed since the last accepted one, and
		 * moves the timestamp only on acceptance. Example with the 60 s default and a history
		 * created at t=100: an exit at t=130 gives 30 < 60, so it is refused and time stays 100;
		 * an exit at t=170 gives 70 ≥ 60, so it is accepted and time becomes 170.
		 */
		boolean tooManyRestarts() {
			final int now = TimeUtils.seconds(System.currentTimeMillis());
			final boolean tooMany = now - time < period;
			if (!tooMany) {
				time = now;
			}
			return tooMany;
		}
		static String makeKey(ProcessHandler handler) {
			return makeKey(handler.path(), handler.uuid());
		}
		/**
		 * Joins path and uuid with '/', e.g. "apps" and "abc" give "apps/abc"; the same key is
		 * built on every exit of that service.
		 */
		static String makeKey(String path, String uuid) {
			return path + '/' + uuid;
		}
	}
	/**
	 * Restart histories keyed by path/uuid; an entry lives only while a service keeps exiting with
	 * restart requested.
	 */
	private final Map<String, RestartPolicy> restartHistory = new ConcurrentHashMap<>();
	/**
	 * Set only when the source is also a Queue; onExit offers restart requests to it.
	 */
	private final Queue<Message> queue;

	@Override
	public void onStart(ProcessHandler handler) {
		processes.put(handler.pid(), handler);
		if (logger.isInfoEnabled()) {
			logger.info("Started new process: {}\n{}", handler, Json.toString(handler.asMap()));
		}
	}

	@Override
	public void onExit(ProcessHandler handler, int status, boolean restart) {
		final Integer pid = handler.pid();
		if (logger.isInfoEnabled()) {
			logger.info("Process '{}' has terminated, status: {}\n{}", handler, status, Json.toString(handler.asMap()));
		}
		// Removed before the Start message is queued, so the singleton check in start does not
		// find the dead pid when the message is handled.
		processes.remove(pid);
		final String key = RestartPolicy.makeKey(handler);
		final RestartPolicy state = restartHistory.get(key);
		if (restart) {
			if (state == null) {
				restartHistory.put(key, new RestartPolicy());
			} else if (state.tooManyRestarts()) {
				logger.error("Process '{}' has been stopped, too many restarts\n{}"
						, handler, Json.toString(handler.asMap()));
				// Dropping the history means a later manual start begins with a fresh one.
				restartHistory.remove(key);
				return;
			}
			logger.warn("Restarting process '{}'\n{}", handler, Json.toString(handler.asMap()));
			queue.offer(new SimpleMessage(
					Maps.b()
							.p("id", Repository.Commands.Start.value)
							.p("path", handler.path())
							.p("uuid", handler.uuid())
			));
		} else {
			// An exit without restart forgets the history, so the next restart cycle is again
			// unthrottled at first.
			restartHistory.remove(key);
		}
	}

	public ApplicationSupervisor(final Settings config, final Source<Message> source, final Sink<Message> sink) {
		// Field order matters: IcdxHomePath is derived from LauncherPath. home_dir throws
		// InvalidConfigError when the configuration has no folder.
		super(config, source, sink);
		this.repo = repo(config);
		this.LauncherPath = home_dir(config);
		this.IcdxHomePath = LauncherPath.getParent();
		this.DownloadPath = download_dir(config);
		this.queue = source instanceof Queue ? (Queue)source : null;
	}

	/**
	 * Starts every enabled service found in the repository roots.
	 */
	@Override
	public void init() throws Exception {
		// The parent's init runs before any service is launched.
		super.init();

		// Roots are visited in descending path order, and within each root every configuration
		// entry is considered.
		for (Map<String, Object> map : sortRoots(repo.listRoot())) {
			final String rootPath = (String)map.get("path");
			repo.list(rootPath)
					.ifPresent(apps -> apps.forEach(
							config -> {
								if (logger.isDebugEnabled()) {
									logger.debug("Init service in {}: {}", rootPath, Json.mapToString(config));
								}
								final Settings settings = new SimpleSettings(config);
								// Only runnable entries (with a cmd_line) are started; a missing
								// "enabled" flag counts as enabled.
								if (settings.contains("cmd_line") && settings.get("enabled", Boolean.TRUE)) {
									try {
										final String path = settings.get("path");
										if (Strings.isEmpty(path)) {
											logger.warn("Empty or missing directory: {}", settings.getString("name"));
										} else {
											start(repo.resolve(path), settings);
										}
									} catch (final InvalidConfigException ex) {
										logger.warn("Invalid configuration: {}", settings.getString("name"), ex);
									}
								}
							}
					));
		}
	}

	/**
	 * Sorts the given list in place by its "path" strings in reverse natural order, e.g. "b"
	 * before "a", and returns the same list.
	 */
	private static List<Map<String, Object>> sortRoots(final List<Map<String, Object>> list) {
		list.sort((o1, o2) -> {
			final String p1 = (String)o1.get("path");
			final String p2 = (String)o2.get("path");
			return p2.compareTo(p1);
		});
		return list;
	}

	/**
	 * Every command is answered here or by its handler. An InvalidConfigException becomes a 400
	 * reply, and any other exception becomes a server-error reply; both replies are sent only when
	 * the message carries metadata. InterruptedException is rethrown so the consuming thread can
	 * stop. A missing id maps to Invalid and falls to the default branch, which answers 400.
	 */
	protected void consume(final ControlMessage message) throws InterruptedException {
		try {
			int id = message.get("id", Repository.Commands.Invalid.value);
			final Repository.Commands command = Repository.Commands.valueOf(id);
			if (logger.isTraceEnabled()) {
				logger.trace("Processing command: {}", command);
			}
			switch (Repository.Commands.valueOf(id)) {
				case Read:
					status(message);
					break;
				case Configurations:
					list(message);
					break;
				case Applications:
					ps(message);
					break;
				case Start:
					start(message);
					break;
				case Restart:
					restart(message);
					break;
				case Stop:
					stop(message, false);
					break;
				case Kill:
					stop(message, true);
					break;
				// Create and Update share one handler, which either creates or rewrites a service
				// directory.
				case Create:
				case Update:
					create(message);
					break;
				case Delete:
					delete(message);
					break;
				case Enable:
					enable(message);
					break;
				case New:
					install(message);
					break;
				default:
					logger.warn("Received unsupported request: {}", message);
					badRequest("Invalid request id: " + id, message.metadata());
			}
		} catch (final InvalidConfigException ex) {
			final String error = ex.getMessage();
			logger.warn("Received invalid request: {}. {}", message, error);
			final Map<String, Object> meta = message.metadata();
			if (!Maps.isEmpty(meta)) {
				badRequest("Invalid request: " + error, meta);
			}
		} catch (final InterruptedException ie) {
			throw ie;
		} catch (final Exception e) {
			logger.warn("Unable to handle request: {}", message, e);
			final Map<String, Object> meta = message.metadata();
			if (!Maps.isEmpty(meta)) {
				put(RunnableModule.serverErrorMessage("Unable to handle request. Error: " + e.getMessage(), message));
			}
		}
	}

	/**
	 * Returns the local repository of this launcher instance.
	 */
	private static FileRepository repo(Settings config) {
		// The "home" setting is used as given; a relative value depends on the working directory.
		return new FileRepository(config.getString("home", "apps"));
	}

	/**
	 * Retrieves the folder of the launcher's configuration
	 * and returns its parent directory.
	 *
	 * @param config global configuration of the launcher
	 * @return home directory of the launcher
	 */
	private static Path home_dir(Settings config) {
		// The launcher directory is the parent of the configuration folder, e.g. a folder
		// /opt/x/launcher/conf yields /opt/x/launcher.
		final Path launcher = config.folder()
				.orElseThrow(() -> new InvalidConfigError("Cannot find the launcher's home directory"));
		return launcher.getParent();
	}

	private Path download_dir(Settings config) {
		// Paths.get keeps a relative value relative, so it resolves against the process's working
		// directory when used.
		return Paths.get(config.getString("download", "download"));
	}

	/**
	 * With a path, the reply lists only runnable entries (those with cmd_line) under that path,
	 * sorted by path; an unknown path gets a 404. Without a path, it concatenates listFolder of
	 * every root with no filter or sort. In both cases, an optional "fields" collection projects
	 * each entry, and the reply also carries the device info and the repository home.
	 */
	private void list(Message msg) throws IOException, InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug("list available services: {}", msg);
		}
		String path = msg.getString("path");
		final Maps.FMap<String, Object> response = putDeviceInfo(Maps.b())
				.p("home", repo.toString());
		if (path != null) {
			final Optional<List<Map<String, Object>>> list = repo.list(path);
			if (list.isPresent()) {
				final Collection<String> fields = msg.get("fields");
				final List<Map<String, Object>> apps = list.get().stream()
						.filter(map -> map.containsKey("cmd_line"))
						.sorted(Comparator.comparing(o -> String.valueOf(o.get("path"))))
						.collect(Collectors.toList());
				if (Lists.isEmpty(fields)) {
					put(message(response.p(AppList, apps), msg.metadata(), 200));
				} else {
					put(message(response.p(AppList, Repository.projectList(apps, fields)), msg.metadata(), 200));
				}
			} else {
				logger.warn("list - unable to find path: {} in {}", path, repo.toString());
				put(message(response.p("message", "Invalid path: " + path), msg.metadata(), 404));
			}
		} else {
			final List<Map<String, Object>> folders = repo.listRoot();
			final List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> folder : folders) {
				repo.listFolder((String) folder.get("path")).ifPresent(list::addAll);
			}
			final Collection<String> fields = msg.get("fields");
			if (Lists.isEmpty(fields)) {
				put(message(response.p(AppList, list), msg.metadata(), 200));
			} else {
				put(message(response.p(AppList, Repository.projectList(list, fields)), msg.metadata(), 200));
			}
		}
	}

	private void ps(Message message) throws InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug("print processes: {}", message);
		}
		// Builds a snapshot of the running processes with the resolved service directory as
		// "home", sorted by path.
		final List<Map<String, Object>> list = new ArrayList<>(processes.size());
		processes.forEach((id, process) ->
				list.add(
						Maps.b()
								.p("name", process.toString())
								.p("path", process.path())
								.p("home", repo.resolve(process.path()))
								.p("uuid", process.uuid())
								.p("pid", process.pid())
				));
		list.sort(Comparator.comparing(o -> String.valueOf(o.get("path"))));
		put(message(putDeviceInfo(Maps.b()).p("home", repo.toString()).p("list", list), message.metadata(), 200));
	}

	/**
	 * Start an ICDx service. Only the path and uuid are required.
	 * It can be a new ICDx service or a service instance that has been stopped
	 * and needs to be started again. A singleton service that is already running
	 * is not started again and a "409 Conflict" response is returned.
	 * Otherwise the service is started and a "202 Accepted" response is returned.
	 *
	 * @throws InvalidConfigException Invalid or missing ICDx configuration
	 */
	private void start(Message message) throws InvalidConfigException, InterruptedException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("start service: {}", message);
		}
		// Both path and a non-empty uuid are required, and the configuration must exist in the
		// repository; otherwise an InvalidConfigException turns into a 400 reply in consume.
		final String path = message.getString("path");
		if (Strings.isEmpty(path)) {
			throw new InvalidConfigException(MissingParamMsg + "path");
		}
		final Optional<String> ouuid = uuid(message);
		if (ouuid.isPresent()) {
			final String uuid = ouuid.get();
			Optional<Map<String, Object>> optional = repo.read(path, uuid);
			if (optional.isPresent()) {
				final Map<String, Object> config = optional.get();
				final Map<String, Object> meta = message.metadata();
				// A service counts as a singleton unless its configuration sets "singleton" to
				// something other than true.
				if (Boolean.TRUE.equals(config.getOrDefault("singleton", Boolean.TRUE))) {
					// findServiceByUuid returns -1 when no process matches, so any positive pid
					// means the service is already running.
					int id = findServiceByUuid(path, uuid);
					if (id > 0) {
						// Replies are sent only when the request carries metadata, which is how a
						// caller asks for an answer.
						if (!Maps.isEmpty(meta)) {
							put(message(Maps.create("message"
									, String.format("%s [%s/%s] is running (singleton)", config.get("name"), path, uuid))
									, meta, 409));
						}
						return;
					}
				}
				final Path file = repo.resolve(path, uuid);
				// The service directory is the parent of the resolved configuration file, and the
				// settings keep a reference to that file.
				start(file.getParent(), new SimpleSettings(config, file));
				if (!Maps.isEmpty(meta)) {
					put(message(null, meta, 202));
				}
			} else {
				throw new InvalidConfigException("Missing or invalid service");
			}
		} else {
			throw new InvalidConfigException(MissingParamMsg + "uuid");
		}
	}

	/**
	 * A running instance is handed to its handler to be stopped and relaunched with the freshly
	 * read configuration; a stopped one is simply started. The 202 reply is sent before any
	 * relaunch completes.
	 */
	private void restart(Message message) throws InvalidConfigException, InterruptedException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("restart running service: {}", message);
		}
		final String path = message.getString("path");
		if (Strings.isEmpty(path)) {
			throw new InvalidConfigException(MissingParamMsg + "path");
		}
		final Optional<String> ouuid = uuid(message);
		if (ouuid.isPresent()) {
			final String uuid = ouuid.get();
			Optional<Map<String, Object>> optional = repo.read(path, uuid);
			if (optional.isPresent()) {
				final Map<String, Object> config = optional.get();
				final Path file = repo.resolve(path, uuid);
				int id = findServiceByUuid(path, uuid);
				if (id > 0) {
					ProcessHandler handler = processes.get(id);
					if (handler != null) {
						if (logger.isInfoEnabled()) {
							logger.info("restart - restarting {} [{}/{}] ...", handler, path, uuid);
						}
						// The handler restarts the process with the same config once the old one has
						// exited, after the 202 reply below; a start failure then is logged.
						handler.restart(() -> {
							try {
								Launcher.start(file.getParent(), new SimpleSettings(config, file), this);
							} catch (final InvalidConfigException ex) {
								logger.error("restart - failed to start {}/{}: {}", path, uuid, ex.getMessage());
							}
						});
					}
				} else {
					if (logger.isInfoEnabled()) {
						logger.info("restart - starting {}/{} ...", path, uuid);
					}
					start(file.getParent(), new SimpleSettings(config, file));
				}
				put(message(null, message.metadata(), 202));
				return;
			} else {
				throw new InvalidConfigException("Missing or invalid service");
			}
		} else {
			throw new InvalidConfigException(MissingParamMsg + "uuid");
		}
	}

	/**
	 * Wraps every launch failure in InvalidConfigException, so consume answers 400 rather than a
	 * server error; the cause's message is added to the text when one exists.
	 */
	private void start(Path path, Settings config) throws InvalidConfigException {
		if (logger.isDebugEnabled()) {
			logger.debug("start path: {}, config: {}", path, config);
		}
		try {
			Launcher.start(path, config, this);
		} catch (final Exception e) {
			final Throwable cause = e.getCause();
			if (cause != null) {
				throw new InvalidConfigException(StartFailedMsg + ", Cause: " + cause.getMessage(), e);
			} else {
				throw new InvalidConfigException(StartFailedMsg, e);
			}
		}
	}

	/**
	 * Display the status of a selected process: terminated/running.
	 */
	private void status(Message message) throws InterruptedException {
		if (logger.isTraceEnabled()) {
			logger.trace("process status: {}", message);
		}
		// A pid takes precedence over a path when both are given.
		final Integer id = message.get("pid");
		if (id != null) {
			status(id, message);
		} else {
			final String path = message.getString("path");
			if (!Strings.isEmpty(path)) {
				status(path, message.getString("uuid"), message);
			} else {
				missingRequiredParameters(message.metadata(), "pid", "path");
			}
		}
	}

	/**
	 * Answers with the process map, or a 404 when the pid is not tracked.
	 */
	private void status(final Integer pid, final Message message) throws InterruptedException {
		ProcessHandler handler = processes.get(pid);
		if (handler != null) {
			put(message(handler.asMap(), message.metadata(), 200));
		} else {
			put(message(Collections.singletonMap("message", String.format("Process %d not found", pid)), message.metadata(), 404));
		}
	}

	/**
	 * Without a uuid, this matches on a plain string prefix, so the path "apps/a" also matches
	 * "apps/ab"; no match gives a no-content reply. With a uuid, a miss looks up pid -1, finds no
	 * handler and answers 404.
	 */
	private void status(final String path, final String uuid, final Message message) throws InterruptedException {
		if (Strings.isEmpty(uuid)) {
			final Collection<Map<String, Object>> running = new ArrayList<>();
			processes.values().stream()
					.filter(p -> p.path().startsWith(path))
					.forEach(process -> running.add(process.asMap()));
			if (running.isEmpty()) {
				noContent(message.metadata());
			} else {
				put(message(running, message.metadata(), 200));
			}
		} else {
			ProcessHandler handler = processes.get(findServiceByUuid(path, uuid));
			if (handler != null) {
				put(message(handler.asMap(), message.metadata(), 200));
			} else {
				put(message(Collections.singletonMap("message", String.format("Process %s:%s not found", path, uuid)), message.metadata(), 404));
			}
		}
	}

	/**
	 * A pid takes precedence over a path. An unknown pid or path/uuid is answered with 200 and a
	 * message, not 404. A path alone stops every service under it and always answers 202. force
	 * selects kill over a normal stop.
	 */
	private void stop(Message message, boolean force) throws InterruptedException {
		if (logger.isDebugEnabled()) {
			logger.debug("stop process: {}, force: {}", message, force);
		}
		if (message.contains("pid")) {
			Integer pid = message.get("pid", -1);
			if (stopServiceById(pid, force)) {
				put(message(null, message.metadata(), 202));
			} else {
				put(message(Collections.singletonMap("message", String.format("Process %d not found", pid)), message.metadata(), 200));
			}
			return;
		} else {
			final String path = message.getString("path");
			if (!Strings.isEmpty(path)) {
				final Optional<String> ouuid = uuid(message);
				if (ouuid.isPresent()) {
					final String uuid = ouuid.get();
					if (stopServiceByUuid(path, uuid, force)) {
						put(message(null, message.metadata(), 202));
					} else {
						put(message(Collections.singletonMap("message", String.format("Process [path=%s, uuid=%s] not found", path, uuid)), message.metadata(), 200));
					}
					return;
				} else {
					stopServicesByPath(path, force);
					put(message(null, message.metadata(), 202));
					return;
				}
			}
		}
		missingRequiredParameters(message.metadata(), "pid", "path");
	}

	/**
	 * Byte limit for _safe_name after UTF-8 encoding.
	 */
	private static final int MAX_SAFE_NAME_BYTES = 100;
	/**
	 * Add entries to the inbound message that helps to
	 * identify the service being managed by the launcher.
	 * Following fields are added to the message:
	 * <ul>
	 * <li>_app_name: the name of the service folder
	 * <li>_safe_name: the service name with all file-name-unsafe characters replaced,
	 * truncated to at most 100 UTF-8 bytes
	 * </ul>
	 */
	private static Map<String, Object> enhanceMessage(final Path folder, final Map<String, Object> original) {
		// Works on a copy, so the caller's map is left unchanged.
		final Map<String, Object> enhanced = new HashMap<>(original);
		final String appName = folder.getFileName().toString();
		enhanced.put("_app_name", appName);

		final Object name = original.get("name");
		if (name instanceof String) {
			try {
				// Shell and path punctuation becomes '-' and spaces become '_', e.g. "A/B c"
				// becomes "A-B_c".
				final String safeName = ((String)name)
						.replaceAll("[!\"#$%&'()*+/:;<=>?@\\[\\\\\\]^`{|}~]", "-")
						.replace(' ', '_');
				final CharBuffer inCharBuffer = CharBuffer.wrap(safeName);
				final byte[] outByteArray = new byte[MAX_SAFE_NAME_BYTES];
				final ByteBuffer outByteBuffer = ByteBuffer.wrap(outByteArray);
				final CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
				encoder.onMalformedInput(CodingErrorAction.IGNORE);
				// The encoder writes only whole characters into the 100-byte buffer and stops at
				// overflow, so the cut never splits a multi-byte sequence. For example, 60
				// two-byte characters (120 bytes) keep their first 50. The overflow result is
				// deliberately not checked.
				encoder.encode(inCharBuffer, outByteBuffer, true);
				encoder.flush(outByteBuffer);
				final String truncated = new String(outByteArray, 0, outByteBuffer.position(), StandardCharsets.UTF_8);
				enhanced.put("_safe_name", truncated);
				if (logger.isDebugEnabled()) {
					logger.debug("enhanceMessage - adding _safe_name to message: {}", truncated);
				}
			} catch (final Exception ex) {
				logger.warn("enhanceMessage - failed to create _safe_name from name: " + name, ex);
			}
		}

		return enhanced;
	}

	/**
	 * Requires that appsDir is a directory and that appsDir/home is a symbolic link. The uuid
	 * "default", in any case, updates the configuration files in the real target of home in place.
	 * Any other uuid must name a direct descendant of appsDir. That uuid gets its own directory,
	 * created if absent, which receives copied configuration files updated from the enhanced
	 * message, plus an application file and a startup file.
	 */
	private static void create(final Path appsDir, final String uuid, final Message message) throws InvalidConfigException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("create new service: {}, message: {}", appsDir, message);
		}
		if (!Files.isDirectory(appsDir)) {
			throw new InvalidConfigException("Invalid service directory: " + appsDir);
		}
		final Path home = appsDir.resolve("home");
		if (!Files.isSymbolicLink(home)) {
			throw new InvalidConfigException("Missing service home directory: " + home);
		}
		if ("default".equalsIgnoreCase(uuid)) {
			final Map<String, Object> enhanced = enhanceMessage(appsDir, message.toMap());
			final Path realPath = home.toRealPath();
			if (logger.isInfoEnabled()) {
				logger.info("create - updating default service: {}", realPath);
			}
			Config.updateConfigFiles(realPath, realPath, enhanced);
		} else {
			// Rejects names such as "../x" or "." that would resolve outside appsDir or to appsDir
			// itself.
			if (!isInside(appsDir, uuid)) {
				throw new InvalidConfigException("Invalid service uuid: " + uuid);
			}
			final Path appPath = appsDir.resolve(uuid);
			if (Files.isDirectory(appPath)) {
				if (logger.isInfoEnabled()) {
					logger.info("create - update existing service: {}", appPath);
				}
			} else {
				if (logger.isInfoEnabled()) {
					logger.info("create - new service: {}", appPath);
				}
				Files.createDirectory(appPath);
			}
			Config.copyConfigFiles(home, appPath);
			final Map<String, Object> enhanced = enhanceMessage(appsDir, message.toMap());
			Config.updateConfigFiles(home, appPath, enhanced);
			Config.createApplicationFile(home, appPath, uuid, message);
			Config.createStartupFile(home, appPath, uuid, message);
		}
	}

	/**
	 * Both path and uuid are required; the reply has no content.
	 */
	private void create(Message message) throws InvalidConfigException, InterruptedException, IOException {
		final String path = message.getString("path");
		if (Strings.isEmpty(path)) {
			throw new InvalidConfigException(MissingParamMsg + "path");
		}
		final String uuid = message.getString("uuid");
		if (Strings.isEmpty(uuid)) {
			throw new InvalidConfigException(MissingParamMsg + "uuid");
		}
		create(repo.resolve(path), uuid, message);
		noContent(message.metadata());
	}

	/**
	 * The uuid must resolve inside the service path. A running instance is asked to stop normally.
	 * The uuid.json next to the directory is deleted only when Config reports that the directory
	 * was deleted. Every valid request gets a no-content reply.
	 */
	private void delete(Message message) throws InterruptedException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("delete service: {}", message);
		}
		final String path = message.getString("path");
		final String uuid = message.getString("uuid");
		if (Strings.isEmpty(path) || Strings.isEmpty(uuid)) {
			missingRequiredParameters(message.metadata(), "path", "uuid");
		} else if (!isInside(repo.resolve(path), uuid)) {
			badRequest("Invalid service uuid: " + uuid, message.metadata());
		} else {
			if (stopServiceByUuid(path, uuid, false)) {
				if (logger.isInfoEnabled()) {
					logger.info("Deleting stopped app: {}", uuid);
				}
			}
			final Path appDir = repo.resolve(path).resolve(uuid);
			if (Config.deleteDirectory(appDir)) {
				Files.deleteIfExists(repo.resolve(path).resolve(uuid + ".json"));
				if (logger.isInfoEnabled()) {
					logger.info("deleted service: {}/{}", path, uuid);
				}
			}
			noContent(message.metadata());
		}
	}

	private void enable(Message message) throws InterruptedException, InvalidConfigException, IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("enable service: {}", message);
		}
		final String path = message.getString("path");
		if (Strings.isEmpty(path)) {
			throw new InvalidConfigException(MissingParamMsg + "path");
		}
		final Optional<String> ouuid = uuid(message);
		if (ouuid.isPresent()) {
			final String uuid = ouuid.get();
			// Only an explicit Boolean true enables the service; a missing or non-boolean
			// "enabled" disables it.
			if (repo.enable(path, uuid, Boolean.TRUE.equals(message.get("enabled")))) {
				noContent(message.metadata());
			} else {
				throw new InvalidConfigException("Missing or invalid service");
			}
		} else {
			throw new InvalidConfigException(MissingParamMsg + "uuid");
		}
	}

	/**
	 * Installs or upgrades a service from a .tar.gz in the download folder, e.g. "svc-1.2.tar.gz".
	 * Any stale download/svc-1.2 is cleared, and the archive is unpacked there. Running services
	 * under the path in its application file are stopped. The result replaces <ICDx home>/svc-1.2,
	 * and then the installer runs there.
	 */
	private void install(Message message) throws InterruptedException, InvalidConfigException, IOException {
		if (logger.isInfoEnabled()) {
			logger.info("Install/upgrade service: {}", message);
		}
		final String file_name = message.getString("path");
		if (Strings.isEmpty(file_name)) {
			throw new InvalidConfigException(MissingParamMsg + "path");
		}
		// Only a plain file name is accepted, so the archive is always taken from the download
		// folder.
		if (file_name.contains("/") || file_name.contains("..")) {
			throw new InvalidConfigException("invalid file name: " + file_name);
		}
		final Path path = DownloadPath.resolve(file_name);
		if (!Files.exists(path)) {
			throw new InvalidConfigException("missing installation file: " + file_name);
		}
		final String basename = fileBaseName(file_name);
		if (Strings.isEmpty(basename)) {
			throw new InvalidConfigException("invalid file extension: " + file_name);
		}
		final Path tmpPath = DownloadPath.resolve(basename);
		Config.deleteDirectory(tmpPath);
		unpackServiceFile(file_name);
		// The archive is expected to unpack into a directory named after its base name; if none
		// appears, the install fails with a 400.
		if (Files.isDirectory(tmpPath)) {
			try {
				final Map<String, Object> data = com.lanretro.lib.util.Files.readJson(tmpPath.resolve(Config.AppFile));
				final Map<String, String> app = Message.cast(data.get("application"));
				final String srvName = app.get("name");
				final String srvPath = app.get("path");
				logger.warn("Installing service: {}, path: {}", srvName, srvPath);
				stopServicesByPath(srvPath, false);
				final Path destPath = IcdxHomePath.resolve(basename);
				if (logger.isInfoEnabled()) {
					logger.info("Service directory is {}", destPath);
				}
				if (Config.deleteDirectory(destPath)) {
					logger.warn("Deleted existing {} directory", destPath);
				}
				Files.move(tmpPath, destPath);

				installService(destPath, basename);

				noContent(message.metadata());
			} catch (final IOException ex) {
				logger.error("Unable to read file: {}", tmpPath.resolve(Config.AppFile));
				// Rethrown, so consume answers with a server error.
				throw ex;
			}
		} else {
			throw new InvalidConfigException("unable to install " + file_name);
		}
	}

	/**
	 * Runs tar in the download folder on the relative file name and blocks until it exits. The
	 * exit code is only logged; install detects success by the presence of the unpacked directory.
	 */
	private void unpackServiceFile(String file_name) throws InterruptedException {
		final List<String> cmd = Lists.of("tar", "xzf", file_name);
		final RunProcessHandler handler = new RunProcessHandler(cmd, file_name);
		Launcher.run_cmd(DownloadPath, cmd, handler);
		handler.awaitTermination();
	}

	/**
	 * Runs the launcher's own binary with installer.json inside the new service directory, points
	 * logback at the installer's configuration through JAVA_OPTS, and blocks until it exits.
	 */
	private void installService(Path destPath, String service) throws InterruptedException {
		final List<String> cmd = Lists.of(
				LauncherPath.resolve("bin/launcher_dx").toString(),
				"-c", "installer.json"
		);
		final Map<String, String> env = Collections.singletonMap("JAVA_OPTS"
				, "-Dlogback.configurationFile=" + LauncherPath.resolve("logback-installer.xml"));
		final RunProcessHandler handler = new RunProcessHandler(cmd, service);
		Launcher.run_cmd(destPath, cmd, env, handler);
		handler.awaitTermination();
	}

	/**
	 * Strips the last ".tar.gz", e.g. "a.tar.gz" gives "a" and "x.tar.gz.tar.gz" gives "x.tar.gz".
	 * It returns null when there is no such suffix or nothing precedes it.
	 */
	private static String fileBaseName(String filename) {
		final int pos = filename.lastIndexOf(".tar.gz");
		return pos > 0 ? filename.substring(0, pos) : null;
	}

	/**
	 * Both sides are normalised, so "abc" under /r/apps gives /r/apps/abc (true), "../x" gives
	 * /r/x (false), and "." gives the base itself (false).
	 */
	private static boolean isInside(final Path dir, final String name) {
		final Path base = dir.toAbsolutePath().normalize();
		final Path child = base.resolve(name).normalize();
		return child.startsWith(base) && !child.equals(base);
	}

	/**
	 * An empty or missing uuid yields an empty Optional.
	 */
	private static final Optional<String> uuid(Message message) {
		final String uuid = message.getString("uuid");
		return Strings.isEmpty(uuid) ? Optional.empty() : Optional.of(uuid);
	}

	/**
	 * Returns true once a stop has been requested for a tracked pid; it does not wait for the
	 * process to exit.
	 */
	private boolean stopServiceById(final Integer pid, boolean force) {
		if (logger.isDebugEnabled()) {
			logger.debug("stopServiceById - pid: {}, force: {}", pid, force);
		}
		final ProcessHandler handler = processes.get(pid);
		if (handler != null) {
			if (logger.isInfoEnabled()) {
				logger.info("stopServiceById - stopping service process: {}", pid);
			}
			handler.stop(force);
			return true;
		} else {
			if (logger.isInfoEnabled()) {
				logger.info("stopServiceById - service process {} is not running", pid);
			}
			return false;
		}
	}

	/**
	 * Compares path and uuid ignoring case, and stops only the first matching process.
	 */
	private boolean stopServiceByUuid(final String path, final String uuid, final boolean force) {
		if (logger.isDebugEnabled()) {
			logger.debug("stopServiceByUuid - path: {}, uuid: {}, force: {}", path, uuid, force);
		}
		return processes.values()
				.stream()
				.filter(p -> path.equalsIgnoreCase(p.path()) && uuid.equalsIgnoreCase(p.uuid()))
				.findFirst()
				.map(
						p -> {
							p.stop(force);
							return true;
						}
				)
				.orElse(false);
	}

	/**
	 * Path.startsWith compares whole name elements, so "apps/a" matches "apps/a/x" but not
	 * "apps/ab", unlike the string prefix used by status.
	 */
	private void stopServicesByPath(final String path, final boolean force) {
		if (logger.isDebugEnabled()) {
			logger.debug("stopServicesByPath - {}", path);
		}
		processes.values().stream()
				.filter(p -> Paths.get(p.path()).startsWith(path))
				.forEach(p -> p.stop(force));
	}

	/**
	 * Uses the same case-insensitive match as stopServiceByUuid and returns -1 when none is found.
	 */
	private int findServiceByUuid(final String path, final String uuid) {
		return processes.values()
				.stream()
				.filter(p -> path.equalsIgnoreCase(p.path()) && uuid.equalsIgnoreCase(p.uuid()))
				.findFirst()
				.map(ProcessHandler::pid)
				.orElse(-1);
	}

	private final void badRequest(final String text, final Map<String, Object> meta) throws InterruptedException {
		put(message(Maps.create("message", text), meta, 400));
	}

	/**
	 * The attribute names are listed in the 400 reply text.
	 */
	private final void missingRequiredParameters(final Map<String, Object> meta, final String... attr) throws InterruptedException {
		badRequest("Missing required parameter(s): " + Strings.arrayToString(attr), meta);
	}

	/**
	 * Adds host name, address and the current ISO-8601 time to list and ps replies.
	 */
	private static Maps.FMap<String, Object> putDeviceInfo(Maps.FMap<String, Object> map) {
		return map.p("device_name", Localhost.hostname)
				.p("device_ip", Localhost.address)
				.p("device_time", TimeUtils.currentIso8601Time())
				;
	}

	/**
	 * Creates a service from a configuration file.
	 *
	 * @param args the configuration file and the destination directory
	 */
	public static void main(final String ... args) {
		if (args.length == 2) {
			if (logger.isInfoEnabled()) {
				logger.info("Creating a new service: {}", Arrays.toString(args));
			}
			final Path file = Paths.get(args[0]);
			final Path path = Paths.get(args[1]);
			final String uuid = basename(file.getFileName().toString());
			if (uuid == null) {
				logger.warn("Invalid file name: {}", file);
			} else {
				try {
					final SimpleMutableSettings config = SimpleMutableSettings.load(file.toString());
					if (!config.contains("uuid")) {
						config.put("uuid", uuid);
					}
					create(path, uuid, config);
					if (logger.isInfoEnabled()) {
						logger.info("Created service: {}/{}, using file: {}", path, uuid, file);
					}
					System.exit(0);
				} catch (final IOException e) {
					logger.warn("Unable to read config file: {}", file, e);
				} catch (final InvalidConfigException e) {
					logger.warn("Invalid config file: {}", file, e);
				}
			}
		} else {
			System.out.println("Usage: file dest-dir");
			System.exit(2);
		}
		System.exit(1);
	}

	private static final int JsonExtLen = ".json".length();
	/**
	 * Strips ".json", e.g. "abc.json" gives "abc"; any other name gives null.
	 */
	private static final String basename(String name) {
		return name.endsWith(".json") ? name.substring(0, name.length() - JsonExtLen) : null;
	}

	/**
	 * Logs a child process's output and lets the caller block until it exits, through a lock and
	 * condition shared with onExit.
	 */
	private static class RunProcessHandler extends NuAbstractProcessHandler {

		private final String name;
		private final String command;
		private final Lock lock = new ReentrantLock();
		private final Condition exited = lock.newCondition();
		/**
		 * Guarded by lock; set once in onExit.
		 */
		private boolean terminated;

		public RunProcessHandler(List<String> cmd, String name) {
			this.name = name;
			this.command = cmdToString(cmd);
		}

		void awaitTermination() throws InterruptedException {
			lock.lock();
			try {
				// the process may already have exited before waiting starts
				while (!terminated) {
					// The loop also absorbs spurious wakeups of Condition.await.
					exited.await();
				}
			} finally {
				lock.unlock();
			}
		}

		public void onPreStart(NuProcess nuProcess) {
			logger.info("[{}] launch command: {}'", name, command);
		}

		public void onExit(int status) {
			// The two extreme values are logged as distinct failures, separate from ordinary
			// non-zero exit codes.
			switch (status) {
				case Integer.MAX_VALUE:
					logger.error("[{}] unexpected failure: {}", name, command);
					break;
				case Integer.MIN_VALUE:
					logger.error("[{}] launch failure: {}", name, command);
					break;
				case 0:
					logger.info("[{}] successfully completed: {}", name, command);
					break;
				default:
					logger.error("[{}] '{}' failed with error: {}", name, command, status);
			}
			// The flag is set under the same lock awaitTermination holds, so the wakeup cannot be
			// missed.
			lock.lock();
			try {
				terminated = true;
				exited.signal();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onStdout(ByteBuffer buffer, boolean closed) {
			// Output is decoded and logged only when info logging is on; otherwise the buffer is
			// passed to the base handler.
			if (logger.isInfoEnabled()) {
				bufferToString(buffer).ifPresent(text -> logger.info("[STDOUT]{}\n {}", command, text));
			} else {
				super.onStdout(buffer, closed);
			}
		}

		public void onStderr(ByteBuffer buffer, boolean closed) {
			// Standard error is always logged, at error level.
			bufferToString(buffer).ifPresent(text -> logger.error("[STDERR]{}\n {}", command, text));
		}

		/**
		 * Joins the words with single spaces and drops the trailing one, e.g. [tar, xzf, a.tar.gz]
		 * gives "tar xzf a.tar.gz".
		 */
		private static String cmdToString(final List<?> strings) {
			final StringBuilder sb = new StringBuilder(256);
			for (Object s : strings) {
				sb.append(s).append(' ');
			}
			sb.setLength(sb.length() - 1);
			return sb.toString();
		}

		/**
		 * Drains the remaining bytes, advancing the buffer's position, and decodes them as UTF-8;
		 * an empty chunk yields nothing, so nothing is logged.
		 */
		private static Optional<String> bufferToString(final ByteBuffer buffer) {
			int remaining = buffer.remaining();
			if (remaining > 0) {
				final byte[] bytes = new byte[remaining];
				buffer.get(bytes);
				return Optional.of(new String(bytes, StandardCharsets.UTF_8));
			}
			return Optional.empty();
		}
	}
}
