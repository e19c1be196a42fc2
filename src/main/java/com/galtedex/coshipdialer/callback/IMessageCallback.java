/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * A free message came in, or a sent one changed state.
 */
public interface IMessageCallback extends android.os.IInterface
{
  /** Default implementation for IMessageCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.IMessageCallback
  {
    @Override public void onNewMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException
    {
    }
    @Override public void onMessageSendStateChanged(com.galtedex.coshipdialer.packet.PacketMessageState packetMessageState) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.IMessageCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.IMessageCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.IMessageCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.IMessageCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.IMessageCallback))) {
        return ((com.galtedex.coshipdialer.callback.IMessageCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.IMessageCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onNewMessage:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketMessage _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketMessage.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onNewMessage(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onMessageSendStateChanged:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketMessageState _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketMessageState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onMessageSendStateChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.IMessageCallback
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void onNewMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetMessage!=null)) {
            _data.writeInt(1);
            packetMessage.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onNewMessage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onNewMessage(packetMessage);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onMessageSendStateChanged(com.galtedex.coshipdialer.packet.PacketMessageState packetMessageState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetMessageState!=null)) {
            _data.writeInt(1);
            packetMessageState.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onMessageSendStateChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onMessageSendStateChanged(packetMessageState);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.callback.IMessageCallback sDefaultImpl;
    }
    static final int TRANSACTION_onNewMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onMessageSendStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.IMessageCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.IMessageCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onNewMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException;
  public void onMessageSendStateChanged(com.galtedex.coshipdialer.packet.PacketMessageState packetMessageState) throws android.os.RemoteException;
}
