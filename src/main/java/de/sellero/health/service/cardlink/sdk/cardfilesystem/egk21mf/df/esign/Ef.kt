/*
 * Holds FID and SFID constants for elementary files, one nested object per file, with R2048 and
 * E256 variants for each name prefix; no two objects here share an FID or an SFID value.
 */
package de.sellero.health.service.cardlink.sdk.cardfilesystem.egk21mf.df.esign

class Ef {
  object CchEncR2048 {
    const val FID = 0xC200
    const val SFID = 0x02
  }

  object CchEncE256 {
    const val FID = 0xC205
    const val SFID = 0x05
  }

  object CchAutR2048 {
    const val FID = 0xC500
    const val SFID = 0x01
  }

  object CchAutE256 {
    const val FID = 0xC504
    const val SFID = 0x04
  }

  object CchAutnR2048 {
    const val FID = 0xC509
    const val SFID = 0x09
  }

  object CchAutnE256 {
    const val FID = 0xC50B
    const val SFID = 0x0B
  }

  object CchEncvR2048 {
    const val FID = 0xC50A
    const val SFID = 0x0A
  }

  object CchEncvE256 {
    const val FID = 0xC50C
    const val SFID = 0x0C
  }
}
