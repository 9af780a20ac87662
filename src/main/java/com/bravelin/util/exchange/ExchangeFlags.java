/*
 * Converts between an integer bit mask and a javax.mail Flags set, with each of seven bits mapped
 * to one system flag in both directions.
 */
package com.bravelin.util.exchange;

import javax.mail.Flags;

public class ExchangeFlags extends Flags
{
  public ExchangeFlags(int flags)
  {
    setFlagBits(flags);
  }

  /**
   * Only adds flags, so flags already set stay set; bits outside the seven masks are ignored, so
   * 0x21 yields ANSWERED and SEEN.
   */
  public void setFlagBits(int flags)
  {
    if ((flags & 0x1) != 0) add(Flag.ANSWERED);
    if ((flags & 0x2) != 0) add(Flag.DELETED);
    if ((flags & 0x4) != 0) add(Flag.DRAFT);
    if ((flags & 0x8) != 0) add(Flag.FLAGGED);
    if ((flags & 0x10) != 0) add(Flag.RECENT);
    if ((flags & 0x20) != 0) add(Flag.SEEN);
    if ((flags & 0x80000000) != 0) add(Flag.USER);
  }

  /**
   * USER maps to the sign bit, so the result is negative whenever USER is present.
   */
  public int getFlagBits()
  {
    int returnValue = 0x0;

    if (contains(Flag.ANSWERED)) returnValue |= 0x1;
    if (contains(Flag.DELETED)) returnValue |= 0x2;
    if (contains(Flag.DRAFT)) returnValue |= 0x4;
    if (contains(Flag.FLAGGED)) returnValue |= 0x8;
    if (contains(Flag.RECENT)) returnValue |= 0x10;
    if (contains(Flag.SEEN)) returnValue |= 0x20;
    if (contains(Flag.USER)) returnValue |= 0x80000000;

    return returnValue;
  }
}
