// Plain stand-in for a health card held to the phone (the device side of the health card library):
// an eGK-like card whose files and CAN come from a folder (layout in README.md). It answers the
// commands the app and the CardLink server send: SELECT, READ BINARY by short file identifier,
// MANAGE SECURITY ENVIRONMENT, INTERNAL AUTHENTICATE and the PACE stand-in's CAN check.
package de.dranovia.ti.cardreader.provider.nfc.entities;

import android.nfc.Tag;
import android.os.Bundle;

import de.dranovia.ti.cardreader.provider.api.card.Atr;
import de.dranovia.ti.cardreader.provider.api.card.CardException;
import de.dranovia.ti.cardreader.provider.api.card.CardProtocol;
import de.dranovia.ti.cardreader.provider.api.card.ICard;
import de.dranovia.ti.cardreader.provider.api.card.ICardChannel;
import de.dranovia.ti.cardreader.provider.api.command.ICommandApdu;
import de.dranovia.ti.cardreader.provider.api.command.IResponseApdu;
import de.dranovia.ti.cardreader.provider.api.command.ResponseApdu;
import de.dranovia.ti.utils.codec.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

public final class FolderCard implements ICard {

    static final String EGK_ROOT_AID = "D2760001448000";
    private static final String MF = "MF";
    private static final String DF_ESIGN = "A000000167455349474E";
    private static final String DF_HCA = "D27600000102";
    /** Short file identifier to file name, per folder. */
    private static final Map<String, Map<Integer, String>> SFI_FILES = Map.of(
            MF, Map.of(0x02, "EF.GDO", 0x1D, "EF.ATR", 0x11, "EF.Version2",
                    0x06, "EF.C.eGK.AUT_CVC.E256", 0x07, "EF.C.CA_eGK.CS.E256"),
            DF_ESIGN, Map.of(0x01, "EF.C.CH.AUT.R2048", 0x04, "EF.C.CH.AUT.E256"),
            DF_HCA, Map.of(0x01, "EF.PD", 0x02, "EF.VD"));
    private static final int ISO_DEP = 3;

    private static volatile FolderCard held;
    private static final List<Consumer<FolderCard>> removalListeners = new CopyOnWriteArrayList<>();

    private final byte[] uid = new byte[7];
    private final String can;
    private final String rootAid;
    private final Map<String, byte[]> files = new HashMap<>();
    private final PrivateKey authKey;
    private final ICardChannel basicChannel = new BasicChannel();
    private volatile boolean removed;
    private String selected = MF;

