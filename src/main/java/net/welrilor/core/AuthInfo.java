/*
 * Holds the auth service's settings (spec, SID version, signature and digest algorithm names, RSA
 * public key), filled in by a parser in this package and read through getters.
 */
package net.welrilor.core;

import java.security.PublicKey;

public class AuthInfo
{

	String spec;

	String SIDVersion;

	String signAlg;

	String dgstAlg;

	PublicKey publicKey;

	public String getSpec()
	{
		return spec;
	}

	public String getSIDVersion()
	{
		return SIDVersion;
	}

	public String getSignatureAlgorithm()
	{
		return signAlg;
	}

	public String getDigestAlgorithm()
	{
		return dgstAlg;
	}

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	/**
	 * Names the unset fields, comma-separated, or returns null when all are set; with spec and
	 * publicKey missing, rs is "spec,publicKey," and the trailing comma is dropped.
	 */
	String validNull()
	{
		String rs = "";
		if (SIDVersion == null)
			rs += "SIDVersion,";
		if (spec == null)
			rs += "spec,";
		if (signAlg == null)
			rs += "signAlg,";
		if (publicKey == null)
			rs += "publicKey,";
		if (dgstAlg == null)
			rs += "dgstAlg";

		return rs.isEmpty() ? null : (rs.endsWith(",") ? rs.substring(0, rs
				.length() - 1) : rs);
	}

	@Override
	public String toString()
	{
		return SIDVersion + "|" + spec + "|" + signAlg + "|" + publicKey + "|"
				+ dgstAlg;
	}

}
