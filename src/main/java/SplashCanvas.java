/*
 * Shows the logo image until a key is pressed or a 1.5-second timer thread ends, then switches to
 * the main menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable
{
    Lines  owner;
    Thread timer;
    
    private Image   logoImage = null;
    /**
     * Cleared after the first switch, so a later key press or the timer's end does nothing.
     */
    private boolean splashPending = false;

    public SplashCanvas(Lines owner) throws IOException
    {
        this.owner = owner;
        logoImage  = Image.createImage("/logo.png");

        splashPending = true;

        (timer = new Thread(this)).start();
    }
    
    private void dismiss()
    {
        if (splashPending)
        {
            owner.showMainMenu();
            splashPending = false;
        }
    }
    
    protected void keyPressed(int key)
    {
        dismiss();
    }

    public void paint(Graphics g)
    {
        if (logoImage != null)
        {
            g.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }    
    
    public void run()
    {
        // The timer sleeps 1.5 seconds before it switches.
        try   { Thread.sleep(1500); }
        catch (InterruptedException ie) { }

        dismiss();
    }
}
