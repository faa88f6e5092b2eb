/*
 * Parses an FLV byte stream in one pass. It checks the 9-byte file header, then reads each tag's
 * 11-byte header, its body and the PreviousTagSize that follows. Audio tags go to the AudioSink;
 * script tags go through the AMF0 reader to the listener. Everything runs on the calling thread,
 * so a slow sink or listener holds up further reading. A bad script tag only logs, while bad
 * framing ends decode with an IOException.
 */
package com.brivalor.net.streaming.proxy.decoder;

import com.brivalor.net.streaming.proxy.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Demuxes an FLV stream: audio tags go to an {@link AudioSink}, script tags are decoded from AMF0
 * and handed to the {@link MetaDataDecodedListener} as {name: value} maps (objects as Map, strings
 * as String, numbers as Double), e.g. {"onCuePoint": {"name": "track", "parameters": {...}}}.
 */
public class StreamContainerDecoder {
    private static final String TAG = "StreamContainerDecoder";

    public static final int CODEC_MP3 = 2;
    public static final int CODEC_AAC = 10;

    private static final int TAG_AUDIO = 8;
    private static final int TAG_SCRIPT = 18;
    /**
     * A tag's 24-bit size field can claim up to 16 MB minus one. Anything above 4 MiB is treated
     * as corrupt and ends decode before the body is allocated.
     */
    private static final int MAX_TAG_SIZE = 4 * 1024 * 1024;

    public interface MetaDataDecodedListener {
        void onMetaDataDecoded(Map<String, Object> metaData);
    }

    /** Receives the audio of the stream. */
    public interface AudioSink {
        /** The AAC AudioSpecificConfig (sequence header). */
        void onAudioConfig(byte[] audioSpecificConfig);

        /** One tag's audio: MP3 frames, or one raw AAC frame. */
        void onAudioFrame(int codec, byte[] frame, long timestampMs);
    }

    private final MetaDataDecodedListener mListener;
    private final AudioSink mSink;

    public StreamContainerDecoder(MetaDataDecodedListener listener, AudioSink sink) {
        mListener = listener;
        mSink = sink;
    }

    /** Decodes until the end of the stream (returns) or a read/format error (throws). */
    public void decode(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] header = new byte[9];
        in.readFully(header);
        if (header[0] != 'F' || header[1] != 'L' || header[2] != 'V')
            throw new IOException("Not an FLV stream");
        // DataOffset is the header's size, big-endian in bytes 5 to 8. It is normally 9, which
        // gives a skip of 0 + 4 for the first PreviousTagSize.
        int dataOffset = ((header[5] & 0xff) << 24) | ((header[6] & 0xff) << 16) | ((header[7] & 0xff) << 8) | (header[8] & 0xff);
        skipFully(in, Math.max(0, dataOffset - 9) + 4); // rest of header + PreviousTagSize0

