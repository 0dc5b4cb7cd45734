/*
 * Maps raw handset key codes to the game's own codes through one shared instance, built when the
 * class loads. The constructor first identifies the handset family, from the microedition.platform
 * property or by probing for vendor-only classes. Only then does it resolve the left, right,
 * center, clear and extra key codes, because each finder branches on that platform string. Several
 * finders read key names from a MenuCanvas to confirm a code. translateKey checks digits, star and
 * pound first, then the resolved keys, and finally the standard game actions.
 */
import javax.microedition.lcdui.Canvas;

public final class DeviceProfile {

    /**
     * Eager initialization: the profile and its canvas exist before the first getInstance call.
     */
    private static final DeviceProfile instance = new DeviceProfile();
    private final Canvas canvas;
    /**
     * Holds one of nokia, SE, samsung, motorola, siemens, LG or NA.
     */
    private final String platform;
    /**
     * The key fields hold 0 where a finder reports no such key; translateKey's check order decides
     * which one wins when several values match.
     */
    private int softKeyRight;
    private int softKeyLeft;
    private int softKeyCenter;
    private int clearKey;
    private int extraKey;

    private DeviceProfile() {
        this.canvas = new MenuCanvas();
        this.platform = detectPlatform();
        this.softKeyLeft = this.findLeftSoftKey();
        this.softKeyRight = this.findRightSoftKey();
        this.softKeyCenter = this.findCenterSoftKey();
        this.clearKey = this.findClearKey();
        this.extraKey = this.findExtraKey();
    }

    /**
     * A null property makes indexOf throw, and the Throwable catch absorbs it, so detection falls
     * through to class probing; a property naming neither vendor does the same. The first probe
     * whose class loads decides the result, in the order listed.
     */
    private static String detectPlatform() {
        try {
            String prop = System.getProperty("microedition.platform");
            if (prop.indexOf("Nokia") != -1)          return "nokia";
            if (prop.indexOf("SonyEricsson") != -1)   return "SE";
        } catch (Throwable t) {
            // property unavailable, try classpath detection
        }

        // attempt to load vendor-specific classes
        try { Class.forName("com.samsung.util.Vibration");            return "samsung";   } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.Vibrator");      return "motorola";  } catch (Throwable t) {}
        try { Class.forName("com.motorola.graphics.j3d.Effect3D");    return "motorola";  } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.Lighting");      return "motorola";  } catch (Throwable t) {}
        try { Class.forName("com.motorola.multimedia.FunLight");      return "motorola";  } catch (Throwable t) {}
        try { Class.forName("com.siemens.mp.io.File");                return "siemens";   } catch (Throwable t) {}
        try { Class.forName("mmpp.media.MediaPlayer");                return "LG";        } catch (Throwable t) {}
        try { Class.forName("mmpp.phone.Phone");                      return "LG";        } catch (Throwable t) {}
        try { Class.forName("mmpp.lang.MathFP");                      return "LG";        } catch (Throwable t) {}
        try { Class.forName("mmpp.media.BackLight");                  return "LG";        } catch (Throwable t) {}

        return "NA";
    }

