/* Stand-in for ZBar's Config (ZBar is a native library no registry serves; decoding is done by ZXing): the settings the code names, with ZBar's values. */
package net.sourceforge.zbar;

public final class Config {

    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;

    private Config() {
    }
}
