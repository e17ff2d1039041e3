/*
 * NoOpListener implements dozens of listener, screen, transport, storage and record interfaces in
 * one class, and every method does nothing. Void methods return at once. Object and array getters
 * return null, numbers return 0, and booleans return false. The exceptions are isService(), which
 * returns true, and the three index getters, which return -1. One instance can be handed to any of
 * these interfaces where a reference is needed but no behaviour is wanted. No method keeps state.
 */
package unnamed;

import Main.ExitListener;
import Main.IdleListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import monet.data.SysInfoPacket;

import morange.component.Component;
import morange.smartui.bb.BBMgr;

public final class NoOpListener implements FriendInfo, SysInfoListener, PacketHandler, Disposable, Component, Request, ResultListener, Renderable, DataSource, FileConnectionManager, ListQuery, ContactRequest, ChangeListener, Screen, ByteFieldSource, Record, SmsTransport, ProfileListener, Filterable, SelectionListener, TimeSource, ExitListener, UrlHandler, Sortable, ConnectionProvider, ProxySettings, ResponseListener, ImageViewer, KeyTranslator, SmsListener, DataReceiver, ItemList, Uploader, Event, IconSource, StateHolder, InputListener, BBMgr, ContentLauncher, Clearable, ReplyListener, IdleListener, MessageHandler {

    public final void setTimestamp(long time) {}

    public final void processSysInfo(SysInfoPacket pkt) {}

    /**
     * Parsing produces no packet; callers receive null for any type and the stream is left unread.
     */
    public final Packet parse(int type, InputStream inputstream)
            throws IOException {
        return null;
    }

    public final void handle(String id, Packet packet, int type) {
    }

    public final void setStatusText(String text) {}

    public final void onStart() {}

    public final void refreshFriend() {}

    public final void onStop() {}

    public final void put(String key, Object value) {}

    public final void setRenderable(Renderable renderable) {}

    /**
     * Produces no image bytes and leaves the pixel array untouched.
     */
    public final byte[] render(int width, int height, Object source, int[] pixels) {
        return null;
    }

    public final void onFileAdded(FileEntry entry) {}

    public final void onFileRemoved(FileEntry entry) {}

    /**
     * Reports status 0 for every upload without touching the data.
     */
    public final byte upload(String name, String type, String path, int offset, int length,
            byte[] data, Object context) {
        return 0;
    }

    public final void onResult(String id, String text, byte code) {}

    public final void onRow(ListQuery query, String key, int index, Object[] values) {}

    public final void onColumns(ListQuery query, String[] names, int count) {}

    public final void onValues(ListQuery query, String[] values, int count) {}

    public final void onError(ListQuery query, String key, int code, String message) {}

    public final void onEvent(String name, Object[] args) {}

    public final void onCommand(String name, Object[] args) {}

    public final void sendFile(byte[] data, String name) {}

    /**
     * Returns null, not an empty array.
     */
    public final byte[] getData() {
        return null;
    }

    public final boolean isBusy() {
        return false;
    }

    public final void addChangeListener(ChangeListener listener, Object context) {}

    public final boolean isReady() {
        return false;
    }

    public final void reset() {}

    public final byte getState() {
        return 0;
    }

    public final void clear() {}

    public final void onProfile(String first, String second, String third, String fourth,
            String fifth) {
    }

    /**
     * Each index getter answers -1, which matches no valid position, including index 0.
     */
    public final int getSelectedIndex() {
        return -1;
    }

    public final int getFirstIndex() {
        return -1;
    }

    public final int getLastIndex() {
        return -1;
    }

    public final void pause() {}

    public final void resume() {}

    public final void onResize(int width, int height) {}

    /**
     * The only boolean here that answers true, so code that skips service items skips this object.
     */
    public final boolean isService() {
        return true;
    }

    public final void onProfileLoaded(String first, String second, String third, String fourth,
            String fifth) {
    }

    /**
     * Rejects every profile check.
     */
    public final boolean checkProfile(String first, String second, String third, String fourth,
            String fifth) {
        return false;
    }

    /**
     * Writes nothing, so a serialized record of this type has zero bytes.
     */
    public final void writeTo(OutputStream outputstream) throws IOException {}

    /**
     * All six byte getters return 0.
     */
    public final byte getFirstByte() {
        return 0;
    }

    public final byte getSecondByte() {
        return 0;
    }

    public final byte getThirdByte() {
        return 0;
    }

    public final byte getFourthByte() {
        return 0;
    }

    public final byte getFifthByte() {
        return 0;
    }

    public final byte getSixthByte() {
        return 0;
    }

    public final void readField(byte tag, byte[] data) throws IOException {}

    /**
     * Every login attempt fails.
     */
    public final boolean authenticate(String login, String password) {
        return false;
    }

    public final void register(String number, SmsListener listener) {}

    /**
     * Accepts nothing, so filtering against this object drops every entry.
     */
    public final boolean accept(Filterable filterable) {
        return false;
    }

    public final void dispose() {}

    public final String getTitle() {
        return null;
    }

    public final void showImage(byte[] data, Image image, String name) {}

    public final boolean isEnabled() {
        return false;
    }

    public final void setItems(Vector vector) {}

