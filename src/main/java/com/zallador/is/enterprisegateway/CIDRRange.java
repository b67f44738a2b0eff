/*
 * Holds a CIDR block as the unsigned integer values of its first and last addresses plus the
 * address length in bytes. Containment is then a pair of BigInteger comparisons, and IPv4 and IPv6
 * addresses never fall in each other's ranges. Equality and hashing use only the bounds.
 */
package com.zallador.is.enterprisegateway;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A range of IP addresses in CIDR notation, e.g. 10.1.0.0/16 or 2001:db8::/32; an address alone
 * is a range of one.
 */
public class CIDRRange {

    private final String cidr;
    private final BigInteger first;
    private final BigInteger last;
    private final int length;

    public CIDRRange(String cidr) throws UnknownHostException {
        this.cidr = cidr.trim();
        int slash = this.cidr.indexOf('/');
        // InetAddress.getByName also accepts host names, which it resolves.
        byte[] addr = InetAddress.getByName(slash < 0 ? this.cidr : this.cidr.substring(0, slash)).getAddress();
        length = addr.length;
        int bits = addr.length * 8;
        int prefix = (slash < 0) ? bits : Integer.parseInt(this.cidr.substring(slash + 1).trim());
        if (prefix < 0 || prefix > bits) {
            throw new IllegalArgumentException("Invalid prefix length in " + cidr);
        }
        BigInteger mask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
        // Signum 1 keeps addresses with the top bit set positive.
        BigInteger a = new BigInteger(1, addr);
        first = a.andNot(mask);
        last = first.or(mask);
    }

    /** Whether the address (a literal IP address) lies in this range. */
    public boolean isInRange(String address) throws UnknownHostException {
        byte[] addr = InetAddress.getByName(address).getAddress();
        if (addr.length != length) {
            return false;
        }
        BigInteger a = new BigInteger(1, addr);
        return a.compareTo(first) >= 0 && a.compareTo(last) <= 0;
    }

    public boolean equals(Object o) {
        return o instanceof CIDRRange && ((CIDRRange) o).first.equals(first) && ((CIDRRange) o).last.equals(last);
    }

    public int hashCode() {
        return first.hashCode() * 31 + last.hashCode();
    }

    public String toString() {
        return cidr;
    }
}
