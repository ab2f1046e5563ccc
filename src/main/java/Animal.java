/*
 * MIDlet entry point that reads the full-screen canvas size and default font metrics once in its
 * constructor, then passes itself to a Main object and forwards start and pause lifecycle calls to
 * it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Animal
extends MIDlet {

  public Main main;

  public int w, h;          //  w は横幅、 h は高さにいれるぞ
  public Font font;
  public int fw, fh;        //  fw はデフォルト Font の文字幅、fh は高さ

  public Animal() {
    // 画面サイズを取るためだけの空の FullCanvas
    Canvas c = new FullCanvas() {protected void paint(Graphics g) {}};
    w = c.getWidth();
    h = c.getHeight();
    Font defaultFont = Font.getDefaultFont();
    // Width of 'A' stands in as the one character width.
    fw = defaultFont.charWidth('A');
    fh = defaultFont.getHeight();
    // Created last, so w, h, fw and fh are already filled when Main receives this.
    main = new Main(this);
  }

  public void startApp() {
    main.start();
  }

  public void pauseApp() {
    // Flag is set before pause() runs.
    main.pause_flag = true;
    main.pause();
  }

  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

}