    public final void onAction(int action, Object target) {}

    public final void onHide() {}

    /**
     * Declines every URL by returning false.
     */
    public final boolean openUrl(String url) {
        return false;
    }

    /**
     * Compares equal to everything, so a sort keeps such entries in whatever order the sort leaves
     * equal elements.
     */
    public final int compareWith(Sortable other) {
        return 0;
    }

    public final long getTime() {
        return 0L;
    }

    public final void setTime(long time) {}

    public final void onTask(Task task, Object context) {}

    public final void cancel() {}

    public final void onResponse(Object source, BrowserPage page, byte[] data) {
    }

    public final String getUrl() {
        return null;
    }

    public final boolean isOpen() {
        return false;
    }

    public final void onData(byte[] data) {}

    public final void onBinarySmsReceived(String sender, byte[] data) {}

    public final void onTextSmsReceived(String sender, String text) {}

    public final byte parse(Vector vector) {
        return 0;
    }

    public final void update(Vector vector) {}

    public final Image getIcon(boolean flag) {
        return null;
    }

    public final void setHandler(KeyHandler handler) {}

    public final void setWidget(Widget widget) {}

    public final int getGameAction(int keyCode) {
        return 0;
    }

    public final String getKeyName(int keyCode) {
        return null;
    }

    public final void setFullScreenMode(boolean flag) {}

    public final void repaint() {}

    public final void serviceRepaints() {}

    public final boolean hasPointerEvents() {
        return false;
    }

    public final void setCommandListener(CommandListener commandlistener) {}

    public final void setTitle(String title) {}

    /**
     * Reports a zero-sized screen; layout arithmetic that divides by width or height would divide
     * by zero.
     */
    public final int getWidth() {
        return 0;
    }

    public final int getHeight() {
        return 0;
    }

    public final boolean isShown() {
        return false;
    }

    public final int getCount() {
        return 0;
    }

    public final boolean isConnected() {
        return false;
    }

    public final Image getImage() {
        return null;
    }

    public final Image getThumbnail() {
        return null;
    }

    /**
     * Used as the BBMgr, isActive() and isAvailable() both answer false. Avatar's checks of
     * !bbMgr.isActive() and !bbMgr.isAvailable() would then be true.
     */
    public final boolean isActive() {
        return false;
    }

    public final int getLimit() {
        return 0;
    }

    public final int getOffset() {
        return 0;
    }

    public final boolean isSecure() {
        return false;
    }

    public final boolean isAvailable() {
        return false;
    }

    public final String getHost() {
        return null;
    }

    public final String getPath() {
        return null;
    }

    /**
     * Returns null rather than throwing, so callers must check the result before using the
     * connection.
     */
    public final Connection openConnection() throws IOException {
        return null;
    }

    public final Connection openSecureConnection() throws Exception {
        return null;
    }

    public final boolean canReconnect() {
        return false;
    }

    public final boolean isRoaming() {
        return false;
    }

    public final String getProxy() {
        return null;
    }

    public final void setProxy(String proxy) {}

    public final boolean isProxyEnabled() {
        return false;
    }

    public final void setHost(String host) {}

    public final void setSelected(boolean flag) {}

    public final void onBinary(String sender, byte[] data) {}

    public final boolean isIdle() {
        return false;
    }

    public final void setText(String text) {}

    public final void activate() {}

    public final void buildOfflineContents() {}

    public final void deactivate() {}

    public final void onSubmitText(String text, Object context) {}

    public final void paint(Graphics g) {}

    /**
     * The file methods report nothing present. exists and write fail, read and list return null,
     * and delete does nothing.
     */
    public final boolean exists(String path) {
        return false;
    }

    public final byte[] read(String path) {
        return null;
    }

    public final boolean write(String path, byte[] data) {
        return false;
    }

    public final void delete(String path) {}

    public final String[] list(String dir) {
        return null;
    }

    public final void query(ContactResult result, Object monitor) {}

    /**
     * Never reports pending work, so a loop waiting on hasPending() ends at once.
     */
    public final boolean hasPending() {
        return false;
    }

    public final void start() {}

    public final int actionState(int keyCode) {
        return 0;
    }

    public final void performAction(int action) {}

    public final void afterAction() {}

    public final boolean isAnimating() {
        return false;
    }

    public final void onSelected(Vector selected) {}

    public final void onExit() {}

    public final void onIdle(boolean busy) {}

    public final void handle(String source, byte[] data) {}

    public final void openFile(String fileName) {}

    public final void attach(TaskHandler handler) {}

    public final boolean isAutoStarted() {
        return false;
    }

    /**
     * Device details are empty: null strings, and zero for flags, battery and signal.
     */
    public final String getPlatform() {
        return null;
    }

    public final int getPlatformFlags() {
        return 0;
    }

    public final String getImei() {
        return null;
    }

    public final String getImsi() {
        return null;
    }

    public final boolean isForeground() {
        return false;
    }

    public final int batteryLevel() {
        return 0;
    }

    public final int getSignalLevel() {
        return 0;
    }

    /**
     * Reports that no transport switch happened.
     */
    public final boolean switchTransport() {
        return false;
    }

    public final Image getBackgroundImage() {
        return null;
    }
}
