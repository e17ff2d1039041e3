package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class LoadingScreen extends PageView implements Runnable {

	private UiComponent panel;
	private int bgColor;
	private int step = 0;
	private int duration;
	private String reportTag;
	private long startTime;

	/**
	 * Constructor
	 * 
	 * @param key the key
	 * @param duration how long the progress bar animates (sec)
	 * @param reportTag tag reported on completion
	 */
	public LoadingScreen(String key, int duration, String reportTag) {
		super();

		// Updates stay off while components are added and turn back on once the layout is done.
		this.setUpdating(false);

		// Duration of Progress Bar
		this.duration = duration > 0 ? duration : 10;

		// Report tag
		this.reportTag = reportTag;

		// Background
		bgColor = 8378865;

		// Progress panel
		panel = new UiComponent(this);
		panel.setMargin(4 * 32);

		// Defaults
		int progressWidth = 90;
		int progressYOffsetC1 = 1;
		int progressYOffsetC2 = 2;

		// Read loading data file
		Vector lines = IoUtil.readLines("/l/" + key);
		// With no lines in the loading file, the default loading image is shown instead of
		// configured ones.
		if (lines.isEmpty()) {

			// Show loading image
			try {

				// Create image object
				String res = "/misc/loading.gif";
				ImageSprite img = new ImageSprite(this, null);
				img.visible = true;
				img.setData(StreamUtil.readBytes(getClass().getResourceAsStream(res), screenWidth));

				// Place image
				int alignX = 1;
				// Centered horizontally, top-aligned, then pushed down by 20% of the screen
				// height.
				int alignY = 0;
				int imgOffsetPX = 0;
				int imgOffsetPY = 20;
				int x = alignOffset(alignX, screenWidth, img.getWidth());
				int y = alignOffset(alignY, screenHeight, img.getHeight());
				x += (screenWidth * imgOffsetPX) / 100;
				y += (screenHeight * imgOffsetPY) / 100;
				img.setPosition((short) x, (short) y);
				addComponent(img);
			} catch (Exception e) {
			}

		} else {

			// Read parameters
			for (int i = 0; i < lines.size(); i++) {

				// Line
				String line = (String) lines.elementAt(i);
				// Blank lines and lines starting with # are skipped as comments.
				if (StringUtil.isEmpty(line) || line.startsWith("#"))
					continue;

				// Each parser keeps the current value unless the line starts with its prefix, so a
				// later line overrides an earlier one. bgColor is hexadecimal.
				bgColor = parseIntParam(line, "bgColor=", 16, bgColor);
				progressYOffsetC1 = parseIntParam(line, "progressYOffset%1=", 10, progressYOffsetC1);
				progressYOffsetC2 = parseIntParam(line, "progressYOffset%2=", 10, progressYOffsetC2);
				progressWidth = parseIntParam(line, "progressWidth%=", 10, progressWidth);

				// Image
				String str;
				if ((str = getPrefixedValue(line, "img=", null)) != null) {

					try {

						final String SEP = "|";
						Tokenizer tk = new Tokenizer(str, SEP);

						String fileName = tk.nextToken();
						// Alignment and percentage offsets that do not parse default to 1, i.e.
						// centered and shifted by 1%.
						int alignX = StringUtil.parseInt(tk.nextToken(), 10, 1);
						int alignY = StringUtil.parseInt(tk.nextToken(), 10, 1);
						int imgOffsetPX = StringUtil.parseInt(tk.nextToken(), 10, 1);
						int imgOffsetPY = StringUtil.parseInt(tk.nextToken(), 10, 1);

						// GIFs are passed as raw bytes through setData; other formats are decoded
						// by Image.createImage. An image that fails to load is skipped.
						ImageSprite img = new ImageSprite(this,
								fileName.endsWith(".gif") ? null : Image.createImage("/l/" + fileName));
						img.visible = true;
						if (fileName.endsWith(".gif"))
							img.setData(StreamUtil.readBytes(getClass().getResourceAsStream("/l/" + fileName),
									screenWidth));

						int x, y;
						x = alignOffset(alignX, screenWidth, img.getWidth());
						y = alignOffset(alignY, screenHeight, img.getHeight());
						// Offsets are percentages of the screen: 10 on a 240-pixel width adds 24
						// pixels.
						x += (screenWidth * imgOffsetPX) / 100;
						y += (screenHeight * imgOffsetPY) / 100;
						img.setPosition((short) x, (short) y);
						addComponent(img);
					} catch (Exception e) {
					}

				}

			}

		}

		// Add progress component
		int progressW = (screenWidth * progressWidth) / 100;
		// The bar sits at fraction C1/C2 of the free view height: the default 1/2 with a view of
		// 300 and a panel of 20 gives top inset + 140. Width 90% of 240 is 216, so x is 12.
		panel.setPosition((short) ((screenWidth - progressW) / 2), (short) (getTopInset() + ((getViewHeight()
				- panel.getHeight()) * progressYOffsetC1) / progressYOffsetC2));
		panel.setProperty("wrapWidth", progressW);
		addComponent(panel);

		this.setUpdating(true);

	}

	/**
	 * Get background color
	 * 
	 * @return the background color
	 */
	public final int getBgColor() {
		return bgColor;
	}

	/**
	 * Return the text after the prefix, or the default if the line does not
	 * start with it
	 * 
	 * @param line
	 * @param pfx
	 * @param defValue
	 */
	private static String getPrefixedValue(String line, String pfx, String defValue) {

		if (line.startsWith(pfx))
			return line.substring(pfx.length());

		return defValue;

	}

	/**
	 * Parse the integer after the prefix, or return the default
	 * 
	 * @param line
	 * @param pfx
	 * @param radix
	 * @param defValue
	 */
	private int parseIntParam(String line, String pfx, int radix, int defValue) {

		if (!line.startsWith(pfx))
			return defValue;
		try {
			// A value that fails to parse in the given radix returns the default.
			return Integer.parseInt(getPrefixedValue(line, pfx, String.valueOf(defValue)), radix);
		} catch (Exception e) {
		}

		return defValue;
	}

	/**
	 * Get alignment position (0 = start, 1 = center, 2 = end)
	 * 
	 * @param align
	 * @param area
	 * @param size
	 */
	private static int alignOffset(int align, int area, int size) {
		// Any other value aligns to the start; the result is negative when size exceeds area.
		if (align == 1)
			return (area - size) / 2;
		if (align == 2)
			return area - size;
		return 0;
	}

	/**
	 * Run
	 */
	public final void run() {
		setState((byte) 0);
	}

	/**
	 * Notify completion
	 */
	public final void complete(boolean success) {

		// Measure duration
		long ms = System.currentTimeMillis() - startTime;

		// Complete
		setUpdating(false);
		panel.setValue(100);
		panel.setText("100%");
		setUpdating(true);
		// Runs run() on the UI thread after pending repaints, resetting the screen state.
		MORANGE.midlet.display.callSerially(this);

		if (success && !StringUtil.isEmpty(reportTag))
			Session.report(reportTag, "ms=" + ms);
	}

	/**
	 * Called on every show
	 */
	public final void onShow() {
		super.onShow();

		// Start time and progress
		startTime = System.currentTimeMillis();
		step = 0;

		// Start thread
		startProgressThread();

	}

	/**
	 * Progress thread
	 */
	private void startProgressThread() {

		// New thread
		new Thread() {
			public final void run() {

				// Progress bar duration
				int wait = (duration * 1000) / 100;
				// wait is ms per percent: 10 s gives 100, so steps 1-9 wait 50 ms, 10-19 wait 200
				// ms, and so on. The loop stops at 99; only complete() shows 100%.
				int wait1 = wait / 2;
				int wait2 = wait * 2;

				// Advance while shown and not yet complete
				while (isRunning() && step < 99) {

					// Next
					step++;
					setUpdating(false);
					panel.setValue(step);
					panel.setText(step + "%");
					setUpdating(true);

					// Slow/Fast
					int ms = step / 10 % 2 == 0 ? wait1 : wait2;

					// Wait
					synchronized (LoadingScreen.this) {
						try {
							LoadingScreen.this.wait(ms);
						} catch (Exception e) {
						}
					}

				}

			}
		}.start();

	}

	/**
	 * Called on every hide
	 */
	public final void onHide() {
		super.onHide();

		// Wake threads waiting on this screen
		synchronized (this) {
			notifyAll();
		}

	}

}
