/*
 * Keeps one authenticated server connection and moves encoded packets over it. `run()` executes on
 * the thread made by `start()`: it tries the server URLs through `tryServers`, sends a fixed
 * 128-byte login packet and reads the reply with `readPacket`, sends startup status packets, then
 * `pumpPackets` drains `pendingPackets` through `sendBytes` until an I/O error, `stop()` or
 * `suspend()`, and then retries every ten seconds. Other threads produce work through
 * `dispatchPacket`: while not authorized, packets are spooled to `PacketSpool` or dropped, and
 * `restoreSpool` re-queues spooled packets after a successful login. `state`, `running` and
 * `online` are shared across threads, `pendingPackets` is both the queue and its monitor, and
 * `writeLock` serializes socket writes. `setCredentials` must be called before `start()`.
 */
package monet;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import monet.data.SysInfoPacket;

import morange.smartui.SmartCanvas;

import unnamed.AppState;
import unnamed.HeartbeatTarget;
import unnamed.IncomingPacket;
import unnamed.IoUtil;
import unnamed.MessageOverlay;
import unnamed.PacketInputStream;
import unnamed.PacketOutputStream;
import unnamed.PacketReceiver;
import unnamed.PacketSpool;
import unnamed.Payload;
import unnamed.Preferences;
import unnamed.RawPayload;
import unnamed.Renderable;
import unnamed.StringUtil;
import unnamed.Strings;

public class Communicator implements Runnable, HeartbeatTarget {

    /**
     * Objects keyed by request key, added by `storeCallback` or `sendRequest` and taken back by
     * `removeCallback`; entries with an empty key or a null value are never stored.
     */
    private Hashtable callbacks = new Hashtable();

    private Vector servers;

    /**
     * Optional trailing text of the login reply, set by `performLogin`; `connectAndLogin` and
     * `reconnectOnce` take it, clear it and show it in a panel, so each notice is shown once.
     */
    private String lemfNotice = null;

    /**
     * -1 until the IsRunning preference has been read, then 1 if it was already "1" (the last
     * session never cleared it) and 0 otherwise; it is read only once per instance.
     */
    private byte wasRunning = -1;

    private String username;

    private String password;

    /**
     * Holds one of `UNAUTHORIZED`, `AUTHORIZED` or `AUTHORIZING`; `dispatchPacket` queues packets
     * only while it is `AUTHORIZED`.
     */
    public int state;

    /**
     * Filled by `loadServerUrls` and read by `tryServers`, so it must be loaded before the first
     * connect.
     */
    public static String[] serverUrls;

    public Connection connection;

    public PacketInputStream inStream;

    public PacketOutputStream outStream;

    /**
     * The last URL whose login got an answer; `tryServers` puts it first on later attempts.
     */
    private String activeUrl = null;

    /**
     * `run` keeps connecting while this is set and `pumpPackets` keeps sending while both flags
     * are set; they are volatile because `stop` and `suspend` change them from other threads.
     */
    public volatile boolean running = false;

    public volatile boolean online = false;

    /**
     * Non-null while `run` is executing; `start` refuses to start a second thread, and every exit
     * path of `run` sets this back to null.
     */
    public Thread thread;

    /**
     * Given this instance as its target; `pumpPackets` starts it, and `clearFlags` and `goOffline`
     * stop it.
     */
    public PacketReceiver heartbeat = null;

    public MORANGE app;

    // pending outgoing packets
    public Vector pendingPackets;

    /** Prebuilt ping packet: type 1 with the payload "P". */
    public static final byte[] pingBytes =
            new IncomingPacket(1, new RawPayload("P".getBytes())).encode();

    /**
     * Byte counts carried over from streams already closed by `closeConnection`, so `getBytesOut`
     * and `getBytesIn` keep counting across reconnects.
     */
    public int closedBytesOut;
    public int closedBytesIn;

    /**
     * A 32-byte text from the login reply; `tryServers` resets it before each round of attempts.
     */
    private String serverNotice;

    /**
     * Splits the SvrI app property joined with the SINTERNET preference on commas, so "a,b" plus
     * "c" gives three URLs.
     */
    public static void loadServerUrls() {
        serverUrls = StringUtil.split(
                MORANGE.midlet.getAppProperty("SvrI") + "," +
                        Preferences.get("SINTERNET"), ",");

        String enterpriseUrls = MORANGE.midlet.getAppProperty("SvrA");
        String serverAUrl = Preferences.get("SAPICENTER");
        StringUtil.split(enterpriseUrls + "," + serverAUrl, ",");
    }

