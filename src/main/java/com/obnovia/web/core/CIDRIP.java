/*
 * Holds an IPv4 address in dotted form together with a prefix length, and can build that length
 * from a dotted netmask. normalize clears the host bits, so the address becomes the network
 * address. Static helpers turn dotted text into a 32-bit value held in a long, or into four bytes.
 */
package com.obnovia.web.core;

public class CIDRIP
{
    String mIp;
    int nLen;
    boolean mNormalized;

    public CIDRIP(String ip)
    {
        mIp = ip;
        nLen = 0;
        mNormalized = false;
    }

    public CIDRIP(String ipKernel, String mask)
    {
        mIp = ipKernel;
        long netmask = getInt(mask) + 0x100000000L;
        int lenZeros = 0;
        while ((netmask & 1) == 0)
        {
            lenZeros++;
            netmask >>= 1;
        }
        if (netmask != 0x1FFFFFFFFL >> lenZeros )
        {
            nLen = 32;
        }
        else
        {
            nLen = (32 - lenZeros);
        }
        mNormalized = false;
    }

    public CIDRIP(String address, int prefix_length)
    {
       nLen = prefix_length;
       mIp = address;
    }

    public void normalize()
    {
        long ip = getInt();
        long newip = (ip & (0xFFFFFFFFL << (32-this.nLen)));
        if (newip != ip)
        {
            mIp = String.format("%d.%d.%d.%d",
                                (newip & 0xFF000000) >> 24 ,
                                (newip & 0xFF0000 ) >> 16,
                                (newip & 0xFF00 ) >> 8,
                                newip &0xFF );
            mNormalized = true;
        }
    }

    public boolean isNormalized()
    {
        return mNormalized;
    }

    public long getInt()
    {
        return getInt(mIp);
    }

    static long getInt(String ipaddr)
    {
        long ip = 0;
        try
        {
            String ipt[] = ipaddr.split("\\.");
            ip += Long.parseLong(ipt[0]) << 24;
            ip += Integer.parseInt(ipt[1]) << 16;
            ip += Integer.parseInt(ipt[2]) << 8;
            ip += Integer.parseInt(ipt[3]);
        }
        catch (NumberFormatException e)
        {
            L.getInstance().e(e.getLocalizedMessage());
        }
        return ip;
    }

    static byte[] getByte(String ipaddr)
    {
        byte[] bytes = new byte[4];
        try
        {
            String ipt[] = ipaddr.split("\\.");
            int nb = Integer.parseInt(ipt[0]) & 0xFF;
            bytes[0] = (byte)nb;
            bytes[1] = (byte)(Integer.parseInt(ipt[1]) & 0xFF);
            bytes[2] = (byte)(Integer.parseInt(ipt[2]) & 0xFF);
            bytes[3] = (byte)(Integer.parseInt(ipt[3]) & 0xFF);
        }
        catch (NumberFormatException e)
        {
            L.getInstance().e(e.getLocalizedMessage());
        }
        return bytes;
    }
}
