package com.android.smime;

/**
 * Enum constants take ordinals 0, 1 and 2 in the order declared; reordering them changes any
 * stored ordinal.
 */
public interface IActiveSync {

     /**
      *  These enum values represent the values EAS expects in the
      *  AllowSMIMEEncryptionAlgorithmNegotiation
      *  provisioning value.
      */
     enum AllowSmimeEncryptionAlgorithmNegotiation {
          /**
           * Do not attempt to negotiate an encryption algorithm.
           */
          DO_NOT_NEGOTIATE,

          /**
           * Use a strong algorithm when negotiating an encryption algorithm.
           */
          NEGOTIATE_STRONG_ALGORITHM,

          /**
           * Use any algorithm when negotiating an encryption algorithm.
           */
          NEGOTIATE_ANY_ALGORITHM;
     }
}
