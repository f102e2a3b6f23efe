// Logs three events through the appenders of the logback configuration given with
// -Dlogback.configurationFile: a plain info line, an audit/create line with an entity, an error.
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.MarkerFactory;

public class Example {
	public static void main(String[] args) {
		Logger logger = LoggerFactory.getLogger("example");
		logger.info("Example started");

		// name, type, uid and version become the entity of the audit event. The network appender
		// renames jti and user_id, and password is excluded.
		MDC.put("name", "syslog");
		MDC.put("type", "collector");
		MDC.put("uid", "7f3c");
		MDC.put("version", "3");
		MDC.put("jti", "session-1");
		MDC.put("user_id", "admin");
		MDC.put("password", "secret");
		logger.info(MarkerFactory.getMarker("audit/create"), "Created {}", "syslog");
		// Cleared so the error line carries none of these fields.
		MDC.clear();

		logger.error("Cannot read the input", new IllegalStateException("disk full"));
	}
}
