/*
 * Startup and lifetime handling for the application. The constructor turns descriptor properties
 * into flag fields, creates the Communicator, timer and loading screen, and reads language keys,
 * names and prompts from /langdef.txt. The first startApp runs run(), which prepares identifiers,
 * stores and preferences, may stop to ask for a language, and then reaches finishStartup.
 * finishStartup builds the user-agent string, schedules timer tasks, registers components and logs
 * in. Registered components are built offline, activated online or deactivated as the connection
 * changes. Setting keys starting with "$:" are rendered by getSettingString and acted on by
 * openUrl.
 */
package Main;

import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import monet.Communicator;
import monet.data.SysInfoPacket;

import morange.component.Component;
import morange.smartui.SmartCanvas;
import morange.smartui.bb.BBMgr;
import morange.smartui.smartview.VM.MoArray;

import unnamed.PasswordHasher;
import unnamed.SelectItem;
import unnamed.LoginForm;
import unnamed.MailHandler;
import unnamed.RecordStore2;
import unnamed.HomeScreen;
import unnamed.CoreComponent;
import unnamed.CameraManager;
import unnamed.TabBar;
import unnamed.StatsReporter;
import unnamed.Strings;
import unnamed.DbStore;
import unnamed.RecordCache;
import unnamed.Tab;
import unnamed.UrlHandler;
import unnamed.ResourceCache;
import unnamed.MenuCommand;
import unnamed.QueueEntry;
import unnamed.Preferences;
import unnamed.SmsService;
import unnamed.Resources;
import unnamed.SettingsMenu;
import unnamed.BaseScreen;
import unnamed.BBMgrFactory;
import unnamed.Dispatcher;
import unnamed.FileConnectionFactory;
import unnamed.Scheduler;
import unnamed.CameraSettings;
import unnamed.Bootstrap;
import unnamed.NoOpListener;
import unnamed.SysInfoListener;
import unnamed.InputListener;
import unnamed.AppState;
import unnamed.TickTask;
import unnamed.StringUtil;
import unnamed.TimeFormat;
import unnamed.StateStore;
import unnamed.IoUtil;
import unnamed.NetworkErrorScreen;
import unnamed.SmsListener;

public class MORANGE extends MIDlet implements Runnable, UrlHandler, SysInfoListener, SmsListener {
	/**
	 * Set by the constructor. Static helpers such as log, isOnline and _platformRequest reach the
	 * application through it.
	 */
	public static MORANGE midlet;
	/**
	 * Debug sink used by log. It stays null until run() creates a DebugBox, so log calls made
	 * before then are dropped.
	 */
	public DebugBox out;

	public Communicator communicator;
	public String username;
	public String password;
	public int userLevel;
	public int userFlag;
	public int userMoney;
	public long userExpiryDate;
	public long userMustPayDate;
	public String userVerifiedMobile;

	public static final int USER_LEVEL_UKNOWN = 0;
	public static final int USER_LEVEL_FREE = 1;
	public static final int USER_LEVEL_VIP = 100;

	/**
	 * Bit masks for userFlag. Each is a distinct bit, so several can be set at once.
	 */
	public static final byte USERFLAG_MUSTPAY = 0x01;
	public static final byte USERFLAG_BANNED = 0x02;
	public static final byte USERFLAG_GIFT = 0x04;
	public static final byte USERFLAG_PREPAID = 0x08;
	public static final byte USERFLAG_POSTPAID = 0x10;

	public Display display;
	/**
	 * Set by the first startApp, so later calls resume the display instead of rerunning startup.
	 */
	private boolean started = false;
	public boolean isAuthenticated;

	/**
	 * Shared timer for the keep-alive ticks, the one-second idle check and the periodic foreground
	 * reports. All of these run on the timer's single background thread.
	 */
	public java.util.Timer THE_TIMER;
	private java.util.Vector components;

	public static boolean cfgEnableVibration;
	public static boolean cfgEnableAudioAlert;
	public static boolean cfgFlashBacklight;
	public static boolean cfgBringToForeground;
	public static boolean cfgAutoRun;
	/**
	 * -1 means no language has been chosen. getLangKey then falls back to index 0, and
	 * applyLanguage treats any other index as a change.
	 */
	public static int cfgLangIdx = -1;

	public boolean USE_HASHED_PASSWORD = true;
	public boolean DISPLAY_PARTNER_DOMAIN = true;
	public String PARTNER_DOMAIN = null;
	public boolean PARTNER_KEEP_EMAIL_ACCOUNT = false;
	public boolean SUPPORT_ADDCREDIT = false;
	public boolean SHOW_EXPIRY_DATE = false;
	public boolean SHOW_WIZARD_HELP = false;
	public boolean SHOW_WIZARD_REGISTER_LATER = false;
	public boolean SUPPORT_CAMERA = true;
	public String SUB_VER = null;
	public String VER_TAG = null;
	public boolean SUPPORT_UPGRADE_ACCOUNT = true;
	public boolean NUMERIC_USERNAME = false;
	public boolean SUPPORT_RECOMMEND = true;

	public String WAP_PORTAL_URL;
	public String WAP_PORTAL_TEXT;
	/**
	 * Parsed in base 10, with 600000 passed as the fallback value.
	 */
	public long KEEPALIVE_MS;
	public String BROWSER_SERVICE_URL;
	public boolean WAP_ONLY = false;
	public boolean INTERNET_ONLY = false;
	public boolean NO_REG = false;
	public boolean NO_AUTO_REG = false;
	public int MAX_IMAGE_WIDTH = 400;
	public boolean FULL_SCREEN_SPLASH = false;
	public boolean NO_APPS = false;
	public boolean FORCE_ALERT_BANNER = false;
	public String USER_AGENT = null;
	public MoArray USER_AGENT_MOARRAY = new MoArray();
	public static String imei = null;
	public static String imsi = null;
	public static String btAddr = null;

	public boolean SHOW_GO_OFFLINE = true;
	public boolean HIDE_DETAILED_SETTINGS = false;
	public boolean HIDE_CAMERA_SETTINGS = false;
	public boolean HIDE_AUDIO_SETTINGS = false;
	public boolean ENABLE_HIDE = false;
	public boolean DEFAULT_OFFLINE = false;
	public boolean DO_NOT_SHOW_OFFLINE = false;
	public boolean DEFAULT_USE_PROXY = true;
	public boolean NO_IMAGE_SHADOW = false;
	public boolean HIDE_GO_ONLINE = false;
	public boolean NO_CONNECTION_TYPE_BEFORE_LOGIN = false;
	public boolean NEED_ACTIVATE = false;
	public boolean SHOW_ONLINE_SETTINGS = true;
	public String VIP_UPGRADE_URL = null;

	public boolean DEBUG = false;
	public boolean DEBUGEX = false;
	public boolean SAVE_IMAGE = true;

	public String USERNAME_PREFIX = null;
	public boolean TRANSIENT_BANNER_ONLY = false;
	public boolean BACK_NO_REFRESH = false;
	public static int ICON_SIZE_FACTOR = 12;

	public boolean BB_FORCE_DEFAULT_APN = false;
	public String BB_DEFAULT_APN = null;
	public String BB_DEFAULT_APN_USERNAME = null;
	public String BB_DEFAULT_APN_PASSWORD = null;
	public String BB_DEFAULT_APN_NAME = null;
	public String BB_BROWSER_APN = null;
	public String BB_BROWSER_APN_USERNAME = null;
	public String BB_BROWSER_APN_PASSWORD = null;
	public String BB_BROWSER_APN_NAME = null;
	public boolean BB_NO_BIS = false;
	public boolean SHOW_TABS_IN_CHAT = false;
	public boolean NO_EXIT = false;
	public boolean NO_MENU_BAR = false;
	public boolean TAB_ON_BOTTOM = false;
	public boolean NO_LOGOUT = false;
	public boolean LOGIN_ERROR = true;
	public boolean NO_AUTO_LOGIN = false;
	public String PUSH_REG_PORT = null;
	public boolean DISPLAY_LOCAL_SETTINGS = false;
	public boolean DISPLAY_AUTO_LOGIN = false;
	public boolean IGNORE_SIM_CHANGED = false;

	public static String MIDLET_NAME;

	public String SOURCE = null;
	public boolean EXTERNAL_LINK_PROMPT = true;
	public boolean SEND_USERAGENT_TO_MOAGENT = true;

	public static BBMgr bbMgr;

	public static String uniqueId;
	/**
	 * Record name under which run() stores the generated uniqueId.
	 */
	public static String UNIQUE_ID = "UNIQUE_ID";

	/**
	 * Turned on when bbMgr exists. run() then skips listing record stores, and
	 * buildOfflineContents opens a file connection first.
	 */
	public static volatile boolean useFcCache = false;
	public static volatile boolean useChatRoaming = false;

