/*
 * Runs each frame on a full-screen canvas: key callbacks fold key codes into bitmasks, and paint
 * latches them, calls update and render on the current GameState and draws a tile-square
 * transition on top. Screens switch in two steps. switchTo records the request and, if a screen is
 * showing, starts a covering transition. The next refresh calls transition, which waits until no
 * transition is drawing, builds the new screen and starts a revealing one. All state is static, so
 * screens read input, dimensions and gates straight from this class.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements GameState {

   private static int keysHeld = 0;
   private static int keysPressed = 0;
   private static int keysReleased = 0;
   private static boolean dragged = false;
   private static boolean pointerDown = false;
   private static boolean pointerUp = false;
   
   private static int latchedKeysHeld = 0;
   private static int latchedKeysPressed = 0;
   
   private static GameState currentScreen = null;
   private static boolean switchPending = false;
   private static int pendingState = 0;
	
   public static Graphics graphics = null;
   
	/**
	 * Frame gates checked in paint: ready lets input through, while updating and rendering allow
	 * the screen's update and render calls. This class only ever clears them after start-up;
	 * MenuScreen's constructor sets all three back to true.
	 */
	public static boolean ready = true;
	public static boolean updating = true;
	public static boolean rendering = true;
	
   /**
    * transitionPhase selects the effect drawn in paint (odd phases shrink squares, even phases
    * grow them), and transitionStep counts painted frames since the transition began. message is
    * drawn once, when a growing transition completes.
    */
   public static boolean transitioning = false;
   public static int transitionPhase = 0;
	public static int transitionStep = 0;
	public static String message = null;
	public static int frameCount = 0;
	
	public static boolean hidden = false;
	
	// Set in the constructor from the screen dimensions
	public static int offsetX;
	public static int offsetY;
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;
	public static int originX;
	public static int originY;
	public static int gameWidth;
	public static int gameHeight;
	
	public MainCanvas()
	{
		// Detect actual screen dimensions at runtime
		width  = getWidth();
		height = getHeight();
		centerX = width >> 1;
		centerY = height >> 1;
		
		// Game area uses 176x208; center it on screen if larger, clamp if smaller
		gameWidth  = (width  >= 176) ? 176 : width;
		gameHeight = (height >= 208) ? 208 : height;
		// Example: on a 240x320 screen the game area is 176x208, so offsetX = (240 - 176) >> 1 =
		// 32 and offsetY = (320 - 208) >> 1 = 56. On a 128x128 screen the area shrinks to 128x128
		// with zero offsets.
		offsetX = (width  >= gameWidth)  ? (width  - gameWidth)  >> 1 : (width  - gameWidth);
		offsetY = (height >= gameHeight) ? (height - gameHeight) >> 1 : (height - gameHeight);
		originX = offsetX;
		originY = offsetY;
		
		System.gc();
		
		// Only queues the first screen: currentScreen is still null, so no covering transition
		// starts, and state 1 is built on the first refresh.
		switchTo(1);
	}
	
   /**
    * Gives each key one bit: digits 0–9 use bits 0–9, '#' and '*' bits 10–11, the directions bits
    * 12–15, the soft keys 16–17 (code -11 shares the right soft key's bit), fire 18 and -10 19.
    * Unknown codes give 0 and change nothing. Masks combine, as in 327680 = 65536 | 262144 for
    * left soft key or fire.
    */
   private static final int keyToMask(final int key)
   {
       switch(key)
       {
           case -1: // up
               return 4096;
           case -2: // down
               return 8192;
           case -3: // left
               return 16384;
           case -4: // right
               return 32768;
           case -6: // left soft key
               return 65536;
           case -7: // right soft key
           case -11:
               return 131072;
           case -5: // fire
               return 262144;
           case -10:
               return 524288;
           case '0':
               return 1;
           case '1':
               return 2;
           case '2':
               return 4;
           case '3':
               return 8;
           case '4':
               return 16;
           case '5':
               return 32;
           case '6':
               return 64;
           case '7':
               return 128;
           case '8':
               return 256;
           case '9':
               return 512;
           case '#':
               return 1024;
           case '*':
               return 2048;
           default:
               return 0;
       }
   }
	
   public final void keyPressed(final int code)
   {
   	// While a switch is pending, every key event wipes all live key state, so keys pressed during
   	// loading never reach the next screen.
   	if (!ready)
       {
           clearKeys();
           return;
       }

       int mask = keyToMask(code);
       keysPressed |= mask;
       keysHeld |= mask;
   }

   public final void keyReleased(final int code)
   {
   	if (!ready)
       {
           clearKeys();
           return;
       }

       int mask = keyToMask(code);
       keysReleased |= mask;
       keysHeld &= ~mask;
   }

   private static final void clearKeys()
   {
       keysReleased = keysPressed = keysHeld = 0;
   }

   /**
    * Called once per ready frame before update. Pressed bits become a one-frame edge because they
    * are zeroed right after the copy, while held bits carry over until keyReleased clears them.
    */
   private static final void latchKeys()
   {
       latchedKeysPressed = keysPressed;
       latchedKeysHeld    = keysHeld;
       keysReleased = keysPressed = 0; // only held state persists
   }	
	
   public static final boolean isKeyPressed(int key)
   {
       return (latchedKeysPressed & key) != 0;
   }
		
   public static final boolean isKeyHeld(int key)
   {
       return (latchedKeysHeld & key) != 0;
   }
   
	private static final void transition() // called from refresh()
	{
		if (switchPending && !transitioning)
		{
			ready = false;
			clearKeys();
			switchPending = false;
			currentScreen = null;
			System.gc();
			// Starts a revealing odd-phase transition over the new screen; it also clears message,
			// so the loading text is not drawn again.
			beginTransition(1);
			
			switch (pendingState)
			{
				case 1:
					currentScreen = new PlayScreen();
					break;
				case 2:
					currentScreen = new MenuScreen();
					break;
				case 6:
					currentScreen = new GameScreen();
					break;
				default:
					currentScreen = null;
					break;
			}
			
			System.gc();
			
			try {
				Thread.sleep(1);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Only records the request, and the next refresh does the swap. When a screen is showing,
	 * showMessage starts a growing-squares transition that freezes the old screen and ends by
	 * drawing the loading text.
	 */
	public static final void switchTo(final int screenState)
	{
		ready = false;
		clearKeys();
		switchPending = true;
		pendingState = screenState;
		
		if (currentScreen != null)
		{
			showMessage(2, "\u8bfb\u53d6\u6570\u636e\u4e2d!\u8bf7\u7a0d\u540e...");
		}
	}
	
	public static final void switchToWithMessage(final int screenState, String previewMessage)
	{
		ready = false;
		clearKeys();
		switchPending = true;
		pendingState = screenState;
		
		if (currentScreen != null)
		{
			showMessage(2, previewMessage);
		}
	}
	
	private static final void beginTransition(final int phase)
	{
		transitioning = true;
		transitionPhase = phase;
		transitionStep = 0;
		message = null;
		
		// Phase 2 becomes 4, a growing effect. For a remainder of 0, 1 or 2, the random term adds
		// 4, 6 or 8 to phase 1, giving 5, 7 or 9, all shrinking effects. Phases above 2 are kept.
		if (transitionPhase == 2)
		{
			transitionPhase = 4;
		}
		else if (transitionPhase <= 2)
		{
			// pick one of three effects at random
			transitionPhase += (Math.abs(new Random().nextInt()) % 3 + 2) << 1;
		}
		
		if (transitionPhase == 3)
		{
			transitionStep = 1;
			return;
		}
		
		if (transitionPhase == 4 || transitionPhase == 6 || transitionPhase == 8 || transitionPhase == 10)
		{
			// Freeze input, update and render during the transition
			ready = false;
			updating = false;
			rendering = false;
		}
	}
	
	private static final void showMessage(final int phase, final String text)
	{
		beginTransition(phase);
		message = text;
	}
	
	public final void update()
	{
		
	}
	
	public final void render(final Graphics g)
	{
		
	}
	
	/**
	 * Stores g for helpers such as fillScreen, latches or drops input, runs update and render as
	 * the gates allow, counts the frame, then draws any transition. Runtime exceptions are printed
	 * and swallowed, so a failing screen does not throw out of paint.
	 */
	public final void paint(final Graphics g)
	{
		try {
			// store the graphic object for the entire game usage
			graphics = g;
			
			if (currentScreen != null)
			{
				if (ready)
				{
					latchKeys(); // snapshot live keys before processing
					beginFrameInput();
				}
				else
				{
					clearKeys();
					endFrameInput();
				}
				
				if (updating)
				{
					currentScreen.update();
				}
				
				if (rendering)
				{
					currentScreen.render(g);
				}
				
				frameCount += 1;
				
				if (transitioning)
				{
					boolean hasShownMessage = false;
					
					resetClip();
					g.setColor(0x000000);
					
					switch (transitionPhase)
				      {
				      	// Each 16-pixel cell gets a black square inset by transitionStep on every
				      	// side. Step 0 fills the cell and step 3 leaves 10x10; at step 8 the size
				      	// is 0 and the effect ends. The inclusive loops also cover a partial last
				      	// row and column.
				      	case 1:
				      	case 3:
						case 5:
						case 7:
				        case 9: // shrinking black squares
				        {
				        	int iY = height / 16;
				            int iX = width / 16;
								
								for (int y = iY; y >= 0; y--) {
									for (int x = iX; x >= 0; x--)
									{
										g.fillRect(x * 16 + transitionStep, y * 16 + transitionStep, 16 - (transitionStep << 1), 16 - (transitionStep << 1));
									}
								}
								
								if ((transitionStep << 1) >= 16)
								{
									transitioning = false;
								}
								break;
				        }
				        // Squares centred in each cell with side 2 * step, reaching 16 at step 8.
				        // The test uses > 16, so step 9 still draws 18-pixel squares offset by -1,
				        // then ends and lets the message be drawn.
				        case 2:
				        case 4:
				        case 6:
				        case 8:
				        case 10: // growing black squares
				        {
				        	int iY = height / 16;
				            int iX = width / 16;
								for (int y = iY; y >= 0; y--) {
									for (int x = iX; x >= 0; x--)
									{
										g.fillRect(x * 16 + (8 - transitionStep), y * 16 + (8 - transitionStep), (transitionStep << 1), (transitionStep << 1));
									}
								}
								
								if ((transitionStep << 1) > 16)
								{
									hasShownMessage = true;
									transitioning = false;
									break;
								}
								break;
				        }
				        default:
				        	break;
				      }
					
					if (hasShownMessage && message != null)
					{
						TextRenderer.drawText(g, message, (width - TextRenderer.textWidth(message)) >> 1, (height - TextRenderer.lineHeight) >> 1, 0xFFFFFF, 0x000000, 16);
					}
					
					transitionStep++;
				}
			}
		} catch (RuntimeException ex) {
			ex.printStackTrace();
		}
	}
	
	// Runs a pending screen switch, then repaints
	public final void refresh()
	{
		// transition must run before repaint so that paint already sees the new screen;
		// serviceRepaints makes this call return only after that paint has finished.
		transition();
		repaint();
		serviceRepaints();
	}
	
	public static final void resetClip()
	{
		// Uses the Graphics stored by paint, so it may only be called after paint has run at least
		// once.
		graphics.setClip(0, 0, width, height);
	}
	
	public static final void fillScreen(final int color)
	{
		resetClip();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
	}
	
	
	// Canvas hidden
	public final void hideNotify()
	{
		// pendingState keeps the last requested screen, so the menu track is paused or resumed
		// only when the menu (state 2) was the target of the last switch.
		hidden = true;
	    
		// Pause the menu music while hidden
		if (pendingState == 2 && GameScreen.sounds[0] != null)
			GameScreen.sounds[0].pause();
	}
	
	// Canvas shown again
	public final void showNotify()
	{
		if (pendingState == 2 && GameScreen.sounds[0] != null)
			GameScreen.sounds[0].resume();
	}
	
	public final void pointerPressed(final int x, final int y)
	{
		pointerDown = true;
		dragged = false;
	}
	
	public final void pointerReleased(final int x, final int y)
	{
		pointerUp = true;
		dragged = false;
	}
	
	public final void pointerDragged(final int x, final int y)
	{
		dragged = true;
	}
	
	private static final void endFrameInput()
	{
		pointerDown = false;
		pointerUp = false;
		dragged = false;
	}
	
	private static final void beginFrameInput()
	{
		pointerDown = false;
		pointerUp = false;
		dragged = false;
	}
}
