/*
 * Starts the game as a MIDlet. On the first start it builds the game and its canvas, shows the
 * canvas and runs it on its own thread. Pausing or destroying the MIDlet stops the game.
 */
import core.Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import kernel.KCanvas;
import kernel.KUtils;

// Entry point (MIDlet class).
public class App extends MIDlet {
	public static long protection = 5498699738305874252L;
	
	public static App m_instance = null;

	static KCanvas s_appCanvas;
	
	public App() {
		m_instance = this;
		KUtils.s_midletApp = m_instance;
	}

	@Override
	protected void startApp() {
		// The null check keeps a resume after pauseApp from building a second game and canvas.
		if (s_appCanvas == null) {
			new Game();
			s_appCanvas = new KCanvas();
			Game.Init();
			Display.getDisplay(this).setCurrent(s_appCanvas);
			(new Thread(s_appCanvas)).start();
		}
	}

    @Override
    protected void pauseApp() {
        Game.Stop();
        notifyPaused();
    }

	@Override
	protected void destroyApp(boolean unconditional) {
        Game.Stop();
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
