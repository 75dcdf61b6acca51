/*
 * Stand-in for the licence library: verifies a licence file's DSA signature against a Base64
 * X.509 public key. The file holds key=value lines and, last, a line "signature=<Base64>" with the
 * SHA1withDSA signature of the lines before it, joined by "\n" and encoded in UTF-8.
 */
package starschema.slm4j;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

public class SignatureValidator {

    private static final String SIGNATURE = "signature=";

    private final HashMap<String, String> licenseOptions = new HashMap<>();

    /** True when the file's signature is valid for the key; its options are read only then. */
    public boolean verifyLicenseWithString(String publicKey, String fileName) throws SlmException {
        licenseOptions.clear();
        try {
            List<String> lines = Files.readAllLines(Paths.get(fileName), StandardCharsets.UTF_8);
            if (lines.isEmpty() || !lines.get(lines.size() - 1).startsWith(SIGNATURE)) {
                return false;
            }
            List<String> content = lines.subList(0, lines.size() - 1);
            PublicKey key = KeyFactory.getInstance("DSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
            Signature signature = Signature.getInstance("SHA1withDSA");
            signature.initVerify(key);
            signature.update(String.join("\n", content).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(Base64.getDecoder().decode(lines.get(lines.size() - 1).substring(SIGNATURE.length()).trim()))) {
                return false;
            }
            for (String line : content) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    licenseOptions.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            return true;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new SlmException("cannot verify license file " + fileName, e);
        }
    }

    /** The options of the last verified file, e.g. maxFiles or validThru, as text. */
    public HashMap<String, String> getLicenseOptions() {
        return licenseOptions;
    }
}