	/**
	 * Written by setIdle under the idleListeners lock. It is volatile so the timer thread and UI
	 * code see the latest value without taking the lock.
	 */
	public volatile boolean isIdle = false;

	/**
	 * Adds each listener once; a second add of an equal listener is ignored. setIdle notifies
	 * listeners in the order they were added.
	 */
	public void registerIdleListener(IdleListener l) {
		synchronized (idleListeners) {
			if (!idleListeners.contains(l)) idleListeners.addElement(l);
		}
	}

	/**
	 * Listeners hear only real changes. The one-second timer calls this with the same value over
	 * and over, but after the first call each repeat returns at once.
	 */
	public void setIdle(boolean b) {
		synchronized (idleListeners) {
			if (b == isIdle) return;
			MORANGE.log("M.SIDL: " + b);

			isIdle = b;

			// Without bbMgr, entering idle calls flashBacklight(0), which stops any backlight
			// flashing.
			if (bbMgr == null && b) MORANGE.midlet.display.flashBacklight(0);

			for (int i = 0; i < idleListeners.size(); i++) {
				IdleListener l = (IdleListener) idleListeners.elementAt(i);
				l.onIdle(b);
			}
		}
	}

	/**
	 * Indexed by volumeIdx and paired one to one with VOLUME_TEXTS. For example, index 4 gives
	 * level 100 and "+++++".
	 */
	public static final int[] VOLUMES = { 20, 40, 60, 80, 100 };
	public static final String[] VOLUME_TEXTS = { "+----", "++---", "+++--", "++++-", "+++++" };

	/**
	 * Must stay within 0..4 because it indexes VOLUMES and VOLUME_TEXTS directly. finishStartup
	 * reloads it from the VOLUME preference.
	 */
	public int volumeIdx = 4;

	/**
	 * Refreshed by updateTime and finishStartup, and read for the "$:CLOCK" setting text.
	 */
	public volatile String timeText;

	private TickTask keepAliveTask;

	/**
	 * Snapshot that only updateFreeMemory refreshes. gcIfLessThan compares against this last
	 * snapshot, not the live value.
	 */
	public long freeMemory;

	private java.util.Vector idleListeners = new java.util.Vector();

	/**
	 * Last pending flag (0 or 1) sent by reportForegroundStatus. The initial -1 matches neither,
	 * so the first report is never skipped.
	 */
	private byte foregroundState = -1; // unknown

	public SmartCanvas loadingScreen;

	/**
	 * One Player per resource path, created lazily by playAudio and reused on later plays.
	 */
	private java.util.Hashtable players = new java.util.Hashtable();

	/**
	 * Components already built offline for lastOfflineUser. It is cleared when the user name
	 * changes, so each component is built once per user.
	 */
	private java.util.Vector offlineComponents = new java.util.Vector();
	private String lastOfflineUser = null;
	/**
	 * Stays -1 until buildOnlineContents records the time of the latest online build.
	 */
	public static long connectionTime = -1;
	/**
	 * Capability bits set in finishStartup and sent as the Caps token of the user agent.
	 */
	public static int caps = 0;
	/**
	 * Hash of the device identifier, computed in finishStartup. It stays null when no identifier
	 * is found.
	 */
	public static String PI = null;

	/**
	 * Held by run() while the first-start language menu is being shown. The menu's worker thread
	 * takes the same lock.
	 */
	private Object languageLock = new Object();

