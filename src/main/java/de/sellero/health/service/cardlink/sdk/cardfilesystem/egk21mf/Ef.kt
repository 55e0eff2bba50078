/*
 * Groups identifier constants for elementary files, one nested object per file, each pairing a FID
 * with an SFID.
 */
package de.sellero.health.service.cardlink.sdk.cardfilesystem.egk21mf

internal class Ef {
  object Dir {
    const val FID = 0x2F00
    const val SFID = 0x1E
  }

  object CardAccess {
    const val FID = 0x011C
    const val SFID = 0x1C
  }

  object Gdo {
    // Elementary File GDO
    const val FID = 0x2F02
    const val SFID = 0x02
  }

  object CegkAutCvcE256 {
    const val FID = 0x2F06
    const val SFID = 0x06
  }

  object CcaEgkCsE256 {
    const val FID = 0x2F07
    const val SFID = 0x07
  }

  object Atr {
    const val FID = 0x2F01
    const val SFID = 0x1D
  }

  object Version {
    const val FID = 0x2F10
    const val SFID = 0x10
  }

  /**
   * NfcHandlerAndroid reads this file by its SFID, after the select, to derive the card
   * generation.
   */
  object Version2 {
    const val FID = 0x2F11
    const val SFID = 0x11
  }
}
