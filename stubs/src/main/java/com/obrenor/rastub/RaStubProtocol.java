/*
 * Reads count-prefixed key/value requests from one socket into Properties, so a repeated key keeps
 * its last value, and writes replies led by RETURN_CODE, flushing the buffered output after each
 * reply.
 */
package com.obrenor.rastub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

/**
 * The stand-in's side of the wire protocol that com.obrenor.raapi.RaConnection speaks: a request or a
 * reply is the number of its key/value pairs and then the pairs, each string as a 4-byte length and
 * its UTF-8 bytes. A reply's first pair is RETURN_CODE with the code in decimal.
 */
class RaStubProtocol {

    private final DataInputStream input;

    private final DataOutputStream output;

    RaStubProtocol(Socket socket) throws IOException {
        input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /**
     * @return the next request, or null when the client has closed the connection
     */
    Properties readRequest() throws IOException {
        int count;
        try {
            count = input.readInt();
        } catch (EOFException e) {
            return null;
        }
        Properties request = new Properties();
        for (int i = 0; i < count; i++) {
            request.setProperty(readString(), readString());
        }
        return request;
    }

    /**
     * Writes the return code and then the pairs in their order; a key may come more than once.
     */
    void writeReply(long returnCode, List<String[]> pairs) throws IOException {
        output.writeInt(pairs.size() + 1);
        writeString("RETURN_CODE");
        writeString(Long.toString(returnCode));
        for (String[] pair : pairs) {
            writeString(pair[0]);
            writeString(pair[1]);
        }
        output.flush();
    }

    private String readString() throws IOException {
        byte[] bytes = new byte[input.readInt()];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void writeString(String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }
}