	/**
	 * Reads descriptor properties into the flag fields, then wires up the display, the
	 * Communicator, URL handlers and the language tables. Flags read through getAppProperty(key,
	 * default) fall back to the default when the property is missing or empty. A flag is on only
	 * when the value equals "1".
	 */
	public MORANGE() {
		if (started) {
			MORANGE.log("M.IS");
			return;
		}
		midlet = this;
		isAuthenticated = false;
		username = "";
		password = "";
		started = false;

		// Preferences are loaded first. Resources.init runs before bbMgr adjusts
		// Resources.sizeOffset further down.
		Preferences.load();
		Resources.init();

		SOURCE = getAppProperty("Source");

		// Flags read without a default are on only when the property is exactly "1"; anything
		// else, including absence, leaves them off.
		IGNORE_SIM_CHANGED = StringUtil.areEqual(getAppProperty("IgnoreSIMChanged"), "1");

		DISPLAY_LOCAL_SETTINGS = StringUtil.areEqual(getAppProperty("DisplayLocalSettings"), "1");

		DISPLAY_AUTO_LOGIN = StringUtil.areEqual(getAppProperty("DisplayAutoLogin"), "1");

		// Hashed passwords stay on unless the property is exactly "0".
		USE_HASHED_PASSWORD = !StringUtil.areEqual(midlet.getAppProperty("HashedPassword"), "0");
		PARTNER_DOMAIN = getAppProperty("Domain");
		// A non-empty domain is stored with a leading "@", so Domain=abc becomes "@abc", ready to
		// append to a user name.
		if (!StringUtil.isEmpty(PARTNER_DOMAIN)) PARTNER_DOMAIN = "@" + PARTNER_DOMAIN;
		PARTNER_KEEP_EMAIL_ACCOUNT = "1".equals(getAppProperty("PtrKeepEmail"));

		// ShowPtr defaults to "1", so the partner domain is shown unless the property says
		// otherwise.
		DISPLAY_PARTNER_DOMAIN = getAppProperty("ShowPtr", "1").equals("1");

		KEEPALIVE_MS = StringUtil.parseInt(super.getAppProperty("KeepAlive"), 10, 600000);

		WAP_PORTAL_URL = getAppProperty("WAPPortalUrl");
		WAP_PORTAL_TEXT = getAppProperty("WAPPortalText");

		SUPPORT_ADDCREDIT = getAppProperty("AddCredit", "0").equals("1");

		SHOW_EXPIRY_DATE = getAppProperty("ShowExp", "0").equals("1");

		SHOW_WIZARD_HELP = getAppProperty("ShowStartHelp", "0").equals("1");

		SHOW_WIZARD_REGISTER_LATER = getAppProperty("ShowStartRegLater", "1").equals("1");

		SUPPORT_CAMERA = getAppProperty("SupportCamera", "1").equals("1");
		VER_TAG = getAppProperty("VerTag");
		SUB_VER = getAppProperty("SubV", "");

		SUPPORT_UPGRADE_ACCOUNT = getAppProperty("UpgradeAccount", "1").equals("1");

		NUMERIC_USERNAME = getAppProperty("NumericU", "0").equals("1");

		SUPPORT_RECOMMEND = getAppProperty("Recommend", "1").equals("1");

		BROWSER_SERVICE_URL = getAppProperty("BSU");

		WAP_ONLY = getAppProperty("WapOnly", "0").equals("1");
		INTERNET_ONLY = getAppProperty("InternetOnly", "0").equals("1");
		NO_REG = StringUtil.areEqual(getAppProperty("NoReg"), "1");
		NO_AUTO_REG = StringUtil.areEqual(getAppProperty("NoAutoReg"), "1");

		FULL_SCREEN_SPLASH = getAppProperty("FullScreenSplash", "0").equals("1");
		NO_APPS = getAppProperty("NoApps", "0").equals("1");
		FORCE_ALERT_BANNER = getAppProperty("ForceAlertBanner", "0").equals("1");

		// The property default "0" overrides the field initializer, so this flag is off unless
		// ShowGoOffline=1.
		SHOW_GO_OFFLINE = getAppProperty("ShowGoOffline", "0").equals("1");
		HIDE_DETAILED_SETTINGS = getAppProperty("HideDetailedSettings", "0").equals("1");
		HIDE_CAMERA_SETTINGS = getAppProperty("HideCameraSettings", "0").equals("1");
		HIDE_AUDIO_SETTINGS = getAppProperty("HideAudioSettings", "0").equals("1");
		ENABLE_HIDE = getAppProperty("EnableHide", "0").equals("1");
		DEFAULT_OFFLINE = getAppProperty("DefaultOffline", "0").equals("1");
		DO_NOT_SHOW_OFFLINE = getAppProperty("DoNotShowOffline", "0").equals("1");
		DEFAULT_USE_PROXY = getAppProperty("DefaultUseProxy", "1").equals("1");
		NO_IMAGE_SHADOW = getAppProperty("NoImageShadow", "0").equals("1");
		HIDE_GO_ONLINE = getAppProperty("HideGoOnline", "0").equals("1");
		NO_CONNECTION_TYPE_BEFORE_LOGIN = getAppProperty("NoConnectionTypeBeforeLogin", "0").equals("1");
		NEED_ACTIVATE = getAppProperty("NeedActivate", "0").equals("1");
		SHOW_ONLINE_SETTINGS = getAppProperty("ShowOnlineSettings", "1").equals("1");
		VIP_UPGRADE_URL = getAppProperty("VipUpgradeUrl");
		DEBUG = getAppProperty("DEBUG", "0").equals("1");
		DEBUGEX = getAppProperty("DEBUGEX", "0").equals("1");
		SAVE_IMAGE = getAppProperty("SaveImage", "1").equals("1");

		USERNAME_PREFIX = getAppProperty("UsernamePrefix");

		TRANSIENT_BANNER_ONLY = getAppProperty("TransientBannerOnly", "0").equals("1");
		BACK_NO_REFRESH = getAppProperty("CapBackNoRefresh", "0").equals("1");
		// Unlike the other numeric reads, this calls Integer.parseInt directly, so a non-numeric
		// value throws NumberFormatException out of the constructor.
		ICON_SIZE_FACTOR = Integer.parseInt(getAppProperty("IconSizeFactor", "12"));

		BB_FORCE_DEFAULT_APN = getAppProperty("BBForceDefaultApn", "0").equals("1");
		BB_DEFAULT_APN = midlet.getAppProperty("BBDefaultApn");
		BB_DEFAULT_APN_USERNAME = midlet.getAppProperty("BBDefaultApnUserName");
		BB_DEFAULT_APN_PASSWORD = midlet.getAppProperty("BBDefaultApnPassword");
		BB_DEFAULT_APN_NAME = midlet.getAppProperty("BBDefaultApnName");
		BB_BROWSER_APN = midlet.getAppProperty("BBBrowserApn");
		BB_BROWSER_APN_USERNAME = midlet.getAppProperty("BBBrowserApnUserName");
		BB_BROWSER_APN_PASSWORD = midlet.getAppProperty("BBBrowserApnPassword");
		BB_BROWSER_APN_NAME = midlet.getAppProperty("BBBrowserApnName");
		BB_NO_BIS = midlet.getAppProperty("BBNoBIS", "0").equals("1");

		SHOW_TABS_IN_CHAT = getAppProperty("ChatTabs", "1").equals("1");
		NO_EXIT = getAppProperty("NoExit", "0").equals("1");
		NO_MENU_BAR = getAppProperty("NoMenuBar", "0").equals("1");
		NO_LOGOUT = getAppProperty("NoLogout", "0").equals("1");
		LOGIN_ERROR = getAppProperty("LoginError", "1").equals("1");

		PUSH_REG_PORT = getAppProperty("PushRegPort", "");

		EXTERNAL_LINK_PROMPT = "1".equals(getAppProperty("ExternalLinkPrompt", "1"));

		// Registered as the push target by registerPushPort.
		MIDLET_NAME = midlet.getClass().getName();

		display = Display.getDisplay(this);
		communicator = new Communicator(this);
		// Registers this instance as the handler for type 13 heartbeat packets, the only type
		// processSysInfo acts on.
		communicator.heartbeat.addTypeHandler((byte) 13, this);
		components = new java.util.Vector();

		keepAliveTask = new TickTask();

		out = null;

		THE_TIMER = new java.util.Timer();

		// URLs under the "$" and "native" schemes are passed to openUrl.
		BaseScreen.registerUrlHandler("$", this);
		BaseScreen.registerUrlHandler("native", this);

		// When a bbMgr is available, Resources.sizeOffset grows by 2 and the file-connection cache
		// and chat roaming are turned on. Chat tabs are also hidden, whatever the ChatTabs
		// property says.
		bbMgr = BBMgrFactory.getInstance();
		if (bbMgr != null) {
			Resources.sizeOffset += 2;

			useFcCache = true;
			useChatRoaming = true;
			SHOW_TABS_IN_CHAT = false;
		}
		// An optional input listener is loaded by class name. Any failure, including a missing
		// class or a wrong type in the cast, leaves it null, and then nothing is attached.
		InputListener iev = null;
		try {
			iev = (InputListener) Class.forName("ey").newInstance();
		} catch (Exception e) {
		}
		if (iev != null) iev.attach(SmartCanvas.manager);

		// Each line starting LangKeys=, LangNames= or LangPrompts= is split on commas into its
		// array; for example, "LangKeys=en,fr" gives {"en","fr"}. One index picks the key, the
		// name and the prompt together. A missing line leaves its array null.
		Vector v = IoUtil.readLines("/langdef.txt");
		for (int i = 0; i < v.size(); i++) {
			String l = (String) v.elementAt(i);
			if (StringUtil.startsWith(l, "LangKeys=")) {
				langKeys = StringUtil.split(l.substring("LangKeys=".length()), ",");
			} else if (StringUtil.startsWith(l, "LangNames=")) {
				langNames = StringUtil.split(l.substring("LangNames=".length()), ",");
			}

			if (StringUtil.startsWith(l, "LangPrompts=")) {
				langPrompts = StringUtil.split(l.substring("LangPrompts=".length()), ",");
			}
		}

		// Placeholder canvas shown by the first startApp while startup runs. Its footer reads
		// Exit, and isBusy calls destroyApp(true) before returning true.
		loadingScreen = new SmartCanvas() {
			public String loadingText = Strings.translate("Loading") + "...";

			// Translates again on layout, so a language change made while this screen exists
			// updates the text.
			public void onLayout() {
				loadingText = Strings.translate("Loading") + "...";
			}

			public boolean onKey(int keyCode) {
				return false;
			}

			public void paintContent(Graphics g) {
				String text = loadingText;
				Font font = Resources.defaultFont;
				g.setColor(0x222222);
				g.setFont(font);
				// Centers the text. For example, a 240x320 screen, 60-pixel-wide text and a
				// 16-pixel font put it at x=(240-60)/2=90, y=(320-16)/2=152.
				g.drawString(text, (screenWidth - font.stringWidth(text)) / 2, (screenHeight - font.getHeight()) / 2, 0);
			}

			// returnTarget is cleared after each kind of show, so this screen never keeps a return
			// target.
			public void show() {
				super.show();
				returnTarget = null;
			}

			public void showWithMode(byte returnMode) {
				super.showWithMode(returnMode);
				returnTarget = null;
			}

			public String getFooter() {
				return Strings.translate("Exit");
			}

			public boolean isBusy() {
				MORANGE.midlet.destroyApp(true);
				return true;
			}
		};
	}

	/**
	 * Online means communicator.state equals 1. Every other state counts as offline.
	 */
	public static boolean isOnline() {
		if (MORANGE.midlet.communicator.state == 1) return true;
		return false;
	}

	/**
	 * Collects only when the last snapshot was below size, then refreshes the snapshot. A stale
	 * high snapshot skips the collection.
	 */
	public void gcIfLessThan(int size) {
		if (freeMemory < size) {
			System.gc();
			updateFreeMemory();
		}
	}

	public void updateFreeMemory() {
		freeMemory = IoUtil.runtime.freeMemory();
	}

	public static void log(String l) {
		if (midlet != null && midlet.out != null) {
			midlet.out.log(l);
		}
	}

	/**
	 * The crlf flag is not consulted. The text goes to appendEntry rather than log.
	 */
	public static void log(String s, boolean crlf) {
		if (midlet != null && midlet.out != null) {
			midlet.out.appendEntry(s);
		}
	}

	/**
	 * A missing or empty property both yield def.
	 */
	public String getAppProperty(String key, String def) {
		String s = getAppProperty(key);
		if (StringUtil.isEmpty(s)) return def;
		return s;
	}

