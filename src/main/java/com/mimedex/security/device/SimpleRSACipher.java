package com.mimedex.security.device;

import com.baltimore.jcrypto.mpa.mpa_num;
import com.baltimore.jcrypto.prng.prng;
import com.baltimore.jcrypto.provider.crypto.cipher.AsymmetricCipher;
import com.baltimore.jcrypto.provider.crypto.cipher.BlockCipher;
import com.baltimore.jcrypto.provider.crypto.keygen.RSAPublicKeyHolder;
import com.baltimore.jcrypto.provider.crypto.padding.OAEP;
import com.baltimore.jcrypto.provider.crypto.padding.Padding;
import com.baltimore.jcrypto.utils.Buffer;
import com.baltimore.jcrypto.utils.JCRYPTOException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSACipher is a encryption/decryption cipher that uses RSA encoding and decoding.
 */
public class SimpleRSACipher extends com.baltimore.jcrypto.provider.crypto.cipher.BlockCipher implements AsymmetricCipher {
  
  /**
   * The constructor.
   */
  public SimpleRSACipher() {
    super();
    // "PKCS#1" is the padding name until engineSetPadding changes it. At init, a padding object is
    // made from this name if none exists yet.
    paddingAlgorithm = "PKCS#1";
    random = prng.DefaultRandom;
  }


  /**
     * This is the init method for all RSA ciphers.
     * If this method is not being used to intialise a RSA cipher then the results will be undefined.
     * @param opmode - the mode the cipher is utilised in, ie. ENCRYPT_MODE or DECRYPT_MODE.
     * @param key - the key to use on e/d, this must be an RSA key
     * @exception InvalidKeyException - this exception is thrown in a number of different circumstances, see the message for 
     * more information.
     * @see java.security.Key
     * @see javax.crypto.Cipher
     */
    public void init(int opmode, Key key) throws InvalidKeyException {
      init(opmode, key, prng.DefaultRandom);
    }


    /**
       * This method is used to initialise a RSA cipher with the given opmode and key.
       * @param opmode - the mode in which the cipher is to operate, e.g. ENCRYPT_MODE or DECRYPT_MODE.
       * @param key - the RSA key to perform the operation on.
       * @param sr - the source of randomness handed to the padding.
       * @see java.security.Key
       * @see javax.crypto.Cipher
       */
      public void init(int opmode,Key key,SecureRandom sr) throws InvalidKeyException {
        this.engineInit(opmode,key,sr);
        state = opmode;
      }


//----------------------------------------------------------------------------
    /**
     * This method will end the de/encryption process.  
     * All data that was previously input is now input as a single array and is de/encoded in
     * accordance with the RSA algorithm. The data for de/encryption is subject to padding.
     * @param input - the array of data we wish to de/en-crypt.
     * @exception IllegalBlockSizeException - thrown if the remaining data does not form a full block.
     * @exception BadPaddingException - thrown if the ciphertext is not formed correctly
     * @see javax.crypto.Cipher
     */
    public final byte[] doFinal(byte[] input) 
      throws BadPaddingException,
      IllegalBlockSizeException {
      // Unlike the three-argument form, a null input fails here at input.length.
      return doFinal(input,0,input.length);
    }


    /**
     * The doFinal method is used to complete an encryption/decryption session with any outstanding data.
     * All data that was previously input is now input as a single array.
     * The data for de/encryption is now subject to padding.
     * @param input - the array of data we wish to write, or null
     * @param offset - where in the array to start writing.
     * @param len - how many bytes to read from the array.
     * @return the result of the de/encryption session as an array of bytes, or null
     * @see javax.crypto.Cipher#doFinal(byte[], int, int)
     */
    public final byte[] doFinal(byte[] input, int offset, int len) 
      throws BadPaddingException, IllegalBlockSizeException {
      return engineDoFinal(input, offset, len);
    }
 
    
    /**
     * crypt_data() uses the RSA algorithm to either de/encode the input data.
     * @param input - the array to either de/en-crypt.
     * @param output - the array we write the result back to.
     */
    private void crypt_data(mpa_num input, mpa_num output) throws JCRYPTOException {
      
      // Public keys, and private keys without usable CRT values, use exponent and modulus
      // directly. The CRT branch never reads exponent, only the five values taken from an
      // RSAPrivateCrtKey.
      if(keyIsPublic || (! useCRT)) {
        mpa_num.mpa_expm(input, exponent, modulus, output);
      }
      else {                                                    
        mpa_num.mpa_crt(input, prime_p, prime_q, exponent_dp, exponent_dq, coefficient_u, output);
      }
    }


