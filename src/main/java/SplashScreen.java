/*
 * Shows a splash picture centred on a solid background, or the owner's backdrop when flag
 * 0x00010000 is set, and repaints itself on a timer until it moves on. onStart loads the picture,
 * as a PNG with a JPEG fallback or as an ImageStrip, and onStop frees it. onPaint measures time
 * from its first frame. Once the picture has been shown it hands owner.command to
 * host.backgroundTask, and when that task reads zero and exitTime has passed it calls
 * owner.handleCommand(nextStage). onKey reads the same timing state so keys can move on early.
 */
import javax.microedition.lcdui.Image;

final class SplashScreen extends Screen
{
	private CommandScreen owner;
	private ImageStrip imageStrip = new ImageStrip();
	private int flags;
	private int backgroundColor;
	private long displayTime;
	private long exitTime;
	private int backCommand;
	private int nextStage;
	private int fallbackStage;
	private String imagePath;
	private Image image;
	private boolean useImageStrip;

	private long startTime;
	private long elapsedTime;
	private int frameCount;
	private boolean timerStarted;
	private boolean keyPending;
	private boolean ready;

	private int imageX;
	private int imageY;

	public final void onStart(int reason)
	{
		// Only reason 1 loads resources, and with the backdrop flag there is nothing to load.
		if (reason != 1)
		{
			return;
		}

		if ((flags & 0x00010000) != 0)
		{
			return;
		}

		int width = 0;
		int height = 0;

		if (imagePath.endsWith(".png"))
		{
			try
			{
				image = Image.createImage(imagePath);
			}
			catch (Exception exception)
			{
			}

			// fall back to a JPEG with the same base name
			if (image == null)
			{
				try
				{
					image = Image.createImage((new StringBuffer()).append(imagePath.substring(0, imagePath.length() - 4)).append(".jpg").toString());
				}
				catch (Exception exception)
				{
				}
			}

			width = image.getWidth();
			height = image.getHeight();
			useImageStrip = false;
		}
		else
		{
			// Flag 0x100 chooses align 1 for the strip; otherwise align 3 is used.
			int align = (flags & 0x100) != 0 ? 1 : 3;

			imageStrip.load(host, imagePath, align, host.halfWidth, host.halfHeight);

			width = imageStrip.width;
			height = imageStrip.height;
		}

		// The picture is centred by halving the spare space: a 200-wide picture on a 240-wide
		// screen gives imageX 20.
		imageX = (host.screenWidth - width) >> 1;
		imageY = (host.screenHeight - height) >> 1;

		// With flag 0x0100, a picture taller than the screen is pinned to the top instead of
		// centred.
		if ((flags & 0x0100) != 0 && host.screenHeight < height)
		{
			imageY = 0;
		}
	}

	public final void onStop(int reason)
	{
		// Reason 0 keeps the loaded picture.
		if (reason == 0)
		{
			return;
		}

		if (!useImageStrip)
		{
			image = null;
		}
		else
		{
			imageStrip.clear();
		}
	}

	public final void onKey(int key)
	{
		// keyPending is read by onPaint, which shortens the remaining wait. Before the first paint
		// startTime is 0, so the time test below passes, but timerStarted is still false and keeps
		// advance false.
		keyPending = true;

		// Input only leads on once displayTime has passed, the timer has started and the host's
		// background task (backgroundTask) is done.
		boolean advance = (host.time() - startTime <= displayTime) || !timerStarted || host.backgroundTask != 0 ? false : true;

		if (key == 2)
		{
			// When backCommand is -1 this key leaves at once, without waiting for the timer.
			if (!advance && backCommand != -1)
			{
				return;
			}

			owner.backPressed = true;
			owner.handleCommand(backCommand);
			return;
		}

		// Key 1 goes to nextStage and any other key goes to fallbackStage, both with the select
		// sound.
		if (key == 1)
		{
			if (!advance)
			{
				return;
			}

			host.soundPlayer.play(host.soundSelect, 50, 0L);
			owner.handleCommand(nextStage);
			return;
		}

		if (!advance)
		{
			return;
		}

		host.soundPlayer.play(host.soundSelect, 50, 0L);
		owner.handleCommand(fallbackStage);
	}

	public final void onPaint()
	{
		// A key pressed after displayTime moves startTime back by exitTime, so elapsed time passes
		// exitTime from the next frame on. For example, a key at 1200 with exitTime 2000 makes
		// elapsed 3200.
		if (keyPending && elapsedTime >= displayTime)
		{
			startTime -= exitTime;
			keyPending = false;
		}

		boolean advance;

		// With flag 0x0200 the background task starts only after exitTime. Otherwise it starts on
		// the second paint, when the post-increment sees frameCount 1.
		if ((flags & 0x0200) != 0)
		{
			advance = elapsedTime > exitTime;
		}
		else
		{
			advance = frameCount++ == 1;
		}
		ready = true;

		// timerStarted makes this hand-off happen only once.
		if (advance && !timerStarted && ready)
		{
			host.backgroundTask = owner.command;
			timerStarted = true;
		}

		if ((flags & 0x00010000) != 0)
		{
			owner.drawBackdrop();
		}
		else
		{
			host.setColor(backgroundColor);
			host.fillRectRot(0, 0, host.screenWidth, host.screenHeight);

			if (!useImageStrip)
			{
				host.drawImageAt(image, imageX, imageY);
			}
			else
			{
				imageStrip.draw(host, imageX, imageY);
			}
		}

		host.addRect(0, 0, host.screenWidth, host.screenHeight, 1, 24);

		// startTime 0 marks that no frame has been painted yet, and the first paint sets it.
		if (startTime == 0)
		{
			startTime = host.time();
		}

		elapsedTime = host.time() - startTime;

		// The next frame is still scheduled below: the new screen is only swapped in at a paint.
		if (elapsedTime > exitTime && timerStarted && host.backgroundTask == 0)
		{
			owner.handleCommand(nextStage);
		}

		int sleepTime = 200;

		// Backdrop mode schedules frames at 16 in place of 200.
		if ((flags & 0x00010000) != 0)
		{
			sleepTime = 16;
		}

		host.scheduleFrame(sleepTime, true);
	}

	public SplashScreen(gs60sol4 game, CommandScreen owner, int color, long displayTime, long exitTime, int backCommand, int nextStage, int fallbackStage, String imagePath, int flags)
	{
		super(game);

		this.owner = owner;
		backgroundColor = 16777215;
		this.displayTime = 1000L;
		this.exitTime = 2000L;
		this.backCommand = -1;
		this.nextStage = nextStage;
		this.fallbackStage = fallbackStage;
		this.imagePath = imagePath;
		useImageStrip = true;
		this.flags = flags;

		startTime = 0L;
		elapsedTime = 0L;
		keyPending = false;
		ready = false;
		frameCount = 0;
		timerStarted = false;
		enabled = true;
	}
}
