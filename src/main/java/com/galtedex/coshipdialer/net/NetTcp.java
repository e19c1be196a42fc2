/*
 * Wraps one blocking TCP socket and frames string messages in one of two packet layouts, chosen by
 * the version given at construction. A caller constructs the object, calls connect(), then uses
 * send/recv for raw bytes or sendPacket/recvPacket for framed messages, and finally disconnect().
 * Sending splits the string's bytes into chunks, each with a header copied from a shared template.
 * Receiving reads a fixed-size header and then exactly the declared body length through recv(int),
 * which reuses the single mByteRecv buffer and returns copies. Failures are swallowed and reported
 * as null, 0 or false.
 */
package com.galtedex.coshipdialer.net;

import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements NetBase's connect, disconnect, send and recv over a java.net.Socket.
 */
public class NetTcp extends NetBase{
	public final String TAG = "NetUdp";
	
	/**
	 * Written into the version field of every outgoing header, as a 4-byte int for version 1 and
	 * as a short for version 2.
	 */
	public final int TCP_PACKET_VERSION = 0x100;							//TCP数据包版本号
	public final int TCP_PACKAGE_SIZE = 1024;								//TCP接收包最大空间
		
	public final int SO_TIME_OUT = 30000;									//TCP连接接收包超时（30s）
	public final int CONNECT_TIME_OUT = 10000;								//TCP连接拨号超时（10s）
	public final int TCP_PACKET_VERSION1_HEAD_SIZE = 20;					//TCP包头大小
	/**
	 * 1024 - 20 = 1004 body bytes per version-1 packet.
	 */
	public final int TCP_PACKET_VERSION1_DATA_MAX_SIZE = (TCP_PACKAGE_SIZE-TCP_PACKET_VERSION1_HEAD_SIZE); 		//TCP包数据大小最大值
	public final int TCP_PACKET_VERSION2_HEAD_SIZE = 12;					//TCP包头大小
	/**
	 * 1024 - 12 = 1012 body bytes per version-2 packet.
	 */
	public final int TCP_PACKET_VERSION2_DATA_MAX_SIZE = (TCP_PACKAGE_SIZE-TCP_PACKET_VERSION2_HEAD_SIZE); 		//TCP包数据大小最大值
	/**
	 * Enforced only on receipt, so the largest accepted version-1 message is 256 × 1004 = 257,024
	 * bytes.
	 */
	public final int TCP_PACKET_TOTAL_MAX_SIZE = 256;						//最大支持TCP包总个数
	
	private Socket mSocket;													//TCP网络连接		
	private String mstrIP;													//IP
	private byte[] mByteRecv;												//接收数组
	private byte[] mByteSend;												//发送数组
	private int	mnPort;														//端口
	/**
	 * Selects the framing in recvPacket and sendPacket; any value other than 1 or 2 makes them
	 * return null or 0.
	 */
	private int mnVersion;													//版本号
	private boolean mbConnect;												//连接标志
	private boolean mbExit;													//退出标志
	
