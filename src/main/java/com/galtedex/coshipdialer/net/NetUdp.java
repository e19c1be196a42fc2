/*
 * Keeps one UDP socket that talks to a single fixed server. The constructor resolves the server
 * address, binds a local port and sets a one-second receive timeout. After that, send() addresses
 * every datagram to that server and recv() waits for at most one reply. Both calls catch their own
 * failures and return 0 bytes or a null reply instead, and a failure in the constructor leaves the
 * socket null.
 */
package com.galtedex.coshipdialer.net;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 实现UDP协议
 *
 */
public class NetUdp extends NetBase
{
	public final String TAG = "NetUdp" ;
	/**
	 * Receive buffer size: a datagram longer than 128 bytes is cut to this length by receive().
	 */
	public final int UDP_PACKAGE_SIZE = 128 ; //包最大内存
	public final int SO_TIME_OUT = 1000 ; 
	
	private DatagramSocket mDatagramSocket = null ;
	private DatagramPacket mDatagramPacket = null ;
	private InetAddress mInetAddress = null ;
    
    private byte[] mByteRecv = null ;
    private byte[] mByteSend = null ;
    private String mstrServerIP = null ;
    private boolean mbServer = false ;
    private int mnServerPort = 0 ;
    
	public NetUdp(String strServerIP, int nServerPort, int nLocalPort)
    {
    	try
    	{
    		mstrServerIP = strServerIP ;
    		mnServerPort = nServerPort ;
			mByteRecv = new byte[UDP_PACKAGE_SIZE];
            mInetAddress = InetAddress.getByName(strServerIP);
            // 端口被占用时依次尝试后续端口
            for( int i = 0 ; i < 1024 ; i ++ )
            {
	           	try 
	           	{
	           		mDatagramSocket = new DatagramSocket(nLocalPort);
	           		break ;
				} 
	           	catch (Exception e) 
	           	{
					e.printStackTrace();
					nLocalPort ++ ;
					continue ;
				}
            }
            mDatagramSocket.setSoTimeout(SO_TIME_OUT);//1000 毫秒
    	}
    	catch ( Exception e )
    	{
    		mDatagramSocket = null ;
    	}
    }

	@Override
	public int send(byte[] byData)
	{
		int nSize = 0 ;
    	try
    	{
	    	if ( byData != null && byData.length > 0 )
	    	{
	    		DatagramPacket datagramPacket = new DatagramPacket(byData, byData.length, mInetAddress, mnServerPort);
                mDatagramSocket.send(datagramPacket);
                // The full payload length is reported only after send() returns; any exception
                // along the way gives 0.
                nSize = byData.length ;
	    	}
    	}
    	catch ( Exception e )
    	{
    		nSize = 0 ;
    	}
    	return nSize ;
	}

	@Override
	public byte[] recv()
	{
		byte[] byRet = null ;
    	try
    	{
    		// mByteRecv is reused on every call, so the received bytes are copied into a new array
    		// of exactly the received length.
    		mDatagramPacket = new DatagramPacket(mByteRecv, mByteRecv.length);
    		mDatagramSocket.receive(mDatagramPacket);
    		int nLength = mDatagramPacket.getLength() ;
    		if (  nLength > 0 )
    		{
    			byRet = new byte[nLength] ;
    			for( int i = 0 ; i < nLength ; i ++ )
    			{
    				byRet[i] = mByteRecv[i] ;
    			}
    		}
    	}
    	catch ( Exception e )
    	{
    		// A timeout after SO_TIME_OUT ms lands here and returns null, the same result as an
    		// empty datagram.
    		byRet = null ;
    	}
    	return byRet ;
	}
}
