/*
 * Saves the screen width in pixels as the square width preference, capped at 1080. A
 * 720-pixel-wide screen stores 720, and a 1440-pixel one stores 1080.
 */
package global.smartalbum.ui.utils;

public class ImageWidthHelper
{
    public static void applySquareWidth(int actionBarSize)
    {
        int screenWidth = AppUtils.getScreenWidth() ;

        if(screenWidth >= 1080)
        {
            PreferenceManager.setSquareWidth(1080);
        }
        else
        {
            PreferenceManager.setSquareWidth(screenWidth);
        }

    }
}