	/**
	 * This method ends a decryption session.  Any remaining ciphertext is
	 * decrypted; after that no partial block may be left in the buffer.
	 * @param data - the array of ciphertext for decoding
	 * @see #decryptInit(java.security.PrivateKey)
	 */
	protected byte[] decryptFinal(byte[] data) throws IllegalBlockSizeException,BadPaddingException {
		
		// Initial null input data or zero length input data?
		if (((data == null) || (data != null && data.length == 0)) && (state == 0)) {
			// Only an uninitialised cipher gets this shortcut. Once initialised, empty input still
			// goes through the checks below.
			return NOTHING;
		}
		// Incorrect cipher state?
		if (state != Cipher.DECRYPT_MODE) {
			throw new IllegalStateException("JCRYPTO_RSACipher::decryptFinal(byte[]) - not initialised for decryption");
		}
		// Initialise output array to zero-length
		byte[] output = NOTHING;
      
		//no data?
		if (data != null) {
			try {
			    // The remaining ciphertext runs through the same block loop as update, so bytes
			    // buffered by earlier updates are finished here too.
			    output = decryptUpdate(data, 0, data.length);
			} catch (ArrayIndexOutOfBoundsException e) {
			    // decryptUpdate reports each failure of a block, its padding among them, as this exception
			    throw new BadPaddingException(e.getMessage());
			}
		} 

		// At this point we should have an empty buffer
		if (buffer.size() != 0) {
	    	// Leftover bytes mean the total ciphertext was not a multiple of blockSize. For
	    	// example, 300 bytes with blockSize 128 leave 44.
	    	throw new IllegalBlockSizeException("JCRYPTO_RSACipher::decryptFinal(byte[], int, int) - unable to form a complete block");
		} 
		// Back to a state of not being initialised
		state = 0;
		// state is cleared only on success. After a failure it stays DECRYPT_MODE until the next
		// init clears it.
		return output;
	}
      
private void decryptInit(PrivateKey rsa_key) throws InvalidKeyException {

    if (rsa_key == null) {
      throw new InvalidKeyException("Key is null.");
    }
    else if (state != 0) {
      throw new IllegalStateException("JCRYPTO_RSACipher is initialised, please finish the decryption session first.");
    }
    else {
      
      keyIsPublic = false;
      // A PrivateKey that is not an RSAPrivateKey fails this cast with ClassCastException. The
      // cast is outside the try below, so it is not turned into InvalidKeyException.
      RSAPrivateKey prv = (RSAPrivateKey) rsa_key;
      try {
        modulus  = mpa_num.convertTompa_num(prv.getModulus());
        exponent = mpa_num.convertTompa_num(prv.getPrivateExponent());
        
        if( prv instanceof RSAPrivateCrtKey) {
          prime_p = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeP());
          prime_q = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeQ());
          exponent_dp  = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeExponentP());
          exponent_dq  = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeExponentQ());
          coefficient_u = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getCrtCoefficient());

          // A CRT key whose five CRT values all equal mpaDefault is treated as carrying none, and
          // crypt_data falls back to plain exponentiation with the private exponent.
          if(prime_p.mpa_equal(mpaDefault) && 
             prime_q.mpa_equal(mpaDefault) && 
             exponent_dp.mpa_equal(mpaDefault) && 
             exponent_dq.mpa_equal(mpaDefault) && 
             coefficient_u.mpa_equal(mpaDefault)) {
            useCRT = false;
          }
          else {
            useCRT = true;
          }

        }
        else {
          useCRT = false;
        }

        // okay then is there any problem with the structure of the key?
        int  mod_bits  = modulus.mpa_bits();           // get number of bits in modulus
        // A result of -1 is taken as the modulus being below the exponent. An exponent equal to
        // the modulus still passes.
        if( modulus.mpa_cmp(exponent) == -1) {  
          throw new InvalidKeyException("Modulus shorter than exponent");
        }

        // initialise the class variables for use with the key
        // get length, in bytes, of modulus
        blockSize  = (mod_bits >>> 3) + ((mod_bits % 8) == 0 ? 0 : 1);

        // check if we have a padding instance set up yet
        if (paddingImpl == null) {
            // A padding object is made from paddingAlgorithm only when none exists yet. An
            // existing one is kept and only re-initialised for the new block size.
            if (paddingAlgorithm != null) {
                paddingImpl = Padding.getInstance(paddingAlgorithm);
            }
        }


        if (paddingImpl != null) {
            // The second flag is !keyIsPublic on both decrypt paths and keyIsPublic on both
            // encrypt paths. So it is true only for private-key decryption and public-key
            // encryption.
            paddingImpl.initialize(blockSize, !keyIsPublic);
            paddingImpl.setRandomGenerator(random);

           // OAEP also takes the mask function from engineSetPadding and the hash and P values
           // from the init parameters. Each of these stays null unless it was supplied.
           if (paddingImpl instanceof OAEP) {
                ((OAEP)paddingImpl).initialize(oaepMGF, oaepHF, oaepP);
            }
        }

        // set important sized values for later use
        bytelen    = blockSize - paddingImpl.padMinLength();

        // initialise buffer for use in encrypt
        if (paddingImpl != null) {
          // Padded mode works on whole modulus-sized blocks. Without padding, the block holds only
          // bytelen bytes.
          block  = new byte[blockSize];
        }
        else {
          block  = new byte[bytelen];
        }

        // if buffer length is 0 throw an exception
        if (bytelen == 0) {
          // Rejects a modulus that leaves no room for data once the padding's minimum length is
          // taken from the block.
          throw new InvalidKeyException("Error: modulus too short");
        }

        // set up buffer to hold input data which will be in chunks of length blockSize
        buffer = new Buffer(blockSize);
      } 
      catch (Exception excep) {
        // Any failure while reading or checking the key, including the InvalidKeyExceptions thrown
        // above, is re-thrown as InvalidKeyException, and only the message is kept.
        throw new InvalidKeyException(excep.getMessage());
      }
    }

  }
 