    /**
     * Swaps the head with the element at the current time in milliseconds modulo the size; with 3
     * entries and a time ending in ...1001, entries 0 and 2 swap, and a single entry stays in
     * place.
     */
    public final void shuffleServers() {
        if (servers != null && !servers.isEmpty()) {
            int randomIndex = (int) (System.currentTimeMillis() % servers.size());
            Object randomElement = servers.elementAt(randomIndex);
            servers.setElementAt(servers.firstElement(), randomIndex);
            servers.setElementAt(randomElement, 0);
        }
    }

    /**
     * Drops the head and then reshuffles, so the next head is chosen by time; an empty vector is
     * left untouched.
     */
    public final void dropFirstServer() {
        if (servers != null && !servers.isEmpty()) {
            servers.removeElementAt(0);
            shuffleServers();
        }
    }


    /**
     * No connection is opened here; the connect thread starts only through `start()`.
     */
    public Communicator(MORANGE app) {
        this.app = app;
        this.state = UNAUTHORIZED;
        this.heartbeat = new PacketReceiver(this);
        this.pendingPackets = new Vector();
    }

    public final boolean isAuthenticating() {
        return state == AUTHORIZING;
    }


    /**
     * Adds the live stream's count to the total of closed streams; with no stream open, only the
     * closed total is returned.
     */
    public final int getBytesOut() {
        return closedBytesOut + (outStream == null ? 0 : outStream.bytesWritten);
    }

    public final int getBytesIn() {
        return closedBytesIn + (inStream == null ? 0 : inStream.bytesRead);
    }


    /**
     * Has no effect while no input stream is open.
     */
    public final void setInputFilter(Renderable filter) {
        if (inStream != null) {
            inStream.filter = filter;
        }
    }

    /**
     * Skips `packetLength` bytes of the current packet; it does nothing before the first read has
     * opened the stream.
     */
    public final void discardInput() throws IOException {
        if (inStream != null) {
            inStream.skip(inStream.packetLength);
        }
    }

    /**
     * Stores an object for later retrieval.
     *
     * @param key unique key identifying the object
     * @param callback object to store
     */
    public final void storeCallback(String key, Object callback) {
        // An empty key or a null object is ignored silently, so a later `removeCallback` with that
        // key returns null.
        if (!StringUtil.isEmpty(key) && callback != null) {
            callbacks.put(key, callback);
        }
    }

    /**
     * Queues a packet for the server.
     *
     * @param key unique key for the packet
     * @param id packet type ID
     * @param flags packet flags
     * @param callback body of the packet
     * @param params object stored under the key
     */
    public final void sendRequest(String key, int id, int flags, Payload callback, Object params) {
        // Stores `params` first, so it can be fetched with `removeCallback` under the same key
        // once the packet is out.
        storeCallback(key, params);
        IncomingPacket packet;
        (packet = new IncomingPacket()).putString((byte) 0, key);
        packet.putInt((byte) 0, id);
        packet.body = callback;
        // The result of `dispatchPacket` is not passed back, so callers cannot tell a queued
        // packet from a spooled or dropped one.
        dispatchPacket(packet.encode(), flags);
    }


    /**
     * Sends IncomingPacket with flags
     */
    private void enqueueWithFlags(IncomingPacket packet, int flags) {
        dispatchPacket(packet.encode(), flags);
    }

    private void enqueue(IncomingPacket packet) {
        enqueueWithFlags(packet, 0);
    }

    /**
     * Removes the object stored under a key.
     *
     * @param key unique key identifying the object
     * @return stored object or null if not found
     */
    public final Object removeCallback(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        return callbacks.remove(key);
    }

