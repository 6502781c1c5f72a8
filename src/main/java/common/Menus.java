/*
 * Static copy of one menu resource id from the generated R class.
 */
package common;

public abstract class Menus {
    public static final int downloads = R.menu.downloads;
}
