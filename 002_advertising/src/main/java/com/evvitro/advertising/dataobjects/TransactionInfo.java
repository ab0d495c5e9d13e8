/*
 * Carries the values of one client-to-server transaction. The client, transaction and command ids
 * are set at construction, and banner, operator, service and abonent details are filled in through
 * setters. getKey packs the client and transaction ids into one long, so the pair can serve as a
 * single key.
 */
package com.evvitro.advertising.dataobjects;

/**
  Contains all information from transaction client => server

 */
public class TransactionInfo {

  public Banner ban = null;

  private String bannerShortName = null;
  private int operatorId = 0;
  private int bannerId = 0;
  private int abonentId = 0;
  private byte[] serviceName = null;
  private byte[] abonentNumber = null;
  private int transactionId = 0;
  private int serviceId = 0;
  private int clientId = 0;
  private int commandType = 0;

  public TransactionInfo(int cliId, int transId, int command)
  {
      clientId = cliId;
      transactionId = transId;
      commandType = command;
  }

  public TransactionInfo()
  {
  }

  /**
   * clientId goes into the upper 32 bits and transactionId into the lower 32, so client 2 with
   * transaction 5 gives 0x0000000200000005. A negative transactionId is sign-extended and sets all
   * the upper bits, so keys stay distinct per pair only while transaction ids are non-negative.
   */
  public long getKey()
  {
    long longvalue=clientId;
    return (longvalue<<32)|transactionId;
  }

  public byte[] getAbonentNumber()
  {
    return abonentNumber;
  }

  /**
   * Decodes with the platform default charset and needs abonentNumber to be set; the same holds
   * for serviceName in getServiceNameString below.
   */
  public String getAbonentNumberString()
  {
    return new String(abonentNumber);
  }


  public int getBannerId()
  {
    return bannerId;
  }

  public int getClientId()
  {
    return clientId;
  }

  public int getOperatorId()
  {
    return operatorId;
  }

  public byte[] getServiceName()
  {
    return serviceName;
  }

  public String getServiceNameString()
  {
    return new String(serviceName);
  }


  public int getTransactionId()
  {
    return transactionId;
  }

  public void setAbonentNumber(byte[] abonentNumber)
  {
    this.abonentNumber = abonentNumber;
  }

  public void setBannerId(int bannerId)
  {
    this.bannerId = bannerId;
  }

  public void setClientId(int clientId)
  {
    this.clientId = clientId;
  }

  public void setOperatorId(int operatorId)
  {
    this.operatorId = operatorId;
  }

  public void setServiceName(byte[] serviceName)
  {
    this.serviceName = serviceName;
  }

  public void setTransactionId(int transactionId)
  {
    this.transactionId = transactionId;
  }

  public int getServiceId()
  {
    return serviceId;
  }

  public void setServiceId(int id)
  {
    serviceId = id;
  }

  public int getCommandType()
  {
    return commandType;
  }

  public void setCommandType(int command)
  {
    commandType = command;
  }

  public int getAbonentId()
  {
    return abonentId;
  }

  public void setAbonentId(int abonentId)
  {
    this.abonentId = abonentId;
  }

  public String getBannerShortName()
  {
        return bannerShortName;
  }

  public void setBannerShortName(String value)
  {
     bannerShortName = value;
  }

}
