/*
 * Holds key material for one RSA exchange plus a symmetric key; both methods pass their input to
 * TunnelCipher.doRSA with the modulus and either the fixed public exponent 65537 or the private
 * exponent.
 */
package lib;

import java.math.BigInteger;

public class SSLHandle {

	public TunnelCipher  cipher        = new TunnelCipher();
	public byte[]   symmetricKey       = null;
	public BigInteger pubExpInt        = new BigInteger("65537");		
	public BigInteger modulusInt       = null; 
	public BigInteger privExpInt       = null;
	
	public byte[]
	RSAEncipher(byte[] input)
	{
		return TunnelCipher.doRSA(input,
                   pubExpInt,modulusInt);	
	}

	public byte[]
	RSADecipher(byte[] input)
	{
		return TunnelCipher.doRSA(input,
				   privExpInt,modulusInt);	
	}

}