/**
 * This is the init method which is called if the user is wishing to decrypt using the 
 * supplied public key.
 * @param key - this must be an RSA public key.
 * @exception InvalidKeyException - thrown if there is a problem with the key.
 */
	private void decryptInit(PublicKey rsa_key) throws InvalidKeyException {

    if (rsa_key == null) {
      throw new InvalidKeyException("Key is null.");
    }
    else if (state != 0) {
      throw new IllegalStateException("JCRYPTO_RSACipher is already initialised, please finish the session first.");
    }
    else {
      
      // The key provided is of type PublicKey, first
      // convert it to an RSAPublicKey
      RSAPublicKey phk;
      // A PublicKey of another class is rebuilt from its encoding. If that fails, the cast in the
      // catch runs outside the later try, so a non-RSA key ends in ClassCastException rather than
      // InvalidKeyException.
      if(!(rsa_key instanceof RSAPublicKey)){
        try{
          byte[] encoded=rsa_key.getEncoded();
          phk = new RSAPublicKeyHolder(encoded);
        }
        catch(Exception ex){
          phk = (RSAPublicKey)rsa_key;
        }
      }  
      else {
        phk = (RSAPublicKey)rsa_key;
      }

      RSAPublicKey pub = phk;

      try {
        modulus  = mpa_num.convertTompa_num(pub.getModulus());
        exponent = mpa_num.convertTompa_num(pub.getPublicExponent());
        keyIsPublic = true;
        // Clearing the CRT values drops those of an earlier private key. crypt_data never reads
        // them while keyIsPublic is true.
        prime_p = null;
        prime_q = null;
        exponent_dp = null;
        exponent_dq = null;
        coefficient_u = null;        
    
        // okay then is there any problem with the structure of the key?
        int  mod_bits  = modulus.mpa_bits();           // get number of bits in modulus
        if( modulus.mpa_cmp(exponent) == -1) {  
          throw new InvalidKeyException("Modulus shorter than exponent");
        }

        // initialise the class variables for use with the key
        // get length, in bytes, of modulus
        blockSize  = (mod_bits >>> 3) + ((mod_bits % 8) == 0 ? 0 : 1);

        // check if we have a padding instance set up yet
        if (paddingImpl == null) {
            if (paddingAlgorithm != null) {
                paddingImpl = Padding.getInstance(paddingAlgorithm);
            }
        }

        if (paddingImpl != null) {
            paddingImpl.initialize(blockSize, !keyIsPublic);
            paddingImpl.setRandomGenerator(random);

           if (paddingImpl instanceof OAEP) {
                ((OAEP)paddingImpl).initialize(oaepMGF, oaepHF, oaepP);
            }
        }

        // set important sized values for later use
        bytelen    = blockSize - paddingImpl.padMinLength();

        // initialise buffer for use in encrypt
        if (paddingImpl != null) {
          block  = new byte[blockSize];
        }
        else {
          block  = new byte[bytelen];
        }

        // if buffer length is 0 throw an exception
        if (bytelen == 0) {
          throw new InvalidKeyException("Error: modulus too short");
        }


        // set up buffer to hold input data which will be in chunks of length blockSize
        buffer = new Buffer(blockSize);
      } 
      catch (Exception excep) {
        throw new InvalidKeyException(excep.getMessage());
      }
    }
  }


	/**
	 * This method is used to convert a chunk of ciphertext into a plaintext.
	 * It is expected that once initialised the cipher will be used to 
	 * decrypt an arbitrarily large amount of ciphertext, so the method only
	 * ever operates on complete blocks of data.  If there is insufficient 
	 * data to form a complete block the data is buffered until enough has
	 * been supplied for a full block; only then will a block be converted.
	 * @param input - the array of ciphertext for decoding
	 * @param inputOffset - the position in the array to start reading from
	 * @param inputLength - the maximum number of bytes to read from the array
	 * @return a byte array containing the converted plaintext
	 * @see #decryptInit(java.security.PrivateKey)
	 */
	private  byte[] decryptUpdate(byte[] input, int inputOffset, int inputLength) {
	
		// Ciphertext is consumed in blockSize chunks, and each full chunk is decrypted on its own.
		// A null input throws NullPointerException at the length check, before the try.
		mpa_num input_num;

		// Check the state of the cipher to make sure that we are able to decrypt.
		if (state != Cipher.DECRYPT_MODE) {
			throw new IllegalStateException("JCRYPTO_RSACipher::decryptUpdate(byte[], int, int) - not initialised for decryption");
    		}
		
		// If there is no data to perform the update method upon then return zero-length array
		if (input.length != 0 && inputLength != 0) {
			// Input is buffered first, so a chunk shorter than blockSize is held until a later
			// call completes a block. Until then the call returns an empty array.
			try {
		
				// Put the data in the buffer incase there is not enough
				buffer.addToBuf(input, inputOffset, inputLength);

				// If 0 with truncated division it means that there isn't enough input to even form a single block to decrypt.
				if (buffer.size()/blockSize == 0)
					return NOTHING;

				// Collects the decrypted output
				Buffer update = new Buffer(input.length);
				// One number object is reused for every block of this call, and each result is
				// written back into it.
				input_num = new mpa_num(0);
				byte[] processed = new byte[bytelen];
	
				// decrypt and unformat previous input data
				while(buffer.size()/blockSize > 0) {

					// If we have been initialised with pad info then use that to decrypt and unpad.
					// NOTE that we are using block[blocksize] whereas if JUST normal decrypting then
					// we are using block[bytelen]
		
					if(paddingImpl != null) {
					  //There is a paddingimpl so use that to unpad
					  buffer.flushBuf(block, buffer.size() - blockSize);
					  input_num.mpa_make(block);
					  crypt_data(input_num,input_num);
		
						// The decrypted value must fit in blockSize bytes. For a 128-byte block,
						// anything over 1024 bits is rejected before unpadding.
						if(input_num.mpa_bits() > blockSize<<3) {
						  throw new Exception("JCRYPTO_RSACipher::decryptUpdate - "+input_num.mpa_bits()+" > "+(blockSize<<3));
						}
						block = input_num.mpa_getbytearray(block,blockSize);
						//unpad the array using the padding implementation
						byte[] chopped = this.paddingImpl.unpad(block);
						update.addToBuf(chopped);

					} else {
						// No padding is being utilised so the decrypted data will not be padded.
						buffer.flushBuf(block, buffer.size() - bytelen);
						input_num.mpa_make(block);
						crypt_data(input_num,input_num);
						if(input_num.mpa_bits() > bytelen<<3) {
					  	throw new Exception("JCRYPTO_RSACipher::decryptUpdate - "+input_num.mpa_bits()+" > "+(bytelen<<3));
						}
						block = input_num.mpa_getbytearray(block,bytelen);
						update.addToBuf(block);
					}
		
				}
				return update.getBuf();
			}
			catch (Exception e) {
				// Every failure while decrypting, whether in the key operation, the size check or
				// the unpadding, leaves this method as ArrayIndexOutOfBoundsException.
				// decryptFinal turns that into BadPaddingException, but engineUpdate lets it
				// through unchanged.
				throw new ArrayIndexOutOfBoundsException(e.toString());
			}
		}
		else {
			return NOTHING;
		}
	}
      
