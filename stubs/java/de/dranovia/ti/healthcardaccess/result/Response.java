// Replacement for the health card library's command response (de.dranovia.ti healthcardaccess).
package de.dranovia.ti.healthcardaccess.result;

import de.dranovia.ti.cardreader.provider.api.command.IResponseApdu;

/**
 * A card's answer split into its response data and its status word.
 */
public class Response {

    public enum ResponseStatus {
        SUCCESS(0x9000),
        AUTHENTICATION_FAILURE(0x6300),
        UNKNOWN_STATUS(-1);

        private final int sw;

        ResponseStatus(final int sw) {
            this.sw = sw;
        }

        /**
         * This stub knows only the status words 9000 and 6300; any other word, which the library's
         * statuses would name, gives UNKNOWN_STATUS.
         */
        static ResponseStatus of(final int sw) {
            for (final ResponseStatus status : values()) {
                if (status.sw == sw) {
                    return status;
                }
            }
            return UNKNOWN_STATUS;
        }

        /**
         * True when the response has this status.
         */
        public boolean validateResult(final Response response) {
            return response.getStatus() == this;
        }
    }

    private final byte[] responseData;
    private final int sw;

    public Response(final IResponseApdu apdu) {
        final byte[] bytes = apdu.getBytes();
        this.responseData = java.util.Arrays.copyOf(bytes, bytes.length - 2);
        this.sw = ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
    }

    public byte[] getResponseData() {
        return responseData.clone();
    }

    public ResponseStatus getStatus() {
        return ResponseStatus.of(sw);
    }

    @Override
    public String toString() {
        return String.format("Response %s (%04X), %d data bytes", getStatus(), sw, responseData.length);
    }
}