	/**
	 * Any exception while reading or cleaning the property yields null.
	 */
	public static String getSysProperty(String key) {
		try {
			return StringUtil.clean(System.getProperty(key));
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Repeating report scheduled by processSysInfo. A new interval cancels the old task before
	 * replacing it.
	 */
	private TimerTask foregroundTask = null;

	/**
	 * Sends a type 13 SysInfoPacket carrying [minInterval, ps], where ps is 1 when pendingGps is
	 * true and 0 otherwise. Calls with minInterval 2 are skipped when ps equals the last value
	 * sent, so two pauseApp reports in a row send only the first. Calls with any other minInterval
	 * are always sent and still update foregroundState.
	 */
	public void reportForegroundStatus(byte minInterval, boolean pendingGps) {
		byte ps = (byte) (pendingGps ? 0x01 : 0x00);
		if (minInterval == 2 && ps == foregroundState) return;

		foregroundState = ps;

		Vector values = new Vector();
		values.addElement(new Byte(minInterval));
		values.addElement(new Byte(ps));

		SysInfoPacket packet = (SysInfoPacket) new SysInfoPacket().build((byte) 13, values);
		midlet.communicator.sendRequest(null, 18, 0, packet, null);
	}

	/**
	 * Set from bit 0x01 of a type 13 packet in processSysInfo. It decides whether startApp,
	 * pauseApp and destroyApp send status reports.
	 */
	private boolean inForeground = false;

	/**
	 * The first call shows the loading screen and runs startup on the calling thread. Later calls
	 * clear idle, bring the display forward and, when inForeground, report with the pending flag
	 * set.
	 */
	public void startApp() {
		if (!started) {
			started = true;
			loadingScreen.show();
			run();
		} else {
			setIdle(false);
			show();

			if (inForeground) reportForegroundStatus((byte) 2, true);
		}
	}

	/**
	 * ".mp3" paths get audio/mpeg and all others audio/amr. If creation fails, the error is logged
	 * and nothing is cached, so the next call tries again.
	 */
	public void playAudio(String s) {
		if (StringUtil.isEmpty(s)) return;

		Player p = (Player) players.get(s);
		if (p == null) {
			try {
				p = Manager.createPlayer(getClass().getResourceAsStream(s), s.endsWith(".mp3") ? "audio/mpeg" : "audio/amr");
				players.put(s, p);
			} catch (Exception e) {
				MORANGE.log("M.PA1: " + e + " " + s);
			}
		}

		if (p == null) return;

		try {
			// realize returns at once for a player that is already realized, so cached players go
			// straight to start.
			p.realize();

			// The volume is reapplied on every play, so a changed volumeIdx reaches cached players
			// too.
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null) vc.setLevel(VOLUMES[volumeIdx]);
			p.start();
		} catch (Exception e) {
			MORANGE.log("M.PA2: " + e + " " + s);
		}
	}

	public int getVolume() {
		return VOLUMES[volumeIdx];
	}

	/**
	 * defaultDuration is not used; the call is forwarded with specifiedDuration.
	 */
	public void vibrate(int defaultDuration, int specifiedDuration, boolean isHighLevel, boolean continuous, boolean backlight, String sound) {
		vibrate(specifiedDuration, isHighLevel, continuous, backlight, sound);
	}

	/**
	 * Returns early unless vibration, backlight or a sound is requested, so isHighLevel on its own
	 * does nothing.
	 */
	public void vibrate(int specifiedDuration, boolean isHighLevel, boolean continuous, boolean backlight, String sound) {
		if (!continuous && StringUtil.isEmpty(sound) && !backlight) return;

		// Without bbMgr, a high-level alert brings the application forward when its current screen
		// is not visible.
		if (isHighLevel && bbMgr == null) {
			Displayable current = display.getCurrent();
			if (current != null && !current.isShown()) show();
		}

		if (continuous) {
			display.vibrate(specifiedDuration);
		}

		if (backlight) {
			display.flashBacklight(specifiedDuration);
		}

		// With bbMgr the sound is skipped, because the method returns before playAudio.
		if (!StringUtil.isEmpty(sound)) {
			if (bbMgr != null) {
				return;
			}
			playAudio(sound);
		}
	}

	/**
	 * Marks the user authenticated and builds each registered component's offline content once per
	 * user name. Suppose components A and B were built for user x. Signing in as y rebuilds both,
	 * while another call for x builds only components added since.
	 */
	public synchronized void buildOfflineContents() {
		if (useFcCache) FileConnectionFactory.getConnection();

		isAuthenticated = true;
		Vector components = this.components;

		// A different user name resets the built set, so every component is rebuilt for the new
		// user.
		if (!StringUtil.areEqual(lastOfflineUser, username)) {
			offlineComponents.removeAllElements();
			lastOfflineUser = username;
		}

		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			if (offlineComponents.contains(c)) continue;

			offlineComponents.addElement(c);

			// Each component gets the user name before it builds, and the build time is logged
			// with its index.
			c.setText(this.username);

			long st = System.currentTimeMillis();
			c.buildOfflineContents();
			MORANGE.log("M.BOC: " + i + " " + c + " " + (System.currentTimeMillis() - st));
		}
	}