    /** Sends pending packets from the list. */
    public final void drainPending(Vector queue) throws IOException {

        // Each pass removes one packet under the queue lock and sends it outside the lock, so
        // `dispatchPacket` is not blocked during a slow network write; it returns once the queue
        // is empty.
        do {
            byte[] aPacket;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    return;
                }
                aPacket = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                sendBytes(aPacket);
            } catch (IOException e) {
                synchronized (queue) {
                    // put it back so it is sent after reconnecting
                    queue.insertElementAt(aPacket, 0);
                }
                // Rethrowing ends `pumpPackets`, which leads `run` to go offline and reconnect.
                throw e;
            }
        } while (true);
    }

    /**
     * Queues encoded packet bytes for sending. While not authorized,
     * flags 1 and 2 store the packet in the spool and flag 2 also starts a login.
     *
     * @param bytes encoded packet
     * @param flags handling when not authorized
     */
    public final boolean dispatchPacket(byte[] bytes, int flags) {
        // Null input is rejected with false before any state check.
        if (bytes == null) {
            return false;
        }
        // While not authorized, flag 0 drops the packet, flag 1 spools it and flag 2 spools it and
        // asks for a login; a spool failure is swallowed, and the result is false in every case.
        if (state != AUTHORIZED) {
            if (flags == 1 || flags == 2) {
                PacketSpool persistence = new PacketSpool("");
                try {
                    int stored = persistence.store(bytes);
                    MORANGE.log("C.S.O.S.A: " + stored);
                } catch (Exception ignored) {
                }
            }
            // The `AUTHORIZING` check stops repeated flag-2 sends made during a login from
            // starting more logins.
            if (flags == 2 && !isAuthenticating()) {
                app.login(true);
            }
            return false;
        }
        // queue for the sending thread
        synchronized (pendingPackets) {
            pendingPackets.addElement(bytes);
            pendingPackets.notifyAll();
        }
        return true;
    }

    /**
     * Reads one protocol packet from {@link #inStream}.
     *
     * @return Complete packet, or {@code null} when nothing is available yet.
     */
    public final IncomingPacket readPacket() throws IOException {
        // The input stream is opened on the first read after a connect; `closeConnection` sets it
        // to null, so each new connection gets a fresh stream.
        if (inStream == null) {
            inStream = new PacketInputStream(((StreamConnection) connection).openInputStream(), connection);
        }
        if (inStream.hasPacket()) {
            inStream.readHeader();
            int packetType;
            // The value tested is the packet length: 12 is skipped and gives null, 500 is parsed,
            // and 2000000 throws.
            if ((packetType = inStream.packetLength) < 13) {
                // Too short to be a packet: skip it.
                discardInput();
                MORANGE.log("C.ID: " + packetType);
                return null;
            }
            MORANGE.log(">> " + packetType);
            if (packetType <= 1000000) {
                return new IncomingPacket(inStream);
            }
            // Stream corruption signal for upper layer.
            throw new IOException("!!!Invalid packet!!!");
        }
        return null;
    }

    /**
     * Re-queues each stored packet with flag 0, which works only because `performLogin` has
     * already set `AUTHORIZED`; otherwise flag 0 would drop the packets.
     */
    public final void restoreSpool() {
        PacketSpool persistence;
        if ((persistence = new PacketSpool("")).open()) {
            int[] packetIds;
            if ((packetIds = persistence.getIds()) != null) {
                for (int i = 0; i < packetIds.length; i++) {
                    int packetId = packetIds[i];
                    byte[] data;
                    if ((data = persistence.load(packetId)) != null) {
                        MORANGE.log("C.SPD " + packetId);
                        dispatchPacket(data, 0);
                    }
                }
            }
            // The spool is cleared even if some loads returned null, so those entries are not
            // retried.
            persistence.clear();
            persistence.close();
        }
    }

    /** Queues packet type 5 and clears the stored credentials. */
    public final void sendDisconnect() {
        // Uses flag 0, so the packet is dropped when not authorized, but the credentials are still
        // cleared and `start()` returns false until `setCredentials` is called again.
        enqueue(new IncomingPacket(5, null));
        username = null;
        password = null;
    }


    /**
     * Delegates to `performLogin` and rethrows any exception unchanged.
     */
    private byte authenticate(String username, String password)
            throws Exception {
        try {
            return performLogin(username, password);
        } catch (Exception logIgnored) {
            throw logIgnored;
        }
    }


    /**
     * The login body is the password bytes, int 1, four zero bytes and the username bytes, copied
     * into a zero-padded 128-byte block and sent straight through `sendBytes`, because
     * `dispatchPacket` would not queue it before authorization; a longer body makes `arraycopy`
     * throw, and `tryServers` logs that as a failed attempt.
     */
    private byte performLogin(String username, String password)
            throws Exception {
        ByteArrayOutputStream outStream;
        (outStream = new ByteArrayOutputStream()).write(StringUtil.passwordToBytes(password));
        IoUtil.writeInt(outStream, 1);
        outStream.write(0);
        outStream.write(0);
        outStream.write(0);
        outStream.write(0);
        outStream.write(StringUtil.toBytes(username));
        byte[] loginFlags = new byte[128];
        byte[] streamBytes;
        System.arraycopy(streamBytes = IoUtil.toByteArray(outStream), 0, loginFlags, 0, streamBytes.length);
        IncomingPacket loginPacket;
        sendBytes((loginPacket = new IncomingPacket(3, new RawPayload(loginFlags))).encode());
        // The local result starts at 4, which means no usable reply came before the timeout.
        int state = 4;
        long start = System.currentTimeMillis();
        // The wait is 10 s when `bbMgr` exists and 30 s otherwise, polling about once a second.
        int timeoutMs = MORANGE.bbMgr == null ? 30000 : 10000;
        while (System.currentTimeMillis() - start <= timeoutMs) {
            IncomingPacket response;
            if ((response = readPacket()) != null) {
                InputStream aPacket;
                // Reply layout: status, level, flag, money, then expiry and must-pay times in
                // seconds, which are turned into milliseconds, then an optional 32-byte notice and
                // an optional byte block.
                int status = IoUtil.readInt(aPacket = response.stream);
                // Parse account details from login response.
                app.userLevel = IoUtil.readInt(aPacket);
                app.userFlag = IoUtil.readInt(aPacket);
                app.userMoney = IoUtil.readInt(aPacket);
                app.userExpiryDate = IoUtil.readInt(aPacket) * 1000L;
                app.userMustPayDate = IoUtil.readInt(aPacket) * 1000L;
                if (aPacket.available() > 0) {
                    byte[] noticeBytes = new byte[32];
                    IoUtil.readFully(aPacket, noticeBytes);
                    serverNotice = StringUtil.fromBytes(noticeBytes);
                    MORANGE.log("C.DA.C: " + serverNotice);
                }
                if (aPacket.available() > 0) {
                    lemfNotice = StringUtil.fromBytes(IoUtil.readBytes(aPacket));
                    MORANGE.log("DA.LEMF: " + lemfNotice);
                }
                // Map server flag bits and status to login outcome.
                if ((app.userFlag & 2) != 0 || status == 4) {
                    MORANGE.log("C.DA.B");
                    state = 6;
                    break;
                }

                if (status == 1) {
                    MORANGE.log("C.DA.WUP");
                    state = 2;
                    break;
                }

                if (status == 2) {
                    MORANGE.log("C.DA.SM");
                    state = 3;
                    break;
                }
                if (status == 0) {
                    MORANGE.log("C.DA.OK");
                    state = 0;
                    break;
                }

                if (status == 3) {
                    MORANGE.log("C.DA.TMC");
                    state = 5;
                    break;
                }
            }
            discardInput();
            try {
                // Small pause between login polls to reduce busy looping.
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        }
        discardInput();
        // Only a result of 0 sets `AUTHORIZED`; for other results the caller resets the state.
        if (state == 0) {
            this.state = AUTHORIZED;
        }
        return (byte) state;
    }

    /** Closes connection streams and socket handles. */
    private synchronized void closeConnection() {
        try {
            if (inStream != null) {
                this.closedBytesIn = this.closedBytesIn + inStream.bytesRead;
                try {
                    inStream.close();
                } catch (Exception e) {
                    MORANGE.log("C.CC1: " + e);
                }
                inStream = null;
            }
            if (this.outStream != null) {
                this.closedBytesOut = this.closedBytesOut + this.outStream.bytesWritten;
                try {
                    this.outStream.shutdown();
                } catch (Exception e) {
                    MORANGE.log("C.CC2: " + e);
                }
                this.outStream = null;
            }
            if (connection == null) {
                return;
            }

            // Turn off lingering before closing the socket.
            if (connection instanceof SocketConnection) {
                try {
                    ((SocketConnection) connection).setSocketOption((byte) 1, 0);
                } catch (Exception e) {
                    MORANGE.log("C.CC3: " + e);
                }
            }

            try {
                connection.close();
            } catch (Exception e) {
                MORANGE.log("C.CC4: " + e);
            }
            connection = null;
            return;
        } catch (Exception e) {
            inStream = null;
            outStream = null;
            connection = null;
            MORANGE.log("C.CC: " + e);
            return;
        }
    }

    /**
     * Stops communication and updates application state.
     */
    public final void goOffline() {
        // The state is reset before the socket is closed, so packets dispatched from other threads
        // meanwhile are spooled or dropped instead of queued for a dead connection.
        heartbeat.stop();
        state = UNAUTHORIZED;
        closeConnection();
        app.onOffline();
    }

    public static String stripScheme(String rawUrl) {
        String hostPart;
        if ((hostPart = rawUrl.substring(rawUrl.indexOf("://") + "://".length())).endsWith("/")) {
            hostPart = hostPart.substring(0, hostPart.length() - 1);
        }
        return hostPart;
    }

    /**
     * Polls every 100 ms until the canvas manager is ready; with `bbMgr` present the URL is not
     * used to open the connection, and otherwise `Connector.open` is called with timeouts enabled.
     */
    private void openConnection(String url) throws Exception {
        if (!StringUtil.isEmpty(url)) {
            stripScheme(url);
        }
        while (!SmartCanvas.manager.isReady()) {
            Thread.sleep(100L);
        }
        try {
            if (MORANGE.bbMgr != null) {
                connection = (StreamConnection) MORANGE.bbMgr.openConnection();
            } else {
                connection = (StreamConnection) Connector
                        .open(url, Connector.READ_WRITE, true);
            }
        } catch (Exception e) {
            MORANGE.log("C.C1: " + e + " " + url);
            throw e;
        }
        // A null connection without an exception is turned into an exception, so `tryServers`
        // treats it as a failed server.
        if (connection != null) {
            return;
        }
        // Connection creation failed without explicit exception.
        MORANGE.log("C.C.CCS");
        throw new Exception("Connection error.");
    }


    /**
     * Stops communicator (clears the running and online flags)
     */
    public final void stop() {
        // Clearing both flags ends `pumpPackets` and the reconnect loop, and `run` then exits.
        clearFlags(RUNNING | PROCESSING);
    }

    /**
     * Suspend communicator
     */
    public final void suspend() {
        // Clears only `online`: `pumpPackets` returns and `run` goes offline, then tries to
        // reconnect after 10 s, because `running` is still set.
        clearFlags(PROCESSING);
    }

    /**
     * `PROCESSING` clears `online` and `RUNNING` clears `running`; the `notifyAll` wakes a waiting
     * `pumpPackets` so it sees the new flags.
     */
    private void clearFlags(int flags) {
        if ((flags & RUNNING) != 0) {
            running = false;
        }
        if ((flags & PROCESSING) != 0) {
            online = false;
        }
        // wake the sending thread
        synchronized (pendingPackets) {
            pendingPackets.notifyAll();
        }
        heartbeat.stop();
    }


    public final boolean isIdle() {
        return !running && !online && thread == null;
    }

    /**
     * Returns false without starting anything if the credentials are empty or a connect thread
     * already exists.
     */
    public final boolean start() {
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            return false;
        }
        if (thread != null) {
            return false;
        }
        running = true;
        (thread = new Thread(this)).start();
        return true;
    }

    /**
     * Runs while both flags are set, waiting when the queue is empty; an I/O error is logged and
     * ends the loop, with the failed packet already back at the head of the queue.
     */
    private void pumpPackets() {
        heartbeat.start();
        while (online && running) {
            synchronized (pendingPackets) {
                // The flags are read again under the lock, so a stop that notified first is not missed.
                if (pendingPackets.isEmpty() && online && running) {
                    try {
                        pendingPackets.wait();
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                drainPending(pendingPackets);
                continue;
            } catch (IOException e) {
                MORANGE.log("rt: " + e, true);
            }
            break;
        }
    }

    /**
     * `connectAndLogin` returns 0 for success, 1 to retry after 10 s, 2 for rejected credentials
     * or a server refusal, and 3 for a permission failure; results 2 and 3 log out and end the
     * thread.
     */
    public void run() {
        int connectAttempts = 0;

        // Connect-and-login loop
        while (running) {
            connectAttempts++;
            MORANGE.log("C.L: " + connectAttempts);
            MessageOverlay.setMessage(Strings.translate("Connecting") + "...");
            byte loginResult;
            if ((loginResult = connectAndLogin()) == 0) {
                MessageOverlay.clearMessage();
                break;
            }
            closeConnection();
            if (loginResult == 2) {
                // terminate with error
                MessageOverlay.showMessage(Strings.translate(
                        MORANGE.midlet.LOGIN_ERROR ? "Wrong username and/or password" :
                                "Disconnected by server."), 30000L);
                app.logout();
                app.goHome();
                thread = null;
                return;
            }
            if (loginResult == 3) {
                // security exception
                MessageOverlay.setMessage(Strings.translate("Permission error.") + " "
                        + Strings.translate("Please restart."));
                app.logout();
                app.goHome();
                thread = null;
                return;
            }
            if (loginResult == 1) {
                // other error

                MessageOverlay.setMessage(Strings.translate("Network error.")
                        + (connectAttempts < 10 ? ""
                        : (" " + Strings.translate("Please restart."))));
                try {
                    Thread.sleep(10000L);
                } catch (Exception ignored) {
                }
                continue;
            }
        }
        // Reached with `running` false only when `stop` came during the initial login loop.
        if (!running) {
            MessageOverlay.clearMessage();
            thread = null;
            return;
        }
        // A type 29 packet with the user agent string is queued first after login.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            IoUtil.writeBytes(bytes, StringUtil.toBytes(MORANGE.midlet.USER_AGENT));
        } catch (Exception ignored) {

        }
        enqueue(new IncomingPacket(29, new RawPayload(bytes.toByteArray())));
        // The IsRunning preference is set to "1" on first connect, so a later instance that finds
        // it already "1" sends a one-time type 19 status packet.
        if (wasRunning == -1) {
            wasRunning = (byte) ("1".equals(Preferences.get("IsRunning")) ? 1 : 0);
            Preferences.set("IsRunning", "1");
        }
        if (wasRunning == 1) {
            // the previous session did not clear the running flag
            wasRunning = 0;
            MORANGE.midlet.communicator.sendRequest(null, 18, 0, new SysInfoPacket().build((byte) 19, null), null);
        }
        // Each pass queues status packets 11, 12 (only with `bbMgr`) and 17 while `AUTHORIZED`;
        // they are sent once `pumpPackets` runs.
        while (running) {
            MORANGE.midlet.communicator.sendRequest(null, 18, 0, new SysInfoPacket().build((byte) 11, null), null);
            if (MORANGE.bbMgr != null) {
                Vector param;
                (param = new Vector()).addElement(new Integer(MORANGE.bbMgr.getSignalLevel()));
                MORANGE.midlet.communicator.sendRequest(null, 18, 0, new SysInfoPacket().build((byte) 12, param), null);
            }
            Vector status;
            (status = new Vector()).addElement("");
            MORANGE.midlet.communicator.sendRequest(null, 18, 0, new SysInfoPacket().build((byte) 17, status), null);
            MORANGE.midlet.reportForegroundStatus((byte) 1, MORANGE.midlet.isForeground());
            app.buildOnlineContents();
            online = true;
            // send queued packets until the connection drops
            pumpPackets();
            // After going offline the state is `UNAUTHORIZED`, so packets dispatched during the
            // reconnect wait follow the spool rules.
            goOffline();
            int reconnectAttempts;
            // The counter is 2 on the first pass and 3 on the second, so "Connecting..." shows on
            // the 2nd, 5th, 8th pass, and "Please restart." appears from the 9th pass on.
            reconnectAttempts = 1;
            while (running) {
                MORANGE.log("C.RL: " + reconnectAttempts);
                ++reconnectAttempts;
                try {
                    Thread.sleep(10000L);
                } catch (Exception ignored) {
                }
                if (!running) {
                    break;
                }
                if (reconnectAttempts % 3 == 0) {
                    MessageOverlay.setMessage(Strings.translate("Connecting")
                            + "...");
                }
                byte reconnectResult;
                if ((reconnectResult = reconnectOnce()) == 0) {
                    MessageOverlay.clearMessage();
                    break;
                }
                closeConnection();
                // Unlike the initial login, this path keeps the in-memory credentials, because
                // `reconnectOnce` does not clear them.
                if (reconnectResult == 2) {
                    // error
                    MessageOverlay.setMessage(Strings.translate("Disconnected by server."));
                    app.logout();
                    app.goHome();
                    thread = null;
                    return;
                }
                if (reconnectResult == 3) {
                    // security error
                    MessageOverlay.setMessage(Strings.translate("Permission error.") + " "
                            + Strings.translate("Please restart."));
                    app.logout();
                    app.goHome();
                    thread = null;
                    return;
                }
                if (reconnectResult == 1) {
                    // other error
                    MessageOverlay.setMessage(Strings.translate("Network error.")
                            + (reconnectAttempts < 10 ? ""
                            : (" " + Strings.translate("Please restart."))));
                }
            }
        }
        thread = null;
    }


    /**
     * The output stream is opened on first write; `writeLock` serializes direct login writes and
     * queued sends, so packets never interleave on the socket.
     */
    public final void sendBytes(byte[] bytes) throws IOException {
        synchronized (writeLock) {
            if (outStream == null) {
                outStream = new PacketOutputStream(((StreamConnection) connection).openOutputStream(), connection);
            }
            MORANGE.log("<<- " + bytes.length);
            IoUtil.writePacket(outStream, bytes);
            MORANGE.log("<<o " + bytes.length);
        }
    }

    public Object writeLock = new Object();

    /**
     * Queues a ping packet while authorized.
     */
    public final void sendPing() {
        // Queues the shared prebuilt ping bytes with flag 0, only while `AUTHORIZED`.
        if (state == AUTHORIZED) {
            dispatchPacket(pingBytes, 0);
        }
    }


    /**
     * The username is lowercased, so the per-user preference keys always use the lowercase name; a
     * null username throws.
     */
    public final void setCredentials(String username, String password) {
        this.username = username.toLowerCase();
        this.password = password;
    }

    /**
     * Results 1, 3, 4 and 5 map to 1 (retry); 2 wipes the saved user and password and maps to 2; 6
     * maps to 2 without wiping them; only 0 reaches the success path, where the credentials are
     * saved, the spool is resent and offline contents are built.
     */
    private byte connectAndLogin() {
        try {
            state = AUTHORIZING;
            byte loginResult = tryServers(username, password, (byte) 4);
            // The notice is shown even when the login failed.
            String notice = lemfNotice;
            lemfNotice = null;
            if (!StringUtil.isEmpty(notice)) {
                SmartCanvas.manager.shownCanvas.openPanel(notice, 1);
            }
            switch (loginResult) {
                case 1:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.L.R2");
                    return 1;
                case 2:
                    MORANGE.midlet.defaultUser = "";
                    Preferences.set("DEFAULT_USER", "");
                    Preferences.set("PASSWORDMD5_" + username, "");
                    username = null;
                    password = null;
                    MORANGE.midlet.username = null;
                    MORANGE.midlet.password = null;
                    state = UNAUTHORIZED;
                    MORANGE.log("C.L.R1");
                    return 2;
                case 3:
                case 5:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.L.R4");
                    return 1;
                case 4:
                    // need restart
                    state = UNAUTHORIZED;
                    MORANGE.log("C.L.R3");
                    return 1;
                case 6:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.L.R6");
                    return 2;
                default:
                    break;
            }
        } catch (SecurityException e) {
            MORANGE.log("C.L1: " + e);
            return 3;
        } catch (Exception e) {
            MORANGE.log("C.L2: " + e);
            app.goHome();
            return 1;
        }
        app.username = username;
        app.password = password;
        // The password is saved under the lowercased username, and is saved empty when
        // `NO_AUTO_LOGIN` is set.
        Preferences.set("PASSWORDMD5_" + username, MORANGE.midlet.NO_AUTO_LOGIN ? "" : password);
        app.userVerifiedMobile = StringUtil.parseFlag(
                Preferences.get("VERIFIED_MOBILE_" + username));
        if (!MORANGE.midlet.isAuthenticated) {
            AppState.getInstance().onLogin();
        }
        try {
            restoreSpool();
        } catch (Exception e) {
            MORANGE.log("C.L.SPD: " + e);
        }
        app.buildOfflineContents();
        return 0;
    }


    /**
     * With more than one configured URL, `activeUrl` is put in front, so [A, B] with active B is
     * tried as [B, A, B]; empty entries are skipped, any result other than 4 stops the search with
     * the connection left open, and 4 means no server answered.
     */
    private byte tryServers(String username, String password,
                              byte bondedFlag) throws Exception {
        serverNotice = null;
        byte loginResult;
        loginResult = bondedFlag;
        // Build candidate URL list (try active server first).
        String[] urls = serverUrls;
        // Put current good server first on retry.
        if (serverUrls.length > 1 && !StringUtil.isEmpty(activeUrl)) {
            urls = new String[serverUrls.length + 1];
            System.arraycopy(serverUrls, 0, urls, 1, serverUrls.length);
            urls[0] = activeUrl;
        }
        // Try candidates sequentially until one succeeds.
        for (int i = 0; i < urls.length; i++) {
            if (StringUtil.isEmpty(urls[i])) {
                continue;
            }
            // Reset for each URL, so a failed attempt's value cannot count as an answer from the
            // next server.
            loginResult = bondedFlag;
            boolean connected = false;
            try {
                openConnection(urls[i]);
                connected = true;
            } catch (Exception e) {
                // A `SecurityException` from opening aborts the whole search; exceptions thrown
                // during `authenticate` are only logged.
                if (e instanceof SecurityException) {
                    // Propagate security failures to caller handler.
                    throw e;
                }
                MORANGE.log("C._L.1: " + e);
            }
            if (connected) {
                try {
                    if ((loginResult = authenticate(username, password)) != 4) {
                        // Got an answer, stop trying more servers.
                        activeUrl = urls[i];
                        break;
                    }
                } catch (Exception e2) {
                    MORANGE.log("C._L.2: " + e2);
                }
                closeConnection();
                // When the transport can be switched, the index is stepped back so the same URL is
                // tried again on the new transport.
                if (MORANGE.bbMgr != null && loginResult == 4
                        && MORANGE.bbMgr.switchTransport()) {
                    // retry the same server
                    i--;
                }
            }
        }
        return loginResult;
    }

    /**
     * Uses the same result mapping as `connectAndLogin`, but on result 2 it keeps the in-memory
     * credentials, on a generic exception it does not go home, and on success it only resends the
     * spool.
     */
    private byte reconnectOnce() {
        try {
            state = AUTHORIZING;
            byte loginResult = tryServers(username, password, (byte) 4);
            String notice = lemfNotice;
            lemfNotice = null;
            if (!StringUtil.isEmpty(notice)) {
                SmartCanvas.manager.shownCanvas.openPanel(notice, 1);
            }
            switch (loginResult) {
                case 0:
                    MORANGE.log("C.RL.R6");
                    break;
                case 1:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.RL.R2");
                    return 1;
                case 2:
                    MORANGE.midlet.defaultUser = "";
                    Preferences.set("DEFAULT_USER", "");
                    Preferences.set("PASSWORDMD5_" + username, "");
                    state = UNAUTHORIZED;
                    MORANGE.log("C.RL.R1");
                    return 2;
                case 3:
                case 5:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.RL.R4");
                    return 1;
                case 4:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.RL.R3");
                    return 1;
                case 6:
                    state = UNAUTHORIZED;
                    MORANGE.log("C.RL.R5");
                    return 2;
                default:
                    break;
            }
        } catch (SecurityException e) {
            MORANGE.log("C.RL1: " + e);
            return 3;
        } catch (Exception e) {
            MORANGE.log("C.RL2: " + e);
            return 1;
        }
        try {
            // resend spooled packets
            restoreSpool();
        } catch (Exception e) {
            MORANGE.log("C.RL.SPD: " + e);
        }
        return 0;
    }

    /**
     * Values of `state`; only `AUTHORIZED` lets `dispatchPacket` queue packets.
     */
    private static final int UNAUTHORIZED = 0;
    private static final int AUTHORIZED = 1;
    private static final int AUTHORIZING = 2;

    /**
     * Bits for `clearFlags`: `RUNNING` clears `running` and `PROCESSING` clears `online`.
     */
    private static final int RUNNING = 2;
    private static final int PROCESSING = 1;
}
