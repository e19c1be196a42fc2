/*
 * Connects app messages to the Linphone SIP chat channel through three in-memory FIFO queues, each
 * drained by at most one background worker thread. Outgoing packets go from sendMessage to
 * sendWork, which relays SMS or uploads attachments and then sends over a SIP chat room. Delivery
 * callbacks and local failures become PacketMessageState entries, which stateWork hands to
 * NetService. Incoming SIP messages are parsed in onMessageReceived and queued for recvWork, which
 * resolves the sender's phone number, formats missed-call notices, downloads attachments and
 * passes the packet to NetService. Workers loop only while the flag set by run() is on, and exit()
 * stops them at their next loop check. The context must be a NetService, since every worker casts
 * it.
 */
package com.galtedex.coshipdialer.net;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.galtedex.coshipdialer.R;
import com.galtedex.coshipdialer.packet.PacketFileDownload;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketMessageState;
import com.galtedex.coshipdialer.phone.LinphoneManager;
import com.galtedex.coshipdialer.phone.LinphoneSimpleListener;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.NetUtils;
import com.galtedex.coshipdialer.utils.Utils;

import de.timroes.base64.Base64;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;

/**
 * Acts both as the receiver of incoming chat messages and as the state listener passed to each
 * outgoing SIP send, so delivery states for messages sent here come back to this instance.
 */
public class NetMessage implements LinphoneSimpleListener.LinphoneOnMessageReceivedListener, LinphoneChatMessage.StateListener
{

	// 调试时的TAG
	public final String TAG = "NetLogin";
	// DEBUG 是否调试
	public static final boolean DEBUG = true;

	// 发送端発送用スレッド数
	private static final int THREAD_COUNT = 1;
	// 获取手机号初期值重试回数
	private static final int TRY_GETPHONENUMBER_COUNT = 10;
	// 手机获取失败,等待时间(毫秒)
	private static final int FAIL_GETPHONENUMBER_SLEEP = 1000;

	// 发送数据缓冲区
	private ArrayList<PacketMessage> mlistSendMessageInfo = null;

	// 接收数据缓冲区
	private ArrayList<PacketMessage> mlistRecvMessageInfo = null;
	// 接收状态缓冲区
	private ArrayList<PacketMessageState> mlistPacketMessageState = null;

	// 上下文
	private Context mContext = null;

	// //发送消息的线程计数器
	private int mnSendThreadCounter = 0;
	// 接收消息的线程计数器
	private int mnRecvThreadCounter = 0;
	/**
	 * Each worker counter is read and changed only while holding its own queue's monitor, so a
	 * count and its queue size are always checked together; with THREAD_COUNT at 1 there is at
	 * most one worker per queue.
	 */
	private int mnStateThreadCounter = 0;

	// 工作状态
	private volatile boolean mbWork = false;

	/**
	 * Custom SIP header that carries the app message ID on outgoing messages;
	 * onLinphoneChatMessageStateChanged reads the same header back to match delivery states to
	 * IDs.
	 */
	private final static String MESSAGE_ID = "MessageId";

	// SD卡目录
	public final static String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	// 缓存的默认根目录
	public final static String MESSAGE_PATH = SDCARD_PATH + File.separator + "eCall" + File.separator + "Message";
	// 文件夹的名字
	public final static String ATTACHMENT_TAG = "Attachment";

	public NetMessage(Context context)
	{
		super();
		// 设定好消息收发的上下文
		mContext = context;

		// 创建消息发送接收的缓冲
		mlistSendMessageInfo = new ArrayList<PacketMessage>();
		mlistRecvMessageInfo = new ArrayList<PacketMessage>();
		mlistPacketMessageState = new ArrayList<PacketMessageState>();

		// Registering here means incoming messages can be queued before run() is called; they stay
		// in the queue, because a worker started while the flag is off leaves its loop at once.
		LinphoneManager.addListener(this);
	}// NetMessage()

