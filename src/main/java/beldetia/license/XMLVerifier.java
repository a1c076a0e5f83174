/*
 * Keeps only licenses whose signature verifies as SHA256withRSA over their license data, using the
 * RSA key bundled as a class resource. Any error during verification counts as invalid, while
 * parse errors from XMLReader still propagate.
 */
package beldetia.license;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.logging.Logger;

/**
 * Keeps the licenses whose signature verifies with the license-signing public key.
 */
class XMLVerifier {

    private static final Logger verifyLogger = Logger.getLogger("cxl.license.verify");
    static final String PUBLIC_KEY_RESOURCE = "license-signing-key.der";

    List<License> verifyXML(InputStream is) throws Exception {
        List<License> licenses = new XMLReader().readXML(is);
        // removeIf needs a modifiable list, which readXML returns as an ArrayList.
        licenses.removeIf(license -> {
            boolean verified = isSignatureValid(license);
            if (!verified) {
                verifyLogger.info(() -> "License signature is not valid, license dropped: " + license.getSoftware());
            }
            return !verified;
        });
        return licenses;
    }

    private static boolean isSignatureValid(License license) {
        if (license.getSignature() == null) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The key resource is read again for each license checked.
            signature.initVerify(getPublicKey());
            signature.update(license.getLicenseData().getBytes(StandardCharsets.UTF_8));
            // The MIME decoder skips line breaks and other non-Base64 characters, so wrapped
            // signature text still decodes.
            return signature.verify(Base64.getMimeDecoder().decode(license.getSignature()));
        } catch (Exception e) {
            return false;
        }
    }

    private static PublicKey getPublicKey() throws Exception {
        // A missing resource gives a null stream and then a NullPointerException, which
        // isSignatureValid treats like a bad signature.
        try (InputStream is = XMLVerifier.class.getResourceAsStream(PUBLIC_KEY_RESOURCE)) {
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(is.readAllBytes()));
        }
    }
}