	/**
	 * Uses version 1 framing and a 30 s read timeout. The socket is created unconnected; if
	 * setting an option throws, mSocket becomes null and connect() later fails, returning false.
	 */
	public NetTcp(String strIP, int nPort){
		mSocket = null;
		mstrIP = null;
		mByteRecv = null;
		mByteSend = null;
		mnPort = 0;
		
		try{
			mSocket = new Socket();
			mstrIP = strIP;
			mnPort = nPort;
			mnVersion = 1;
			mbConnect = false;
			mbExit = false;
			
			mByteRecv = new byte[TCP_PACKAGE_SIZE];
			mSocket.setTcpNoDelay(true);
			mSocket.setSoTimeout(SO_TIME_OUT);					//超时时间(30s)
		}catch (Exception ex){
			mSocket = null;
		}
	}
	//nTimeOut超时时间   read从 Socket 读取数据时，InterruptedIOException将被抛出，而且 Socket 仍然有效  
	public NetTcp(String strIP, int nPort, int nVersion, int nTimeOut){
		mSocket = null;
		mstrIP = null;
		mByteRecv = null;
		mByteSend = null;
		mnPort = 0;
		
		try{
			mSocket = new Socket();
			mstrIP = strIP;
			mnPort = nPort;
			mnVersion = nVersion;
			mbConnect = false;
			mbExit = false;
			
			mByteRecv = new byte[TCP_PACKAGE_SIZE];
			mSocket.setTcpNoDelay(true);
			mSocket.setSoTimeout(nTimeOut);					//超时时间
			mSocket.setSendBufferSize(8*1024);
			mSocket.setReceiveBufferSize(8*1024);
			mSocket.setKeepAlive(false);//socket假死
		}catch (Exception ex){
			mSocket = null;
		}
	}
	@Override
	public boolean connect() {
		boolean bRet = false;
		
		try{
			SocketAddress endPoint = new InetSocketAddress(mstrIP, mnPort);
			mSocket.connect(endPoint, CONNECT_TIME_OUT);
			bRet = true;
			mbConnect = true;
		}catch (Exception ex){
			bRet = false;
		}
			
		return bRet;
	}
	@Override
	public boolean disconnect() {
		// Returns true even when there is no socket to close.
		boolean bRet = false;
		
		try{
			if (mSocket != null){
				mSocket.close();
			}
			
			mbConnect = false;
			bRet = true;
		}catch (Exception ex){
			bRet = false;
		}
			
		return bRet;
	}
	
	@Override
	public int send(byte[] byData){//数据发送
		int nSize = 0;
		
		try{
			if ((mSocket != null) && mSocket.isConnected() && !mSocket.isClosed()){
				OutputStream os = mSocket.getOutputStream();
				os.write(byData);
				os.flush();
				nSize = byData.length;
			}
		}catch (Exception ex){
			nSize = 0;
		}

		return nSize;
	}
	
	@Override
	public byte[] recv() {
		byte[] byRet = null;
		
		try{
			if ((mSocket != null) && mSocket.isConnected() && !mSocket.isClosed()){
			
				InputStream is = mSocket.getInputStream();
				int nSize = 0;
				int nTotal = 0;
				int nPos = 0;
				int nLen = mByteRecv.length;
				
				while((nSize = is.read(mByteRecv, nPos, nLen)) != -1){
					nTotal = nTotal+nSize;
					
					// Stops once the buffer is full or no more bytes are immediately available. If
					// 300 bytes are waiting, the first read returns 300, available() is 0, and a
					// 300-byte copy is returned. A message still in transit can therefore come
					// back split across calls.
					if ((nTotal >= mByteRecv.length) || (is.available() <= 0)){
						break;
					}
					
					nPos = nTotal;
					nLen = mByteRecv.length-nTotal;
				}
				
				if (nTotal > 0){
					byRet = new byte[nTotal]; 
					for (int i = 0; i<nTotal; i++){
						byRet[i] = mByteRecv[i];
					}
				}
			}
		}catch (Exception ex){
			byRet = null;
		}
		
		return byRet;
	}

	/**
	 * Blocks until exactly nReadSize bytes arrive. It returns null if the stream ends early or a
	 * read times out. A request for 0 bytes returns an empty array, not null.
	 */
	public byte[] recv(int nReadSize) {
		byte[] byRet = null;
		
		try{
			if ((mSocket != null) && mSocket.isConnected() && !mSocket.isClosed()){
				// Both packet readers ask for at most 1012 bytes here, so this limit does not cut
				// them off.
				if (nReadSize >= TCP_PACKAGE_SIZE){
					return byRet;
				}
				
				InputStream is = mSocket.getInputStream();
				int nSize = 0;
				int nTotal = 0;
				int nPos = 0;
				int nLen = nReadSize;
				
				while((nSize = is.read(mByteRecv, nPos, nLen)) != -1){
					nTotal = nTotal+nSize;
					
					if (nTotal >= nReadSize){
						break;
					}
					
					nPos = nTotal;
					nLen = nReadSize-nTotal;
				}
				
				if (nTotal == nReadSize){
					byRet = new byte[nTotal]; 
					for (int i = 0; i<nTotal; i++){
						byRet[i] = mByteRecv[i];
					}
				}
			}
		}catch (Exception ex){
			byRet = null;
		}
		
		return byRet;
	}
	
