/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * A login attempt finished or the account was kicked.
 */
public interface ILoginStateCallback extends android.os.IInterface
{
  /** Default implementation for ILoginStateCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.ILoginStateCallback
  {
    @Override public boolean onLoginChanged(com.galtedex.coshipdialer.packet.PacketLoginState packetLoginState) throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.ILoginStateCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.ILoginStateCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.ILoginStateCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.ILoginStateCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.ILoginStateCallback))) {
        return ((com.galtedex.coshipdialer.callback.ILoginStateCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.ILoginStateCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onLoginChanged:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketLoginState _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketLoginState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          boolean _result = this.onLoginChanged(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.ILoginStateCallback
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
      @Override public boolean onLoginChanged(com.galtedex.coshipdialer.packet.PacketLoginState packetLoginState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetLoginState!=null)) {
            _data.writeInt(1);
            packetLoginState.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onLoginChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().onLoginChanged(packetLoginState);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      public static com.galtedex.coshipdialer.callback.ILoginStateCallback sDefaultImpl;
    }
    static final int TRANSACTION_onLoginChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.ILoginStateCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.ILoginStateCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public boolean onLoginChanged(com.galtedex.coshipdialer.packet.PacketLoginState packetLoginState) throws android.os.RemoteException;
}
