/*
 * Builds and reads the binary layout of one SMS part, which travels as Base64 text. A part starts
 * with a version byte and a type byte. Text follows these with the sender phone and the content
 * bytes. Media follows them with the key and a 4-byte part index, and on index 0 with the phone,
 * the media size and, for type 3, a time length, then file bytes. parse reads the header in the
 * same order and leaves the cursor at the payload for parseText or parseMedia. G4ByteBuffer holds
 * the array and a single cursor shared by every get and put.
 */
package com.jalviro.data;

import android.util.Base64;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class G4PduPart
{
    private static final byte PART_VERSION = 1;
    private static final int MAX_HEADER_SIZE = 131;
    private static final int MAX_STRING_SIZE = 1024;
    private static final int PART_MAX_SIZE = 1536;

    public byte version;
    public byte type;
    public String key;
    public int partIndex;
    /**
     * Stays -1 on both construction paths; nothing in this class sets another value.
     */
    public int partSendId;
    public int mediaSize;
    public String phone;
    public int timeLength;

    private G4ByteBuffer buffer;

    public G4PduPart(String encoded)
    {
        buffer = new G4ByteBuffer(encoded);
        parse();
    }

    public G4PduPart()
    {
        partSendId = -1;
    }

    /**
     * Fills the fields for a single text part (type 1, key "TEXT", index 0) and always returns
     * true. Only version, type, phone and content are written, not the key or index.
     */
    public boolean packet(String content)
    {
        version = PART_VERSION;
        type = 1;
        key = "TEXT";
        partIndex = 0;
        partSendId = -1;
        mediaSize = 0;

        // Room for a header plus MAX_STRING_SIZE content bytes. More content than fits makes
        // System.arraycopy throw IndexOutOfBoundsException.
        buffer = G4ByteBuffer.allocBuffer(MAX_HEADER_SIZE + MAX_STRING_SIZE);
        buffer.put(version);
        buffer.put(type);
        buffer.putStringWithSize(MyInfoManager.sharedManager().phone);
        buffer.put(content);

        return true;
    }

    /**
     * The caller sets type, key, partIndex, mediaSize and timeLength beforehand. The method
     * returns the number of file bytes read, or -1 at end of stream or on any exception. File data
     * fills whatever room the header leaves, so parts after the first, with shorter headers, carry
     * more file bytes.
     */
    public int packet(FileInputStream fis)
    {
        buffer = G4ByteBuffer.allocBuffer(PART_MAX_SIZE + MAX_HEADER_SIZE);

        version = PART_VERSION;
        buffer.put(version);
        buffer.put(type);
        int ret = -1;
        try
        {
            buffer.putStringWithSize(key);
            buffer.put(partIndex);

            // Only the first part carries phone, size and time length, and parse reads them only
            // when the index is 0.
            if (partIndex == 0)
            {
                buffer.putStringWithSize(MyInfoManager.sharedManager().phone);
                buffer.put(mediaSize);
                if (type == 3)
                {
                    buffer.put(timeLength);
                }
            }
            ret = buffer.put(fis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    public String getEncodedString()
    {
        return buffer.encode();
    }

    public boolean isMediaPart()
    {
        return ((type == 2) || (type == 3));
    }

    /**
     * Must read fields in exactly the order packet writes them. A truncated array throws
     * IndexOutOfBoundsException, which recvMessage catches together with Base64's
     * IllegalArgumentException.
     */
    private void parse()
    {
        version = buffer.get();
        type = buffer.get();

        if (isMediaPart())
        {
            key = buffer.getStringWithSize();
            partIndex = buffer.getInt();
            Log.i("SMSM", "get partindex:" + partIndex);
            if (partIndex == 0)
            {
                phone = buffer.getStringWithSize();
                mediaSize = buffer.getInt();
                if (type == 3)
                {
                    timeLength = buffer.getInt();
                }
            }
            else
            {
                // Later parts carry no size field, so -1 is stored instead.
                mediaSize = -1;
            }
        }
        else
        {
            phone = buffer.getStringWithSize();
        }
    }

    /**
     * Returns all bytes after the header without moving the cursor; valid only after parse has
     * consumed the header.
     */
    public String parseText()
    {
        return buffer.getString();
    }

    /**
     * Writes everything after the header to the stream and returns that byte count, or -1 if
     * writing failed.
     */
    public int parseMedia(FileOutputStream fos)
    {
        return buffer.get(fos);
    }

    public static class G4ByteBuffer
    {
        private byte[] buffer;
        private int position;

        public G4ByteBuffer(String encoded)
        {
            buffer = Base64.decode(encoded, Base64.DEFAULT);
            position = 0;
        }

        private G4ByteBuffer(int bufferSize)
        {
            buffer = new byte[bufferSize];
            position = 0;
        }

        public static G4ByteBuffer allocBuffer(int bufferSize)
        {
            return new G4ByteBuffer(bufferSize);
        }

        public byte get()
        {
            return buffer[position++];
        }

        public void put(byte byteValue)
        {
            buffer[position++] = byteValue;
        }

        /**
         * Big-endian. Masking with 0xFF keeps a negative byte from sign-extending: bytes 00 00 01
         * 2C give 300.
         */
        public int getInt()
        {
            int b1 = buffer[position++];
            int b2 = buffer[position++];
            int b3 = buffer[position++];
            int b4 = buffer[position++];

            b1 = b1 & 0x000000FF;
            b2 = b2 & 0x000000FF;
            b3 = b3 & 0x000000FF;
            b4 = b4 & 0x000000FF;

            return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
        }

        /**
         * Inverse of getInt, writing the most significant byte first.
         */
        public void put(int intValue)
        {
            byte b1 = (byte) ((intValue >> 24) & 0x000000FF);
            byte b2 = (byte) ((intValue >> 16) & 0x000000FF);
            byte b3 = (byte) ((intValue >> 8) & 0x000000FF);
            byte b4 = (byte) (intValue & 0x000000FF);

            put(b1);
            put(b2);
            put(b3);
            put(b4);
        }

        /**
         * The length is a single unsigned byte (0 to 255), followed by that many bytes decoded
         * with the platform charset.
         */
        public String getStringWithSize()
        {
            int size = get();
            size = size & 0x000000FF;
            String ret = new String(buffer, position, size);
            position += size;
            return ret;
        }

        /**
         * The length is cast to a byte, so a 300-byte string writes a length of 44 while all 300
         * bytes are copied.
         */
        public void putStringWithSize(String strValue)
        {
            byte[] bytes = strValue.getBytes();
            byte size = (byte) (bytes.length);
            put(size);
            System.arraycopy(bytes, 0, buffer, position, bytes.length);
            position += bytes.length;
        }

        public String getString()
        {
            return new String(buffer, position, buffer.length - position);
        }

        public void put(String strValue)
        {
            byte[] bytes = strValue.getBytes();
            System.arraycopy(bytes, 0, buffer, position, bytes.length);
            position += bytes.length;
        }

        public int get(FileOutputStream fos)
        {
            int ret = -1;
            try
            {
                int left = buffer.length - position;
                fos.write(buffer, position, left);
                ret = left;
            }
            catch (Exception e)
            {
                Log.e("SMSM", "write stream failed:" + e.getMessage());
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * One read call fills at most the remaining capacity and may return fewer bytes; the
         * cursor advances by the count read.
         */
        public int put(FileInputStream fis)
        {
            int ret = -1;
            try
            {
                int readCount = fis.read(buffer, position, buffer.length - position);
                if (readCount < 0)
                {
                    ret = -1;
                }
                else
                {
                    position += readCount;
                    ret = readCount;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return ret;
        }

        /**
         * Encodes only bytes up to the cursor, so unused capacity is never sent.
         */
        public String encode()
        {
            return Base64.encodeToString(buffer, 0, position, Base64.DEFAULT);
        }

        public void rewind()
        {
            position = 0;
        }

        public void print()
        {
            for (int i = 0; i < position; ++i)
            {
                Log.i("SMSM", buffer[i] + " ");
            }
        }
    }
}
