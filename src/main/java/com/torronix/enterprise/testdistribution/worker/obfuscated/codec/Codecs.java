package com.torronix.enterprise.testdistribution.worker.obfuscated.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;

public final class Codecs {

    private static final MessageCodec MESSAGE_CODEC = new MessageCodec();

    private Codecs() {
    }

    public static MessageCodec messageCodec() {
        return MESSAGE_CODEC;
    }

    /**
     * Encodes the messages between the build and the worker with Java serialization.
     */
    public static final class MessageCodec {

        public byte[] encode(Serializable message) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return bytes.toByteArray();
        }

        public Object decode(byte[] bytes) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("Unknown message type", e);
            }
        }
    }
}
