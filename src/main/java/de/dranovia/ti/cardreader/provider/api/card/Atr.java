package de.dranovia.ti.cardreader.provider.api.card;

/**
 * Class representing the Answer-to-Reset of a connected card.
 */
public class Atr
{
    /**
     * The constructor clones its argument, so this array is never null or shared. A null argument
     * throws NullPointerException at clone.
     */
    private final byte[] atrRaw;

    /**
     * Creates a new object wrapping an existing ATR byte array. The given bytes are copied.
     * @param atr The ATR bytes. This parameter must not be "null".
     */
    public Atr(final byte[] atr)
    {
        // create defensive copy of the ATR data
        this.atrRaw = atr.clone();
    }

    /**
     * Returns the internal ATR data.
     * @return The internal ATR data as byte array. This method allocates a new byte array and copies the whole ATR when called.
     */
    public byte[] getBytes() {
        // create a defensive copy of the data for returning
        return atrRaw.clone();
    }
}
