/*
 * Round-trips a fixed UTF-8 message through one PKCS#12 key pair that plays both ends.
 * SenderBcImpl signs it as detached PKCS#7, and FileSignVerify checks that against the original
 * and returns the signer certificate. The recipient's own certificate is then added as the
 * encryption target, and RecipientBcImpl decrypts the envelope. args[0] is the PKCS#12 file and
 * args[1] its password, given as char[] to the sender and as a String to the recipient.
 */
import com.obrenor.cryptorole.bc.RecipientBcImpl;
import com.obrenor.cryptorole.bc.SenderBcImpl;
import com.obrenor.svm.FileSignVerify;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Base64;

/** Signs and verifies a message, then encrypts and decrypts it, with the key and certificate of a PKCS#12 file. */
public class SignAndEncrypt {
    public static void main(String[] args) throws Exception {
        byte[] message = "Hello, Obrenor".getBytes("UTF-8");
        SenderBcImpl sender = new SenderBcImpl();
        sender.initCertWithKey(args[0], args[1].toCharArray());
        RecipientBcImpl recipient = new RecipientBcImpl();
        recipient.initCertWithKey(args[0], args[1]);

        String pkcs7 = new String(Base64.encode(sender.signMessage(message)));
        X509Certificate signer = FileSignVerify.verifySignature(message, pkcs7);
        System.out.println("signature verified, signer: " + signer.getSubjectX500Principal());

        // Without a recipient certificate encryptMessage throws, so this must come before
        // encrypting.
        sender.addRecipientCert(recipient.getCertOfRecipent());
        byte[] decrypted = recipient.decryptMessage(sender.encryptMessage(message));
        System.out.println("decrypted text equals original: " + Arrays.equals(message, decrypted));
    }
}
