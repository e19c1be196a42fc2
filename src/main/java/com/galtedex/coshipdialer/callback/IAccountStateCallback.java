/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.callback;
/**
 * Account events from NetService: online state of a contact's account, own profile saved,
 * account list refreshed, all accounts offline, login state (a string resource id for the
 * status bar, 0 when there is nothing to show), a profile updated, remaining call time pushed.
 */
public interface IAccountStateCallback extends android.os.IInterface
{
  /** Default implementation for IAccountStateCallback. */
  public static class Default implements com.galtedex.coshipdialer.callback.IAccountStateCallback
  {
    @Override public void onAccountStateChanged(com.galtedex.coshipdialer.packet.PacketAccountState packetAccountState) throws android.os.RemoteException
    {
    }
    @Override public void onAccountInfoChanged(boolean bSuccess) throws android.os.RemoteException
    {
    }
    @Override public void onRefreshAccount() throws android.os.RemoteException
    {
    }
    @Override public void onOffline() throws android.os.RemoteException
    {
    }
    @Override public void onLoginStateChanged(int nResId) throws android.os.RemoteException
    {
    }
    @Override public void onAccountUpdateBaseInfo(long lContactId, long lAccountId, java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
    }
    @Override public void onPushAvailTime(int nAvailTime) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.callback.IAccountStateCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.callback.IAccountStateCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.callback.IAccountStateCallback interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.callback.IAccountStateCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.callback.IAccountStateCallback))) {
        return ((com.galtedex.coshipdialer.callback.IAccountStateCallback)iin);
      }
      return new com.galtedex.coshipdialer.callback.IAccountStateCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onAccountStateChanged:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketAccountState _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketAccountState.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onAccountStateChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onAccountInfoChanged:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.onAccountInfoChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onRefreshAccount:
        {
          data.enforceInterface(descriptor);
          this.onRefreshAccount();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onOffline:
        {
          data.enforceInterface(descriptor);
          this.onOffline();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onLoginStateChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onLoginStateChanged(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onAccountUpdateBaseInfo:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          long _arg1;
          _arg1 = data.readLong();
          java.lang.String _arg2;
          _arg2 = data.readString();
          this.onAccountUpdateBaseInfo(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onPushAvailTime:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onPushAvailTime(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.callback.IAccountStateCallback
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
      @Override public void onAccountStateChanged(com.galtedex.coshipdialer.packet.PacketAccountState packetAccountState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetAccountState!=null)) {
            _data.writeInt(1);
            packetAccountState.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAccountStateChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAccountStateChanged(packetAccountState);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onAccountInfoChanged(boolean bSuccess) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((bSuccess)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAccountInfoChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAccountInfoChanged(bSuccess);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onRefreshAccount() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onRefreshAccount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onRefreshAccount();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onOffline() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onOffline, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onOffline();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onLoginStateChanged(int nResId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(nResId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onLoginStateChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onLoginStateChanged(nResId);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onAccountUpdateBaseInfo(long lContactId, long lAccountId, java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lContactId);
          _data.writeLong(lAccountId);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onAccountUpdateBaseInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onAccountUpdateBaseInfo(lContactId, lAccountId, strPhoneNumber);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onPushAvailTime(int nAvailTime) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(nAvailTime);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onPushAvailTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onPushAvailTime(nAvailTime);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.callback.IAccountStateCallback sDefaultImpl;
    }
    static final int TRANSACTION_onAccountStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onAccountInfoChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onRefreshAccount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onLoginStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onAccountUpdateBaseInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_onPushAvailTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.callback.IAccountStateCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.callback.IAccountStateCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onAccountStateChanged(com.galtedex.coshipdialer.packet.PacketAccountState packetAccountState) throws android.os.RemoteException;
  public void onAccountInfoChanged(boolean bSuccess) throws android.os.RemoteException;
  public void onRefreshAccount() throws android.os.RemoteException;
  public void onOffline() throws android.os.RemoteException;
  public void onLoginStateChanged(int nResId) throws android.os.RemoteException;
  public void onAccountUpdateBaseInfo(long lContactId, long lAccountId, java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public void onPushAvailTime(int nAvailTime) throws android.os.RemoteException;
}
