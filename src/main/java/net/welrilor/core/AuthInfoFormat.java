/*
 * Parses an AuthService XML document into an AuthInfo: the Pattern annotations tie element paths
 * to handler methods, with A naming the root element and K the RSAKeyValue element. The handlers
 * write into one shared AuthInfo, and parse rejects the result if validNull reports any field
 * still unset.
 */
package net.welrilor.core;

import java.math.BigInteger;

import org.welrilor.util.Base64;
import org.welrilor.util.Keys;
import org.welrilor.xml.Pattern;
import org.welrilor.xml.XMLFormat;

@Pattern("A=/AuthService")
public class AuthInfoFormat extends XMLFormat
{

	private AuthInfo info;

	public AuthInfoFormat(AuthInfo info)
	{
		this.info = info;
	}

	public AuthInfoFormat()
	{
		this.info = new AuthInfo();
	}

	public AuthInfo parse(Object obj) throws Exception
	{
		xpr(obj);
		String s = info.validNull();
		if (s != null)
		{
			throw new Exception("authinfo error: " + s + " is null");
		}
		return info;
	}

	@Pattern("$A")
	public void onauthservice(String value)
	{

	}

	@Pattern("$A/Spec/%")
	public void onspec(String value)
	{
		info.spec = value;
	}

	@Pattern("$A/SIDVersion/%")
	public void onsidversion(String value)
	{
		info.SIDVersion = value;
	}

	@Pattern("$A/SignatureAlgorithm/%")
	public void onsignalg(String value)
	{
		// Only the RSA-SHA1 XML Signature URI is mapped to a Java algorithm name; any other value
		// leaves signAlg null, so parse fails.
		if ("http://www.w3.org/2000/09/xmldsig#rsa-sha1".equals(value))
		{
			info.signAlg = "SHA1withRSA";
		}
	}

	@Pattern("$A/DigestAlgorithm/%")
	public void ondgstalg(String value)
	{
		if ("http://www.w3.org/2000/09/xmldsig#sha1".equals(value))
		{
			info.dgstAlg = "SHA-1";
		}
	}

	@Pattern("$A/PublicKey")
	public void onpublickey(String value)
	{

	}

	@Pattern("K=$A/PublicKey/RSAKeyValue/$")
	public void onkey(String value)
	{
		// Builds the key from the modulus and exponent stored by the two handlers below, so both
		// must be set before this runs.
		info.publicKey = Keys.generateRSAPublic(_rsakey_modulus,
				_rsakey_exponent);
	}

	private BigInteger _rsakey_modulus;

	private BigInteger _rsakey_exponent;

	@Pattern("$K/Modulus/%")
	public void onrsakeymodulus(String value)
	{
		// Signum 1 keeps the decoded big-endian bytes non-negative even when their top bit is set.
		_rsakey_modulus = new BigInteger(1, Base64.decode(value));
	}

	@Pattern("$K/Exponent/%")
	public void onrsakeyexponent(String value)
	{
		_rsakey_exponent = new BigInteger(1, Base64.decode(value));
	}

	@Pattern("*")
	public void onError(String s)
	{
		// Any element that no other pattern matches aborts parsing and reports its name.
		throw new RuntimeException("not matched element: '" + xe.name() + "'");
	}
}
