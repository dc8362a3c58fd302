/*
 * Holds the license state that PivoSdk.unlockWithLicenseKey fills, and checks it. isLicenseValid
 * returns true at once when the native checkAllowedPackageName accepts this app's package.
 * Otherwise it verifies the base64 signature over licenseData, using the natively named algorithm
 * and the stored key, and then returns validated.
 */
package app.pivo.android.basicsdk;

import app.pivo.protocol.LicenseChecker;
import app.pivo.protocol.exception.LicenseDateException;
import app.pivo.protocol.exception.PackageMismatchException;
import app.pivo.protocol.exception.PlanException;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;

import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

public class Verifier implements LicenseChecker {

    public Context context;
    public PublicKey publicKey;
    public String licenseData;
    public String signature;
    public boolean validated;

    static {
        System.loadLibrary("verifier");
    }

    public Verifier(Context context) {
        this.context = context;
    }

    public native String getPublicKey(AssetManager assetManager);

    public native String getType();

    public native boolean checkAllowedPackageName(String packageName);

    public native String getFunc();

    public boolean isLicenseValid() {
        if (!checkAllowedPackageName(context.getPackageName())) {

            if (licenseData != null && signature != null)
                try {
                    Signature sig = Signature.getInstance(getFunc());
                    sig.initVerify(publicKey);
                    sig.update(licenseData.getBytes());

                    byte[] sigBytes = Base64.decode(signature, Base64.DEFAULT);
                    if (!sig.verify(sigBytes)) return false;
                    // A good signature still fails until validated has been set after the field
                    // checks.
                    return validated;
                } catch (Exception e) {
                    // Any failure here, such as a null key or bad base64, counts as invalid.
                    return false;
                }
            else return false;
        } else return true;
    }

    /**
     * Requires appIdentifier to equal this package and plan to be "basic" in any letter case.
     * Dates must be numeric strings in seconds, with expiredAt not in the past, createdAt not in
     * the future, and expiredAt not before createdAt. At now = 1000, createdAt "900" with
     * expiredAt "2000" passes, while expiredAt "999" fails.
     */
    public final boolean validateLicenseFields(JSONObject jsonObject) {
        try {
            if (!jsonObject.has("appIdentifier") || !context.getPackageName().equals(jsonObject.getString("appIdentifier")))
                throw new PackageMismatchException("Verify the package name.");
            if (!jsonObject.has("plan") || !"basic".equalsIgnoreCase(jsonObject.getString("plan")))
                throw new PlanException("Wrong sdk plan is provided or missing in license");

            long now = System.currentTimeMillis() / 1000;
            // A missing key throws JSONException and non-numeric text throws
            // NumberFormatException; both leave through sneakyThrow unwrapped.
            if (Long.parseLong(jsonObject.getString("expiredAt")) - now < 0)
                throw new LicenseDateException("The Licence key is expired.");
            if (Long.parseLong(jsonObject.getString("createdAt")) - now > 0)
                throw new LicenseDateException("The creation date is not consistent.");
            if (Long.parseLong(jsonObject.getString("expiredAt")) - Long.parseLong(jsonObject.getString("createdAt")) < 0)
                throw new LicenseDateException("The creation date is greater than the expiration date.");
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
