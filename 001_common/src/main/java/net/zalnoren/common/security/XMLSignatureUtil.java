/*
 * Creates and checks XML digital signatures with Apache XML Security, whose Init.init call in the
 * static block runs before any XMLSignature is built. Signing appends a signature element under a
 * chosen element, adds a reference built from signatureId, and attaches the certificate and its
 * public key. Verification finds the first signature node by XPath and returns one flag for the
 * signature value followed by one flag per reference.
 */
package net.zalnoren.common.security;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.transform.TransformerException;

import net.zalnoren.common.exception.ZalnoRenException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xpath.CachedXPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLSignatureUtil
{
  public static final String DEFAULT_BASE_URI = "";
  public static final String DEFAULT_SIGNATURE_ALGORITHM = "";

  static
  {
    Init.init();
  }

  public void signDocument(Document doc, String baseURI, String signatureAlgorithm, Element positionElement, String signatureId, Key signingKey, X509Certificate certificate)
    throws XMLSecurityException
  {
    // Null or empty base URI and algorithm fall back to fixed defaults; a missing position element
    // or signature id is rejected instead.
    if (baseURI == null || baseURI.length() == 0)
      baseURI = "";

    if (signatureAlgorithm == null || signatureAlgorithm.length() == 0) {
      signatureAlgorithm = "";
    }

    if (positionElement == null) {
      throw new IllegalArgumentException(decodeString(""));
    }

    if (signatureId == null || signatureId.length() == 0)
      throw new IllegalArgumentException(decodeString(""));

    XMLSignature sig = new XMLSignature(doc, baseURI, signatureAlgorithm);
    // The signature element is placed as the last child of positionElement before the reference is
    // added and signing runs.
    positionElement.appendChild(sig.getElement());

    sig.addDocument("" + signatureId);
    sig.addKeyInfo(certificate);
    // certificate must not be null, since its public key is read here.
    sig.addKeyInfo(certificate.getPublicKey());

    sig.sign(signingKey);
  }

  public void signDocument(Document doc, Element positionElement, String signatureId, Key signingKey, X509Certificate certificate) throws XMLSecurityException
  {
    // The blank base URI and algorithm fail the length checks in the full overload, which then
    // substitutes its defaults.
    signDocument(doc, "", "", positionElement, signatureId, signingKey, certificate);
  }

  // the signature is checked against the certificate that the caller trusts, not a key that the document carries
  public boolean[] verifySignature(Document doc, String baseURI, X509Certificate certificate)
    throws TransformerException, XMLSecurityException
  {
    boolean flag = CryptoProviderSettings.g;
    if (baseURI == null || baseURI.length() == 0)
      baseURI = "";
    CachedXPathAPI xpathApi = new CachedXPathAPI();
    // Namespace prefixes in the XPath expression are resolved through this element's namespace
    // attribute.
    Element nscontext = doc.createElementNS(null, decodeString(""));
    nscontext.setAttributeNS(decodeString(""), decodeString(""), decodeString(""));

    Element sigElement = (Element)xpathApi.selectSingleNode(doc, decodeString(""), nscontext);

    XMLSignature xmlsig = new XMLSignature(sigElement, baseURI);
    boolean verifySuccess = xmlsig.checkSignatureValue(certificate);

    int signedContentLength = xmlsig.getSignedInfo().getSignedContentLength();
    // Index 0 holds the signature-value result and index i+1 holds reference i. For example, two
    // references give an array of length 3.
    boolean results[] = new boolean[signedContentLength + 1];
    results[0] = verifySuccess;
    int i = 0;
    do {
      if (i >= signedContentLength) {
        break;
      }

      results[i + 1] = xmlsig.getSignedInfo().getVerificationResult(i);
      i++;

      if (flag) {
        break;
      }

    } while (true);

    if (ZalnoRenException.a) {
      CryptoProviderSettings.g = !flag;
    }
    return results;
  }

  // Decodes an XOR-obfuscated string literal
  private static String decodeString(String string)
  {
    char[] chars = string.toCharArray();

    boolean checkEnd = chars.length != 1;
    for (int i = 0; ; ++i)
    {
      if (checkEnd) {
        if (i < chars.length)
          checkEnd = false;
        else
          return new String(chars);
      }

      char[] buffer = chars; int index = i; char c = buffer[index];
      int slot = (i % 5);
      // mask starts with the slot-4 value, because the switch has no default and cases 0 to 3
      // overwrite it.
      char mask = '\017'; switch (slot) { case 0:
        mask = 'j'; break;
      case 1:
        mask = '\022'; break;
      case 3:
        mask = '\030'; break;
      case 2:
        mask = '0'; } buffer[index] = (char)(c ^ mask);
      checkEnd = chars.length != 0;
    }
  }
}