    /**
     * Only Motorola is checked by name. Codes -21, 21 and -20 are looked up; a name with SOFT and
     * 1 wins first, then one with SOFT and LEFT, each in that code order, with -21 as the
     * fallback. Siemens gets -1, and every other platform, including LG which has no branch, or
     * any thrown error gets -6.
     */
    private int findLeftSoftKey() {
        try {
            if (this.platform.equals("motorola")) {
                // Empty defaults make the indexOf tests fail for any code whose name lookup is
                // rejected.
                String nameMinus21 = "";
                String name21 = "";
                String nameMinus20 = "";
                try {
                    nameMinus21 = this.canvas.getKeyName(-21).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                try {
                    name21 = this.canvas.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                try {
                    nameMinus20 = this.canvas.getKeyName(-20).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                if (nameMinus21.indexOf("SOFT") >= 0 && nameMinus21.indexOf("1") >= 0) {
                    return -21;
                }
                if (name21.indexOf("SOFT") >= 0 && name21.indexOf("1") >= 0) {
                    return 21;
                }
                if (nameMinus20.indexOf("SOFT") >= 0 && nameMinus20.indexOf("1") >= 0) {
                    return -20;
                }
                if (nameMinus21.indexOf("SOFT") >= 0 && nameMinus21.indexOf("LEFT") >= 0) {
                    return -21;
                }
                if (name21.indexOf("SOFT") >= 0 && name21.indexOf("LEFT") >= 0) {
                    return 21;
                }
                if (nameMinus20.indexOf("SOFT") >= 0 && nameMinus20.indexOf("LEFT") >= 0) {
                    return -20;
                }
                return -21;
            }
            if (this.platform.equals("nokia")) {
                return -6;
            }
            if (this.platform.equals("samsung")) {
                return -6;
            }
            if (this.platform.equals("siemens")) {
                return -1;
            }
            if (this.platform.equals("SE")) {
                return -6;
            }
            if (this.platform.equals("NA")) {
                return -6;
            }
        } catch (Throwable throwable) {
            // ignore
        }
        return -6;
    }

    /**
     * Motorola names for 21, -22 and 22 are tested for SOFT with 2, then SOFT with RIGHT, and each
     * test maps to a fixed return code, with -7 as the fallback. Siemens returns -4 only when that
     * code's name has SOFT plus 4 or RIGHT. Every other case and any error returns -7.
     */
    private int findRightSoftKey() {
        try {
            if (this.platform.equals("motorola")) {
                String name21 = "";
                String nameMinus22 = "";
                String name22 = "";
                try {
                    name21 = this.canvas.getKeyName(21).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                try {
                    nameMinus22 = this.canvas.getKeyName(-22).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                try {
                    name22 = this.canvas.getKeyName(22).toUpperCase();
                } catch (IllegalArgumentException illegalArgumentException) {
                    // ignore
                }
                if (nameMinus22.indexOf("SOFT") >= 0 && nameMinus22.indexOf("2") >= 0) {
                    return -22;
                }
                if (name21.indexOf("SOFT") >= 0 && name21.indexOf("2") >= 0) {
                    return -22;
                }
                if (name22.indexOf("SOFT") >= 0 && name22.indexOf("2") >= 0) {
                    return 22;
                }
                if (nameMinus22.indexOf("SOFT") >= 0 && nameMinus22.indexOf("RIGHT") >= 0) {
                    return -21;
                }
                if (name21.indexOf("SOFT") >= 0 && name21.indexOf("RIGHT") >= 0) {
                    return 22;
                }
                if (name22.indexOf("SOFT") >= 0 && name22.indexOf("RIGHT") >= 0) {
                    return -22;
                }
                return -7;
            }
            if (this.platform.equals("nokia")) {
                return -7;
            }
            if (this.platform.equals("samsung")) {
                return -7;
            }
            if (this.platform.equals("siemens")) {
                String name = canvas.getKeyName(-4).toUpperCase();
                if (name.indexOf("SOFT") >= 0) {
                    if (name.indexOf("4") >= 0) {
                        return -4;
                    }
                    if (name.indexOf("RIGHT") >= 0) {
                        return -4;
                    }
                }
                return -7;
            }
            if (this.platform.equals("SE")) {
                return -7;
            }
            if (this.platform.equals("NA")) {
                // Scans codes -125 to 125. Each match returns -7, and so do the end of the scan
                // and an IllegalArgumentException for an unnamed code, which the outer handler
                // catches; the result here is therefore always -7.
                String name;
                int keyCode = -125;
                while (keyCode <= 125) {
                    // Skips 0, so the scan covers -125 to -1 and 1 to 125.
                    if (keyCode == 0) ++keyCode;
                    name = canvas.getKeyName(keyCode).toUpperCase();
                    if (name.indexOf("SOFT") >= 0) {
                        if (name.indexOf("2") >= 0) {
                            return -7;
                        }
                        if (name.indexOf("4") >= 0) {
                            return -7;
                        }
                        if (name.indexOf("RIGHT") >= 0) {
                            return -7;
                        }
                    }
                    ++keyCode;
                }
                return -7;
            }
        } catch (Throwable throwable) {
            // ignore
        }
        return -7;
    }

    /**
     * Returns 0 where no center soft key is known. Motorola gets -23 and Nokia -5, each only when
     * that code's name contains SOFT; Sony Ericsson gets -10 outright; Samsung, Siemens, LG and NA
     * get 0.
     */
    private int findCenterSoftKey() {
        try {
            if (this.platform.equals("motorola")) {
                String name = this.canvas.getKeyName(-23).toUpperCase();
                if (name.indexOf("SOFT") >= 0) {
                    return -23;
                }
                return 0;
            }
            if (this.platform.equals("nokia")) {
                String name = this.canvas.getKeyName(-5).toUpperCase();
                if (name.indexOf("SOFT") >= 0) {
                    return -5;
                }
                return 0;
            }
            if (this.platform.equals("samsung")) {
                return 0;
            }
            if (this.platform.equals("siemens")) {
                return 0;
            }
            if (this.platform.equals("SE")) {
                return -10;
            }
        } catch (Throwable throwable) {
            // ignore
        }
        return 0;
    }

    /**
     * Nokia and Sony Ericsson end at -8 whether or not the name matches, while Samsung gets -8
     * only when the name contains CLEAR. Motorola, Siemens, LG and NA return 0 from inside the
     * try, so the trailing -8 is reached only when a lookup throws.
     */
    private int findClearKey() {
        try {
            if (this.platform.equals("motorola")) {
                return 0;
            }
            if (this.platform.equals("nokia")) {
                String name = this.canvas.getKeyName(-8).toUpperCase();
                if (name.indexOf("CLEAR") >= 0) {
                    return -8;
                }
                return -8;
            }
            if (this.platform.equals("samsung")) {
                String name = this.canvas.getKeyName(-8).toUpperCase();
                if (name.indexOf("CLEAR") >= 0) {
                    return -8;
                }
                return 0;
            }
            if (this.platform.equals("siemens")) {
                return 0;
            }
            if (this.platform.equals("SE")) {
                String name = this.canvas.getKeyName(-8).toUpperCase();
                if (name.indexOf("CLEAR") >= 0) {
                    return -8;
                }
                if (this.canvas.getKeyName(-8).toUpperCase().indexOf("C") >= 0) {
                    return -8;
                }
                return -8;
            }
            return 0;
        } catch (Throwable throwable) {
            // ignore
        }
        return -8;
    }

    /**
     * Only Sony Ericsson has an extra key, -11; all other platforms return 0.
     */
    private int findExtraKey() {
        try {
            if (this.platform.equals("motorola")) {
                return 0;
            }
            if (this.platform.equals("nokia")) {
                return 0;
            }
            if (this.platform.equals("samsung")) {
                return 0;
            }
            if (this.platform.equals("siemens")) {
                return 0;
            }
            if (this.platform.equals("SE")) {
                return -11;
            }
        } catch (Throwable throwable) {
            // ignore
        }
        return 0;
    }

    /**
     * Digits 0–9 (codes 48–57) become 200–209, so key 5 (code 53) gives 205; star (42) gives 212
     * and pound (35) gives 211. The resolved keys come next, in the order left, right, clear,
     * extra, center, so when two share a value (several can be 0) the earlier check wins. Anything
     * left goes through getGameAction: directions give 221–224, fire gives 225, and everything
     * else 254.
     */
    public final int translateKey(int keyCode) {
        switch (keyCode) {
            case 48: return 200;
            case 49: return 201;
            case 50: return 202;
            case 51: return 203;
            case 52: return 204;
            case 53: return 205;
            case 54: return 206;
            case 55: return 207;
            case 56: return 208;
            case 57: return 209;
            case 42: return 212;
            case 35: return 211;
        }

        if (keyCode == this.softKeyLeft) return -201;
        if (keyCode == this.softKeyRight) return -202;
        if (keyCode == this.clearKey) return -204;
        if (keyCode == this.extraKey) return -205;
        if (keyCode == this.softKeyCenter) return -203;
        if (keyCode == -50) return -207;

        try {
            int gameAction = this.canvas.getGameAction(keyCode);
            if (gameAction == Canvas.UP) return 221;
            if (gameAction == Canvas.DOWN) return 222;
            if (gameAction == Canvas.LEFT) return 223;
            if (gameAction == Canvas.RIGHT) return 224;
            if (gameAction == Canvas.FIRE) return 225;
            return 254;
        } catch (IllegalArgumentException illegalArgumentException) {
            return 254;
        }
    }

    public static DeviceProfile getInstance() {
        return instance;
    }
}
