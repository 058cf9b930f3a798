package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Start screen: shows the MIDlet's name and a row of dots that fill in turn, repainted by its
 * thread until the MIDlet sets running to false once the player is ready.
 */
public final class SplashCanvas extends Canvas implements Runnable {
    public Thread thread;
    public boolean running = true;
    private final String title;
    private int step;

    public SplashCanvas(MIDlet midlet) {
        String name = midlet.getAppProperty("MIDlet-Name");
        title = name == null ? "" : name;
        setFullScreenMode(true);
    }

    public void run() {
        while (running) {
            // step cycles 0 to 3; dot i is filled when i < step, so 0 to 3 dots are filled.
            step = (step + 1) % 4;
            repaint();
            try {
                // At 250 ms per step, a full cycle of four steps takes one second.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // An interrupt ends the loop even while running is still true.
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString(title, w / 2, h / 2, Graphics.HCENTER | Graphics.BOTTOM);
        for (int i = 0; i < 3; i++) {
            // Dots are 8 px wide at a 16 px pitch, at offsets -20, -4 and 12, so the row spans 20
            // px either side of center.
            if (i < step) g.fillRect(w / 2 - 20 + i * 16, h / 2 + 10, 8, 8);
            else g.drawRect(w / 2 - 20 + i * 16, h / 2 + 10, 8, 8);
        }
    }
}
