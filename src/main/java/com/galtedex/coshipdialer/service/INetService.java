/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.galtedex.coshipdialer.service;
/**
 * The interface NetService returns from onBind; utils/NetUtils wraps every call.
 */
public interface INetService extends android.os.IInterface
{
  /** Default implementation for INetService. */
  public static class Default implements com.galtedex.coshipdialer.service.INetService
  {
    @Override public int download(com.galtedex.coshipdialer.packet.PacketFileDownload packetFileDownload) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int sendMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public java.lang.String getContactNameByAccountID(long lAccount) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getContactNameByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return null;
    }
    @Override public int getPhoneNumberState(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getContactIdState(int nContactId) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public long getContactIdByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public long[] getAccountByContactId(long lContactId) throws android.os.RemoteException
    {
      return null;
    }
    @Override public long[] getAllContactId() throws android.os.RemoteException
    {
      return null;
    }
    @Override public long getAccount(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public long getAccountForce(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0L;
    }
    @Override public java.lang.String getPhoneNumber(long lAccount) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getPhoneNumberForce(long lAccount) throws android.os.RemoteException
    {
      return null;
    }
    @Override public boolean isContactPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return false;
    }
    @Override public java.util.List<com.galtedex.coshipdialer.packet.PacketContactInfo> getContactInfoListByDigit(java.lang.String strDigit) throws android.os.RemoteException
    {
      return null;
    }
    @Override public java.lang.String getUserPhotoUrl(long lAccount, int nPhotoType, java.lang.String strDownloadId) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void onOffline() throws android.os.RemoteException
    {
    }
    @Override public void forceUpdateAccountState() throws android.os.RemoteException
    {
    }
    @Override public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo getAccountLoginInfo() throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.galtedex.coshipdialer.packet.PacketLoginState getAccountState() throws android.os.RemoteException
    {
      return null;
    }
    @Override public int getLoginStateRes() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean GetLoginMode() throws android.os.RemoteException
    {
      return false;
    }
    @Override public void loginAuto() throws android.os.RemoteException
    {
    }
    @Override public void loginSwitch(long lAccount, java.lang.String strPassword) throws android.os.RemoteException
    {
    }
    @Override public void login(long lAccount, java.lang.String strPassword) throws android.os.RemoteException
    {
    }
    @Override public void logout() throws android.os.RemoteException
    {
    }
    @Override public void loginSip() throws android.os.RemoteException
    {
    }
    @Override public int checkPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int setPassword(com.galtedex.coshipdialer.packet.PacketPassword packetPassword) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int isSetPassword() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo registerAccountBySMS(java.lang.String strPhoneNumber, java.lang.String strCode) throws android.os.RemoteException
    {
      return null;
    }
    @Override public int setAccountInfo(com.galtedex.coshipdialer.packet.PacketAccountInfo packetAccountInfo) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getAvailTime() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getSigninStatus() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public com.galtedex.coshipdialer.packet.PacketSetSignin SetSignin() throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.galtedex.coshipdialer.packet.PacketApplicationUpgrade getApplicationUpgrade() throws android.os.RemoteException
    {
      return null;
    }
    @Override public void callAccount(long lAccount) throws android.os.RemoteException
    {
    }
    @Override public void callPhoneForce(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
    }
    @Override public int callPhoneIntelligent(java.lang.String strPhoneNumber) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int cancelCallPhoneIntelligent() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int CheckRealCall() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void registerAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void registerContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.galtedex.coshipdialer.service.INetService
  {
    private static final java.lang.String DESCRIPTOR = "com.galtedex.coshipdialer.service.INetService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.galtedex.coshipdialer.service.INetService interface,
     * generating a proxy if needed.
     */
    public static com.galtedex.coshipdialer.service.INetService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.galtedex.coshipdialer.service.INetService))) {
        return ((com.galtedex.coshipdialer.service.INetService)iin);
      }
      return new com.galtedex.coshipdialer.service.INetService.Stub.Proxy(obj);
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
        case TRANSACTION_download:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketFileDownload _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketFileDownload.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.download(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_sendMessage:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketMessage _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketMessage.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.sendMessage(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getContactNameByAccountID:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _result = this.getContactNameByAccountID(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getContactNameByPhoneNumber:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _result = this.getContactNameByPhoneNumber(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPhoneNumberState:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _result = this.getPhoneNumberState(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getContactIdState:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          int _result = this.getContactIdState(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getContactIdByPhoneNumber:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _result = this.getContactIdByPhoneNumber(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getAccountByContactId:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          long[] _result = this.getAccountByContactId(_arg0);
          reply.writeNoException();
          reply.writeLongArray(_result);
          return true;
        }
        case TRANSACTION_getAllContactId:
        {
          data.enforceInterface(descriptor);
          long[] _result = this.getAllContactId();
          reply.writeNoException();
          reply.writeLongArray(_result);
          return true;
        }
        case TRANSACTION_getAccount:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _result = this.getAccount(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getAccountForce:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          long _result = this.getAccountForce(_arg0);
          reply.writeNoException();
          reply.writeLong(_result);
          return true;
        }
        case TRANSACTION_getPhoneNumber:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _result = this.getPhoneNumber(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_getPhoneNumberForce:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _result = this.getPhoneNumberForce(_arg0);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_isContactPhoneNumber:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _result = this.isContactPhoneNumber(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getContactInfoListByDigit:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.util.List<com.galtedex.coshipdialer.packet.PacketContactInfo> _result = this.getContactInfoListByDigit(_arg0);
          reply.writeNoException();
          reply.writeTypedList(_result);
          return true;
        }
        case TRANSACTION_getUserPhotoUrl:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _result = this.getUserPhotoUrl(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_onOffline:
        {
          data.enforceInterface(descriptor);
          this.onOffline();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_forceUpdateAccountState:
        {
          data.enforceInterface(descriptor);
          this.forceUpdateAccountState();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getAccountLoginInfo:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketAccountLoginInfo _result = this.getAccountLoginInfo();
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getAccountState:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketLoginState _result = this.getAccountState();
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getLoginStateRes:
        {
          data.enforceInterface(descriptor);
          int _result = this.getLoginStateRes();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_GetLoginMode:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.GetLoginMode();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_loginAuto:
        {
          data.enforceInterface(descriptor);
          this.loginAuto();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_loginSwitch:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.loginSwitch(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_login:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.login(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_logout:
        {
          data.enforceInterface(descriptor);
          this.logout();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_loginSip:
        {
          data.enforceInterface(descriptor);
          this.loginSip();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_checkPhoneNumber:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _result = this.checkPhoneNumber(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_setPassword:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketPassword _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketPassword.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.setPassword(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isSetPassword:
        {
          data.enforceInterface(descriptor);
          int _result = this.isSetPassword();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_registerAccountBySMS:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.galtedex.coshipdialer.packet.PacketAccountLoginInfo _result = this.registerAccountBySMS(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setAccountInfo:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketAccountInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.galtedex.coshipdialer.packet.PacketAccountInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.setAccountInfo(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getAvailTime:
        {
          data.enforceInterface(descriptor);
          int _result = this.getAvailTime();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getSigninStatus:
        {
          data.enforceInterface(descriptor);
          int _result = this.getSigninStatus();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_SetSignin:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketSetSignin _result = this.SetSignin();
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getApplicationUpgrade:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.packet.PacketApplicationUpgrade _result = this.getApplicationUpgrade();
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_callAccount:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          this.callAccount(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_callPhoneForce:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          this.callPhoneForce(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_callPhoneIntelligent:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _result = this.callPhoneIntelligent(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_cancelCallPhoneIntelligent:
        {
          data.enforceInterface(descriptor);
          int _result = this.cancelCallPhoneIntelligent();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_CheckRealCall:
        {
          data.enforceInterface(descriptor);
          int _result = this.CheckRealCall();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_registerAccountStateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IAccountStateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IAccountStateCallback.Stub.asInterface(data.readStrongBinder());
          this.registerAccountStateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterAccountStateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IAccountStateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IAccountStateCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterAccountStateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerLoginStateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.ILoginStateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.ILoginStateCallback.Stub.asInterface(data.readStrongBinder());
          this.registerLoginStateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterLoginStateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.ILoginStateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.ILoginStateCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterLoginStateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerAppUpdateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IAppUpdateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IAppUpdateCallback.Stub.asInterface(data.readStrongBinder());
          this.registerAppUpdateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterAppUpdateCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IAppUpdateCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IAppUpdateCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterAppUpdateCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerFileDownloadCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IFileDownloadCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
          this.registerFileDownloadCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterFileDownloadCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IFileDownloadCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IFileDownloadCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterFileDownloadCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerPreProcessCallFlowCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback.Stub.asInterface(data.readStrongBinder());
          this.registerPreProcessCallFlowCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterPreProcessCallFlowCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterPreProcessCallFlowCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerMessageCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IMessageCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IMessageCallback.Stub.asInterface(data.readStrongBinder());
          this.registerMessageCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterMessageCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IMessageCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IMessageCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterMessageCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_registerContactInfoCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IContactInfoCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IContactInfoCallback.Stub.asInterface(data.readStrongBinder());
          this.registerContactInfoCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterContactInfoCallback:
        {
          data.enforceInterface(descriptor);
          com.galtedex.coshipdialer.callback.IContactInfoCallback _arg0;
          _arg0 = com.galtedex.coshipdialer.callback.IContactInfoCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterContactInfoCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.galtedex.coshipdialer.service.INetService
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
      @Override public int download(com.galtedex.coshipdialer.packet.PacketFileDownload packetFileDownload) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetFileDownload!=null)) {
            _data.writeInt(1);
            packetFileDownload.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().download(packetFileDownload);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int sendMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetMessage!=null)) {
            _data.writeInt(1);
            packetMessage.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().sendMessage(packetMessage);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getContactNameByAccountID(long lAccount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactNameByAccountID, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactNameByAccountID(lAccount);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getContactNameByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactNameByPhoneNumber, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactNameByPhoneNumber(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getPhoneNumberState(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPhoneNumberState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPhoneNumberState(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getContactIdState(int nContactId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(nContactId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactIdState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactIdState(nContactId);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getContactIdByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactIdByPhoneNumber, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactIdByPhoneNumber(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long[] getAccountByContactId(long lContactId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lContactId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccountByContactId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccountByContactId(lContactId);
          }
          _reply.readException();
          _result = _reply.createLongArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long[] getAllContactId() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAllContactId, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAllContactId();
          }
          _reply.readException();
          _result = _reply.createLongArray();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getAccount(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccount(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public long getAccountForce(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        long _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccountForce, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccountForce(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readLong();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getPhoneNumber(long lAccount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPhoneNumber, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPhoneNumber(lAccount);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getPhoneNumberForce(long lAccount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getPhoneNumberForce, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getPhoneNumberForce(lAccount);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isContactPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isContactPhoneNumber, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isContactPhoneNumber(strPhoneNumber);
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
      @Override public java.util.List<com.galtedex.coshipdialer.packet.PacketContactInfo> getContactInfoListByDigit(java.lang.String strDigit) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.util.List<com.galtedex.coshipdialer.packet.PacketContactInfo> _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strDigit);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getContactInfoListByDigit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getContactInfoListByDigit(strDigit);
          }
          _reply.readException();
          _result = _reply.createTypedArrayList(com.galtedex.coshipdialer.packet.PacketContactInfo.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public java.lang.String getUserPhotoUrl(long lAccount, int nPhotoType, java.lang.String strDownloadId) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          _data.writeInt(nPhotoType);
          _data.writeString(strDownloadId);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUserPhotoUrl, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getUserPhotoUrl(lAccount, nPhotoType, strDownloadId);
          }
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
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
      @Override public void forceUpdateAccountState() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_forceUpdateAccountState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().forceUpdateAccountState();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo getAccountLoginInfo() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.galtedex.coshipdialer.packet.PacketAccountLoginInfo _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccountLoginInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccountLoginInfo();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.galtedex.coshipdialer.packet.PacketAccountLoginInfo.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.galtedex.coshipdialer.packet.PacketLoginState getAccountState() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.galtedex.coshipdialer.packet.PacketLoginState _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAccountState, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAccountState();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.galtedex.coshipdialer.packet.PacketLoginState.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getLoginStateRes() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLoginStateRes, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getLoginStateRes();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean GetLoginMode() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_GetLoginMode, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().GetLoginMode();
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
      @Override public void loginAuto() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_loginAuto, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().loginAuto();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void loginSwitch(long lAccount, java.lang.String strPassword) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          _data.writeString(strPassword);
          boolean _status = mRemote.transact(Stub.TRANSACTION_loginSwitch, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().loginSwitch(lAccount, strPassword);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void login(long lAccount, java.lang.String strPassword) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          _data.writeString(strPassword);
          boolean _status = mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().login(lAccount, strPassword);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void logout() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_logout, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().logout();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void loginSip() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_loginSip, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().loginSip();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int checkPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_checkPhoneNumber, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().checkPhoneNumber(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int setPassword(com.galtedex.coshipdialer.packet.PacketPassword packetPassword) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetPassword!=null)) {
            _data.writeInt(1);
            packetPassword.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setPassword, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setPassword(packetPassword);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int isSetPassword() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isSetPassword, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isSetPassword();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo registerAccountBySMS(java.lang.String strPhoneNumber, java.lang.String strCode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.galtedex.coshipdialer.packet.PacketAccountLoginInfo _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          _data.writeString(strCode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerAccountBySMS, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().registerAccountBySMS(strPhoneNumber, strCode);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.galtedex.coshipdialer.packet.PacketAccountLoginInfo.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int setAccountInfo(com.galtedex.coshipdialer.packet.PacketAccountInfo packetAccountInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((packetAccountInfo!=null)) {
            _data.writeInt(1);
            packetAccountInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setAccountInfo, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setAccountInfo(packetAccountInfo);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getAvailTime() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getAvailTime, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getAvailTime();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getSigninStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getSigninStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getSigninStatus();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.galtedex.coshipdialer.packet.PacketSetSignin SetSignin() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.galtedex.coshipdialer.packet.PacketSetSignin _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_SetSignin, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().SetSignin();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.galtedex.coshipdialer.packet.PacketSetSignin.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.galtedex.coshipdialer.packet.PacketApplicationUpgrade getApplicationUpgrade() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.galtedex.coshipdialer.packet.PacketApplicationUpgrade _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getApplicationUpgrade, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getApplicationUpgrade();
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.galtedex.coshipdialer.packet.PacketApplicationUpgrade.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void callAccount(long lAccount) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(lAccount);
          boolean _status = mRemote.transact(Stub.TRANSACTION_callAccount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().callAccount(lAccount);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void callPhoneForce(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_callPhoneForce, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().callPhoneForce(strPhoneNumber);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public int callPhoneIntelligent(java.lang.String strPhoneNumber) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(strPhoneNumber);
          boolean _status = mRemote.transact(Stub.TRANSACTION_callPhoneIntelligent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().callPhoneIntelligent(strPhoneNumber);
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int cancelCallPhoneIntelligent() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancelCallPhoneIntelligent, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().cancelCallPhoneIntelligent();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int CheckRealCall() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_CheckRealCall, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().CheckRealCall();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void registerAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerAccountStateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerAccountStateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterAccountStateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterAccountStateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerLoginStateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerLoginStateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterLoginStateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterLoginStateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerAppUpdateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerAppUpdateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterAppUpdateCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterAppUpdateCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerFileDownloadCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerFileDownloadCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterFileDownloadCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterFileDownloadCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerPreProcessCallFlowCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerPreProcessCallFlowCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterPreProcessCallFlowCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterPreProcessCallFlowCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerMessageCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerMessageCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterMessageCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterMessageCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void registerContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerContactInfoCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerContactInfoCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterContactInfoCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterContactInfoCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.galtedex.coshipdialer.service.INetService sDefaultImpl;
    }
    static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_sendMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_getContactNameByAccountID = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getContactNameByPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getPhoneNumberState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_getContactIdState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getContactIdByPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getAccountByContactId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_getAllContactId = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getAccount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_getAccountForce = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_getPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_getPhoneNumberForce = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_isContactPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_getContactInfoListByDigit = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    static final int TRANSACTION_getUserPhotoUrl = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    static final int TRANSACTION_onOffline = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    static final int TRANSACTION_forceUpdateAccountState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
    static final int TRANSACTION_getAccountLoginInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 18);
    static final int TRANSACTION_getAccountState = (android.os.IBinder.FIRST_CALL_TRANSACTION + 19);
    static final int TRANSACTION_getLoginStateRes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 20);
    static final int TRANSACTION_GetLoginMode = (android.os.IBinder.FIRST_CALL_TRANSACTION + 21);
    static final int TRANSACTION_loginAuto = (android.os.IBinder.FIRST_CALL_TRANSACTION + 22);
    static final int TRANSACTION_loginSwitch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 23);
    static final int TRANSACTION_login = (android.os.IBinder.FIRST_CALL_TRANSACTION + 24);
    static final int TRANSACTION_logout = (android.os.IBinder.FIRST_CALL_TRANSACTION + 25);
    static final int TRANSACTION_loginSip = (android.os.IBinder.FIRST_CALL_TRANSACTION + 26);
    static final int TRANSACTION_checkPhoneNumber = (android.os.IBinder.FIRST_CALL_TRANSACTION + 27);
    static final int TRANSACTION_setPassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 28);
    static final int TRANSACTION_isSetPassword = (android.os.IBinder.FIRST_CALL_TRANSACTION + 29);
    static final int TRANSACTION_registerAccountBySMS = (android.os.IBinder.FIRST_CALL_TRANSACTION + 30);
    static final int TRANSACTION_setAccountInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 31);
    static final int TRANSACTION_getAvailTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 32);
    static final int TRANSACTION_getSigninStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 33);
    static final int TRANSACTION_SetSignin = (android.os.IBinder.FIRST_CALL_TRANSACTION + 34);
    static final int TRANSACTION_getApplicationUpgrade = (android.os.IBinder.FIRST_CALL_TRANSACTION + 35);
    static final int TRANSACTION_callAccount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 36);
    static final int TRANSACTION_callPhoneForce = (android.os.IBinder.FIRST_CALL_TRANSACTION + 37);
    static final int TRANSACTION_callPhoneIntelligent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 38);
    static final int TRANSACTION_cancelCallPhoneIntelligent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 39);
    static final int TRANSACTION_CheckRealCall = (android.os.IBinder.FIRST_CALL_TRANSACTION + 40);
    static final int TRANSACTION_registerAccountStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 41);
    static final int TRANSACTION_unregisterAccountStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 42);
    static final int TRANSACTION_registerLoginStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 43);
    static final int TRANSACTION_unregisterLoginStateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 44);
    static final int TRANSACTION_registerAppUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 45);
    static final int TRANSACTION_unregisterAppUpdateCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 46);
    static final int TRANSACTION_registerFileDownloadCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 47);
    static final int TRANSACTION_unregisterFileDownloadCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 48);
    static final int TRANSACTION_registerPreProcessCallFlowCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 49);
    static final int TRANSACTION_unregisterPreProcessCallFlowCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 50);
    static final int TRANSACTION_registerMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 51);
    static final int TRANSACTION_unregisterMessageCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 52);
    static final int TRANSACTION_registerContactInfoCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 53);
    static final int TRANSACTION_unregisterContactInfoCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 54);
    public static boolean setDefaultImpl(com.galtedex.coshipdialer.service.INetService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.galtedex.coshipdialer.service.INetService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int download(com.galtedex.coshipdialer.packet.PacketFileDownload packetFileDownload) throws android.os.RemoteException;
  public int sendMessage(com.galtedex.coshipdialer.packet.PacketMessage packetMessage) throws android.os.RemoteException;
  public java.lang.String getContactNameByAccountID(long lAccount) throws android.os.RemoteException;
  public java.lang.String getContactNameByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public int getPhoneNumberState(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public int getContactIdState(int nContactId) throws android.os.RemoteException;
  public long getContactIdByPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public long[] getAccountByContactId(long lContactId) throws android.os.RemoteException;
  public long[] getAllContactId() throws android.os.RemoteException;
  public long getAccount(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public long getAccountForce(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public java.lang.String getPhoneNumber(long lAccount) throws android.os.RemoteException;
  public java.lang.String getPhoneNumberForce(long lAccount) throws android.os.RemoteException;
  public boolean isContactPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public java.util.List<com.galtedex.coshipdialer.packet.PacketContactInfo> getContactInfoListByDigit(java.lang.String strDigit) throws android.os.RemoteException;
  public java.lang.String getUserPhotoUrl(long lAccount, int nPhotoType, java.lang.String strDownloadId) throws android.os.RemoteException;
  public void onOffline() throws android.os.RemoteException;
  public void forceUpdateAccountState() throws android.os.RemoteException;
  public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo getAccountLoginInfo() throws android.os.RemoteException;
  public com.galtedex.coshipdialer.packet.PacketLoginState getAccountState() throws android.os.RemoteException;
  public int getLoginStateRes() throws android.os.RemoteException;
  public boolean GetLoginMode() throws android.os.RemoteException;
  public void loginAuto() throws android.os.RemoteException;
  public void loginSwitch(long lAccount, java.lang.String strPassword) throws android.os.RemoteException;
  public void login(long lAccount, java.lang.String strPassword) throws android.os.RemoteException;
  public void logout() throws android.os.RemoteException;
  public void loginSip() throws android.os.RemoteException;
  public int checkPhoneNumber(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public int setPassword(com.galtedex.coshipdialer.packet.PacketPassword packetPassword) throws android.os.RemoteException;
  public int isSetPassword() throws android.os.RemoteException;
  public com.galtedex.coshipdialer.packet.PacketAccountLoginInfo registerAccountBySMS(java.lang.String strPhoneNumber, java.lang.String strCode) throws android.os.RemoteException;
  public int setAccountInfo(com.galtedex.coshipdialer.packet.PacketAccountInfo packetAccountInfo) throws android.os.RemoteException;
  public int getAvailTime() throws android.os.RemoteException;
  public int getSigninStatus() throws android.os.RemoteException;
  public com.galtedex.coshipdialer.packet.PacketSetSignin SetSignin() throws android.os.RemoteException;
  public com.galtedex.coshipdialer.packet.PacketApplicationUpgrade getApplicationUpgrade() throws android.os.RemoteException;
  public void callAccount(long lAccount) throws android.os.RemoteException;
  public void callPhoneForce(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public int callPhoneIntelligent(java.lang.String strPhoneNumber) throws android.os.RemoteException;
  public int cancelCallPhoneIntelligent() throws android.os.RemoteException;
  public int CheckRealCall() throws android.os.RemoteException;
  public void registerAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException;
  public void unregisterAccountStateCallback(com.galtedex.coshipdialer.callback.IAccountStateCallback callback) throws android.os.RemoteException;
  public void registerLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException;
  public void unregisterLoginStateCallback(com.galtedex.coshipdialer.callback.ILoginStateCallback callback) throws android.os.RemoteException;
  public void registerAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException;
  public void unregisterAppUpdateCallback(com.galtedex.coshipdialer.callback.IAppUpdateCallback callback) throws android.os.RemoteException;
  public void registerFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException;
  public void unregisterFileDownloadCallback(com.galtedex.coshipdialer.callback.IFileDownloadCallback callback) throws android.os.RemoteException;
  public void registerPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException;
  public void unregisterPreProcessCallFlowCallback(com.galtedex.coshipdialer.callback.IPreProcessCallFlowCallback callback) throws android.os.RemoteException;
  public void registerMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException;
  public void unregisterMessageCallback(com.galtedex.coshipdialer.callback.IMessageCallback callback) throws android.os.RemoteException;
  public void registerContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException;
  public void unregisterContactInfoCallback(com.galtedex.coshipdialer.callback.IContactInfoCallback callback) throws android.os.RemoteException;
}
