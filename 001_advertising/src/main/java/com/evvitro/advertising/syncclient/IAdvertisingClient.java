/*
 * Declares the banner client contract: charset and transport codes for getLikelyBanner, init and
 * close for the connection, and getters for traffic counters.
 */
package com.evvitro.advertising.syncclient;

import java.util.Properties;

public interface IAdvertisingClient{
  /**
   * Values for the charset argument of getLikelyBanner.
   */
  int UTF16BE = 0x1;
  int GSMSMS = 0x2;
  int GSMUSSD = 0x3;
  /**
   * Values for the transport argument of getLikelyBanner.
   */
  int SMS_TRANSPORT  = 1;
  int SMPP_TRANSPORT = 2;
  int WAP_TRANSPORT  = 3;
  int MMS_TRANSPORT  = 4;


  int init(Properties props);
  int close();
  byte[] getLikelyBanner(byte[] aAbonent, int aAbonentLen,
                              byte[] aServiceName, int aServiceNameLen, int aTransportType,
                              int aMaxBannerLength, int aCharSet, int corrdinateEncoding);

  boolean isConnected();
  long getTotalErrInfo();
  long getTotalLost();
  long getTotalRead();
  long getTotalReadPack();
  long getTotalReconnect();
  long getTotalWrite();
  long getTotalWritePack();
}
