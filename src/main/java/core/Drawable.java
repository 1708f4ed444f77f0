/*
 * Medium plain system font shared by the dialog and the screens.
 */
package core;

import javax.microedition.lcdui.Font;

public class Drawable {
   public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
}
