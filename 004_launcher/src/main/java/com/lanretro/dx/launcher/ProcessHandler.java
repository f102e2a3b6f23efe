/*
 * Tracks one child process started through NuProcess for a configured entry (name, uuid, path),
 * moving its status from Starting to Running and then to Stopped or Failed as NuProcess calls
 * back. onPreStart keeps the process, onStart reports it to the StateConsumer, and onExit reports
 * the exit code with an error flag. stop and restart set the status before destroying the process,
 * so the later exit callback knows the exit was asked for. Output is logged, and asMap gives a
 * status snapshot.
 */
package com.lanretro.dx.launcher;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Maps;
import com.zaxxer.nuprocess.NuAbstractProcessHandler;
import com.zaxxer.nuprocess.NuProcess;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessHandler extends NuAbstractProcessHandler {
    static final String ProcessId = "pid";
    private static final String StatusId = "status_id", Started = "started";

    interface StateConsumer {
        void onStart(ProcessHandler p);

        void onExit(ProcessHandler p, int code, boolean error);
    }

    /**
     * asMap reports the ordinal, so Running is sent as 2; reordering these constants changes
     * reported values.
     */
    enum Status {Restart, Starting, Running, Stopping, Stopped, Failed}

    private static final Logger logger = LoggerFactory.getLogger(ProcessHandler.class);
    private NuProcess process;
    /**
     * Starting lets onStart register the process only if no exit has been handled yet.
     */
    private transient volatile Status status = Status.Starting;
    private Runnable restart;
    private final Long started = System.currentTimeMillis();
    private final String name, uuid, path;
    private final StateConsumer consumer;

    ProcessHandler(Settings config, StateConsumer consumer) {
        name = config.getString("name");
        uuid = config.getString("uuid");
        path = config.getString("path");
        this.consumer = consumer;
    }

    /**
     * NuProcess may report a quick exit before onStart, so the process is kept from here on.
     */
    @Override
    public void onPreStart(NuProcess process) {
        this.process = process;
    }

    /**
     * Synchronized with onExit so the status check and update cannot interleave with an exit
     * report.
     */
    public synchronized void onStart(NuProcess process) {
        // An exit already reported leaves nothing to register.
        if (status != Status.Starting) return;
        if (logger.isInfoEnabled())
            logger.info("{}/{} process has started, pid: {}", path, name, process.getPID());
        this.process = process;
        status = Status.Running;
        consumer.onStart(this);
    }

    @Override
    public synchronized void onExit(int status) {
        // The switch reads the field set by stop or restart; the parameter of the same name is the
        // exit code.
        switch (this.status) {
        case Restart:
            this.status = Status.Stopped;
            if (logger.isInfoEnabled())
                logger.info("Stopped, starting new {}/{}", path, name);
            consumer.onExit(this, status, false);
            // The consumer hears of the old exit before the new start runs, and the start runs
            // while this handler's lock is held.
            restart.run();
            break;
        case Stopping:
            this.status = Status.Stopped;
            logger.warn("Process {}/{} has stopped, status: {}", path, name, status);
            consumer.onExit(this, status, false);
            break;
        // Starting, Running or Failed means no stop was asked for, so the exit counts as a
        // failure.
        default:
            this.status = Status.Failed;
            logger.warn("Process {}/{} has terminated unexpectedly, status: {}", path, name, status);
            // exit codes 255 and 2 are not reported as errors
            consumer.onExit(this, status, status != 255 && status != 2);
        }
    }

    @Override
    public void onStdout(ByteBuffer buffer, boolean closed) {
        // The last call, with closed set, may still carry the final output.
        if (!buffer.hasRemaining()) return;
        // Reading the bytes moves the buffer position, which consumes this chunk.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        logger.warn("{}/{}[STDOUT]: {}", path, name, new String(bytes, StandardCharsets.UTF_8));
    }

    @Override
    public void onStderr(ByteBuffer buffer, boolean closed) {
        if (!buffer.hasRemaining()) return;
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        logger.warn("{}/{}[STDERR]: {}", path, name, new String(bytes, StandardCharsets.UTF_8));
    }

    /**
     * pid() needs the process set by onPreStart.
     */
    final Map<String, Object> asMap() {
        return Maps
                .b()
                .p("name", toString())
                .p("path", path())
                .p("uuid", uuid())
                .p(Started, started)
                .p(ProcessId, pid())
                .p(StatusId, status.ordinal());
    }

    String uuid() {
        return uuid;
    }

    String path() {
        return path;
    }

    /**
     * Valid once the process is started; a launch that failed has no pid.
     */
    int pid() {
        return process.getPID();
    }

    void stop(boolean force) {
        // The status is set before destroy so onExit takes the Stopping branch and reports no
        // error.
        status = Status.Stopping;
        process.destroy(force);
    }

    void restart(Runnable start) {
        restart = start;
        status = Status.Restart;
        // Passing false asks for a non-forced destroy; onExit then runs the stored start action.
        process.destroy(false);
    }

    @Override
    public String toString() {
        return name;
    }
}
