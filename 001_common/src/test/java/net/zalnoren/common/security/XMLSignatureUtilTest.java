/*
 * Tests that signing puts an enveloped XML signature into a DOM document. The test builds an RSA
 * key pair and a self-signed certificate, marks a child element's "Id" attribute as an XML ID, and
 * signs it by the reference "#payload". It then parses the written Signature element back to check
 * the algorithm, verifies it, tampers with the signed text, and checks that a null element or an
 * empty reference is refused.
 */
package net.zalnoren.common.security;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class XMLSignatureUtilTest {

    @Test
    void signsAnElementByItsIdWithTheCallersAlgorithm() throws Exception {
        // 2048-bit RSA keys serve both as the signing key and as the key inside the self-signed
        // certificate, so verifying with the certificate's public key checks the same pair.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Security.addProvider(new BouncyCastleProvider());
        X509V1CertificateGenerator certificates = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=signer");
        certificates.setSerialNumber(BigInteger.ONE);
        certificates.setIssuerDN(name);
        certificates.setSubjectDN(name);
        // The validity runs from one minute back (60000 ms) to one hour ahead (3600000 ms), so the
        // certificate is already valid even if clocks differ slightly.
        certificates.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        certificates.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
        certificates.setPublicKey(keys.getPublic());
        certificates.setSignatureAlgorithm("SHA256WithRSAEncryption");
        X509Certificate certificate = certificates.generate(keys.getPrivate(), "BC");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element root = doc.createElementNS(null, "root");
        doc.appendChild(root);
        Element data = doc.createElementNS(null, "data");
        data.setAttributeNS(null, "Id", "payload");
        // Without this call the DOM knows no ID attribute, and the reference "#payload" could not
        // be resolved to this element.
        data.setIdAttributeNS(null, "Id", true);
        data.setTextContent("signed text");
        root.appendChild(data);

        XMLSignatureUtil util = new XMLSignatureUtil();
        // Passes an empty base URI, the caller's signature algorithm, root as the element to act
        // on, the same-document reference "#payload", and the key and certificate.
        util.signDocument(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, root, "#payload", keys.getPrivate(), certificate);

        Element signatureElement = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        assertNotNull(signatureElement);
        XMLSignature signature = new XMLSignature(signatureElement, "");
        assertEquals(XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256, signature.getSignedInfo().getSignatureMethodURI());
        assertTrue(signature.checkSignatureValue(certificate.getPublicKey()));

        data.setTextContent("changed text");
        // A fresh XMLSignature is parsed, and checking it re-digests the referenced element, so
        // the changed text must fail verification.
        assertFalse(new XMLSignature(signatureElement, "").checkSignatureValue(certificate.getPublicKey()));

        // Both calls must fail with IllegalArgumentException: the first has no element, the second
        // an empty reference.
        assertThrows(IllegalArgumentException.class, () -> util.signDocument(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                null, "#payload", keys.getPrivate(), certificate));
        assertThrows(IllegalArgumentException.class, () -> util.signDocument(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256,
                root, "", keys.getPrivate(), certificate));
    }
}
