/*
 * Static helpers over the JCA/JCE providers for generating and decoding keys, hashing, symmetric
 * and password-based encryption, key wrapping and signatures. Checked provider exceptions are
 * rethrown unchecked, mostly as IllegalArgumentException, so callers need no try blocks. The
 * password operations go through the char[] getCipher. It derives a PBEWithMD5AndDES key and pairs
 * it with the salt and an iteration count, then calls the Key-based getCipher. Every encrypt,
 * decrypt, wrap and unwrap path ends in that Key-based getCipher.
 */
package org.welrilor.util;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Keys {

	/**
	 * An unknown algorithm name becomes IllegalArgumentException. keySize goes to
	 * KeyGenerator.init unchanged, so an unsupported size fails there.
	 */
	public static SecretKey generateSecret(String alg, int keySize) {
		KeyGenerator g = null;
		try {
			g = KeyGenerator.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
		g.init(keySize);
		return g.generateKey();
	}

	/**
	 * Builds a PBE key from the password alone. The salt and iteration count are supplied later as
	 * cipher parameters by getCipher(int, char[], byte[]).
	 */
	static SecretKey generateSecret(char[] password) {
		String alg = "PBEWithMD5AndDES";
		try {
			return SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password));
		} catch (InvalidKeySpecException e) {
			throw new RuntimeException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shared by the RSA helpers: turns a key spec into a key and reports bad specs and unknown
	 * algorithms as IllegalArgumentException.
	 */
	private static PublicKey generatePublic(String alg, KeySpec keySpec) {
		try {
			return KeyFactory.getInstance(alg).generatePublic(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static PrivateKey generatePrivate(String alg, KeySpec keySpec) {
		try {
			return KeyFactory.getInstance(alg).generatePrivate(keySpec);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Follows the same pattern as generateSecret: only the algorithm lookup is wrapped, and
	 * keySize is passed to initialize as given.
	 */
	public static KeyPair generatePair(String alg, int keySize) {
		KeyPairGenerator g = null;
		try {
			g = KeyPairGenerator.getInstance(alg);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
		g.initialize(keySize);
		return g.genKeyPair();
	}

	/**
	 * Decodes an X.509 SubjectPublicKeyInfo encoding. format may be null or "X.509"; any other
	 * value is rejected before decoding.
	 */
	public static PublicKey generatePublic(String alg, byte[] encodedKey, String format) {
		KeyFactory f = null;
		try {
			f = KeyFactory.getInstance(alg);
			if (format != null && !format.equals("X.509")) {
				throw new IllegalArgumentException("format");
			}
			return f.generatePublic(new X509EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Builds an RSA key from its modulus and public exponent; generateRSAPrivate below does the
	 * same with the private exponent.
	 */
	public static PublicKey generateRSAPublic(BigInteger modulus, BigInteger exponent) {
		return generatePublic("RSA", new RSAPublicKeySpec(modulus, exponent));
	}

	public static PrivateKey generateRSAPrivate(BigInteger modulus, BigInteger exponent) {
		return generatePrivate("RSA", new RSAPrivateKeySpec(modulus, exponent));
	}

	/**
	 * Mirror of the X.509 decoder for private keys: format must be null or "PKCS#8", and the bytes
	 * are read as a PKCS8EncodedKeySpec.
	 */
	public static PrivateKey generatePrivate(String alg, byte[] encodedKey, String format) {
		KeyFactory f = null;
		try {
			f = KeyFactory.getInstance(alg);
			if (format != null && !format.equals("PKCS#8")) {
				throw new IllegalArgumentException("format");
			}
			return f.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * alg is a MessageDigest name such as "SHA-1"; MD5 and SHA1 below are fixed-name shortcuts.
	 */
	public static byte[] digest(byte[] data, String alg) {
		try {
			return MessageDigest.getInstance(alg).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Uses the key's algorithm name as the whole transformation with no parameters, so the
	 * provider's default mode and padding apply. decrypt must therefore get a key with the same
	 * algorithm name.
	 */
	public static byte[] encrypt(byte[] data, SecretKey key) {
		try {
			return getCipher(Cipher.ENCRYPT_MODE, key, null).doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalArgumentException(e);
		} catch (BadPaddingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] decrypt(byte[] data, SecretKey key) {
		try {
			return getCipher(Cipher.DECRYPT_MODE, key, null).doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalArgumentException(e);
		} catch (BadPaddingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Records the key type so that unwrap can tell Cipher.unwrap what kind of key to rebuild. Any
	 * Key that is not public, private or secret is refused.
	 */
	public static byte[] wrap(Key key, char[] password, byte[] salt) {
		int type = 0;
		if (key instanceof PublicKey) {
			type = Cipher.PUBLIC_KEY;
		} else if (key instanceof PrivateKey) {
			type = Cipher.PRIVATE_KEY;
		} else if (key instanceof SecretKey) {
			type = Cipher.SECRET_KEY;
		} else {
			throw new IllegalArgumentException("key");
		}
		// The same 8-byte salt must be passed to unwrap, because it feeds the PBE parameters of
		// both ciphers.
		if (salt.length != 8) {
			throw new IllegalArgumentException("salt");
		}
		byte[] wrapped = null;
		byte[] algBytes = null;
		try {
			wrapped = getCipher(Cipher.WRAP_MODE, password, salt).wrap(key);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalArgumentException(e);
		}
		try {
			algBytes = key.getAlgorithm().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		// 数据布局：密钥类型、算法名长度、算法名、包装后的密钥
		int alen = algBytes.length;
		// For an AES secret key, algBytes is 3 bytes, so r is [3 (SECRET_KEY), 3, 'A', 'E', 'S',
		// wrapped bytes...] and its length is 5 + wrapped.length.
		byte[] r = new byte[1 + 1 + alen + wrapped.length];
		r[0] = (byte)type;
		r[1] = (byte)alen;
		System.arraycopy(algBytes, 0, r, 2, alen);
		System.arraycopy(wrapped, 0, r, 2 + alen, wrapped.length);
		return r;
	}

	/**
	 * The password and salt must match the ones given to wrap for the key bytes to be recovered.
	 */
	public static Key unwrap(byte[] keydata, char[] password, byte[] salt) {
		// 按wrap生成的布局解析数据
		int alen = keydata[1];
		String keyAlg = null;
		try {
			keyAlg = new String(keydata, 2, alen, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Everything after the type byte, the length byte and the name is the wrapped key.
		byte[] wrapped = new byte[keydata.length - alen - 2];
		System.arraycopy(keydata, 2 + alen, wrapped, 0, wrapped.length);
		// 对剩余数据执行解包
		try {
			// keydata[0] is the type byte (PUBLIC_KEY, PRIVATE_KEY or SECRET_KEY) that wrap
			// stored.
			return getCipher(Cipher.UNWRAP_MODE, password, salt).unwrap(wrapped, keyAlg, keydata[0]);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The transformation is the key's algorithm name, and params may be null when the algorithm
	 * needs none.
	 */
	static Cipher getCipher(int opMode, Key key, AlgorithmParameterSpec params) {
		String alg = null;
		Cipher c = null;
		try {
			alg = key.getAlgorithm();
			c = Cipher.getInstance(alg);
			c.init(opMode, key, params);
			return c;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Signs the data in a single update. alg names the signature algorithm and must fit the key
	 * type, or initSign fails and the error surfaces as IllegalArgumentException.
	 */
	public static byte[] sign(byte[] data, PrivateKey key, String alg) {
		Signature s = null;
		try {
			s = Signature.getInstance(alg);
			s.initSign(key);
			s.update(data);
			return s.sign();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (SignatureException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Returns false when the signature does not match. A malformed signature may instead raise
	 * SignatureException, which surfaces as IllegalArgumentException.
	 */
	public static boolean verify(byte[] data, byte[] sign, PublicKey key, String alg) {
		Signature s = null;
		try {
			s = Signature.getInstance(alg);
			s.initVerify(key);
			s.update(data);
			return s.verify(sign);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException(e);
		} catch (SignatureException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static byte[] MD5(byte[] data) {
		return digest(data, "MD5");
	}

	public static byte[] SHA1(byte[] data) {
		return digest(data, "SHA-1");
	}

	/**
	 * Password-based counterpart of encrypt(byte[], SecretKey). Block and padding errors surface
	 * here as RuntimeException rather than IllegalArgumentException.
	 */
	public static byte[] encrypt(byte[] data, char[] password, byte[] salt) {
		try {
			return getCipher(Cipher.ENCRYPT_MODE, password, salt).doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new RuntimeException(e);
		} catch (BadPaddingException e) {
			throw new RuntimeException(e);
		}
	}

	public static byte[] decrypt(byte[] data, char[] password, byte[] salt) {
		try {
			return getCipher(Cipher.DECRYPT_MODE, password, salt).doFinal(data);
		} catch (IllegalBlockSizeException e) {
			throw new IllegalArgumentException(e);
		} catch (BadPaddingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Derives the PBE key and uses an iteration count of 1024. Encryption and decryption must use
	 * the same password and salt for the round trip to work.
	 */
	static Cipher getCipher(int opMode, char[] password, byte[] salt) {
		SecretKey key = generateSecret(password);
		PBEParameterSpec params = new PBEParameterSpec(salt, 1024);
		return getCipher(opMode, key, params);
	}
}