    private FolderCard(final File folder) throws IOException {
        new SecureRandom().nextBytes(uid);
        can = Files.readString(new File(folder, "CAN").toPath()).trim();
        final File aid = new File(folder, "AID");
        rootAid = aid.exists() ? Hex.encodeHexString(Hex.decodeHex(Files.readString(aid.toPath()))) : EGK_ROOT_AID;
        for (final Map<Integer, String> names : SFI_FILES.values()) {
            for (final String name : names.values()) {
                final File file = new File(folder, name);
                final File xml = new File(folder, name + ".xml");
                if (file.exists()) {
                    files.put(name, Files.readAllBytes(file.toPath()));
                } else if (xml.exists()) {
                    files.put(name, fromXml(name, Files.readAllBytes(xml.toPath())));
                }
            }
        }
        final File key = new File(folder, "PrK.CH.AUT.E256");
        try {
            authKey = key.exists() ? KeyFactory.getInstance("EC")
                    .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key.toPath()))) : null;
        } catch (final java.security.GeneralSecurityException e) {
            throw new IOException("PrK.CH.AUT.E256 is no PKCS#8 EC key", e);
        }
    }

    /**
     * Loads the card folder and holds the card to the phone (a card held before is taken away
     * first). Returns the tag to dispatch through the NfcAdapter.
     */
    public static Tag hold(final File folder) {
        final FolderCard card;
        try {
            card = new FolderCard(folder);
        } catch (final IOException e) {
            throw new UncheckedIOException("card folder " + folder + " can't be read", e);
        }
        remove();
        held = card;
        return Tag.createMockTag(card.uid, new int[] {ISO_DEP}, new Bundle[] {new Bundle()}, 0L);
    }

    /**
     * Takes the card away: its transmits fail from now on, and the card checkers are told.
     */
    public static void remove() {
        final FolderCard card = held;
        if (card == null) {
            return;
        }
        held = null;
        card.removed = true;
        for (final Consumer<FolderCard> listener : removalListeners) {
            listener.accept(card);
        }
    }

    /**
     * The held card the tag belongs to, or null; it answers from its root folder again.
     */
    static FolderCard connect(final Tag tag) {
        final FolderCard card = held;
        if (card == null || !Arrays.equals(card.uid, tag.getId())) {
            return null;
        }
        synchronized (card) {
            card.selected = MF;
        }
        return card;
    }

    /** For the card checker: told of each card taken away. */
    public static void addRemovalListener(final Consumer<FolderCard> listener) {
        removalListeners.add(listener);
    }

    public static void removeRemovalListener(final Consumer<FolderCard> listener) {
        removalListeners.remove(listener);
    }

    /** The XML bytes as they are, gzipped. EF.PD: 2-byte length + gzip; EF.VD: offsets of the gzip's first and last byte + gzip. */
    private static byte[] fromXml(final String name, final byte[] xml) throws IOException {
        final ByteArrayOutputStream gzip = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
            out.write(xml);
        }
        final int n = gzip.size();
        final byte[] header = "EF.PD".equals(name) ? new byte[] {(byte) (n >> 8), (byte) n}
                : new byte[] {0, 4, (byte) ((n + 3) >> 8), (byte) (n + 3)};
        final ByteArrayOutputStream ef = new ByteArrayOutputStream();
        ef.write(header);
        gzip.writeTo(ef);
        return ef.toByteArray();
    }

    private synchronized byte[] process(final byte[] apdu) throws Exception {
        // ISO 7816-4 cases: Lc and data (short or extended), Le (0 = none given)
        int pos = 4;
        int nc = 0;
        int ne = 0;
        if (apdu.length == 5) {
            ne = le(apdu[4] & 0xFF, 256);
        } else if (apdu.length > 5 && apdu[4] != 0) {
            nc = apdu[4] & 0xFF;
            pos = 5;
            ne = apdu.length > pos + nc ? le(apdu[pos + nc] & 0xFF, 256) : 0;
        } else if (apdu.length == 7) {
            ne = le(((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF), 65536);
        } else if (apdu.length > 7) {
            nc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);
            pos = 7;
            ne = apdu.length > pos + nc ? le(((apdu[pos + nc] & 0xFF) << 8) | (apdu[pos + nc + 1] & 0xFF), 65536) : 0;
        }
        final byte[] data = Arrays.copyOfRange(apdu, pos, pos + nc);
        final int ins = apdu[1] & 0xFF;
        final int p1 = apdu[2] & 0xFF;
        final int p2 = apdu[3] & 0xFF;
        switch (ins) {
            case 0xA4:
                return select(data, p2);
            case 0xB0:
                return readBinary(p1, p2, ne);
            case 0x22:
                // MANAGE SECURITY ENVIRONMENT answers 9000 whatever its data and keeps no
                // environment, whereas a real card sets the key and algorithm that later commands
                // use.
                return sw(0x9000);
            case 0x88:
                return internalAuthenticate(data);
            case 0x86:
                // The command data must be the CAN itself in ASCII, and a match gets 32 random
                // bytes plus 9000. Real PACE over GENERAL AUTHENTICATE runs several steps, never
                // sends the CAN and is followed by secure messaging, none of which this card asks
                // for.
                if (!can.equals(new String(data, StandardCharsets.US_ASCII))) {
                    return sw(0x6300);
                }
                final byte[] keys = new byte[34];
                new SecureRandom().nextBytes(keys);
                keys[32] = (byte) 0x90;
                keys[33] = 0;
                return keys;
            default:
                return sw(0x6D00);
        }
    }

    private static int le(final int value, final int max) {
        return value == 0 ? max : value;
    }

    private byte[] select(final byte[] aid, final int p2) {
        final String name = aid.length == 0 ? rootAid : Hex.encodeHexString(aid);
        final String folder = name.equals(rootAid) ? MF : name;
        // a DF is there when the folder holds one of its files
        if (!MF.equals(folder) && SFI_FILES.getOrDefault(folder, Map.of()).values().stream().noneMatch(files::containsKey)) {
            return sw(0x6A82);
        }
        selected = folder;
        if (p2 == 0x0C) {
            return sw(0x9000);
        }
        final byte[] dfName = Hex.decodeHex(name);
        final ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        fcp.write(0x62);
        fcp.write(5 + dfName.length);
        fcp.write(0x82);
        fcp.write(1);
        fcp.write(0x38);
        fcp.write(0x84);
        fcp.write(dfName.length);
        fcp.write(dfName, 0, dfName.length);
        fcp.write(0x90);
        fcp.write(0x00);
        return fcp.toByteArray();
    }

    private byte[] readBinary(final int p1, final int offset, final int ne) {
        if ((p1 & 0x80) == 0) {
            return sw(0x6986); // no current EF: only reads by short file identifier
        }
        // A read by short file identifier does not make that EF the current one here, unlike ISO
        // 7816-4, so the next read must name its file again.
        final String name = SFI_FILES.get(selected).get(p1 & 0x1F);
        final byte[] file = name == null ? null : files.get(name);
        if (file == null) {
            return sw(0x6A82);
        }
        if (offset > file.length) {
            return sw(0x6B00);
        }
        final int end = ne == 0 ? file.length : Math.min(file.length, offset + ne);
        final byte[] answer = Arrays.copyOfRange(file, offset, end + 2);
        answer[answer.length - 2] = (byte) 0x90;
        answer[answer.length - 1] = 0;
        return answer;
    }

    /** NONEwithECDSA over the challenge with PrK.CH.AUT.E256, answered as r || s (32 bytes each). */
    private byte[] internalAuthenticate(final byte[] challenge) throws Exception {
        if (authKey == null) {
            return sw(0x6A88);
        }
        final Signature signature = Signature.getInstance("NONEwithECDSA");
        signature.initSign(authKey);
        signature.update(challenge);
        final byte[] der = signature.sign();
        // SEQUENCE { INTEGER r, INTEGER s }, short lengths for P-256
        final int rLength = der[3];
        final byte[] r = Arrays.copyOfRange(der, 4, 4 + rLength);
        final byte[] s = Arrays.copyOfRange(der, 6 + rLength, 6 + rLength + der[5 + rLength]);
        final byte[] answer = new byte[66];
        System.arraycopy(unsigned32(r), 0, answer, 0, 32);
        System.arraycopy(unsigned32(s), 0, answer, 32, 32);
        answer[64] = (byte) 0x90;
        return answer;
    }

    private static byte[] unsigned32(final byte[] integer) {
        final byte[] value = new BigInteger(1, integer).toByteArray();
        final byte[] fixed = new byte[32];
        final int length = Math.min(value.length, 32);
        System.arraycopy(value, value.length - length, fixed, 32 - length, length);
        return fixed;
    }

    private static byte[] sw(final int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    @Override
    public Atr getATR() {
        return new Atr(files.getOrDefault("EF.ATR", new byte[0]));
    }

    @Override
    public CardProtocol getProtocol() {
        return CardProtocol.T1;
    }

    @Override
    public void disconnect(final boolean reset) {
    }

    @Override
    public ICardChannel openBasicChannel() throws CardException {
        if (removed) {
            throw new CardException("card removed");
        }
        return basicChannel;
    }

    @Override
    public ICardChannel openLogicalChannel() throws CardException {
        throw new CardException("the card stand-in has only the basic channel");
    }

    private final class BasicChannel implements ICardChannel {

        @Override
        public ICard getCard() {
            return FolderCard.this;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public IResponseApdu transmit(final ICommandApdu commandApdu) throws CardException {
            if (removed) {
                throw new CardException("card removed");
            }
            try {
                return new ResponseApdu(process(commandApdu.getBytes()));
            } catch (final Exception e) {
                throw new CardException("card error", e);
            }
        }

        @Override
        public void close() {
        }

        @Override
        public int getMaxMessageLength() {
            return 65535;
        }

        @Override
        public int getMaxResponseLength() {
            return 65536;
        }

        @Override
        public boolean isExtendedLengthSupported() {
            return true;
        }
    }
}
