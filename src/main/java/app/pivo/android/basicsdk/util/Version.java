/*
 * Immutable pair of a version number and a type; the predicates compare only the number, so 3 is
 * above V0 and above V1, while 1 is above V0 only.
 */
package app.pivo.android.basicsdk.util;

/**
 * The rotator's version number and type, as read from its version reply.
 */
public class Version {
    private final int version;
    private final PivoType type;

    public Version(int version, PivoType type) {
        this.version = version;
        this.type = type;
    }

    public int getVersion() {
        return version;
    }

    public boolean isV0() {
        return version == 0;
    }

    public boolean isAboveV0() {
        return version > 0;
    }

    public boolean isAboveV1() {
        return version > 1;
    }
}