        while (true) {
            int type;
            try {
                // Only an end of stream at a tag boundary counts as a normal end. An EOF inside a
                // tag's header or body comes out of the reads below as EOFException and is thrown.
                // The mask keeps the low five bits, the tag type.
                type = in.readUnsignedByte() & 0x1f;
            } catch (EOFException e) {
                return;
            }
            int size = readUInt24(in);
            // The 24-bit field is the low part and the next byte holds the upper 8 bits. Example:
            // bytes 00 01 00 then 01 give 256 + (1 << 24) = 16777472 ms.
            long timestamp = readUInt24(in) | ((long) in.readUnsignedByte() << 24);
            skipFully(in, 3); // stream id
            if (size > MAX_TAG_SIZE)
                throw new IOException("FLV tag too large: " + size);
            byte[] data = new byte[size];
            in.readFully(data);
            skipFully(in, 4); // PreviousTagSize

            // An audio tag of one byte or less carries no payload and is dropped. Tags of other
            // types are read in full and discarded.
            if (type == TAG_AUDIO && size > 1)
                onAudioTag(data, timestamp);
            else if (type == TAG_SCRIPT)
                onScriptTag(data);
        }
    }

    private void onAudioTag(byte[] data, long timestamp) {
        // The upper four bits of the first byte give the codec: CODEC_MP3 is 2, CODEC_AAC is 10.
        int codec = (data[0] & 0xff) >> 4;
        if (codec == CODEC_AAC) {
            if (data.length < 3)
                return;
            byte[] payload = Arrays.copyOfRange(data, 2, data.length);
            // For AAC, the second byte is the packet type: 0 marks the sequence header, and any
            // other value a raw frame. Both drop the two leading bytes, so a tag AF 01 xx...
            // yields the frame xx....
            if (data[1] == 0)
                mSink.onAudioConfig(payload);
            else
                mSink.onAudioFrame(codec, payload, timestamp);
        } else {
            // Other codecs have a single leading byte, which is dropped.
            mSink.onAudioFrame(codec, Arrays.copyOfRange(data, 1, data.length), timestamp);
        }
    }

    private void onScriptTag(byte[] data) {
        Map<String, Object> metaData;
        try {
            metaData = decodeScriptData(data);
        } catch (IOException e) {
            Log.w(TAG, "Bad script tag: " + e);
            return;
        }
        // An empty map, as from a tag whose first value is not a string, is not delivered.
        // Listener exceptions are caught so that the listener cannot end the stream.
        if (mListener != null && !metaData.isEmpty()) {
            try {
                mListener.onMetaDataDecoded(metaData);
            } catch (RuntimeException e) {
                Log.e(TAG, "MetaDataDecodedListener failed: " + e);
            }
        }
    }

    /** Decodes the AMF0 (name, value) pairs of a script tag. */
    public static Map<String, Object> decodeScriptData(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // Every object, ECMA array and strict array is added here in the order its marker is read,
        // and the list is shared by all pairs of the tag. A reference marker's 16-bit index points
        // into this list.
        List<Object> references = new ArrayList<Object>();
        // Reads name/value pairs. A non-string name, or a name with no bytes after it, ends the
        // loop, so trailing bytes are ignored rather than failing the tag. Example: the string
        // "onMetaData" followed by an ECMA array gives {"onMetaData": {...}}.
        while (in.available() > 0) {
            Object name = readAmf(in, references);
            if (in.available() == 0 || !(name instanceof String))
                break;
            result.put((String) name, readAmf(in, references));
        }
        return result;
    }

    private static Object readAmf(DataInputStream in, List<Object> references) throws IOException {
        int marker = in.readUnsignedByte();
        switch (marker) {
            case 0: // number
                return in.readDouble();
            case 1: // boolean
                return in.readUnsignedByte() != 0;
            case 2: // string
                return readUtf8(in, in.readUnsignedShort());
            case 3: { // object
                Map<String, Object> object = new LinkedHashMap<String, Object>();
                references.add(object);
                readProperties(in, object, references);
                return object;
            }
            case 5: // null
            case 6: // undefined
            case 13: // unsupported
                return null;
            case 7: { // reference
                int index = in.readUnsignedShort();
                // An index past the end of the list yields null rather than throwing.
                return index < references.size() ? references.get(index) : null;
            }
            case 8: { // ECMA array
                Map<String, Object> array = new LinkedHashMap<String, Object>();
                references.add(array);
                // The count is not relied on; properties are read until the empty-key end marker.
                in.readInt(); // approximate count
                readProperties(in, array, references);
                return array;
            }
            case 10: { // strict array
                // The count is read as unsigned 32 bits. Each element read consumes at least one
                // byte, so a count larger than the data allows ends with an EOFException, not a
                // long loop.
                long count = in.readInt() & 0xffffffffL;
                List<Object> list = new ArrayList<Object>();
                references.add(list);
                for (long i = 0; i < count; i++)
                    list.add(readAmf(in, references));
                return list;
            }
            case 11: { // date
                double ms = in.readDouble();
                in.readShort(); // time zone, unused
                // Milliseconds since the epoch, truncated to a long.
                return new Date((long) ms);
            }
            case 12: // long string
            case 15: // XML document
                return readUtf8(in, in.readInt() & 0xffffffffL);
            default:
                throw new IOException("Unsupported AMF0 marker: " + marker);
        }
    }

    private static void readProperties(DataInputStream in, Map<String, Object> object, List<Object> references) throws IOException {
        while (true) {
            String key = readUtf8(in, in.readUnsignedShort());
            // An object ends with an empty key followed by marker 9. An empty key with any other
            // byte after it throws.
            if (key.isEmpty()) {
                if (in.readUnsignedByte() == 9) // object end
                    return;
                throw new IOException("Bad AMF0 object end");
            }
            object.put(key, readAmf(in, references));
        }
    }

    private static String readUtf8(DataInputStream in, long length) throws IOException {
        // The tag is held in memory, so available() is exact here. A bad length throws before the
        // byte array is allocated.
        if (length > in.available())
            throw new EOFException();
        byte[] bytes = new byte[(int) length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    private static int readUInt24(DataInputStream in) throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    private static void skipFully(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            // skipBytes may skip fewer bytes than asked, even 0. The one-byte read then either
            // makes progress or throws EOFException, so the loop cannot spin at the end of the
            // stream.
            int skipped = in.skipBytes(n);
            if (skipped <= 0) {
                in.readUnsignedByte(); // throws at end of stream
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