/**
 * This method is used to end the encryption session.
 * This results in all data supplied to this point being de/en-crypted.
 * If there is insufficient data for a full block then the remaining data is padded appropriately.
 * @param data - the array of plaintext to be encoded
 * @see #encryptUpdate(byte[], int, int)
 */
private byte[] encryptFinal(byte[] data) throws IllegalBlockSizeException,BadPaddingException {

	// The buffered remainder, possibly empty, is always padded and encrypted as one final block,
	// so the result is the update output plus exactly blockSize bytes. With bytelen 100 and
	// blockSize 128, 250 bytes give 256 bytes from update and a 50-byte tail that becomes one more
	// block: 384 in all.
	byte[] updateBuffer = null;
	byte[] newbuf = null;
      	      
	// Check the state of the cipher.
	if (state != Cipher.ENCRYPT_MODE) {
		throw new IllegalStateException("JCRYPTO_RSACipher::encryptFinal(byte[]) - not initialised for encryption");
	}
      
	if(data != null && data.length != 0) {
		updateBuffer = encryptUpdate(data, 0, data.length);
        	// only one block needed for the final update
    		newbuf = new byte[updateBuffer.length + blockSize];
	} else {
		newbuf = new byte[blockSize];
	}
 	
	try {
        	byte[] trailer = new byte[buffer.size()];
        	buffer.flushBuf(trailer);
      
		mpa_num encrypted;
        	encrypted = new mpa_num(0);
	  		block = paddingImpl.pad(trailer, block);
      
		encrypted.mpa_make(block);
		crypt_data(encrypted, encrypted);
		encrypted.mpa_getbytearray(block,blockSize);
 	} catch (Exception e) {
        	// A failure while padding or encrypting the last block is reported as
        	// IllegalBlockSizeException, and state is then left as ENCRYPT_MODE.
        	throw new IllegalBlockSizeException(e.getMessage());
	}
      
    	if(block.length== 0) {
	 	return updateBuffer;
	}
      
	if (updateBuffer != null) {
		System.arraycopy(updateBuffer, 0, newbuf, 0, updateBuffer.length); 
	    	System.arraycopy(block, 0, newbuf, updateBuffer.length, blockSize);
	} else {
	    	System.arraycopy(block, 0, newbuf, 0, blockSize);
    	}

    // cipher returns to the uninitialised state
    state = 0;
    return newbuf;
  }

