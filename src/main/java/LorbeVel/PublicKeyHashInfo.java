package LorbeVel;

/**
 * Message holding a public-key algorithm, a hash algorithm and a hash value.
 */
class PublicKeyHashInfo extends PacketReader2 {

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
                setType(31, false);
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
                ensureDecoded();
                return certificateCount;
        }

        /**
         * Get the hash algorithm.
         *
         * @return the ID of the algorithm.
         */
        public int getHashAlgorithmId() {
                ensureDecoded();
                return algorithmId;
        }

        /**
         * Get the hash value.
         *
         * @return the binary hash.
         */
        public byte[] getHash() {
                ensureDecoded();
                return hashValue.getBytes();
        }

        /**
         * Get the length (number of bytes) of the hash.
         *
         * @return The length of the hash.
         */
        public int getHashLength() {
                ensureDecoded();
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
        protected void encodeFields(TextBuffer3 m) throws SshException {
                // Each algorithm ID takes one byte; the hash fills the rest of the body with no
                // length prefix.
                writeInt(m, certificateCount, 1);
                writeInt(m, algorithmId, 1);
                m.append(hashValue.getBytes(), hashValue.length());
        }

        /**
         * Decode the packet data fields.
         *
         * @throws SshException if the packet body was malformed in some way.
         */
        @Override
        protected void decodeFields() throws SshException {
                certificateCount = readInt(1);
                algorithmId = readInt(1);
                hashValue.clear();
                // A length of -1 reads all remaining bytes as the hash.
                readBytes(hashValue, -1);
        }

        /**
         * Return a printable string containing the message name and contents.
         *
         * @return A string describing the packet.
         */
        @Override
        public String toString() {
                // Called for its effect of filling output with the message name; its return value
                // is not used.
                super.toString();

                output.append("\r\n\t\t\tPublic-key Algorithm: ");
                output.append(AlgorithmNames.publicKeyAlgorithm(getAlgorithmId()));

                output.append("\r\n\t\t\tHash Algorithm: ");
                output.append(AlgorithmNames.hashAlgorithm(getHashAlgorithmId()));

                output.append("\r\n\t\t\tHash: ");
                AlgorithmNames.appendHex(getHash(), getHashLength(), output);

                return output.asString();
        }
}