	@Override
	public void onMessageReceived(final LinphoneAddress from, final LinphoneChatMessage message, int id)
	{
		try
		{
			// 将发送过来的数据解析出来
			NetPacketParser netPacketParser = new NetPacketParser();
			// A null parse result is dropped without queuing.
			PacketMessage packetMessage = netPacketParser.parserMessage(message);
			if (packetMessage != null)
			{
				// The sender's SIP user name is taken as the numeric account; a non-numeric name
				// throws NumberFormatException, which the catch below swallows, so that message is
				// lost.
				packetMessage.lAccount = Long.valueOf(from.getUserName());
				recvMessage(packetMessage);
			}
		} // try
		catch (Exception e)
		{
			// 如果出错了，打印错误吧
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * @功能 停止工作
	 * @参数
	 * @返回
	 */
	public void exit()
	{
		// 停止工作
		mbWork = false;
	}

	/**
	 * @功能 开始工作
	 * @参数
	 * @返回
	 */
	public void run()
	{
		// 开始工作
		mbWork = true;
	}

	/**
	 * @功能 将信息加入到发送缓冲,并将其发送
	 * @参数 packetMessage:信息内容
	 * @返回
	 */
	public int sendMessage(PacketMessage packetMessage)
	{
		// //加锁
		synchronized (mlistSendMessageInfo)
		{
			// //将消息缓冲进去
			mlistSendMessageInfo.add(packetMessage);

			// //如果线程不是最大线程数,增加一个线程让其发送消息
			if (mnSendThreadCounter < THREAD_COUNT)
			{
				// //新建一个线程发送
				Thread thread = new Thread()
				{
					// The worker is started under the queue lock, and sendWork lowers the counter
					// under the same lock only when it finds the queue empty, so a message added
					// after that check sees a zero counter and starts a fresh worker.
					@Override
					public void run()
					{
						// 发送线程任务函数
						sendWork();
					}// run

				};// new Thread()
					// 开启线程

				thread.start();
				// 累加线程个数
				mnSendThreadCounter++;
			}
		}// synchronized
		// Always 0; the real outcome arrives later through the state queue.
		return 0;
	}// sendMessage()

	/**
	 * @功能 将信息加入到接收缓冲中
	 * @参数
	 * @返回
	 */
	private int recvMessage(PacketMessage packetMessage)
	{
		// 将这些消息缓冲进去
		synchronized (mlistRecvMessageInfo)
		{
			// 这里加上来之后
			mlistRecvMessageInfo.add(packetMessage);

			// Same one-worker pattern as sendMessage: the add and this spawn check share the lock
			// with recvWork's empty-queue check.
			if (mnRecvThreadCounter < THREAD_COUNT)
			{
				// 重启一个线程去处理客户端发来的请求
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						// 线程工作函数
						recvWork();
					}// run

				};// new Thread();

				// 开始新线程
				thread.start();

				// 将信息增加进去
				mnRecvThreadCounter++;
			}// if(mnRecvThreadCounter < THREAD_COUNT)

		}// synchronized

		return 0;

	}// recvMessage()