	/**
	 * Dispatches on the framing version fixed at construction.
	 */
	public NetPacket.TCPPacketBase recvPacket(){
		NetPacket.TCPPacketBase packetBase = null;
		
		switch (mnVersion){
		case 1:{
			packetBase = recvPacketVersion1();
			break;
		}
		case 2:{
			packetBase = recvPacketVersion2();
			break;
		}
		default:{
			break;
		}
		}
		
		return packetBase;
	}
	
	//包头：版本号(0)、包总个数(4)、包索引(8)、原数据大小(12)、本包数据大小(16)
	public NetPacket.TCPPacketBase recvPacketVersion1(){
		NetPacket.TCPPacketBase packetBase = null;
		
		try{
			if (mSocket != null){//逐包接收，失败时清空list缓存数据
				List<NetPacket.TCPPacketNative> listTCPPacketNative = new ArrayList<NetPacket.TCPPacketNative>();
				NetPacket.TCPPacketVersion1 packetVersion1 = new NetPacket.TCPPacketVersion1();
				NetPacket.TCPPacketNative packetNative;
				int nIndexTotal = 0;
				int nIndexCurrent = 0;
				int nDataSize = 0;
				int nByteCount = 0;
				byte[] byData = null;
				
				do{
					packetNative = new NetPacket.TCPPacketNative();
					packetNative.byHeader = recv(TCP_PACKET_VERSION1_HEAD_SIZE);
					
					if (packetNative.byHeader == null){
						listTCPPacketNative.clear();
						break;
					}
					
					// The total count and the original size come only from packet 0; headers of
					// later packets are not compared with them.
					if (nIndexTotal == 0){//首包，记录数据包总个数
						int nVersion = Utils.byteToInt(packetNative.byHeader, 0);
						nIndexTotal = Utils.byteToInt(packetNative.byHeader, 4);
						nDataSize = Utils.byteToInt(packetNative.byHeader, 12);
						
						if ((nIndexTotal > TCP_PACKET_TOTAL_MAX_SIZE) || (nDataSize <= 0)){
							listTCPPacketNative.clear();
							break;
						}
						
						packetVersion1.nPacketVersion = nVersion;
						packetVersion1.nOldDataSize = nDataSize;
					}
					
					// Indices must run 0, 1, 2 … in arrival order, so a reordered or repeated
					// packet aborts the whole message.
					if (Utils.byteToInt(packetNative.byHeader, 8) != nIndexCurrent){//校验包索引
						listTCPPacketNative.clear();
						break;
					}
					
					// Reuses nDataSize: on packet 0 it held the original total size, and from here
					// on it holds this packet's body size.
					nDataSize = Utils.byteToInt(packetNative.byHeader, 16);	//读取本包数据长度
					
					if (nDataSize > TCP_PACKET_VERSION1_DATA_MAX_SIZE){
						listTCPPacketNative.clear();
						break;
					}
					
					packetNative.byData = recv(nDataSize);
					
					if (packetNative.byData == null){
						listTCPPacketNative.clear();
						break;
					}
					
					nByteCount = nByteCount+packetNative.byData.length;
					listTCPPacketNative.add(packetNative);
				}while ((++nIndexCurrent) < nIndexTotal);

				// Non-empty only when every packet was read, because every failure path clears the
				// list.
				if (listTCPPacketNative.size() > 0){//将各包数据组装转string
					byData = new byte[nByteCount];
					int nPos = 0;
					
					for (int i = 0; i<listTCPPacketNative.size(); i++){
						packetNative = listTCPPacketNative.get(i);
						System.arraycopy(packetNative.byData, 0, byData, nPos, packetNative.byData.length);
						nPos = nPos+packetNative.byData.length;
					}
					
					packetVersion1.nNewDataSize = nByteCount;
					packetVersion1.strData = new String(byData, "UTF-8");
					packetBase = packetVersion1;
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			packetBase = null;
		}
		
		return packetBase;
	}
	
	//包头：版本号(0)、CRC(2)、原数据大小(4)、本包数据大小(8)
	public NetPacket.TCPPacketBase recvPacketVersion2(){
		NetPacket.TCPPacketBase packetBase = null;
		
		try{
			if (mSocket != null){
				NetPacket.TCPPacketVersion2 packetVersion2;
				NetPacket.TCPPacketNative packetNative;
				
				packetVersion2 = new NetPacket.TCPPacketVersion2();
					
				packetNative = new NetPacket.TCPPacketNative();
				packetNative.byHeader = recv(TCP_PACKET_VERSION2_HEAD_SIZE);
						
				if (packetNative.byHeader == null){
					packetVersion2 = null;
				}else{
					packetVersion2.nPacketVersion = Utils.byteToShort(packetNative.byHeader, 0);
					packetVersion2.nCRC = Utils.byteToShort(packetNative.byHeader, 2);
					packetVersion2.nOldDataSize = Utils.byteToInt(packetNative.byHeader, 4);
					packetVersion2.nNewDataSize = Utils.byteToInt(packetNative.byHeader, 8);
							
					if (packetVersion2.nNewDataSize > TCP_PACKET_VERSION2_DATA_MAX_SIZE){
						packetVersion2 = null;
					}else{							
						if (packetVersion2.nNewDataSize > 0){
							packetNative.byData = recv(packetVersion2.nNewDataSize);
									
							if (packetNative.byData == null){
								packetVersion2 = null;
							}else{
								packetVersion2.strData = new String(packetNative.byData, "UTF-8");
							}
						}
					}
				}
					
				packetBase = packetVersion2;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			packetBase = null;
		}
		
		return packetBase;
	}

	/**
	 * The cast to the version's packet type throws if the types don't match, and that ends in a
	 * return of 0. Each chunk's header and body are flushed separately. The result counts header
	 * bytes too: a 2100-byte version-1 message gives 3 × 20 + 2100 = 2160. An error partway
	 * returns 0 even though some chunks were already written.
	 */
	public int sendPacket(NetPacket.TCPPacketBase packetBase) {
		int nSize = 0;
		
		try{
			if (mSocket != null){
				mSocket.getOutputStream();
				NetPacket.TCPPacketNative tcpPacketNative;
				List<NetPacket.TCPPacketNative> listTCPPacketNative = null;
				
				switch (mnVersion){
				case 1:{
					listTCPPacketNative = getPacketNativeVersion1((NetPacket.TCPPacketVersion1)packetBase);
					break;
				}
				case 2:{
					// Logs only when logging is enabled and the string has content; the length
					// logged is in characters, not bytes.
					if(!TextUtils.isEmpty(((NetPacket.TCPPacketVersion2)packetBase).strData)&&NetService.TOGGLE_LOG){
						Log.i("NetLogin","send to server, strData length="+((NetPacket.TCPPacketVersion2)packetBase).strData.length());
					}
					listTCPPacketNative = getPacketNativeVersion2((NetPacket.TCPPacketVersion2)packetBase);
					break;
				}
				default:{
					break;
				}
				}
				
				if (listTCPPacketNative != null){
					OutputStream nos = mSocket.getOutputStream();
					for (int i = 0; i<listTCPPacketNative.size(); i++){
						tcpPacketNative = listTCPPacketNative.get(i);
						nos.write(tcpPacketNative.byHeader);
						nos.flush();

						if (tcpPacketNative.byData != null){
							nos.write(tcpPacketNative.byData);
							nos.flush();
						}
						
						nSize = nSize+tcpPacketNative.byHeader.length+(tcpPacketNative.byData == null ? 0 : tcpPacketNative.byData.length);
					}
				}
			}
		}catch (Exception ex){
			nSize = 0;
		}

		return nSize;
	}
	
	/**
	 * Builds a header template (version short at 0, CRC at 2, original size at 4), then copies it
	 * per chunk and sets that chunk's size at offset 8. Version 2 has no index field, so chunks
	 * differ only in size. A null or empty string gives one header-only packet with both sizes 0.
	 * On Android, getBytes() encodes as UTF-8, matching the receiver's decoding.
	 */
	public List<NetPacket.TCPPacketNative> getPacketNativeVersion2(NetPacket.TCPPacketVersion2 packetVersion2){
		List<NetPacket.TCPPacketNative> listTCPPacketNative = null;
		byte[] byData = null;
		
		if ((packetVersion2 != null)){
			try{
				listTCPPacketNative = new ArrayList<NetPacket.TCPPacketNative>();
				
				byte[] byHeader = new byte[TCP_PACKET_VERSION2_HEAD_SIZE];
				byte[] byMsgHeader = null;
				int nTCPTotal = 0;
				int nPacketCRC = 0;
				int nDataSize = 0;
				int nMsgCount = 0;
				int nPos = -1;
				int i = 0;
				
				if (!TextUtils.isEmpty(packetVersion2.strData)){
					byData = packetVersion2.strData.getBytes();
					nDataSize = byData.length;
					// Ceiling division: 2500 bytes gives 2500/1012 = 2 with remainder 476, so 3
					// chunks.
					nTCPTotal = nDataSize/TCP_PACKET_VERSION2_DATA_MAX_SIZE+(nDataSize%TCP_PACKET_VERSION2_DATA_MAX_SIZE > 0 ? 1 : 0);
					packetVersion2.nOldDataSize = nDataSize;
				}else{
					packetVersion2.nOldDataSize = 0;
				}
				
				byMsgHeader = Utils.shortToByte((short)TCP_PACKET_VERSION);
				System.arraycopy(byMsgHeader, 0, byHeader, 0, 2);
				
				// nPacketCRC stays 0 here, so the CRC field is filled from that value.
				byMsgHeader = Utils.intToByte(nPacketCRC);
				System.arraycopy(byMsgHeader, 0, byHeader, 2, 2);
				
				byMsgHeader = Utils.intToByte(packetVersion2.nOldDataSize);
				System.arraycopy(byMsgHeader, 0, byHeader, 4, 4);
				
				if (nDataSize > 0){
					for (i = 0; i<nTCPTotal; i++){
						NetPacket.TCPPacketNative packetNative = new NetPacket.TCPPacketNative();
						packetNative.byHeader = new byte[TCP_PACKET_VERSION2_HEAD_SIZE];
						// Every chunk but the last is full; the last takes the remainder, e.g.
						// 2500 - 2 × 1012 = 476.
						nMsgCount = (i+1 < nTCPTotal ? TCP_PACKET_VERSION2_DATA_MAX_SIZE : nDataSize-i*TCP_PACKET_VERSION2_DATA_MAX_SIZE);
						packetNative.byData = new byte[nMsgCount];
						
						nPos++;
						System.arraycopy(byHeader, 0, packetNative.byHeader, 0, TCP_PACKET_VERSION2_HEAD_SIZE);
						byMsgHeader = Utils.intToByte(nMsgCount);
						System.arraycopy(byMsgHeader, 0, packetNative.byHeader, 8, 4);
						System.arraycopy(byData, i*TCP_PACKET_VERSION2_DATA_MAX_SIZE, packetNative.byData, 0, nMsgCount);
						listTCPPacketNative.add(packetNative);
					}
				}else{
					NetPacket.TCPPacketNative packetNative = new NetPacket.TCPPacketNative();
					packetNative.byHeader = new byte[TCP_PACKET_VERSION2_HEAD_SIZE];
					packetNative.byData = null;
					
					System.arraycopy(byHeader, 0, packetNative.byHeader, 0, TCP_PACKET_VERSION2_HEAD_SIZE);
					byMsgHeader = Utils.intToByte(0);
					System.arraycopy(byMsgHeader, 0, packetNative.byHeader, 8, 4);
					listTCPPacketNative.add(packetNative);
				}
			}catch (Exception ex){
				listTCPPacketNative = null;
			}
		}
		
		return listTCPPacketNative;
	}

	/**
	 * Splits the string into chunks of up to 1004 bytes, each headed with the version, total
	 * count, 0-based index at offset 8, original size at offset 12 and chunk size at offset 16.
	 * Unlike version 2, an empty string yields a null list, so sendPacket writes nothing and
	 * returns 0. A null string throws inside the try and also yields null.
	 */
	public List<NetPacket.TCPPacketNative> getPacketNativeVersion1(NetPacket.TCPPacketVersion1 packetVersion1){
		List<NetPacket.TCPPacketNative> listTCPPacketNative = null;
		
		if ((packetVersion1 != null)){
			try{
				if (packetVersion1.strData.length() > 0){
					listTCPPacketNative = new ArrayList<NetPacket.TCPPacketNative>();
					
					byte[] byHeader = new byte[TCP_PACKET_VERSION1_HEAD_SIZE];
					byte[] byData = packetVersion1.strData.getBytes();
					byte[] byMsgHeader = null;
					int nTCPTotal = 0;
					int nDataSize = byData.length;
					int nMsgCount = 0;
					int nPos = -1;
					int i = 0;
					
					// Example: 2100 bytes gives 2 full chunks plus a remainder of 92, so nTCPTotal
					// is 3. Counts above 256 are still produced here, though recvPacketVersion1
					// rejects them.
					nTCPTotal = nDataSize/TCP_PACKET_VERSION1_DATA_MAX_SIZE+(nDataSize%TCP_PACKET_VERSION1_DATA_MAX_SIZE > 0 ? 1 : 0);
					packetVersion1.nOldDataSize = nDataSize;
					byMsgHeader = Utils.intToByte(TCP_PACKET_VERSION);
					System.arraycopy(byMsgHeader, 0, byHeader, 0, 4);
					byMsgHeader = Utils.intToByte(nTCPTotal);
					System.arraycopy(byMsgHeader, 0, byHeader, 4, 4);
					byMsgHeader = Utils.intToByte(packetVersion1.nOldDataSize);
					System.arraycopy(byMsgHeader, 0, byHeader, 12, 4);
					
					for (i = 0; i<nTCPTotal; i++){
						NetPacket.TCPPacketNative packetNative = new NetPacket.TCPPacketNative();
						packetNative.byHeader = new byte[TCP_PACKET_VERSION1_HEAD_SIZE];
						nMsgCount = (i+1 < nTCPTotal ? TCP_PACKET_VERSION1_DATA_MAX_SIZE : nDataSize-i*TCP_PACKET_VERSION1_DATA_MAX_SIZE);
						packetNative.byData = new byte[nMsgCount];
						
						nPos++;
						System.arraycopy(byHeader, 0, packetNative.byHeader, 0, TCP_PACKET_VERSION1_HEAD_SIZE);
						// nPos runs 0, 1, 2 …, matching the index check in recvPacketVersion1.
						byMsgHeader = Utils.intToByte(nPos);
						System.arraycopy(byMsgHeader, 0, packetNative.byHeader, 8, 4);
						byMsgHeader = Utils.intToByte(nMsgCount);
						System.arraycopy(byMsgHeader, 0, packetNative.byHeader, 16, 4);
						System.arraycopy(byData, i*TCP_PACKET_VERSION1_DATA_MAX_SIZE, packetNative.byData, 0, nMsgCount);
						listTCPPacketNative.add(packetNative);
					}
				}
			}catch (Exception ex){
				listTCPPacketNative = null;
			}
		}
		
		return listTCPPacketNative;
	}
}
