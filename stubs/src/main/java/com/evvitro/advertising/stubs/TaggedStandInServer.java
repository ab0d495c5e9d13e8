package com.evvitro.advertising.stubs;

import com.evvitro.advertising.protocol.BannerReq;
import com.evvitro.advertising.protocol.BannerResp;
import com.evvitro.advertising.protocol.FullTextReq;
import com.evvitro.advertising.protocol.FullTextResp;
import com.evvitro.advertising.protocol.HistoryReq;
import com.evvitro.advertising.protocol.HistoryResp;
import com.evvitro.advertising.protocol.HistoryUpd;
import com.evvitro.advertising.protocol.IProtocolCmd;
import com.evvitro.advertising.protocol.Protocol;
import com.evvitro.advertising.protocol.ProtocolConsts;
import com.evvitro.advertising.protocol.RollBackReq;
import com.evvitro.advertising.protocol.ServerResp;
import com.evvitro.advertising.util.Encode;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the product's server. No server of the code base speaks the tagged
 * (type-length-value) protocol of protocol.Protocol's static methods, so this small server
 * answers it for the client library (syncclient.SyncClientImpl, asynchclient.AsyncClientImpl).
 * It reads the library's own command classes and answers from a banner file, one banner a line:
 * id|owner id|service|short text|full text (lines starting with # are skipped).
 * - BannerReq: a banner of the service whose text, in the asked charset, fits the asked length;
 *   it goes into the subscriber's history with a serve number as its rotator id; none fits: id -1.
 * - FullTextReq: that banner's short and/or full text (flags 1, 2).
 * - HistoryReq: the subscriber's history; HistoryUpd puts its entry at the given index (ServerResp).
 * - RollBackReq: the banner (id, owner, rotator) leaves the history; no answer is sent.
 * Start: TaggedStandInServer <port> [banner file, default stubs/banners.txt]; binds 127.0.0.1.
 */
public class TaggedStandInServer {

  private final List<String[]> banners = new ArrayList<String[]>();
  private final Map<String, List<Protocol.ObjectIndex>> histories = new HashMap<String, List<Protocol.ObjectIndex>>();
  private int served = 0;
  private ServerSocket server;

  public TaggedStandInServer(String bannerFile) throws IOException {
    BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(bannerFile), "UTF-8"));
    try {
      for (String line = r.readLine(); line != null; line = r.readLine()) {
        if (line.trim().length() > 0 && !line.startsWith("#")) {
          banners.add(line.split("\\|", 5));
        }
      }
    } finally {
      r.close();
    }
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1) {
      System.err.println("usage: TaggedStandInServer <port> [banner file]");
      System.exit(1);
    }
    TaggedStandInServer s = new TaggedStandInServer(args.length > 1 ? args[1] : "stubs/banners.txt");
    s.bind(Integer.parseInt(args[0]));
    System.out.println("Stand-in of the tagged protocol on 127.0.0.1:" + s.server.getLocalPort());
    s.serve();
  }

  public void bind(int port) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  /** Accepts connections until the socket is closed; each one is served on its own thread. */
  public void serve() {
    while (!server.isClosed()) {
      try {
        final Socket s = server.accept();
        new Thread("stand-in " + s.getPort()) {
          public void run() {
            handle(s);
          }
        }.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  public void close() throws IOException {
    server.close();
  }

  private void handle(Socket s) {
    try {
      while (true) {
        IProtocolCmd answer = answer(Protocol.readProtocolPackage(s.getInputStream()));
        if (answer != null) {
          Protocol.writeProtocolPackage(s.getOutputStream(), answer);
        }
      }
    } catch (IOException e) {
      // client gone
    } finally {
      try {
        s.close();
      } catch (IOException e) {
      }
    }
  }

  synchronized IProtocolCmd answer(IProtocolCmd cmd) {
    System.out.println("stand-in got " + cmd);
    switch (cmd.getCmdType()) {
      case ProtocolConsts.CMD_BANNER_REQ: {
        BannerReq req = (BannerReq) cmd;
        BannerResp rsp = new BannerResp(req);
        List<String[]> fit = new ArrayList<String[]>();
        for (String[] b : banners) {
          if (b[2].equals(req.getServiceName()) && encode(b[3], req.getCharSet()).length <= req.getBannerMaxLength()) {
            fit.add(b);
          }
        }
        if (!fit.isEmpty()) {
          String[] b = fit.get(served++ % fit.size());
          rsp.setBannerID(Integer.parseInt(b[0]));
          rsp.setOwnerId(Integer.parseInt(b[1]));
          rsp.setRotatorId(served);
          rsp.setBannerBody(encode(b[3], req.getCharSet()));
          history(req.getAbonent()).add(new Protocol.ObjectIndex(rsp.getBannerID(), rsp.getOwnerId(), served));
        }
        return rsp;
      }
      case ProtocolConsts.CMD_BANNER_EXT_INFO_REQ: {
        FullTextReq req = (FullTextReq) cmd;
        FullTextResp rsp = new FullTextResp(req);
        for (String[] b : banners) {
          if (Integer.parseInt(b[0]) == req.getBannerID()) {
            rsp.setBannerID(req.getBannerID());
            rsp.setOwnerId(req.getOwnerId());
            rsp.setRotatorId(req.getRotatorId());
            rsp.setServiceName(b[2]);
            if ((req.getFlags() & ProtocolConsts.MASK_SHORTTEXT_REQ) != 0)
              rsp.setBannerBody(encode(b[3], req.getCharSet()));
            if ((req.getFlags() & ProtocolConsts.MASK_FULLTEXT_REQ) != 0)
              rsp.setExtInfoBody(encode(b[4], req.getCharSet()));
          }
        }
        return rsp;
      }
      case ProtocolConsts.CMD_HISTORY_REQ: {
        HistoryResp rsp = new HistoryResp((HistoryReq) cmd);
        rsp.setHistory(history(((HistoryReq) cmd).getAbonent()).toArray(new Protocol.ObjectIndex[0]));
        return rsp;
      }
      case ProtocolConsts.CMD_HISTORY_UPD: {
        HistoryUpd upd = (HistoryUpd) cmd;
        List<Protocol.ObjectIndex> h = history(upd.getAbonent());
        Protocol.ObjectIndex oi = upd.getObjectIndex();
        if (oi != null && oi.getObjectId() != ProtocolConsts.EMPTY) {
          if (upd.getCurrentIndex() >= 0 && upd.getCurrentIndex() < h.size())
            h.set(upd.getCurrentIndex(), oi);
          else
            h.add(oi);
        }
        ServerResp rsp = new ServerResp(upd);
        rsp.setRequestType(upd.getCmdType());
        rsp.setErrCode(ProtocolConsts.OK);
        return rsp;
      }
      case ProtocolConsts.CMD_ROLL_BACK_BANNER: {
        RollBackReq rb = (RollBackReq) cmd;
        for (List<Protocol.ObjectIndex> h : histories.values()) {
          for (int i = h.size() - 1; i >= 0; i--) {
            Protocol.ObjectIndex oi = h.get(i);
            if (oi.getObjectId() == rb.getBannerID() && oi.getOwnerId() == rb.getOwnerId()
                && oi.getRotatorId() == rb.getRotatorId())
              h.remove(i);
          }
        }
        return null;
      }
      default:
        return null;
    }
  }

  private List<Protocol.ObjectIndex> history(String abonent) {
    List<Protocol.ObjectIndex> h = histories.get(abonent);
    if (h == null) {
      h = new ArrayList<Protocol.ObjectIndex>();
      histories.put(abonent, h);
    }
    return h;
  }

  /** The text in the client's charset, as protocol.Protocol.decodeString reads it back. */
  static byte[] encode(String text, int charset) {
    switch (charset) {
      case ProtocolConsts.GSMSMS:
        return Encode.encodeGSM(text, false);
      case ProtocolConsts.GSMUSSD:
        return Encode.encodeGSM(text, true);
      case ProtocolConsts.ASCII_TRANSLIT:
        return Encode.encodeASCII(Encode.toTranslit(text));
      default:
        return Encode.encodeUTF16(text);
    }
  }
}
