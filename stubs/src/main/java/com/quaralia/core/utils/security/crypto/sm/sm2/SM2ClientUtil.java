// Stand-in for the vendor framework's SM2ClientUtil: decrypts what pages encrypted with the platform's SM2 public key (BouncyCastle).
package com.quaralia.core.utils.security.crypto.sm.sm2;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.util.encoders.Hex;

import com.quaralia.core.utils.config.ConfigUtil;

public class SM2ClientUtil {
    private static SM2ClientUtil instance;

    private final ECPrivateKeyParameters privateKey;

    private SM2ClientUtil(ECPrivateKeyParameters privateKey) {
        this.privateKey = privateKey;
    }

    /** The platform's key: setting sm2.privatekey (hex); without it a key made for this run. */
    public static synchronized SM2ClientUtil getInstance() {
        if (instance == null) {
            X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
            ECDomainParameters domain = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
            String hex = ConfigUtil.getConfigValue("sm2.privatekey");
            ECPrivateKeyParameters key;
            if (hex == null || hex.isEmpty()) {
                ECKeyPairGenerator gen = new ECKeyPairGenerator();
                gen.init(new ECKeyGenerationParameters(domain, new SecureRandom()));
                AsymmetricCipherKeyPair pair = gen.generateKeyPair();
                key = (ECPrivateKeyParameters) pair.getPrivate();
            }
            else {
                key = new ECPrivateKeyParameters(new BigInteger(hex, 16), domain);
            }
            instance = new SM2ClientUtil(key);
        }
        return instance;
    }

    /** Hex cipher text in C1C3C2 order (the leading 04 of C1 may be left out) to UTF-8 text; a blank value stays as it is. */
    public String decrypt(String hex) {
        if (hex == null || hex.trim().isEmpty()) {
            return hex;
        }
        String h = hex.startsWith("04") ? hex : "04" + hex;
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, privateKey);
        byte[] in = Hex.decode(h);
        try {
            return new String(engine.processBlock(in, 0, in.length), StandardCharsets.UTF_8);
        }
        catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("SM2 decryption failed: " + e.getMessage(), e);
        }
    }
}
