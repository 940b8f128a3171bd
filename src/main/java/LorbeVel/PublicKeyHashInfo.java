package LorbeVel;

/**
 * Message holding a public-key algorithm, a hash algorithm and a hash value.
 */
class PublicKeyHashInfo extends PgpPacket {

        /** Public-key algorithm ID. */
        private int certificateCount;
        /** Hash algorithm ID. */
        private int algorithmId;
        /** Hash value. */
        private TextBuffer3 hashValue = new TextBuffer3();

        /**
         * Create a new PublicKeyHashInfo.
         */
        public PublicKeyHashInfo() {
                // Message type 31; the fields start at zero until they are decoded or set.
                setTag(31);
                certificateCount = 0;
                algorithmId = 0;
        }

        /**
         * Get the public-key algorithm.
         *
         * @return the ID of the algorithm.
         */
        public int getAlgorithmId() {
                // Fields are decoded lazily from the packet on first access.
                ensureParsed();
                return certificateCount;
        }

        /**
         * Get the hash algorithm.
         *
         * @return the ID of the algorithm.
         */
        public int getHashAlgorithmId() {
                ensureParsed();
                return algorithmId;
        }

        /**
         * Get the hash value.
         *
         * @return the binary hash.
         */
        public byte[] getHash() {
                ensureParsed();
                return hashValue.getBytes();
        }

        /**
         * Get the length (number of bytes) of the hash.
         *
         * @return The length of the hash.
         */
        public int getHashLength() {
                ensureParsed();
                return hashValue.length();
        }

        /**
         * Encode the body fields for this message packet.
         *
         * @param m the message being constructed.
         *
         * @throws SshException if any problem is detected with the values.
         */
        @Override
        protected void encodeBody(TextBuffer3 m) throws SshException {
                // Each algorithm ID takes one byte; the hash fills the rest of the body with no
                // length prefix.
                writeValue(m, certificateCount, 1);
                writeValue(m, algorithmId, 1);
                m.append(hashValue.getBytes(), hashValue.length());
        }

        /**
         * Decode the packet data fields.
         *
         * @throws SshException if the packet body was malformed in some way.
         */
        @Override
        protected void decodeBody() throws SshException {
                certificateCount = readValue(1);
                algorithmId = readValue(1);
                hashValue.clear();
                // The hash is all the remaining bytes.
                readToEnd(hashValue);
        }

        /**
         * Return a printable string containing the message name and contents.
         *
         * @return A string describing the packet.
         */
        @Override
        public String toString() {
                // Called for its effect of filling description with the packet tag; its return value
                // is not used.
                super.toString();

                description.append("\r\n\t\t\tPublic-key Algorithm: ");
                description.append(AlgorithmNames.publicKeyAlgorithm(getAlgorithmId()));

                description.append("\r\n\t\t\tHash Algorithm: ");
                description.append(AlgorithmNames.hashAlgorithm(getHashAlgorithmId()));

                description.append("\r\n\t\t\tHash: ");
                AlgorithmNames.appendHex(getHash(), getHashLength(), description);

                return description.asString();
        }
}
