package LorbeVel;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * Utility used for performing DH key exchanges.
 */
public class DiffieHellmanUtil
{
    /**
     * Generates a Diffie-Hellman public/private key pair.
     * @param g The generator.
     * @param p The prime modulus.
     * @param privKeyLength The private key length.
     * @param provider The security provider name, or empty for the default.
     * @return The private value x and the public value y.
     * @throws InvalidInputException
     */
    public static BigInteger[] generateDhKeyPair( BigInteger g, BigInteger p, int privKeyLength, String provider ) throws InvalidInputException
    {
        KeyPair kp;
        BigInteger[] results = new BigInteger[2];
        try
        {
            // The spec's third argument is the private value length in bits.
            DHParameterSpec dhParams = new DHParameterSpec( p, g, privKeyLength );
            KeyPairGenerator kpg;
            // A provider named BCFIPS also gets that provider's DEFAULT random source; any other
            // non-empty name uses its default randomness, and an empty name uses the platform
            // default. A null provider fails here and is reported as invalid input.
            if ( provider.equals( "BCFIPS" ) )
            {
                    kpg = KeyPairGenerator.getInstance( "DH", "BCFIPS" );
                    SecureRandom random = SecureRandom.getInstance("DEFAULT", "BCFIPS");
                    kpg.initialize( dhParams, random );
            }
            else if ( provider.length() > 0 )
            {
                kpg = KeyPairGenerator.getInstance( "DH", provider );
                kpg.initialize( dhParams );
            }
            else
            {
                kpg = KeyPairGenerator.getInstance( "DH" );
                kpg.initialize( dhParams );
            }
            kp = kpg.generateKeyPair();
            results[0] = ((DHPrivateKey)kp.getPrivate()).getX();
            results[1] = ((DHPublicKey)kp.getPublic()).getY();
        }
        catch ( Exception ex )
        {
            // Every provider or parameter failure is reported as invalid input carrying only the
            // message.
            throw new InvalidInputException( ex.getMessage() );
        }
        return results;
    }

    /**
     * Computes shared secret.
     * @param ypub
     * @param xpriv
     * @param p
     * @param g
     * @param provider
     * @return The shared secret.
     * @throws InvalidInputException
     */
    public static byte[] computeDhSecret( BigInteger ypub, BigInteger xpriv, BigInteger p, BigInteger g, String provider ) throws InvalidInputException
    {
        byte[] out = null;
        try
        {
            DHPublicKeySpec pubDHKeySpec = new DHPublicKeySpec( ypub, p, g );
            DHPrivateKeySpec privDHKeySpec = new DHPrivateKeySpec( xpriv, p, g );

            KeyFactory dhkf = null;
            KeyAgreement ka = null;
            // An empty provider name selects the platform default for both the key factory and the
            // agreement.
            if ( provider.length() > 0 )
            {
                dhkf = KeyFactory.getInstance( "DH", provider );
                ka = KeyAgreement.getInstance( "DH", provider );
            }
            else
            {
                dhkf = KeyFactory.getInstance( "DH" );
                ka = KeyAgreement.getInstance( "DH" );
            }
                
            PublicKey dhPubKey = dhkf.generatePublic( pubDHKeySpec );
            PrivateKey dhPrivKey = dhkf.generatePrivate( privDHKeySpec );
            // A single doPhase call marked as the last phase suits a two-party exchange.
            ka.init( dhPrivKey );
            ka.doPhase( dhPubKey, true );
            out = ka.generateSecret();
        }
        catch ( Exception ex )
        {
            throw new InvalidInputException( ex.getMessage() );
        }
        return out;
    }

}
