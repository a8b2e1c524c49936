/*
 * Enrols a new RSA key at an RA service and prints the issued certificate's serial number, subject
 * DN and status. main registers the BouncyCastle provider and adds an RA service from args[0] and
 * the port in args[1], with the account values in args[2] and args[3]. It builds a PKCS#10 request
 * for CN=args[4] and passes it Base64-encoded inside a UserInfo to enrollCert. Only a PickupResult
 * counts as success; its serial number drives queryCertBySerialNumber, and fail ends the process
 * on any other outcome.
 */
import com.obrenor.raapi.implement.RaCertManagerImpl;
import com.obrenor.raapi.info.CertInfo;
import com.obrenor.raapi.info.UserInfo;
import com.obrenor.raapi.result.OperationResult;
import com.obrenor.raapi.result.PickupResult;
import com.obrenor.raapi.result.QueryResult;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/** Enrols a user's PKCS#10 request at an RA service, then looks the new certificate up by its serial number. */
public class EnrollAndQuery {
    public static void main(String[] args) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        RaCertManagerImpl manager = new RaCertManagerImpl();
        // Integer.parseInt throws NumberFormatException when args[1] is not a decimal port.
        manager.addRaService(args[0], Integer.parseInt(args[1]));
        manager.setAccountHash(args[2], args[3]);

        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The request is self-signed with the new private key through the "BC" provider, so the
        // provider must be registered first; the attributes argument is null.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest("SHA1withRSA",
                new X500Principal("CN=" + args[4]), key.getPublic(), null, key.getPrivate(), "BC");
        UserInfo user = new UserInfo();
        user.setUserName(args[4]);
        user.setUserEmail(args[5]);
        user.setCertReqChallenge("changeit");
        user.setKeyMode("ENROLL");
        // The DER request is sent as bare Base64 text, without PEM header lines.
        user.setCertReqBuffer(new String(Base64.encode(request.getEncoded())));
        OperationResult enrolled = manager.enrollCert(user);
        // Any other OperationResult type is a failure; fail calls System.exit, so the cast below
        // is reached only for a PickupResult.
        if (!(enrolled instanceof PickupResult)) {
            fail(enrolled);
        }

        QueryResult found = manager.queryCertBySerialNumber(((PickupResult) enrolled).getCertSerialNumber(), null);
        CertInfo cert = found.getResult();
        // A null CertInfo means the lookup found nothing; fail then reports the query result's own
        // code and message.
        if (cert == null) {
            fail(found);
        }
        System.out.println("serial number: " + cert.getCertSerialNumber());
        System.out.println("subject DN:    " + cert.getCertSubjectDN());
        System.out.println("status:        " + cert.getCertStatus());
    }

    /**
     * Prints the return code and message of a failed result and stops the JVM with status 1.
     */
    static void fail(OperationResult result) {
        System.out.println("failed, return code " + result.getReturnCode() + ": " + result.getMessage());
        System.exit(1);
    }
}