/**
 * This is the init method which is called if the user is wishing to encrypt using the 
 * supplied private key.
 * @param key - this must be an RSA private key.
 * @exception InvalidKeyException - thrown if there is a problem with the key.
 */
	private void encryptInit(PrivateKey rsa_key) throws InvalidKeyException {
		
		if (rsa_key == null) {
			throw new InvalidKeyException("Key is null.");
		}
		else if (state != 0) {
      		throw new IllegalStateException("JCRYPTO_RSACipher is already initialised, please finish the session first.");
    		}
    		else {
      		
      		keyIsPublic = false;
		      // As in decryptInit, a non-RSA private key fails this cast outside the try with
		      // ClassCastException.
		      RSAPrivateKey prv = (RSAPrivateKey) rsa_key;
      		try {
		        modulus  = mpa_num.convertTompa_num(prv.getModulus());
		        exponent = mpa_num.convertTompa_num(prv.getPrivateExponent());
		        if( prv instanceof RSAPrivateCrtKey) {
		          prime_p = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeP());
		          prime_q = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeQ());
		          exponent_dp  = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeExponentP());
		          exponent_dq  = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getPrimeExponentQ());
		          coefficient_u = mpa_num.convertTompa_num(((RSAPrivateCrtKey)prv).getCrtCoefficient());
		          if(prime_p.mpa_equal(mpaDefault) && 
		             prime_q.mpa_equal(mpaDefault) && 
		             exponent_dp.mpa_equal(mpaDefault) && 
		             exponent_dq.mpa_equal(mpaDefault) && 
		             coefficient_u.mpa_equal(mpaDefault)) {
		            useCRT = false;
		          }
		          else {
		            useCRT = true;
		          }
		        }
		        else {
		          useCRT = false;
        }
		        // okay then is there any problem with the structure of the key?
		        int mod_bits  = modulus.mpa_bits();  
		        // get number of bits in modulus
			        
		        if( modulus.mpa_cmp(exponent) == -1) {  
        	      		throw new InvalidKeyException("Modulus shorter than exponent");
		        }
				        
		        // initialise the class variables for use with the key
		        // get length, in bytes, of modulus
		        blockSize  = (mod_bits >>> 3);
		        // A modulus that is not a whole number of bytes takes one more byte. A 1024-bit
		        // modulus gives 128, and a 1025-bit one gives 128 + 1 = 129.
		        if(mod_bits%8 != 0) {
		          blockSize ++;
		        }

	        	// check if we have a padding instance set up yet
        		if (paddingImpl == null) {
            			if (paddingAlgorithm != null) {
                			paddingImpl = Padding.getInstance(paddingAlgorithm);
            			}
        		}

        		if (paddingImpl != null) {
            		// Encryption passes keyIsPublic itself, the reverse of the decrypt paths.
            		paddingImpl.initialize(blockSize, keyIsPublic);
            		paddingImpl.setRandomGenerator(random);

           		if (paddingImpl instanceof OAEP) {
                			((OAEP)paddingImpl).initialize(oaepMGF, oaepHF, oaepP);
            		}        
        		}

		        // set important sized values for later use
		        bytelen    = blockSize - paddingImpl.padMinLength();

		        // initialise buffer for use in encrypt
			    	if (paddingImpl != null) {
			      	// Encryption buffers plaintext in bytelen chunks, the most data one padded
			      	// block carries. Decryption buffers ciphertext in blockSize chunks.
			      	block  = new byte[blockSize];
		        } else {
		          block  = new byte[bytelen];
		        }

		        // if buffer length is 0 throw an exception
		        if (bytelen == 0) {
		          throw new InvalidKeyException("Error: modulus too short");
		        }

		        // set up buffer to hold input data which will be in chunks of length bytelen
		        buffer = new Buffer(bytelen);
      		} catch (Exception excep) {
	        	throw new InvalidKeyException(excep.getMessage());
      		}
    }
  }


/**
 * This is the init method which is called if the user is wishing to encrypt using the 
 * supplied public key.
 * @param key - this must be an RSA public key.
 * @exception InvalidKeyException - thrown if there is a problem with the key.
 */
	private void encryptInit(PublicKey rsa_key) throws InvalidKeyException {

        if (rsa_key == null) {
            throw new InvalidKeyException("Key is null.");
        } else if (state != 0) {
  	      	throw new IllegalStateException("JCRYPTO_RSACipher is already initialised, please finish the session first.");
	    	}
      	else {      		
	      	keyIsPublic = true;
		      // The key provided is of type PublicKey, first
		      // convert it to an RSAPublicKey
            RSAPublicKey phk;
            // Same conversion as in decryptInit(PublicKey), with the same ClassCastException when
            // the encoding cannot be parsed.
            if(!(rsa_key instanceof RSAPublicKey)){
                try{
                    byte[] encoded=rsa_key.getEncoded();
                    phk = new RSAPublicKeyHolder(encoded);
                }
                catch(Exception ex){
                    phk = (RSAPublicKey)rsa_key;
                }
            }
            else {
	            phk = (RSAPublicKey)rsa_key;
      		}
			RSAPublicKey pub = phk;

		      // store the values we will need for encryption.
		      try {
        			modulus  = mpa_num.convertTompa_num(pub.getModulus());
		        	exponent = mpa_num.convertTompa_num(pub.getPublicExponent());
		        	prime_p = null;
           		prime_q = null;
           		exponent_dp = null;
           		exponent_dq = null;
           		coefficient_u = null;
	        
	        		// check the key doesn't have something wrong with it.
	        		int  mod_bits  = modulus.mpa_bits();           // get number of bits in modulus
	        		if( modulus.mpa_cmp(exponent) == -1) {
		        	  throw new InvalidKeyException("Modulus shorter than exponent");
	        		}

	        		// initialise the class variables for use with the key
	        		// get length, in bytes, of modulus
		        	blockSize  = (mod_bits >>> 3) + ((mod_bits % 8) == 0 ? 0 : 1);

		        	// check if we have a padding instance set up yet
		        	if (paddingImpl == null) {
         			if (paddingAlgorithm != null) {
                     paddingImpl = Padding.getInstance(paddingAlgorithm);
                 }
             }

	        		if (paddingImpl != null) {
	            	paddingImpl.initialize(blockSize, keyIsPublic);
	            	paddingImpl.setRandomGenerator(random);

           	 		if (paddingImpl instanceof OAEP) {
                     ((OAEP)paddingImpl).initialize(oaepMGF, oaepHF, oaepP);
                 }
	        		}

		        	// set important sized values for later use
		        	bytelen    = blockSize - paddingImpl.padMinLength();

		        	// initialise buffer for use in encrypt
			    	if (paddingImpl != null) {
			      	block  = new byte[blockSize];
		        } else {
		          	block  = new byte[bytelen];
		        	}
	
		        	// if buffer length is 0 throw an exception
		        	if (bytelen == 0) {
		          	throw new InvalidKeyException("Error: modulus too short");
		        	}
	
		        	// set up buffer to hold input data which will be in chunks of length bytelen
		        	buffer = new Buffer(bytelen);
					
	     		} catch (Exception excep) {
	        		throw new InvalidKeyException(excep.getMessage());
      		}
    		}
  	}

