/*
 * Drives HttpSensorModule's private handleResponse through reflection with canned HTTP replies. It
 * checks the status returned, the records put on the output queue and how the shared Cursor moves.
 * Before each call all three of the module's cursor fields are pointed at the one test cursor, so
 * whichever feed key is passed reads and writes the same object. The last test calls the private
 * fileWrite on a device that refuses writes, to see the IOException reach the caller.
 */
package com.lanretro.dx.icdmedr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Queue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.lanretro.dx.icdmedr.Constants.CursorKey.EVENTS;
import static com.lanretro.dx.icdmedr.Constants.CursorKey.INCIDENTS;
import static com.lanretro.dx.icdmedr.Constants.CursorKey.INCIDENT_ASSOCIATE;
import static com.lanretro.dx.icdmedr.Constants.DataFetchStatus.COMPLETED;
import static com.lanretro.dx.icdmedr.Constants.DataFetchStatus.FAILURE;
import static com.lanretro.dx.icdmedr.Constants.DataFetchStatus.PENDING;

/** The paging rules of handleResponse, on replies shaped like the service's, and the checkpoint write. */
class HttpSensorModuleTest {

    @TempDir
    Path home;
    /**
     * Output queue handed to the module; published() drains it after each test step.
     */
    private final Queue<Message> records = new Queue<>("records");
    private HttpSensorModule module;
    private Cursor cursor;

    @BeforeEach
    void setUp() {
        // handleResponse is invoked directly, so no request is ever sent to this host.
        Map<String, Object> settings = new HashMap<>(Map.of("home", home.toString(), "host", "localhost:1",
                "client_id", "id", "client_secret", "secret", "collect_incident_data", 2));
        module = new HttpSensorModule(new SimpleSettings(settings), records);
        // The cursor starts at next 0 with a one-hour window; the tests check whether next and
        // startDate change.
        cursor = new Cursor(0, "2026-12-01T00:00:00.000Z", "2026-12-01T01:00:00.000Z");
    }

    private Constants.DataFetchStatus handle(Constants.CursorKey key, int status, String body) throws Exception {
        // The fields and handleResponse are private, hence reflection; setting all three means any
        // CursorKey the test passes finds this cursor.
        for (String field : new String[] {"incidentsCursor", "aIncidentCursor", "eventsCursor"}) {
            Field f = HttpSensorModule.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(module, cursor);
        }
        Method m = HttpSensorModule.class.getDeclaredMethod("handleResponse", org.apache.http.HttpResponse.class,
                Constants.CursorKey.class, Cursor.class);
        m.setAccessible(true);
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "Reason");
        response.setEntity(new StringEntity(body, "UTF-8"));
        // An exception thrown inside handleResponse would surface as InvocationTargetException;
        // every case here expects a status instead.
        return (Constants.DataFetchStatus) m.invoke(module, response, key, cursor);
    }

    private List<Object> published() {
        List<Object> ids = new ArrayList<>();
        // Polls until the queue returns null, that is until it is empty, collecting each message's
        // uuid in publish order.
        for (Message m; (m = records.poll()) != null; ) {
            ids.add(m.toMap().get("uuid"));
        }
        return ids;
    }

    @Test
    void aPageBeforeTheLastPublishesAndMovesNext() throws Exception {
        // total 3 with next 2 means records remain: the page is published, next becomes 2 and the
        // window start stays put.
        assertEquals(PENDING, handle(INCIDENTS, 200,
                "{\"total\": 3, \"next\": 2, \"incidents\": [{\"uuid\": \"a\"}, {\"uuid\": \"b\"}]}"));
        assertEquals(List.of("a", "b"), published());
        assertEquals(2, cursor.getNext());
        assertEquals("2026-12-01T00:00:00.000Z", cursor.getStartDate());
    }

    @Test
    void theLastPageOrAnEmptyOneCompletesTheWindow() throws Exception {
        // next 3 equals total 3, so this is the last page; a reply without next and one with total
        // 0 and no records also complete. After completion next is back at 0.
        assertEquals(COMPLETED, handle(EVENTS, 200, "{\"total\": 3, \"next\": 3, \"events\": [{\"uuid\": \"c\"}]}"));
        assertEquals(COMPLETED, handle(EVENTS, 200, "{\"total\": 1, \"events\": [{\"uuid\": \"d\"}]}"));
        assertEquals(COMPLETED, handle(INCIDENTS, 200, "{\"total\": 0, \"incidents\": []}"));
        assertEquals(List.of("c", "d"), published());
        assertEquals(0, cursor.getNext());
    }

    @Test
    void associatedIncidentsAreListedUnderEvents() throws Exception {
        // For INCIDENT_ASSOCIATE the records come from the events array; the incidents array in
        // the same reply is not published.
        assertEquals(PENDING, handle(INCIDENT_ASSOCIATE, 200,
                "{\"total\": 2, \"next\": 1, \"events\": [{\"uuid\": \"e\"}], \"incidents\": [{\"uuid\": \"x\"}]}"));
        assertEquals(List.of("e"), published());
        assertEquals(1, cursor.getNext());
    }

    @Test
    void badRepliesFailAndKeepTheCursor() throws Exception {
        // A 204 with an empty body and a body that is not JSON both fail without publishing
        // anything.
        assertEquals(FAILURE, handle(INCIDENTS, 204, ""));
        assertEquals(FAILURE, handle(INCIDENTS, 200, "not json"));
        // a page that has next but no total is published before the failure
        assertEquals(FAILURE, handle(INCIDENTS, 200, "{\"next\": 1, \"incidents\": [{\"uuid\": \"f\"}]}"));
        assertEquals(List.of("f"), published());
        // next is still 0 after all three failures, and nothing beyond "f" was queued.
        assertEquals(0, cursor.getNext());
        assertNull(records.poll());
    }

    @Test
    void aCheckpointWriteThatFailsIsReported() throws Exception {
        Method write = HttpSensorModule.class.getDeclaredMethod("fileWrite", Path.class, String.class);
        write.setAccessible(true);
        // /dev/full takes the open and refuses the write: no space left on device
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> write.invoke(module, Path.of("/dev/full"), "{\"next\": 0}"));
        // The IOException arrives as the cause of the reflective wrapper, showing that fileWrite
        // passes a failed write up to its caller.
        assertTrue(e.getCause() instanceof IOException, e.getCause().toString());
    }
}
