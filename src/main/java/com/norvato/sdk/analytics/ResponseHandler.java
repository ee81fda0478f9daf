/*
 * Parses the server's reply to an upload. The reply starts with a version byte, a length and a
 * CRC32. The payload is read back through XorInflaterInputStream with the byte 0x7f and
 * interpreted as a ConfigTable. parse returns code 0 only when the checksum matches and verify
 * reports the flag as set. Every other path returns -3.
 */
package com.norvato.sdk.analytics;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public class ResponseHandler extends ResponseParser
{
    public final GroupedItems batch;

    public ResponseHandler(final GroupedItems batch)
    {
        this.batch = batch;
    }

    /**
     * Version 12 only logs a warning. Only version 0 combined with flags 1 leads to reading the
     * FlagTable.
     */
    public boolean verify(ByteBuffer buffer)
    {
        boolean result = false;
        ConfigTable cfgTbl = ConfigTable.parse(buffer);

        final int verCode = cfgTbl.getVersion();
        if (verCode == 12)
        {
            Log.e("WARN@", "Please reconfirm.AppId Error");
        }
        if (verCode == 0 && cfgTbl.getFlags() == 1)
        {
            FlagTable flagTbl = new FlagTable();
            if (cfgTbl.getPayload(flagTbl) != null)
            {
                result = flagTbl.isEnabled();
                // a set flag requires a batch
                if (result && batch == null)
                {
                    throw new NullPointerException();
                }
            }

        }

        return result;
    }


    /**
     * Any exception, including one thrown by verify, gives -3 with status 200. A false verify
     * gives -3 without a status.
     */
    public final Result decodeResult(byte[] data)
    {
        ByteArrayInputStream dis = new ByteArrayInputStream(data);
        XorInflaterInputStream iis = new XorInflaterInputStream(dis, (byte)0x7f);

        try
        {
            byte[] content = DeviceUtils.readStreamBytes(iis);
            if (verify(ByteBuffer.wrap(content)))
            {
                return new Result(0, 200);
            }
        }
        catch (Exception e)
        {
            return new Result(-3, 200);
        }
        finally
        {
            try
            {
                iis.close();
            }
            catch (IOException e)
            {
            }
        }

        return new Result(-3);
    }

    @Override public Result parse(Response response)
    {
        Result r = new Result(-3, response.code());
        ResponseBody body = response.body();
        BufferedSource source = body.source();

        try
        {
            byte version = source.readByte();
            // Must match the leading byte 8 that writeContent also uses.
            if (version != (byte)0x08)
            {
                return r;
            }

            int len = source.readInt();
            int crc32 = source.readInt();

            // A negative length is rejected before any allocation.
            if (len < 0)
            {
                return r;
            }
            // make sure the response really carries len bytes before allocating for them
            source.require(len);

            byte[] data = new byte[len];

            source.readFully(data);

            CRC32 crc = new CRC32();
            crc.update(data);
            int checksum = (int)crc.getValue();

            // On a mismatch, r keeps -3 with the HTTP status.
            if (crc32 == checksum)
            {
                r = decodeResult(data);
            }

        }
        catch (Exception ignored)
        {
            // no op
        }
        return r;
    }
}