/**
 * This method is used to convert a chunk of plaintext into ciphertext,
	 * it is expected that once initialised the cipher will be used to encrypt
	 * an arbitrarily large amount of plaintext.  The method only operates on
	 * complete blocks so if there is insufficient data to form a block it is
	 * stored in a buffer until enough arrives to form a full block.
	 * @param data - the array of plaintext to be encoded
	 * @param dataOffset - the position in the array where reading starts
	 * @param dataLength - the maximum number of bytes reat from the array
	 * @return the array containing the converted ciphertext
	 * @see #encryptUpdate(byte[], int, int)
 */
private byte[] encryptUpdate(byte[] data, int dataOffset, int dataLength) {
	// Plaintext is consumed in bytelen chunks, and each becomes one blockSize ciphertext block, so
	// the output is always a multiple of blockSize. A remainder shorter than bytelen stays
	// buffered for the next call or for encryptFinal.
	byte[] joinedbuf;

	if (state != Cipher.ENCRYPT_MODE) {
		throw new IllegalStateException("JCRYPTO_RSACipher::encryptUpdate(byte[], int, int) - not initialised for decryption");
	}

	if (data.length != 0 && dataLength != 0) {

        	try {
          		buffer.addToBuf(data, dataOffset, dataLength);
          
          		if (buffer.size()/bytelen == 0) // if there isn't enough data to form a single block, return zero-length array
        			return NOTHING;

           		mpa_num encrypted;
          		byte[] plain = new byte[bytelen];
		  		// Sized for every full chunk now buffered. 250 bytes with bytelen 100 and
		  		// blockSize 128 give 2 blocks, or 256 bytes, with 50 bytes left in the buffer.
		  		joinedbuf = new byte[(buffer.size()/bytelen)*blockSize];
			
	 		int index = 0;
      		encrypted = new mpa_num(0);

          		while(buffer.size()/bytelen > 0) {
					buffer.flushBuf(plain, buffer.size() - bytelen);
					if (this.paddingImpl != null) {
						this.paddingImpl.pad(plain, block);
					}
            encrypted.mpa_make(block);
            crypt_data(encrypted, encrypted);
            block = encrypted.mpa_getbytearray(block,blockSize);
            System.arraycopy(block, 0, joinedbuf, index*blockSize, blockSize);
			index++;
    		}

			return joinedbuf;
       
      	} catch (Exception e) { 
        	// Failures leave as ArrayIndexOutOfBoundsException, as in decryptUpdate.
        	throw new ArrayIndexOutOfBoundsException(e.toString());
      	}
    }
    else {
      return NOTHING;
    }
  }


    /**
     * This method is responsible for encrypting and decrypting.
     * All data that was previously input is now input as a single array.
     * The data for de/encryption is now subject to padding.
     * @param input - the array of data we wish to write as a byte array, or null
     * @param inputOffset - the index of the first byte to read in byte array
     * @param inputLength - the maximum number of bytes to read from the array
     * @return a byte array containing the result of the de/encryption session
     * @see javax.crypto.Cipher#doFinal(byte[], int, int)
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength) 
      throws IllegalBlockSizeException,BadPaddingException {

      // The input is copied first, so a null input works only with offset and length 0. Any other
      // values make the copy throw.
      byte[] data = new byte[inputLength];
           
      if (input == null) {
        input = new byte[0];
      }

      System.arraycopy(input, inputOffset, data, 0, inputLength);
      // Every state other than ENCRYPT_MODE goes to decryptFinal. That method returns an empty
      // array for empty input on an uninitialised cipher and otherwise rejects any state but
      // DECRYPT_MODE.
      if (state == Cipher.ENCRYPT_MODE) {
	    	return encryptFinal(data);
		} else {
      	return decryptFinal(data);
		}
    }


    /**
     * This is a null method that has been implemented for compatibility purposes.
     * @return a null
     */
    protected byte[] engineGetIV() {
      return null;
    }
      
    /**
     * This method returns the size of the key in bits, i.e. the bit length of its modulus.
     * @param key the key for which the size is required
     * @return int - the modulus length of the key
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
      
      // Returns the modulus bit length, such as 2048 for a 2048-bit key, not the byte block size.
      Key rsa_key = key;   
      
      if(rsa_key instanceof PublicKey) {
        
        RSAPublicKey phk;
        if(!(rsa_key instanceof RSAPublicKey)){
          try{
                    byte[] encoded=rsa_key.getEncoded();
                    phk = new RSAPublicKeyHolder(encoded);
                }
                catch(Exception ex){
                    phk = (RSAPublicKey)rsa_key;
                }
        }
        else {
          phk = (RSAPublicKey)rsa_key;
        }
        
        RSAPublicKey pub = phk;
        return pub.getModulus().bitLength();
      }
      else if(rsa_key instanceof PrivateKey) {
        // A non-RSA private key fails this cast with ClassCastException, not InvalidKeyException.
        RSAPrivateKey prv = (RSAPrivateKey) rsa_key;
        return prv.getModulus().bitLength();
      }
      else {
        throw new InvalidKeyException("Not an RSA key!");
      }
    }
      

    /**
     * This method is used to return the number of bytes which will be returned by an update/do-final.
     * @param len - the length in bytes of the output pending
     * @return int - the number of bytes that will be returned by an update/do-final
     * @see javax.crypto.Cipher#getOutputSize(int)
     */ 
    protected int engineGetOutputSize(int len) {
      if(state == Cipher.ENCRYPT_MODE) {
        // Counts the final padded block plus one block per full bytelen chunk of buffered and new
        // data. 250 bytes with bytelen 100 and blockSize 128 give 128 + 2*128 = 384.
        return blockSize + ((buffer.size() + len)/(bytelen))*blockSize;
      } 
      else if (state == Cipher.DECRYPT_MODE) {
        // Counts only full ciphertext blocks and allows bytelen plaintext bytes for each. 300
        // bytes with blockSize 128 give 2*bytelen.
        return ((buffer.size() + len)/blockSize)*bytelen;
      } 
      else {
        throw new IllegalStateException("JCRYPTO_RSACipher::engineGetOutPutSize() - the cipher must be initialised for encryption or decryption before we can determine the output size.");
      }
    }
      
    /**
     * A null method that is present for compatibility reasons.
     * @return null
     */  
    protected java.security.AlgorithmParameters engineGetParameters() {
      return null;
    }

	/**
	 * This method is used on initialisation and is responsible for determining the 
	 * cipher's decryption mode and whether the block, key and buffer sizes need setting.
	 * @param opmode - a r/w flag signifying how the cipher is to function.
	 * @param key - the key to use to de/en-crypt.
	 * @param params - ignored
	 * @param sr - the source of randomness handed to the padding.
	 * @exception InvalidKeyException - thrown if there is a problem with the key.
	 * @see #engineInit(int, java.security.Key, java.security.SecureRandom)
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom sr) 
      	throws InvalidKeyException, InvalidAlgorithmParameterException {
      
      		// The AlgorithmParameters are not read. Passing null clears any OAEP hash and P left
      		// from a previous init.
      		init(opmode, key, null, sr);

	}


	/**
	 * This method is used on initialisation and is responsible for determining the 
	 * cipher's decryption mode and whether the block, key and buffer sizes need setting.
	 * @param opmode - a r/w flag signifying how the cipher is to function.
	 * @param key - the key to use to de/en-crypt.
	 * @param sr - the source of randomness handed to the padding.
	 * @exception InvalidKeyException - thrown if there is a problem with the key.
	 */
	protected void engineInit(int opmode, java.security.Key key, SecureRandom sr)
        throws InvalidKeyException {
      
		  // No parameters are passed, so any OAEP hash and P left from a previous init are
		  // cleared.
		  init(opmode, key, null, sr);
	}


	/**
	 * This method is used on initialisation and is responsible for determining the 
	 * cipher's decryption mode and whether the block, key and buffer sizes need setting.
	 * @param opmode - a r/w flag signifying how the cipher is to function.
	 * @param key - the key to use to de/en-crypt.
	 * @param params - optional OAEP parameters, given as a Map
	 * @param sr - the source of randomness handed to the padding.
	 * @exception InvalidKeyException - thrown if there is a problem with the key.
	 * @see #engineInit(int, java.security.Key, java.security.SecureRandom)
	 */
	protected void engineInit(int opmode,
                                    Key key,
                                    AlgorithmParameterSpec params,
                                    SecureRandom sr)
	   throws InvalidKeyException, InvalidAlgorithmParameterException {

		// Only a spec that also implements Map can carry OAEP values.
		init(opmode, key, params, sr); 
	}


      /**
       * Checks the requested mode; only "ECB", "NONE" and "null" are accepted.
       * @param mode - the mode to set the encryption/decryption to.
       * @exception NoSuchAlgorithmException - thrown if the mode is not supported.
       */
      protected void engineSetMode(String newmode) throws NoSuchAlgorithmException {
        // The literal string "null" is accepted alongside ECB and NONE. A null argument throws
        // NullPointerException.
        if(!newmode.equals("null") && !newmode.equals("ECB") && !newmode.equals("NONE")){
            throw new NoSuchAlgorithmException("JCRYPTO_RSACipher::engineSetMode(mode) - this method is not supported by RSA ciphers.");
        }
      }

    protected void engineSetPadding(String newpadding)
        throws NoSuchPaddingException {

        // Cleared first so that a mask function from an earlier OAEP name does not carry over to a
        // different padding.
        oaepMGF = null;

        int idx = newpadding.indexOf("And");
        // The name is split at the first "And". "OAEPWithSHA-1AndMGF1Padding" gives oaepMGF
        // "MGF1/SHA-1" and padding name "OAEP". Names without the OAEPWith prefix pass through
        // unchanged.
        if (newpadding.startsWith("OAEPWith") &&
            newpadding.endsWith("Padding") &&
            idx >= 0) {

            // "OAEPWith<digest>And<mgf>Padding" becomes "<mgf>/<digest>"
            oaepMGF = newpadding.substring(idx + "And".length(),
                                           newpadding.length() - "Padding".length()) +
                      "/" + newpadding.substring("OAEPWith".length(), idx);

            newpadding = "OAEP";
        }

        super.engineSetPadding(newpadding);
    }


    /**
     * This method is used to de/en-crypt smaller chunks of data for intermediate processing by using the init and update methods.
     * @param input - the array of bytes for processing.
     * @param inputOffset - the index where input should be read from.
     * @param inputLen - the number of bytes to read for processing.
     * @exception IllegalStateException - this exception will occur for a number of reasons see its message for more information.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      // Any state other than ENCRYPT_MODE goes to decryptUpdate, which throws
      // IllegalStateException unless the state is DECRYPT_MODE.
      if(state==Cipher.ENCRYPT_MODE) {
        return encryptUpdate(input, inputOffset, inputLen);
      } else {
        return decryptUpdate(input, inputOffset, inputLen);
      }
    }


    /**
     * Here's where all the work is done.
     * @param opmode - the mode the cipher is being initialised in, ENCRYPT or DECRYPT.
     * @param key - the key to encrypt/decrypt with.
     * @param sr - the source of randomness handed to the padding.
     * @exception InvalidKeyException - if there is something wrong with the key.
     */
    private void init(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom sr)
      throws InvalidKeyException {

        // Reset on every init so that values from an earlier parameter Map do not carry over.
        oaepHF = null;
        oaepP = null;
        state = 0; // a new init ends a session that failed or was left unfinished

        // Values are read only from a spec that also implements Map and whose "Algorithm" entry is
        // "RSA/OAEP". A value of the wrong type under "HashFunction" or "P" throws
        // ClassCastException.
        if (params != null && params instanceof java.util.Map ) {
            Map paramsMap = (Map) params;
            if ("RSA/OAEP".equals(paramsMap.get("Algorithm"))) {
                oaepHF = (String) paramsMap.get("HashFunction");
                oaepP = (byte[]) paramsMap.get("P");
            }
        }

      	// A null source of randomness falls back to prng.DefaultRandom.
      	if (sr == null) {
	  			random = prng.DefaultRandom;
      	}
      	else {
	  			random = sr;
      }

      // The key class picks the init path. Every opmode other than ENCRYPT_MODE takes the decrypt
      // path, but state keeps the raw opmode, so with WRAP_MODE, for example, later update and
      // final calls throw IllegalStateException. If an init path throws, state stays 0 from above.
      if (key instanceof PublicKey) {
        if (opmode == Cipher.ENCRYPT_MODE) {
          encryptInit((PublicKey)key);
        }          
        else {
          decryptInit((PublicKey)key);
        }
      }
      else if (key instanceof PrivateKey) {
        if (opmode == Cipher.ENCRYPT_MODE) {
        	encryptInit((PrivateKey)key);
        }          
        else {
        	decryptInit((PrivateKey)key);
        }
      }
      else {
      	throw new InvalidKeyException("JCRYPTO_RSACipher::init() - Key is neither a Private or a Public key.");
	  }

      // set the state of the cipher
      state = opmode;
    }

    // CLASS MEMBER VARIABLES
    private static final byte[] NOTHING = new byte[0];
    /**
     * Set on every private-key init, and ignored while keyIsPublic is true.
     */
    private boolean useCRT = true;
    private boolean keyIsPublic;
    private Buffer buffer=null;
    private java.security.SecureRandom random;
    
    private mpa_num modulus,exponent;
    private mpa_num prime_p,prime_q;
    private mpa_num exponent_dp,exponent_dq,coefficient_u;

    /**
     * Data bytes per block: blockSize minus the padding's minimum length.
     */
    private int bytelen;

    // block holds the block currently being processed
    private byte[] block = null;
    /**
     * Shared by all instances and only ever compared against in this class.
     */
    private static mpa_num mpaDefault = new mpa_num(1);

    /**
     * oaepMGF comes from the padding name, while oaepHF and oaepP come from the init parameters.
     */
    private String oaepMGF;
    private String oaepHF;
    private byte[] oaepP;


	}