	private int stateMessage(PacketMessageState packetMessageState)
	{
		synchronized (mlistPacketMessageState)
		{
			// 将消息的状态加入进去
			mlistPacketMessageState.add(packetMessageState);

			// Same one-worker pattern; stateWork does the matching decrement under this lock.
			if (mnStateThreadCounter < THREAD_COUNT)
			{
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						stateWork();
					}
				};
				// 启动这个线程
				thread.start();

				// 累加线程个数
				mnStateThreadCounter++;
			}// if
		} // synchronized

		return 0;

	}

	/**
	 * @功能 发送线程函数
	 * @参数
	 * @返回
	 */
	private void sendWork()
	{
		// Holds the thumbnail Base64 of the latest picture message and is reassigned before each
		// use.
		String strSmallPictureBase64 = "";
		// 工作中
		while (mbWork)
		{
			try
			{
				PacketMessage packetMessage = null;

				// //加锁缓冲
				synchronized (mlistSendMessageInfo)
				{
					// //从缓冲中获取一项消息
					if (mlistSendMessageInfo.size() > 0)
					{
						// FIFO: the oldest message is taken and removed before the lock is
						// released, so it is processed only once.
						packetMessage = mlistSendMessageInfo.get(0);

						mlistSendMessageInfo.remove(0);
					}

				}// sysnchronized(mlistSendMessageInfo)

				// When any gate below fails, the dequeued message gets state 1 (failure) at once
				// instead of staying queued, so a message sent while offline is failed, not held.
				if (NetService.isReady())
				{
					if (true == LinphoneManager.getLc().isNetworkReachable())
					{
						if ((null != packetMessage) && ((NetService) mContext).isSoftVersionOK())
						{
							// 短信
							if (8 == packetMessage.nMessageType)
							{
								// Type 8 goes out as a carrier SMS through NetCommon rather than
								// over SIP, so its result is known at once and queued as state 0
								// on success or 1 on failure.
								packetMessage.strPhoneNumber = Utils.getValidPhoneNumber(packetMessage.strPhoneNumber);

								// 发送代收短信
								boolean bMessageSuccess = false;
								// An empty number after normalization, or missing login info,
								// leaves bMessageSuccess false and reports failure.
								if (!TextUtils.isEmpty(packetMessage.strPhoneNumber))
								{
									NetLogin.LoginInfo loginInfo = ((NetService) mContext).callGetLoginInfo();
									if (null != loginInfo)
									{
										bMessageSuccess = NetCommon.sendCarrierOperatorMessage(loginInfo.lAccount, loginInfo.strToken, packetMessage);
									}
								}

								if (bMessageSuccess)
									stateMessage(0, packetMessage.strMessageID);
								else
									stateMessage(1, packetMessage.strMessageID);
							}
							else
							{
								// All other types go over SIP chat; with no live core the message
								// fails.
								LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
								if (linphoneCore != null)
								{
									// 将手机号码转成有效的手机号码.
									if (!TextUtils.isEmpty(packetMessage.strPhoneNumber))
										packetMessage.strPhoneNumber = Utils.getValidPhoneNumber(packetMessage.strPhoneNumber);

									// 根据手机号码获取账号
									if (!TextUtils.isEmpty(packetMessage.strPhoneNumber))
									{
										// The resolved account replaces lAccount; with no phone
										// number, the account already in the packet is used as is.
										packetMessage.lAccount = ((NetService) mContext).callGetAccountForce(packetMessage.strPhoneNumber);
									}

									// 上传附件
									switch (packetMessage.nMessageType)
									{
									// 图片消息
									case 1:
										// Picture: the full image and its thumbnail are uploaded
										// as Base64 with the Base64 file name, and on success both
										// local paths are swapped for the server URLs the message
										// will carry. Upload failure or missing login info sets
										// lAccount to -1 so the message is failed below.
										NetLogin.LoginInfo loginInfo = ((NetService) mContext).callGetLoginInfo();
										if (null != loginInfo)
										{
											String strFileContentBase64 = FileUtils.getFileContentBase64(packetMessage.strPictureUrl);
											strSmallPictureBase64 = FileUtils.getFileContentBase64(packetMessage.strSmallPictureUrl);
											String strFileNameBase64 = Base64.encode(FileUtils.getFileNameFromUrl(packetMessage.strPictureUrl));
											NetPacket.PacketSendFileToServer packetSendFileToServer = NetCommon.sendFileToServer(loginInfo.lAccount, loginInfo.strToken, strSmallPictureBase64, strFileContentBase64, strFileNameBase64);
											if (null != packetSendFileToServer)
											{
												packetMessage.strPictureUrl = packetSendFileToServer.strFileUrl;
												packetMessage.strSmallPictureUrl = packetSendFileToServer.strSmallPictureUrl;
											}
											else
											{
												packetMessage.lAccount = -1;
											}
										}
										else
										{
											packetMessage.lAccount = -1;
										}
										break;

									// 录音消息
									case 2:
										// Voice upload sends an empty thumbnail string; only the
										// voice URL is replaced.
										loginInfo = ((NetService) mContext).callGetLoginInfo();
										if (null != loginInfo)
										{
											String strFileContentBase64 = FileUtils.getFileContentBase64(packetMessage.strVoiceUrl);
											String strFileNameBase64 = Base64.encode(FileUtils.getFileNameFromUrl(packetMessage.strVoiceUrl));
											NetPacket.PacketSendFileToServer packetSendFileToServer = NetCommon.sendFileToServer(loginInfo.lAccount, loginInfo.strToken, "", strFileContentBase64, strFileNameBase64);
											if (null != packetSendFileToServer)
											{
												packetMessage.strVoiceUrl = packetSendFileToServer.strFileUrl;
											}
											else
											{
												packetMessage.lAccount = -1;
											}
										}
										else
										{
											packetMessage.lAccount = -1;
										}
										break;

									// 表情引用
									case 7:
										// Expression upload passes null as the thumbnail; only the
										// expression URL is replaced.
										loginInfo = ((NetService) mContext).callGetLoginInfo();
										if (null != loginInfo)
										{
											String strFileContentBase64 = FileUtils.getFileContentBase64(packetMessage.strExpressionUrl);
											String strFileNameBase64 = Base64.encode(FileUtils.getFileNameFromUrl(packetMessage.strExpressionUrl));
											NetPacket.PacketSendFileToServer packetSendFileToServer = NetCommon.sendFileToServer(loginInfo.lAccount, loginInfo.strToken, null, strFileContentBase64, strFileNameBase64);
											if (null != packetSendFileToServer)
											{
												packetMessage.strExpressionUrl = packetSendFileToServer.strFileUrl;
											}
											else
											{
												packetMessage.lAccount = -1;
											}
										}
										else
										{
											packetMessage.lAccount = -1;
										}

										break;

									// Other types have no attachment and are sent as built.
									default:
										break;
									}// switch

									// 发送的是个有效的用户
									if (packetMessage.lAccount > -1)
									{
										// sip地址
										String strNameAddressTo = "sip:" + packetMessage.lAccount + "@" + NetLogin.getDomain();
										// The recipient is addressed as sip:<account>@<domain>;
										// for example, account 1001 gives "sip:1001@" followed by
										// NetLogin.getDomain().
										LinphoneChatRoom linphoneChatRoom = linphoneCore.getOrCreateChatRoom(strNameAddressTo);
										// The delivery outcome is not known here; Linphone later
										// calls onLinphoneChatMessageStateChanged on this object,
										// which queues the state.
										LinphoneChatMessage linphoneChatMessage = linphoneChatRoom.createLinphoneChatMessage(NetPacketBuild.buildMessage(packetMessage));

										// 设定好消息的ID
										linphoneChatMessage.addCustomHeader(MESSAGE_ID, packetMessage.strMessageID);

										// 发送消息
										linphoneChatRoom.sendMessage(linphoneChatMessage, this);

									}
									else
									{
										// The -1000 error code marks a message that had no valid
										// account or whose upload failed; other failures here
										// carry no error code.
										stateMessage(1, packetMessage.strMessageID, -1000);
									}
								} // if (linphoneCore != null)
								else
								{
									stateMessage(1, packetMessage.strMessageID);
								}
							}// if
						}
						else
						{
							// 状态发送失败
							if (packetMessage != null)
								stateMessage(1, packetMessage.strMessageID);
						}
					} // LinphoneManager.getLc().isNetworkReachable()
					else
					{
						// 状态发送失败
						if (packetMessage != null)
							stateMessage(1, packetMessage.strMessageID);

					}
				}
				else
				{
					// 状态发送失败
					if (packetMessage != null)
						stateMessage(1, packetMessage.strMessageID);

				}// if(NetService.isReady())

				// 如果缓冲中已经没有数据了,退出线程
				synchronized (mlistSendMessageInfo)
				{
					// Checked under the same lock as sendMessage's spawn check. An empty queue
					// ends the worker; otherwise it sleeps one second and takes the next item, so
					// messages are handled at most about one per second.
					if (mlistSendMessageInfo.size() <= 0)
					{
						mnSendThreadCounter--;
						return;
					}
				}
			} // try
			catch (Exception e)
			{
				// 错误调试
				if (DEBUG)
					e.printStackTrace();
			}

			// 这里睡眠1秒去发送消息
			try
			{
				// 睡眠作业
				Thread.sleep(1000);
			} // try
			catch (Exception e)
			{
				// 睡眠异常
			}
		}

		// 停止工作退出循环时也要减少线程计数
		synchronized (mlistSendMessageInfo)
		{
			// Reached when exit() clears the flag; queued messages stay in the list until run() is
			// called and a later sendMessage starts a worker.
			mnSendThreadCounter--;
		}
	}// sendWork()

	/**
	 * @功能 接收线程函数
	 * @参数
	 * @返回
	 */
	private void recvWork()
	{
		// 工作中
		while (mbWork)
		{
			try
			{
				// Before login succeeds nothing is dequeued; the worker polls once a second until
				// login or until the flag is cleared.
				if (((NetService) mContext).isLoginSuccess())
				{
					PacketMessage packetMessage = null;

					synchronized (mlistRecvMessageInfo)
					{
						// 首先从列表中读取第一项
						if (mlistRecvMessageInfo.size() > 0)
						{
							// 获取第一项
							packetMessage = mlistRecvMessageInfo.get(0);

							// 删除掉第一项
							mlistRecvMessageInfo.remove(0);
						}// if(list
					}

					// Can block for ten seconds or more right after a SIP login; see sleepFixTime.
					sleepFixTime();

					if (packetMessage != null)
					{
						// 显示手机号码
						String strPhoneNumber = getPhoneNumber(packetMessage.lAccount);
						// getPhoneNumber may block for about ten seconds or more and yields an
						// empty string when no number is found.
						packetMessage.strPhoneNumber = strPhoneNumber;

						// 未接消息
						if (9 == packetMessage.nMessageType)
						{
							// Missed-call notice: uses the account number as text when no phone
							// number is known.
							if (TextUtils.isEmpty(packetMessage.strPhoneNumber))
								strPhoneNumber = String.valueOf(packetMessage.lAccount);
							else
								strPhoneNumber = packetMessage.strPhoneNumber;

							// 设定未接消息
							String strText;
							// Plural template for more than one missed call; for example,
							// nMissCall 3 fills the number, "3" and the last call time, while 0 or
							// 1 use the single template.
							if (1 < packetMessage.nMissCall)
							{
								strText = String.format(NetUtils.getApplication().getString(R.string.misscall_message_multiple), strPhoneNumber, String.valueOf(packetMessage.nMissCall), Utils.formatDateTime(packetMessage.lMissCallLastTime));
							}
							else
							{
								strText = String.format(NetUtils.getApplication().getString(R.string.misscall_message_single), strPhoneNumber, Utils.formatDateTime(packetMessage.lMissCallLastTime));
							}

							// Rewritten as a plain text message (type 0) so it skips the
							// attachment download below.
							packetMessage.nMessageType = 0;
							packetMessage.strText = strText;
						}

						// 下载附件
						boolean bNewMessage = true;
						// Types 0 and 10 carry no attachment; any other type is delivered only if
						// its download succeeds.
						if ((0 != packetMessage.nMessageType) && (10 != packetMessage.nMessageType))
						{
							bNewMessage = downloadaAttachment(packetMessage);
						}

						// A failed download drops the message, and NetService is never told of it.
						if (bNewMessage)
						{
							((NetService) mContext).onNewMessage(packetMessage);
						}
					}

					// 如果已经没有消息了,退出线程
					synchronized (mlistRecvMessageInfo)
					{
						// Empty-queue exit under the queue lock, as in sendWork; while login has
						// not succeeded this check is not reached, so the worker stays alive.
						if (mlistRecvMessageInfo.size() <= 0)
						{
							// 将线程的数量--
							mnRecvThreadCounter--;

							return;
						}
					}

				}
			} // try
			catch (Exception e)
			{
				// 错误调试
				if (DEBUG)
					e.printStackTrace();
			}

			// 这里睡眠1秒
			try
			{
				// 睡眠作业
				Thread.sleep(1000);
			} // try
			catch (Exception e)
			{
				// 睡眠异常
			}
		}// while(mbwork)

		synchronized (mlistRecvMessageInfo)
		{
			mnRecvThreadCounter--;
		}
	}

	/**
	 * Delays receipt handling only within ten seconds of the last SIP login: a login at T and a
	 * check at T+3s enter the wait, while a check at T+10s or later returns at once.
	 */
	private void sleepFixTime()
	{
		// 登录后10钞内
		if (((NetService) mContext).getLastSipLoginTime() + 10 * 1000 <= System.currentTimeMillis())
		{
			return;
		}

		// The ten-second window is not rechecked inside the loop. While a call rings (10 seconds
		// per pass) or any call exists (5 seconds per pass) it keeps waiting; once idle it waits
		// 10 more seconds and returns.
		while (true)
		{
			// 是否有来电或通话
			boolean bBusy;
			try
			{
				if (LinphoneCall.State.IncomingReceived == LinphoneManager.getInstance().getCallState())
				{
					try
					{
						// sleep
						Thread.sleep(5000);

					} // try
					catch (Exception e)
					{
						// 记录异常捕获
						if (DEBUG)
							e.printStackTrace();
					}
					bBusy = true;
				}
				else
				{
					// 有呼叫
					bBusy = 0 != LinphoneManager.getLc().getCalls().length;
				}

			} // try
			catch (Exception e)
			{
				// 记录异常捕获
				if (DEBUG)
					e.printStackTrace();
				// A failed call-state check counts as busy, so the loop waits and retries instead
				// of going on.
				bBusy = true;
			}

			if (!bBusy)
			{
				try
				{
					// sleep
					Thread.sleep(10000);
				} // try
				catch (Exception e)
				{
					// 记录异常捕获
					if (DEBUG)
						e.printStackTrace();
				}
				return;
			}

			try
			{
				// sleep
				Thread.sleep(5000);
			} // try
			catch (Exception e)
			{
				// 记录异常捕获
				if (DEBUG)
					e.printStackTrace();
			}
		}
	}

	/**
	 * @功能 内部消息下载
	 * @参数 strAccount:目录文件夹的名字下载后改名
	 * @返回
	 */
	private String downloadAttachment(String strAccount, String strUrl)
	{
		// Returns the saved path, or an empty string if the name yields no extension, the folder
		// cannot be made, the download returns nonzero or an exception occurs.
		String strReturn = "";

		try
		{
			NetHttp netHttp = new NetHttp();
			PacketFileDownload packetFileDownload = new PacketFileDownload();
			// Saved under MESSAGE_PATH/<account>/Attachment with a fresh GUID as the file name.
			String strSaveDirectory = MESSAGE_PATH + File.separator + strAccount + File.separator + ATTACHMENT_TAG;
			// 根据url名称，获取本地保存名字
			String strFileExt = "";

			String strFileName = FileUtils.getFileNameFromUrl(strUrl);
			if (!TextUtils.isEmpty(strFileName))
			{
				// The value FileUtils.getFilePrefix returns for the file name becomes the saved
				// file's extension.
				strFileExt = FileUtils.getFilePrefix(strFileName);
			}

			if (!TextUtils.isEmpty(strFileExt))
			{
				// 创建下载路径
				if (FileUtils.createDirectory(strSaveDirectory))
				{
					// 文件名称
					packetFileDownload.strFileName = strSaveDirectory + File.separator + Utils.getGUID() + "." + strFileExt;
					// 文件下载url
					packetFileDownload.strUrl = strUrl;
					// 下载
					int nRet = netHttp.downloadFile(packetFileDownload, null, null);
					if (0 == nRet)
					{
						strReturn = packetFileDownload.strFileName;
					}
				}
			}
		} // try
		catch (Exception e)
		{
			// 如果断线发生异常，因此此处捕获
			strReturn = "";
			// 打印错误
			if (DEBUG)
				e.printStackTrace();
		}
		return strReturn;
	}

	/**
	 * Passes states to NetService.onMessageSendStateChanged in FIFO order, one per second, and
	 * ends on an empty queue under the lock, like the other workers.
	 */
	private void stateWork()
	{
		// 工作中
		while (mbWork)
		{
			try
			{
				PacketMessageState packetMessageState = null;

				synchronized (mlistPacketMessageState)
				{
					// 首先从列表中读取第一项
					if (mlistPacketMessageState.size() > 0)
					{
						// 获取第一项
						packetMessageState = mlistPacketMessageState.get(0);

						// 删除掉第一项
						mlistPacketMessageState.remove(0);
					}// if(list

				}

				if (packetMessageState != null)
				{
					((NetService) mContext).onMessageSendStateChanged(packetMessageState);
				}

				// 如果状态刷新队列已经为空了.
				synchronized (mlistPacketMessageState)
				{
					if (mlistPacketMessageState.size() <= 0)
					{
						// 将线程的数量--
						mnStateThreadCounter--;
						return;
					}
				}
			} // try
			catch (Exception e)
			{
				if (DEBUG)
					e.printStackTrace();
			}// catch
			// 这里睡眠1秒
			try
			{
				// 睡眠作业
				Thread.sleep(1000);
			} // try
			catch (Exception e)
			{
				// 睡眠异常.
			}

		}// while(mbWork)

		synchronized (mlistPacketMessageState)
		{
			mnStateThreadCounter--;
		}
	}// stateWork

	@Override
	public void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, LinphoneChatMessage.State state)
	{
		// InProgress is an intermediate state and is ignored; each other state is reported once
		// per callback.
		if (state != LinphoneChatMessage.State.InProgress && msg != null && !msg.equals(""))
		{
			String strMessageID = msg.getCustomHeader(MESSAGE_ID);
			if (strMessageID.length() > 0)
			{
				// Delivered maps to 0; every other state maps to 1, the same failure code that
				// sendWork uses.
				stateMessage((LinphoneChatMessage.State.Delivered == state ? 0 : 1), strMessageID);
			}
		}
	}// onLinphoneChatMessageStateChanged

	/**
	 * @功能 将消息接收状态加入到处理队列
	 * @参数
	 * @返回
	 */
	private void stateMessage(int nMessageState, String strMessageID)
	{
		// In this class state 0 means success and 1 means failure; nErrorCode keeps its default
		// here.
		PacketMessageState packetMessageState = new PacketMessageState();

		packetMessageState.nMessageState = nMessageState;

		packetMessageState.strMessageID = strMessageID;

		stateMessage(packetMessageState);

	}// stateMessage

	/**
	 * @功能 将消息接收状态加入到处理队列
	 * @参数
	 * @返回
	 */
	private void stateMessage(int nMessageState, String strMessageID, int nErrorCode)
	{
		// Called only for the -1000 case in sendWork.
		PacketMessageState packetMessageState = new PacketMessageState();

		packetMessageState.nMessageState = nMessageState;

		packetMessageState.strMessageID = strMessageID;

		packetMessageState.nErrorCode = nErrorCode;

		stateMessage(packetMessageState);

	}// stateMessage

	/**
	 * @功能 建立默认存储目录
	 * @参数
	 * @返回
	 */
	private synchronized boolean createDefaultDirectory()
	{
		// Creates the shared root before any per-account subfolder; the method is synchronized on
		// this instance.
		return FileUtils.createDirectory(MESSAGE_PATH);
	}// createDefaultDirectory

	/**
	 * @功能 从服务器下载文件
	 * @参数
	 * @返回
	 */
	private boolean downloadaAttachment(PacketMessage packetMessage)
	{
		// Returns true only when a file was downloaded and post-processed. The packet's URL field
		// is set to the local path before downloading, so it holds that path even when this
		// returns false.
		boolean bReturn = false;

		try
		{
			// 下载文件相关的内容
			PacketFileDownload packetFileDownload = null;
			// 保存的路径
			String strSaveDirectory = "";
			// 本地文件的路径
			String strLocalFileName = "";
			// 下载的URL路径
			String strUrl = "";
			// 返回代码
			int nRet = -1;

			// 创建默认目录
			createDefaultDirectory();

			// 获取该账号的账号类型
			int nAccountType = NetContactManage.AccountType.getAccountType(packetMessage.lAccount);

			// For type-1 accounts only type 5 (advertisement) gets a download; any other message
			// type from them leaves the URL empty and returns false.
			if (1 == nAccountType)
			{
				// Each advertisement gets its own GUID folder under the account, and
				// strAdvertisementUrl records that folder, where the archive is unpacked, rather
				// than a file.
				switch (packetMessage.nMessageType)
				{
				// 设定推送广告消息的存放路径
				case 5:
					// 路径
					strSaveDirectory = MESSAGE_PATH + File.separator + packetMessage.lAccount + File.separator + Utils.getGUID();
					// 完整文件名称
					strLocalFileName = strSaveDirectory + File.separator + FileUtils.getFileNameFromUrl(packetMessage.strAdvertisementHtml);
					// 下载的url
					strUrl = packetMessage.strAdvertisementHtml;
					// 记录下载下来的路径
					packetMessage.strAdvertisementUrl = strSaveDirectory;
					break;

				default:
					break;
				}
			}
			else
			{
				// Other attachments share one folder per sender account; file names come from
				// getGuidFileNameFromUrl.
				strSaveDirectory = MESSAGE_PATH + File.separator + packetMessage.lAccount + File.separator + ATTACHMENT_TAG;

				switch (packetMessage.nMessageType)
				{
				// 如果是图片，下载图片小图
				case 1:
				// Types 1 and 3 download only the thumbnail.
				case 3:
					// 路径
					strLocalFileName = strSaveDirectory + File.separator + FileUtils.getGuidFileNameFromUrl(packetMessage.strSmallPictureUrl);
					// 下载的url
					strUrl = packetMessage.strSmallPictureUrl;
					// 记录下载下来的路径
					packetMessage.strSmallPictureUrl = strLocalFileName;
					break;

				// 如果是声音，下载声音文件
				case 2:
					// 路径
					strLocalFileName = strSaveDirectory + File.separator + FileUtils.getGuidFileNameFromUrl(packetMessage.strVoiceUrl);
					// 下载的url
					strUrl = packetMessage.strVoiceUrl;
					// 记录下载下来的路径
					packetMessage.strVoiceUrl = strLocalFileName;

					break;

				// 如果是附件，下载附件文件
				case 4:
					// 路径
					strLocalFileName = strSaveDirectory + File.separator + FileUtils.getGuidFileNameFromUrl(packetMessage.strAttachmentUrl);
					// 下载的url
					strUrl = packetMessage.strAttachmentUrl;
					// 记录下载下来的路径
					packetMessage.strAttachmentUrl = strLocalFileName;
					break;

				// 如果是表情，下载表情
				case 7:
					// 路径
					strLocalFileName = strSaveDirectory + File.separator + FileUtils.getGuidFileNameFromUrl(packetMessage.strExpressionUrl);
					// 下载的url
					strUrl = packetMessage.strExpressionUrl;
					// 记录下载下来的路径
					packetMessage.strExpressionUrl = strLocalFileName;
					break;

				// Other types leave the path empty, so nothing is downloaded and false is
				// returned.
				default:
					break;
				}
			}

			// 如果有附件,下载附件
			if ((!TextUtils.isEmpty(strLocalFileName)) && (!TextUtils.isEmpty(strUrl)) && isInsideDirectory(strSaveDirectory, strLocalFileName))
			{
				// 创建下载路径
				if (FileUtils.createDirectory(strSaveDirectory))
				{
					// 附件内容
					packetFileDownload = new PacketFileDownload();

					// 创建网络
					NetHttp netHttp = new NetHttp();

					// 文件名称
					packetFileDownload.strFileName = strLocalFileName;

					// 文件下载url
					packetFileDownload.strUrl = strUrl;
					// 下载
					nRet = netHttp.downloadFile(packetFileDownload, null, null);
				}
			}

			// 文件成功下载下来了
			if (0 == nRet)
			{
				// 推送广告需要解压
				if (5 == packetMessage.nMessageType)
				{
					// The advertisement archive is unzipped into its GUID folder and then deleted;
					// a failed unzip leaves it in place and returns false.
					if (FileUtils.unZipFile(packetFileDownload.strFileName, strSaveDirectory))
					{
						FileUtils.deleteFile(packetFileDownload.strFileName);
						bReturn = true;
					}
				}
				else
				{
					// Other downloads arrive as Base64 text and are decoded to binary at the same
					// path.
					if (FileUtils.Base64FileToBinFile(strLocalFileName))
					{
						bReturn = true;
					}
				}
			}

		} // try
		catch (Exception e)
		{
			// 如果断线发生异常，因此此处捕获
			bReturn = false;
			// 打印错误
			if (DEBUG)
				e.printStackTrace();
		}

		return bReturn;
	}// downloadaAttachment()

	/**
	 * Compares canonical paths, which resolve ".." segments, so a URL-derived name cannot place
	 * the file outside the save folder. The added separator stops a sibling prefix from matching:
	 * /a/Attachment2/x does not start with /a/Attachment/. The folder itself does not count as
	 * inside, and an IOException reaches the caller's catch, which returns false.
	 */
	private static boolean isInsideDirectory(String strDirectory, String strFileName) throws IOException
	{
		String strBase = new File(strDirectory).getCanonicalPath();
		String strPath = new File(strFileName).getCanonicalPath();
		return strPath.startsWith(strBase + File.separator);
	}

	/**
	 * Asks NetService up to 10 times and waits for the network before each try. A null result
	 * means retry after one second, while any non-null value, even an empty one, ends the loop.
	 * After ten nulls it returns an empty string.
	 */
	private String getPhoneNumber(long lAccount)
	{
		String strPhoneNumber = "";
		String strTemp = "";
		for (int i = 0; i < TRY_GETPHONENUMBER_COUNT; i++)
		{
			// 等待网络正常
			NetUtils.waitNetOk();

			strTemp = ((NetService) mContext).getPhoneNumberForce(lAccount);
			if (null != strTemp)
			{
				strPhoneNumber = strTemp;
				break;
			}

			// sleep 1 second
			try
			{
				// 睡眠作业
				Thread.sleep(FAIL_GETPHONENUMBER_SLEEP);
			} // try
			catch (Exception e)
			{
				// 睡眠异常，没办法作业
			}

		}// end for
		return strPhoneNumber;

	}// end getPhoneNumber

}
