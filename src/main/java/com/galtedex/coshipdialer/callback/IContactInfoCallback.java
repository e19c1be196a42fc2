/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * The profile (text or photos) of a contact's account changed.
 */
public interface IContactInfoCallback extends android.os.IInterface
{
  /** Default implementation for IContactInfoCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.IContactInfoCallback
  {
    @Override public void onContactInfoChanged(com.galtedex.coshipdialer.packet.PacketContactInfoChanged packetContactInfoChanged) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.IContactInfoCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.IContactInfoCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.IContactInfoCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.IContactInfoCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.IContactInfoCallback))) {
        return ((com.galtedex.coshipdialer.callback.IContactInfoCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.IContactInfoCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onContactInfoChanged:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketContactInfoChanged _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketContactInfoChanged.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onContactInfoChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.IContactInfoCallback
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
      @Override public void onContactInfoChanged(com.galtedex.coshipdialer.packet.PacketContactInfoChanged packetContactInfoChanged) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetContactInfoChanged!=null)) {
            _data.writeInt(1);
            packetContactInfoChanged.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onContactInfoChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onContactInfoChanged(packetContactInfoChanged);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.callback.IContactInfoCallback sDefaultImpl;
    }
    static final int TRANSACTION_onContactInfoChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.IContactInfoCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.IContactInfoCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onContactInfoChanged(com.galtedex.coshipdialer.packet.PacketContactInfoChanged packetContactInfoChanged) throws android.os.RemoteException;
}