	/**
	 * Records connectionTime and activates every registered component. Unlike offline builds,
	 * activation repeats on each call.
	 */
	public synchronized void buildOnlineContents() {
		connectionTime = System.currentTimeMillis();
		Vector components = this.components;

		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			c.activate();
		}
	}

	/**
	 * Deactivates components in registration order. It is called directly by goOffline when the
	 * communicator is already idle.
	 */
	public void onOffline() {
		Vector components = this.components;
		for (int i = 0; i < components.size(); i++) {
			Component c = (Component) components.elementAt(i);
			c.deactivate();
		}
	}

	/**
	 * With a partner domain, the domain is always appended: "bob" becomes "bob@abc", even when s
	 * already holds an '@'. Without one, s is returned unchanged if it contains '@'; otherwise
	 * Strings.defaultDomain is appended.
	 */
	public String getUsernameForTransfer(String s) {
		if (!StringUtil.isEmpty(MORANGE.midlet.PARTNER_DOMAIN)) {
			s = s + MORANGE.midlet.PARTNER_DOMAIN;
		} else {
			if (s.indexOf('@') >= 0) return s;
			s = s + Strings.defaultDomain;
		}
		return s;
	}

	/**
	 * Strips the default domain suffix. When a partner domain exists and is set to be hidden, the
	 * result instead strips the partner domain from the original username, so only one suffix is
	 * ever removed.
	 */
	public String getUsernameForDisplay() {
		String uu = StringUtil.removeSuffix(username, Strings.defaultDomain);
		if (!StringUtil.isEmpty(PARTNER_DOMAIN) && !DISPLAY_PARTNER_DOMAIN) {
			uu = StringUtil.removeSuffix(username, PARTNER_DOMAIN);
		}
		return uu;
	}

	public void showLoginForm() {
		if (registerIfPossible()) return;
		new LoginForm("", "").show();
	}

	public void showLoginForm(String u, String p) {
		if (registerIfPossible()) return;
		new LoginForm(u, p).show();
	}

	/**
	 * When NetworkErrorScreen.ensureShown returns true, a retry starts and the caller skips
	 * showing the login form.
	 */
	public boolean registerIfPossible() {
		if (NetworkErrorScreen.ensureShown()) {
			NetworkErrorScreen.retry(false);
			return true;
		}
		return false;
	}

	/**
	 * If the communicator is idle, only the components are deactivated. Otherwise a disconnect is
	 * sent when online, and the communicator is stopped in either case.
	 */
	public void goOffline() {
		if (communicator.isIdle()) {
			onOffline();
			return;
		}
		if (isOnline()) {
			communicator.sendDisconnect();
		}
		communicator.stop();
	}

	/**
	 * Does nothing unless authenticated. Clearing DEFAULT_USER means the next startup finds no
	 * remembered user and does not sign in by itself. The exit listeners then run with exit=false.
	 */
	public void logout() {
		if (!isAuthenticated) return;
		isAuthenticated = false;
		username = null;
		password = null;

		Preferences.set("DEFAULT_USER", "");

		goOffline();

		onExit(false);
	}

	/**
	 * Name remembered for automatic sign-in. The "$:AUTO_LOGIN" setting toggles it against the
	 * current username.
	 */
	public String defaultUser;

	/**
	 * With no credentials in memory, falls back to DEFAULT_USER and the hash stored under
	 * "PASSWORDMD5_" plus that name. If either is empty, it only refreshes HomeScreen.
	 */
	public void login(boolean online) {
		if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {

			defaultUser = Preferences.get("DEFAULT_USER");
			String passwordHash = Preferences.get("PASSWORDMD5_" + defaultUser);

			if (StringUtil.isEmpty(defaultUser) || StringUtil.isEmpty(passwordHash)) {
				HomeScreen.getInstance();
				HomeScreen.refresh();
				return;
			}

			login(defaultUser, passwordHash, online);
		} else {
			login(username, password, online);
		}
	}

	/**
	 * Succeeds only when p equals the stored hash for u. On a mismatch nothing changes and no
	 * error is shown.
	 */
	private void loginOffline(String u, String p) {
		String passwordHash = Preferences.get("PASSWORDMD5_" + u);

		if (StringUtil.areEqual(passwordHash, p)) {
			midlet.username = u;
			midlet.password = p;
			buildOfflineContents();
			HomeScreen.getInstance();
			HomeScreen.refresh();
		}
	}

	/**
	 * The offline check runs first when not yet authenticated. The online path then hands the
	 * credentials to the communicator whether or not the offline check matched.
	 */
	public void login(String u, String p, boolean online) {
		if (!isAuthenticated) loginOffline(u, p);

		if (online) {
			communicator.setCredentials(u, p);
			communicator.start();
		}
	}

	/**
	 * Null and duplicates are ignored, so repeated calls with the same singleton add it once.
	 */
	public void addComponentIfNotExists(Component c) {
		if (c == null) return;
		if (!components.contains(c)) components.addElement(c);
	}

	/**
	 * Registers the built-in components in a fixed order, logging the time each takes.
	 * buildOfflineContents, buildOnlineContents and onOffline later visit them in this same order.
	 */
	private void addDefaultComponents() {
		long t0 = System.currentTimeMillis();
		addComponentIfNotExists(MailHandler.getInstance());

		MORANGE.log("1: " + (System.currentTimeMillis() - t0));

		if (BB_FORCE_DEFAULT_APN) {
			// A stored BDFA of "1" turns the forced default APN off for this run.
			String flag = Preferences.get("BDFA");
			if ("1".equals(flag)) BB_FORCE_DEFAULT_APN = false;
		}

		t0 = System.currentTimeMillis();
		addComponentIfNotExists(CoreComponent.getInstance());
		MORANGE.log("2: " + (System.currentTimeMillis() - t0));

		t0 = System.currentTimeMillis();
		addComponentIfNotExists(Dispatcher.getInstance());
		MORANGE.log("3: " + (System.currentTimeMillis() - t0));

		t0 = System.currentTimeMillis();
		addComponentIfNotExists(Scheduler.getInstance());
		MORANGE.log("4: " + (System.currentTimeMillis() - t0));

		t0 = System.currentTimeMillis();
		addComponentIfNotExists(AppState.getInstance());
		MORANGE.log("5: " + (System.currentTimeMillis() - t0));

		t0 = System.currentTimeMillis();
		// Components are activated here only if the communicator is already online; otherwise
		// activation comes later.
		if (isOnline()) {
			this.buildOnlineContents();
		}
	}

	/**
	 * True only when a communicator exists and is online.
	 */
	public boolean isInitialized() {
		if (communicator == null) return false;
		if (!isOnline()) return false;
		return true;
	}

	public SmartCanvas getMainScreen() {
		HomeScreen.getInstance();
		return HomeScreen.getScreen();
	}

	public void updateTime() {
		timeText = TimeFormat.formatTime(System.currentTimeMillis());
	}

	public void goHome() {
		HomeScreen.getInstance();
		HomeScreen.open();
	}

	private static String[] langKeys;
	private static String[] langNames;
	private static String[] langPrompts;

	/**
	 * Returns "en" when no keys were loaded, and uses index 0 when cfgLangIdx is out of range. For
	 * example, cfgLangIdx -1 with keys {en, fr} gives "en".
	 */
	public static String getLangKey() {
		if (langKeys == null || langKeys.length == 0) return "en";

		int idx = (cfgLangIdx >= 0 && cfgLangIdx < langKeys.length) ? cfgLangIdx : 0;
		return langKeys[idx];
	}

	/**
	 * Returns false and does nothing when the index equals the current one. Otherwise it switches
	 * Strings to the new key and saves LANG_IDX. When the effective key changed, it also rewrites
	 * "Lang/<old>" in USER_AGENT and the Lang entry. With keys {en, fr}, going from 0 to 1 turns
	 * "Lang/en" into "Lang/fr". Going from -1 to 0 keeps the effective key "en", so the user agent
	 * stays unchanged but the index is still saved.
	 */
	private static boolean applyLanguage(int languageIndex) {
		if (languageIndex != cfgLangIdx) {
			String lang0 = getLangKey();
			cfgLangIdx = languageIndex;
			Strings.setLanguage(getLangKey());
			String lang1 = getLangKey();
			if (!StringUtil.areEqual(lang0, lang1) && !StringUtil.isEmpty(midlet.USER_AGENT)) {
				midlet.USER_AGENT = StringUtil.replace(midlet.USER_AGENT, "Lang/" + lang0, "Lang/" + lang1);
				if (midlet.USER_AGENT_MOARRAY.containsKey("Lang")) {
					midlet.USER_AGENT_MOARRAY.put("Lang", lang1);
				}
			}

			Preferences.set("LANG_IDX", String.valueOf(cfgLangIdx));

			QueueEntry.reload();
			SmartCanvas.manager.shownCanvas.refreshLayout();

			SmartCanvas.refreshManager();

			return true;
		}
		return false;
	}

	/**
	 * Adds one command per prompt in prompt order, so a command's position in v equals its
	 * language index, which the listener recovers with indexOf. onlyScreen also appends a kind-4
	 * Cancel entry, which the listener ignores. The final mode argument is 0 with onlyScreen and 1
	 * without.
	 */
	private static void showLanguageMenu(boolean onlyScreen, Object lock, boolean reboot, Runnable callback) {
		Vector v = new Vector();
		for (int i = 0; i < langPrompts.length; i++) {
			v.addElement(new MenuCommand(0, langPrompts[i], 1, i, null).withText(langPrompts[i]));
		}
		if (onlyScreen) {
			v.addElement(new MenuCommand(4, "Cancel", 1, 1000, null));
		}

		LanguageMenuListener cl = new LanguageMenuListener(lock, v, reboot, callback);
		SmartCanvas.manager.shownCanvas.showCommandsWithListener("", cl, v, onlyScreen ? 0 : 1);
	}

	/**
	 * Replaces '/' with '-' and spaces with '_' so a value cannot split a Name/value token. For
	 * example, "Phone X/1.0" becomes "Phone_X-1.0".
	 */
	public static String escapeForUAString(String s) {
		return StringUtil.replace(StringUtil.replace(s, "/", "-"), " ", "_");
	}

	private static void registerPushPort(String port) {
		String name = "sms://" + ":" + port;

		String midlet = PushRegistry.getMIDlet(name);
		MORANGE.log("M.PRI1: " + midlet + " " + name);

		try {
			if (StringUtil.isEmpty(midlet)) {
				// Register the connection using the push registry API.
				PushRegistry.registerConnection(name, MIDLET_NAME, "*");
			} else {
				String[] items = PushRegistry.listConnections(true);
				for (int i = 0; i < items.length; i++) {
					MORANGE.log("M.PRI3: " + items[i]);
				}
			}
		} catch (Exception e) {
			MORANGE.log("M.PRI" + (StringUtil.isEmpty(midlet) ? "2" : "4") + ": " + e);
		}
	}

	/**
	 * Incoming text messages are only logged; binary messages below are ignored.
	 */
	public void onTextSmsReceived(String addr, String text) {
		MORANGE.log("M.OTSR: " + addr + " " + text);
	}

	public void onBinarySmsReceived(String addr, byte[] data) {
	}

	/**
	 * First startup phase, called from the first startApp. It loads or creates the persistent
	 * uniqueId, sets up caches, stores, server URLs and the push port, and reads the alert
	 * preferences. It then either waits for a language choice, with finishStartup called later
	 * from the menu callback, or applies the stored language and calls finishStartup directly.
	 */
	public void run() {
		// A missing or empty record gets a freshly generated id, which is written back so later
		// launches reuse it.
		uniqueId = StringUtil.fromBytes(RecordStore2.read(UNIQUE_ID));
		if (StringUtil.isEmpty(uniqueId)) {
			uniqueId = IoUtil.generateId();
			RecordStore2.write(UNIQUE_ID, StringUtil.toBytes(uniqueId));
		}

		long st = System.currentTimeMillis();
		// Timings go into a local list that finishStartup logs near its end. The list is passed
		// along, so the deferred language path keeps them too.
		final Vector log = new Vector();

		if (out == null) out = new DebugBox();

		log.addElement("S-1: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();
		ResourceCache.init();
		log.addElement("S-1.1: " + (System.currentTimeMillis() - st));

		// With useFcCache, record-store listing and store setup are skipped.
		if (!useFcCache) {
			String[] storeNames = RecordStore.listRecordStores();
			log.addElement("S-2: " + (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
			ResourceCache.initStores(storeNames);
			log.addElement("S-3: " + (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
			DbStore.initStores(storeNames);
			log.addElement("S-4: " + (System.currentTimeMillis() - st));
			st = System.currentTimeMillis();
		}
		log.addElement("S-5: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		Communicator.loadServerUrls();
		log.addElement("S-6: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// Push registration and the SMS listener are set up only when PushRegPort is non-empty.
		// The listener also needs SmsService support.
		if (!StringUtil.isEmpty(PUSH_REG_PORT)) {
			registerPushPort(PUSH_REG_PORT);
			if (SmsService.isSupported()) {
				SmsService.getInstance().listen(PUSH_REG_PORT, this);
			}
		}
		log.addElement("S1: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		cfgEnableVibration = Preferences.getOrDefault("ENABLE_VIBRATION", "1").equals("1");
		cfgEnableAudioAlert = Preferences.getOrDefault("ENABLE_AUDIO_ALERT", "1").equals("1");
		cfgFlashBacklight = Preferences.getOrDefault("FLASH_BACKLIGHT", "0").equals("1");
		cfgBringToForeground = Preferences.getOrDefault("BRING_TO_FOREGROUND", "0").equals("1");
		cfgAutoRun = Preferences.getOrDefault("AUTO_RUN", "1").equals("1");

		// When auto-run is off and bbMgr reports an automatic start, the application exits before
		// any further setup.
		if (!cfgAutoRun && bbMgr != null && bbMgr.isAutoStarted()) {
			destroyApp(true); return;
		}

		// With no stored LANG_IDX and more than one prompt, the menu is shown and run returns.
		// With exactly one prompt it is applied directly, and with zero prompts nothing is
		// applied. A stored value, or an empty one when no prompts were loaded, is parsed with 0
		// as the fallback and set without applyLanguage's change handling.
		String lang = Preferences.get("LANG_IDX");
		if (StringUtil.isEmpty(lang) && langPrompts != null) {
			if (langPrompts.length > 1) {

				// Holding the lock while the menu is built means the listener's thread cannot
				// apply a choice until showLanguageMenu has returned.
				synchronized (languageLock) {
					showLanguageMenu(false, languageLock, false, new Runnable() {
						public void run() {
							finishStartup(log);
						}
					});
				}
				return;
			} else if (langPrompts.length == 1) {
				applyLanguage(0);
			}
		} else {
			cfgLangIdx = StringUtil.parseInt(lang, 10, 0);
			Strings.setLanguage(getLangKey());
		}

		finishStartup(log);
	}

	/**
	 * Second startup phase. It runs either on the startApp thread or on the language menu's worker
	 * thread. It builds the user-agent string and its key/value copy, schedules the timer tasks,
	 * restores the remembered user and registers components before logging in.
	 */
	private void finishStartup(Vector log) {
		long st = System.currentTimeMillis();
		new Bootstrap();
		QueueEntry.reload();

		NetworkErrorScreen.ensureShown();
		StateStore.flush();

		log.addElement("S2.0: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		log.addElement("S2: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// The platform comes from bbMgr or microedition.platform. If that is empty, it is
		// device.model plus device.name, with "/" and software.version when present, and finally
		// "UnknownPlatform".
		String up = escapeForUAString(bbMgr == null ? getSysProperty("microedition.platform") : bbMgr.getPlatform());

		if (StringUtil.isEmpty(up)) {
			up = escapeForUAString(StringUtil.orDefault(getSysProperty("device.model"), "") + StringUtil.orDefault(getSysProperty("device.name"), "")); if (!StringUtil.isEmpty(getSysProperty("software.version"))) up = up + "/" + escapeForUAString(getSysProperty("software.version"));
		}

		up = StringUtil.orDefault(up, "UnknownPlatform");

		String up2 = null;

		String upn = up;
		String upv = "";
		// Splits at the first '/': "PhoneX/2.1" gives name "PhoneX" and version "2.1". With no '/'
		// or a leading one at index 0, the whole string is the name and the version is empty.
		int slash = up.indexOf("/");
		if (slash > 0) {
			upn = up.substring(0, slash);
			upv = up.substring(slash + 1, up.length());
		}

		StringBuffer sb = new StringBuffer();
		// The fixed bits add up to 0x195C (6492). BACK_NO_REFRESH adds 0x01, the manager's
		// pointerSupported adds 0x80 and DISPLAY_LOCAL_SETTINGS adds 0x400, so the largest value is
		// 7645.
		// This local hides the static caps until it is copied at the end.
		int caps = 0;
		caps |= (BACK_NO_REFRESH ? 0x01 : 0);

		caps |= 0x04;
		caps |= 0x08;
		caps |= 0x10;
		caps |= 0x40;
		if (SmartCanvas.manager.pointerSupported) caps |= 0x80;
		caps |= 0x100;
		caps |= 0x1000;
		caps |= 0x800;
		if (MORANGE.midlet.DISPLAY_LOCAL_SETTINGS) caps |= 0x400;
		MORANGE.caps = caps;

		// USER_AGENT is a space-separated list of Name/value tokens, most also stored in
		// USER_AGENT_MOARRAY. For example, "JConf/CLDC-1.1" is stored as JConf → "CLDC-1.1".
		// Missing system properties become "Unknown".
		sb.append(up);
		USER_AGENT_MOARRAY.put("PlatformName", upn);
		USER_AGENT_MOARRAY.put("PlatformVersion", upv);

		String jconf = escapeForUAString(StringUtil.orDefault(getSysProperty("microedition.configuration"), "Unknown"));
		sb.append(' ').append("JConf").append('/').append(jconf);
		USER_AGENT_MOARRAY.put("JConf", jconf);

		String jprof = escapeForUAString(StringUtil.orDefault(getSysProperty("microedition.profiles"), "Unknown"));
		sb.append(' ').append("JProf").append('/').append(jprof);
		USER_AGENT_MOARRAY.put("JProf", jprof);

		String encoding = escapeForUAString(StringUtil.orDefault(getSysProperty("microedition.encoding"), "Unknown"));
		sb.append(' ').append("Encoding").append('/').append(encoding);
		USER_AGENT_MOARRAY.put("Encoding", encoding);

		String locale = escapeForUAString(StringUtil.orDefault(getSysProperty("microedition.locale"), "Unknown"));
		sb.append(' ').append("Locale").append('/').append(locale);
		USER_AGENT_MOARRAY.put("Locale", locale);

		// The Lang token takes StringUtil.language. applyLanguage later rewrites this token when
		// the language key changes.
		String lang = escapeForUAString(StringUtil.language);
		sb.append(' ').append("Lang").append('/').append(lang);
		USER_AGENT_MOARRAY.put("Lang", lang);

		sb.append(' ').append("Caps").append('/').append(caps);
		USER_AGENT_MOARRAY.put("Caps", String.valueOf(caps));

		String clientVer = escapeForUAString(Strings.version);
		sb.append(' ').append("Acme").append('/').append(clientVer);
		USER_AGENT_MOARRAY.put("ClientVersion", clientVer);

		String pd = escapeForUAString(PARTNER_DOMAIN);
		sb.append(' ').append("Domain").append('/').append(pd);
		USER_AGENT_MOARRAY.put("Domain", pd);

		String sver = null;
		// With bbMgr the tokens are CBB with SUB_VER and CBBP with the platform flags in hex;
		// flags 26 give "1a". Other builds get a CJME token. Both set ClientBuild and ClientType.
		if (bbMgr != null) {
			sver = escapeForUAString(SUB_VER);
			sb.append(' ').append("CBB").append('/').append(sver);
			USER_AGENT_MOARRAY.put("ClientBuild", sver);

			USER_AGENT_MOARRAY.put("ClientType", "CBB");

			sver = Integer.toHexString(bbMgr.getPlatformFlags());
			sb.append(' ').append("CBBP").append('/').append(sver);
			USER_AGENT_MOARRAY.put("CBBP", sver);
		} else {
			sver = escapeForUAString(SUB_VER);
			sb.append(' ').append("CJME").append('/').append(sver);
			USER_AGENT_MOARRAY.put("ClientBuild", sver);

			USER_AGENT_MOARRAY.put("ClientType", "CJME");
		}

		if (!StringUtil.isEmpty(SOURCE)) {
			sb.append(' ').append("Source").append('/').append(SOURCE);
			USER_AGENT_MOARRAY.put("Source", SOURCE);
		}
		sb.append(' ').append("UniqueId").append('/').append(uniqueId);
		USER_AGENT_MOARRAY.put("UniqueId", uniqueId);

		String s = null;
		try {
			// Each identifier is the first non-empty candidate, with bbMgr tried first and then a
			// series of system properties. An exception anywhere in this block skips the rest of
			// it, but the user agent built so far is kept.
			imei = StringUtil.firstNonEmpty(new String[] { bbMgr == null ? null : bbMgr.getImei(), getSysProperty("IMEI"), getSysProperty("imei"), getSysProperty("phone.imei"), getSysProperty("com.nokia.IMEI"), getSysProperty("com.nokia.imei"), getSysProperty("com.nokia.mid.imei"), getSysProperty("com.sonyericsson.imei"), getSysProperty("com.samsung.imei"), getSysProperty("com.siemens.imei"), getSysProperty("com.motorola.IMEI"), });
			imsi = StringUtil.firstNonEmpty(new String[] { bbMgr == null ? null : bbMgr.getImsi(), getSysProperty("IMSI"), getSysProperty("imsi"), getSysProperty("phone.imsi"), getSysProperty("com.nokia.IMSI"), getSysProperty("com.nokia.imsi"), getSysProperty("com.nokia.mid.imsi"), getSysProperty("com.sonyericsson.imsi"), getSysProperty("com.samsung.imsi"), getSysProperty("com.siemens.imsi"), getSysProperty("com.motorola.IMSI"), });

			String piSrc = StringUtil.firstNonEmpty(new String[] { imsi, imei, btAddr });
			MORANGE.log("M.R.I: " + piSrc);
			if (!StringUtil.isEmpty(piSrc)) {
				// An odd-length source gets an 'a' appended; 15 characters become 16 and split
				// 8/8. The hash of the halves joined in order becomes the PI token and is kept in
				// PI. It goes only into the string, not into USER_AGENT_MOARRAY.
				if (piSrc.length() % 2 != 0) piSrc = piSrc + "a";
				int len = piSrc.length() / 2;
				String piSrc0 = piSrc.substring(0, len);
				String piSrc1 = piSrc.substring(len, piSrc.length());
				PasswordHasher h = new PasswordHasher();
				String pi = h.hash(piSrc0 + piSrc1);
				sb.append(' ').append("PI").append('/').append(pi);
				PI = pi;
			}

			// LIMSI holds the last seen imsi. On the first run it is just recorded. A different
			// imsi later clears DEFAULT_USER, so automatic sign-in stops unless IgnoreSIMChanged
			// is set, and the new value is stored.
			if (StringUtil.isEmpty(s = Preferences.get("LIMSI"))) {
				if (!StringUtil.isEmpty(imsi)) Preferences.set("LIMSI", imsi);
			} else {
				if (!s.equals(imsi)) {
					if (!IGNORE_SIM_CHANGED) Preferences.set("DEFAULT_USER", "");
					Preferences.set("LIMSI", imsi);
				}
			}
		} catch (Exception e) {
			MORANGE.log("M.PI: " + e);
		}

		USER_AGENT = sb.toString();
		MORANGE.log("MUA: " + USER_AGENT);

		log.addElement("S2: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		timeText = TimeFormat.formatTime(System.currentTimeMillis());

		// The keep-alive task fires at once and then every 30000 ms; the idle check below runs
		// every 1000 ms.
		THE_TIMER.schedule(keepAliveTask, 0, 30000);
		// Marks the application idle after ten minutes without input, or when the BlackBerry manager reports it inactive
		TimerTask t = new TimerTask() {
			public void run() {
				long now = System.currentTimeMillis();
				setIdle(now - SmartCanvas.manager.lastInputTime >= 600000 || bbMgr != null && !bbMgr.isActive());
			}
		};
		THE_TIMER.schedule(t, 0, 1000);

		log.addElement("S3: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		log.addElement("S4: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// Flushes the timings collected since run(), now that out exists.
		for (int i = 0; i < log.size(); i++) {
			MORANGE.log((String) log.elementAt(i));
		}

		MORANGE.log("S5: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// The stored VOLUME is parsed in base 10; "4" is used when it is absent and 4 when it
		// cannot be parsed.
		volumeIdx = StringUtil.parseInt(Preferences.getOrDefault("VOLUME", "4"), 10, 4);

		// out is non-null here because run() created it before this phase.
		midlet.out.log("SA: " + TimeFormat.formatDateTime(System.currentTimeMillis()));
		midlet.out.log("V: " + Strings.versionInfo);

		MORANGE.log("S6: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		MORANGE.log("S7: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		defaultUser = Preferences.get("DEFAULT_USER");
		String passwordHash = Preferences.get("PASSWORDMD5_" + defaultUser);

		MORANGE.log("S8: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// Remembered credentials are loaded into memory only when both the name and the hash
		// exist. The login below then uses them.
		if (!StringUtil.isEmpty(defaultUser) && !StringUtil.isEmpty(passwordHash)) {
			midlet.username = defaultUser;
			midlet.password = passwordHash;
		}

		MORANGE.log("S9: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// Components must be registered before login, because buildOfflineContents, reached
		// through loginOffline, iterates the component list.
		addDefaultComponents();

		MORANGE.log("S11: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();
		unnamed.FeedScreen.getInstance();

		MORANGE.log("S12: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		// DefaultOffline=1 performs only the offline sign-in.
		this.login(!DEFAULT_OFFLINE);

		MORANGE.log("S13: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		MORANGE.log("S14: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		MORANGE.log("S15: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

		MORANGE.log("S16: " + (System.currentTimeMillis() - st));
		st = System.currentTimeMillis();

	}

	/**
	 * Marks idle and reports background status when the server asked for reports. It then clears
	 * the current displayable and confirms the pause to the platform.
	 */
	public void pauseApp() {
		this.setIdle(true);
		if (inForeground) reportForegroundStatus((byte) 2, false);

		display.setCurrent(null);
		notifyPaused();
	}

	/**
	 * Acts only on type 13, where values[0] is a flag byte and values[1] an interval in seconds.
	 * Bit 0x01 sets inForeground. Bit 0x02 with a positive interval replaces the report task:
	 * flags 0x03 with interval 60 give a report every 60000 ms, the first after 60 s. Without bit
	 * 0x02, an existing task keeps running.
	 */
	public void processSysInfo(SysInfoPacket packet) {
		byte type = packet.type;
		Vector values = packet.values;

		if (type == 13) {
			byte flags = ((Byte) values.elementAt(0)).byteValue();
			int keepAliveMs = 1000 * ((Integer) values.elementAt(1)).intValue();

			inForeground = (flags & 0x01) != 0;
			if ((flags & 0x02) != 0 && keepAliveMs > 0) {
				if (foregroundTask != null) foregroundTask.cancel();

				foregroundTask = new TimerTask() {
					public void run() {
						reportForegroundStatus((byte) 3, isForeground());
					}
				};
				THE_TIMER.schedule(foregroundTask, keepAliveMs, keepAliveMs);
			}
		}
	}

	/**
	 * Without bbMgr, this is the canvas manager's active state; otherwise bbMgr decides.
	 */
	public boolean isForeground() {
		if (bbMgr == null) {
			return SmartCanvas.manager.isActive();
		}
		return bbMgr.isForeground();
	}

	/**
	 * Setting the current displayable again brings the application forward, and a suspended canvas
	 * manager is resumed.
	 */
	public void show() {
		display.setCurrent(display.getCurrent());
		if (SmartCanvas.manager.isSuspended()) {
			SmartCanvas.manager.resume();
		}
	}

	private java.util.Vector exitListeners = new java.util.Vector();

	/**
	 * Adds each listener once. onExit calls them in the order they were added.
	 */
	public void registerExitListener(ExitListener l) {
		synchronized (exitListeners) {
			if (!exitListeners.contains(l)) exitListeners.addElement(l);
		}
	}

	/**
	 * Runs every exit listener between Preferences.beginUpdate and endUpdate while a wait panel is
	 * shown. exit=true sets IsRunning to "0" and flushes the state store. exit=false, used by
	 * logout, dismisses all open screens instead.
	 */
	public void onExit(boolean exit) {
		Preferences.beginUpdate();
		SmartCanvas.manager.shownCanvas.openTextPanel(Strings.translate("Please wait") + "...");
		synchronized (exitListeners) {
			for (int i = 0; i < exitListeners.size(); i++) {
				ExitListener l = (ExitListener) exitListeners.elementAt(i);
				l.onExit();
			}
		}

		if (exit) {
			Preferences.set("IsRunning", "0");
			StateStore.flush();
		} else {
			SmartCanvas.manager.shownCanvas.dismissAll();
		}
		Preferences.endUpdate();
	}

	/**
	 * Order: a final background report, exit listeners and state flush, disconnect, stale
	 * record-store cleanup, then notifyDestroyed. unconditional is not consulted.
	 */
	public void destroyApp(boolean unconditional) {
		if (inForeground) reportForegroundStatus((byte) 2, false);
		onExit(true);
		goOffline();
		RecordCache.deleteStaleStores(RecordStore.listRecordStores());
		notifyDestroyed();
	}

	/**
	 * Every setting key starts with this prefix. openUrl acts on such keys, and getSettingString
	 * turns them into display text.
	 */
	public static final String SETTING_PREFIX = "$:";
	public static final String S_VER = "$:VER";
	public static final String S_AUTO_LOGIN = "$:AUTO_LOGIN";
	public static final String S_CONNECTION = "$:CONNECTION";
	public static final String S_PHONE_MODEL = "$:PHONE_MODEL";
	public static final String S_CLOCK = "$:CLOCK";
	public static final String S_VOLUME = "$:VOLUME";
	public static final String S_VIBRATION = "$:VIBRATION";
	public static final String S_AUDIO_ALERT = "$:AUDIO_ALERT";
	public static final String S_FLASH_BACKLIGHT = "$:FLASH_BACKLIGHT";
	public static final String S_BRING_TO_FOREGROUND = "$:BRING_TO_FOREGROUND";
	public static final String S_CAMERA_RESOLUTION = "$:CAMERA_RESOLUTION";
	public static final String S_FONT_SIZE = "$:FONT_SIZE";
	public static final String S_IMAGE_QUALITY = "$:IMAGE_QUALITY";
	public static final String S_POPUP_ALERT = "$:POPUP_ALERT";
	public static final String S_AUTO_RUN = "$:AUTO_RUN";
	public static final String S_LANG = "$:LANG";
	public static final String S_APN = "$:APN";

	/**
	 * Returns display text for a "$:" key and returns any other string unchanged. Toggles show a
	 * check mark or an empty string. CONNECTION, POPUP_ALERT and APN have no branch and come back
	 * as the key itself. So do AUTO_RUN without bbMgr and LANG with one language name or none.
	 */
	public String getSettingString(String key) {
		if (!StringUtil.startsWith(key, SETTING_PREFIX)) return key;

		if (S_VER.equals(key)) {
			return Strings.version;
		} else if (S_AUTO_LOGIN.equals(key)) {
			if (StringUtil.textEquals(defaultUser, username, true)) return "\u2713";
			else return "";
		} else if (S_PHONE_MODEL.equals(key)) {
			return StringUtil.clean(getSysProperty("microedition.platform"));
		} else if (S_CLOCK.equals(key)) {
			return timeText;
		} else if (S_VOLUME.equals(key)) {
			return MORANGE.VOLUME_TEXTS[volumeIdx];
		} else if (S_VIBRATION.equals(key)) {
			if (cfgEnableVibration) return "\u2713";
			else return "";
		} else if (S_AUDIO_ALERT.equals(key)) {
			if (cfgEnableAudioAlert) return "\u2713";
			else return "";
		} else if (S_FLASH_BACKLIGHT.equals(key)) {
			if (cfgFlashBacklight) return "\u2713";
			else return "";
		} else if (S_BRING_TO_FOREGROUND.equals(key)) {
			if (cfgBringToForeground) return "\u2713";
			else return "";
		} else if (S_CAMERA_RESOLUTION.equals(key)) {
			CameraSettings imageSizing = CameraManager.getSettings();
			if (imageSizing == null) return "";
			else return imageSizing.getResolutionText();
		} else if (S_FONT_SIZE.equals(key)) {
			return SettingsMenu.fontSizeNames[Resources.fontSizeIdx];
		} else if (S_IMAGE_QUALITY.equals(key)) {
			StatsReporter.getInstance();
			return StatsReporter.getQualityText();
		} else if (S_AUTO_RUN.equals(key)) {
			if (bbMgr != null) {
				if (cfgAutoRun) return "\u2713";
				else return "";
			} else {
				return key;
			}
		} else if (S_LANG.equals(key)) {
			// An index outside langNames shows "English".
			if (langNames == null || langNames.length <= 1) {
				return key;
			} else {
				if (cfgLangIdx >= 0 && cfgLangIdx < langNames.length) {
					return langNames[cfgLangIdx];
				} else {
					return "English";
				}
			}
		}

		return key;
	}

	/**
	 * "native:" links lose their prefix and go through the leave-application prompt, and true is
	 * returned even on failure. "$:" keys toggle a flag or open a picker. Any other URL returns
	 * false, so another handler can take it. Toggles store "1" or "0" under the matching
	 * preference. After any "$:" key, the shown BaseScreen, if there is one, refreshes its
	 * settings.
	 */
	public boolean openUrl(String s) {
		if (StringUtil.startsWith(s, "native:")) {
			try {
				_platformRequest(s.substring("native:".length()));
			} catch (Exception e) {
				MORANGE.log("CM.OU: " + s + " " + e);
			}
			return true;
		} else if (!StringUtil.startsWith(s, SETTING_PREFIX)) {
			return false;
		}

		BaseScreen screen = null;
		SmartCanvas cs = SmartCanvas.manager.shownCanvas;
		if (cs instanceof BaseScreen) screen = (BaseScreen) cs;

		if (S_VER.equals(s)) {
		} else if (S_AUTO_LOGIN.equals(s)) {
			// If the remembered user is the current user, it is cleared; otherwise the current
			// username is remembered in lower case. For example, "" with username "Bob" becomes
			// "bob".
			defaultUser = StringUtil.textEquals(defaultUser, username, true) ? "" : username;
			if (!StringUtil.isEmpty(defaultUser)) defaultUser = defaultUser.toLowerCase();
			Preferences.set("DEFAULT_USER", defaultUser);
		} else if (S_PHONE_MODEL.equals(s)) {
		} else if (S_CLOCK.equals(s)) {
			SelectItem item = SettingsMenu.clockPicker();
			item.setTag(s);
			item.setListener(SettingsMenu.pickerHandler);
			item.showPicker();
		} else if (S_VOLUME.equals(s)) {
			SelectItem item = SettingsMenu.volumePicker();
			item.setTag(s);
			item.setListener(SettingsMenu.pickerHandler);
			item.showPicker();
		} else if (S_VIBRATION.equals(s)) {
			cfgEnableVibration = !cfgEnableVibration;
			Preferences.set("ENABLE_VIBRATION", cfgEnableVibration ? "1" : "0");
		} else if (S_AUDIO_ALERT.equals(s)) {
			cfgEnableAudioAlert = !cfgEnableAudioAlert;
			Preferences.set("ENABLE_AUDIO_ALERT", cfgEnableAudioAlert ? "1" : "0");
		} else if (S_FLASH_BACKLIGHT.equals(s)) {
			cfgFlashBacklight = !cfgFlashBacklight;
			Preferences.set("FLASH_BACKLIGHT", cfgFlashBacklight ? "1" : "0");
		} else if (S_BRING_TO_FOREGROUND.equals(s)) {
			cfgBringToForeground = !cfgBringToForeground;
			Preferences.set("BRING_TO_FOREGROUND", cfgBringToForeground ? "1" : "0");
		} else if (S_CAMERA_RESOLUTION.equals(s)) {
			CameraSettings imageSizing = CameraManager.getSettings();
			if (imageSizing == null) {
				SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Your device does not support this function."), 0);
			} else {
				if (imageSizing != null) {
					imageSizing.showResolutionMenu();
				}
			}
		} else if (S_FONT_SIZE.equals(s)) {
			SelectItem item = SettingsMenu.fontSizePicker();
			item.setTag(s);
			item.setListener(SettingsMenu.pickerHandler);
			item.showPicker();
		} else if (S_IMAGE_QUALITY.equals(s)) {
			StatsReporter.getInstance();
			SelectItem item = StatsReporter.qualityPicker();
			item.setTag(s);
			item.setListener(SettingsMenu.pickerHandler);
			item.showPicker();
		} else if (S_AUTO_RUN.equals(s)) {
			cfgAutoRun = !cfgAutoRun;
			Preferences.set("AUTO_RUN", cfgAutoRun ? "1" : "0");
		} else if (S_LANG.equals(s)) {
			// The settings path uses a fresh lock that no one waits on and asks for the restart
			// notice. It passes no callback.
			showLanguageMenu(true, new Object(), true, null);
		}
		if (screen != null) screen.refreshSettings();
		return true;
	}

	/**
	 * Clears the state store and, when a tab bar exists, the contents of each tab's screen.
	 */
	public static void clearResources() {
		StateStore.clear();
		TabBar bb = AppState.getInstance().getTabBar();
		if (bb != null) {
			for (int i = 0; i < bb.tabs.size(); i++) {
				Tab tab = ((Tab) bb.tabs.elementAt(i));
				tab.panel.screen.clearContents();
			}
		}
	}

	/**
	 * Shows a prompt before leaving unless EXTERNAL_LINK_PROMPT is off, in which case the OK path
	 * runs at once. Cancel only dismisses the prompt. If platformRequest throws, an
	 * unsupported-function panel is shown.
	 */
	public static void _platformRequest(final String url) {
		Vector v = new Vector();
		v.addElement(BaseScreen.okCommand);
		v.addElement(BaseScreen.cancelCommand);

		CommandListener cl = new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				SmartCanvas.manager.shownCanvas.dismissCommands();

				if (c == BaseScreen.okCommand) {
					try {
						boolean b = midlet.platformRequest(url);
						MORANGE.log("M.PR: " + url + " " + b);

						// Per MIDP, true means the application must exit before the request can go
						// ahead, so destroyApp runs. False without bbMgr pauses instead.
						if (b) {
							midlet.destroyApp(true);
						} else {
							if (MORANGE.bbMgr == null) {
								midlet.pauseApp();
							}
						}
						MORANGE.log("M.PR1: " + MORANGE.midlet.isForeground());
					} catch (Exception e) {
						MORANGE.log("M._PR: " + e + " " + url);
						SmartCanvas.manager.shownCanvas.openPanel(Strings.translate("Your device does not support this function."), 1);
					}
				}
			}
		};
		SmartCanvas.manager.shownCanvas.dismissCommands();
		if (midlet.EXTERNAL_LINK_PROMPT) {
			SmartCanvas.manager.shownCanvas.showCommandsWithListener(Strings.translate("You are now leaving this application and Mobile Internet charges will be applied."), cl, v, 0);
		} else {
			cl.commandAction(BaseScreen.okCommand, (Displayable) SmartCanvas.manager.canvas);
		}
	}

	/**
	 * Called by LanguageMenuListener. It returns true only when the index differs from the current
	 * one.
	 */
	public static boolean setLanguageIndex(int index) {
		return applyLanguage(index);
	}
}
