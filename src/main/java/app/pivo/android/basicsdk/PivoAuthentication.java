/*
 * Wraps native calls, loaded with the class, that answer a challenge and check a code against a
 * nonce.
 */
package app.pivo.android.basicsdk;

public class PivoAuthentication {

    public int version;

    public PivoAuthentication(int version) {
        this.version = version;
    }

    static {
        System.loadLibrary("auth-lib");
    }

    public native int getAuthAnswer(int version, int authCode);

    public native boolean verifyAuthCode(int version, int nonce, int resultCode);
}
