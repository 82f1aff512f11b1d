/*
 * Supplies fixed configuration values for the Drei build through the IConfig interface. These are
 * storage folder names, flags that mark this build as Drei and as neither the ski app nor a
 * standalone activity log, a client id, and a base64 public key.
 */
package com.brisalor.config;

import com.zalledor.upmove.config.IConfig;

public class UpmoveDreiConfig implements IConfig
{
    /**
     * Unlike the internal folder name, this path carries leading and trailing slashes.
     */
    @Override
    public String getBaseFolder() {
        return "/upmove/";
    }

    @Override
    public String getInternalFolderName() {
        return "upmove";
    }

    @Override
    public boolean isDreiVersion() {
        return true;
    }

    @Override
    public boolean isSkiApp() {
        return false;
    }

    @Override
    public boolean isActivityLogStandalone() {
        return false;
    }

    @Override
    public int getClientID() {
        return UPMOVE_DREI;
    }

    @Override
    public String getBase64EncodedPublicKey()
    {
        // The key is split across adjacent string literals, which Java folds at compile time into
        // one constant string.
        return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuRRiKKzweo01+"
                + "rizXoTP/txHzShC08JbVtYtvKI7E8M7m2bpMTlEDUNw/qXwcGDaPl3HuxZMyESzPZa2"
                + "qpQ1oOY/eLzgJAoeRZvwa1h0eDwOVeWQ2WTG51pB8Etjmi4YRrLzffLhhVHbYKjJ9"
                + "2w0Wg2FfrNIeVBc3sFKQwPwBNuVQ5kGIwHTovxLXbLbBK2EMCDlgKY34/LVI8gr6H"
                + "42gQFCKsChcKKq2RrF6TPEv1vV0tNGJhTf/ACsQG/0y6HBZAV/oT48OIphzg9a0k"
                + "EwwgKmsnFquoq8trSeyeJdQ8OCj3cgkXnRcIuBL3KRqfiq8N6n9xIQ+ZsUBXtsdQsU"
                + "rQIDAQAB";
    }
}
