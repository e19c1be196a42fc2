/*
 * Turns server replies into packet objects and returns null instead of throwing when a reply
 * cannot be read. Replies come in two formats: XML documents, whose root element's direct children
 * are matched by tag name, and pipe-delimited lines that begin with a ret field and a desc field.
 * parserResponse picks a line or XML helper by a numeric packet index, and parserCommandPacket
 * picks an XML helper by the text of the "type" element, using the node list from getNodeList. The
 * methods keep no per-call state; only TEMP_PATH is shared, and it is used by the photo path that
 * writes decoded Base64 data to disk.
 */
package com.galtedex.coshipdialer.net;

import android.text.TextUtils;
import android.util.Log;

import com.galtedex.coshipdialer.packet.PacketAccountState;
import com.galtedex.coshipdialer.packet.PacketMessage;
import com.galtedex.coshipdialer.packet.PacketSetSignin;
import com.galtedex.coshipdialer.service.NetService;
import com.galtedex.coshipdialer.utils.FileUtils;
import com.galtedex.coshipdialer.utils.Utils;

import de.timroes.base64.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.linphone.core.LinphoneChatMessage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NetPacketParser extends NetPacket {

    public static final String TAG = "NetPacketBuild";

    /**
     * Directory that getDownloadFileUrl writes decoded files into, each under a GUID name.
     * parserDownPhoto asks FileUtils.createDirectory for it before every write, so the directory
     * does not need to exist beforehand.
     */
    public static final String TEMP_PATH = NetCommon.SDCARD_PATH + File.separator + "eCall" + File.separator + "Temp";

    // parser
    public PacketSearchAccount parserSearchAccount(String strPacket) {
        // Reads an XML reply whose root holds type, ret, desc and acct children. A null string,
        // malformed XML, or a non-numeric ret or acct reaches the catch and returns null. A
        // missing element leaves its field as the constructor set it.
        PacketSearchAccount packet = null;

        // Construction has its own try, so a constructor failure returns null before any parsing
        // starts.
        try {
            packet = new PacketSearchAccount();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Only the root's direct children are visited, so nested elements are never read.
            // Whitespace between tags shows up as text nodes named "#text", which match no branch
            // and are skipped.
            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("type")) {
                    packet.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    // ret is stored exactly as sent. The pipe-format parsers below instead map any
                    // value other than 1 to 0. Surrounding spaces in the text make Integer.valueOf
                    // throw, and that nulls the whole packet.
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("acct")) {
                    packet.lAccount = Long.valueOf(m_node.getTextContent());
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    // parser
    public PacketRegisterAccount parserRegisterAccountByPhoneNumber(String strPacket) {
        // Same XML walk as parserSearchAccount, and it also reads a pwd child into strPassword.
        // Any field that fails to convert discards the packet, not just that field.
        PacketRegisterAccount packet = null;

        try {
            packet = new PacketRegisterAccount();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("type")) {
                    packet.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("acct")) {
                    packet.lAccount = Long.valueOf(m_node.getTextContent());
                } else if (strName.equals("pwd")) {
                    packet.strPassword = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    // parser
    public PacketBase parserSendCarrierOperatorMessage(String strPacket) {
        // Reads only type, ret and desc into a plain PacketBase. The reply has no payload beyond
        // the result and its description.
        PacketBase packet = null;

        try {
            packet = new PacketBase();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("type")) {
                    packet.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    // parser
    public PacketRegisterAccount parserRegisterAccountBySMS(String strPacket) {
        // Parses the SMS registration reply exactly as the phone-number variant does: type, ret,
        // desc, acct and pwd children. The two stay interchangeable as long as both reply formats
        // match.
        PacketRegisterAccount packet = null;

        try {
            packet = new PacketRegisterAccount();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("type")) {
                    packet.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("acct")) {
                    packet.lAccount = Long.valueOf(m_node.getTextContent());
                } else if (strName.equals("pwd")) {
                    packet.strPassword = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketRegisterTempAccount parserRegisterTempAccount(String strPacket) {
        // Reads the temporary-account reply with the same five children as the registration
        // parsers, into a PacketRegisterTempAccount.
        PacketRegisterTempAccount packet = null;

        try {
            packet = new PacketRegisterTempAccount();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("type")) {
                    packet.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("acct")) {
                    packet.lAccount = Long.valueOf(m_node.getTextContent());
                } else if (strName.equals("pwd")) {
                    packet.strPassword = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketLoginAccount parserLoginAccount(String strPacket) {
        // Parses the pipe-separated login reply: code|desc|token|sipAddr:port|heartbeatAddr:port,
        // with account and password as optional sixth and seventh fields. Null or empty input
        // returns null right away.
        PacketLoginAccount packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            packet = new PacketLoginAccount();
            // The appended "|" ends the final field, so the indexOf walk below also finds the last
            // value. For example, "1|ok|t" becomes "1|ok|t|", which gives three terminated fields.
            String strTemp = strPacket.trim() + "|";
            int nTempIndex = 0;
            int nTempEnd = 0;
            int nMax = 5;
            int j = 0;

            // The loop stops after five fields or when no delimiter is left. Each pass takes the
            // text between nTempIndex and the next "|" and then moves past that delimiter.
            for (; j < nMax && (nTempEnd = strTemp.indexOf('|', nTempIndex)) != -1; j++) {
                String strValue = strTemp.substring(nTempIndex, nTempEnd);
                switch (j) {
                    case 0:
                        // netRet keeps the raw code for the -103 check below, while nRet becomes 1
                        // only for code 1 and 0 for every other code. For example, -103 gives
                        // netRet -103 and nRet 0.
                        packet.netRet = Integer.valueOf(strValue);
                        packet.nRet = Integer.valueOf(strValue) == 1 ? 1 : 0;
                        break;
                    case 1:
                        packet.strDesc = strValue;
                        break;
                    case 2:
                        packet.strToken = strValue;
                        break;
                    case 3:
                        int nSipIndex = strValue.lastIndexOf(":");
                        if (-1 != nSipIndex && nSipIndex < strValue.length()) {
                            packet.strSipServerAddress = strValue.substring(0, nSipIndex);
                            int nIndex = packet.strSipServerAddress.lastIndexOf("/");
                            if (nIndex >= 0)
                                packet.strSipServerAddress = packet.strSipServerAddress.substring(nIndex + 1);
                            packet.nSipServerPort = Integer.valueOf(strValue.substring(nSipIndex + 1));
                        }
                        break;
                    case 4:
                        int nHeartbeatServerIndex = strValue.lastIndexOf(":");
                        if (-1 != nHeartbeatServerIndex && nHeartbeatServerIndex < strValue.length()) {
                            packet.strHeartbeatServerAddress = strValue.substring(0, nHeartbeatServerIndex);
                            int nIndexHeartbeat = packet.strHeartbeatServerAddress.lastIndexOf("/");
                            if (nIndexHeartbeat >= 0)
                                packet.strHeartbeatServerAddress = packet.strHeartbeatServerAddress.substring(nIndexHeartbeat + 1);
                            packet.nHeartbeatServerPort = Integer.valueOf(strValue.substring(nHeartbeatServerIndex + 1));
                        }
                        break;
                        
                    default:
                        break;
                }

                nTempIndex = nTempEnd + 1;
            }
            
            // split without a limit drops trailing empty strings. A reply with an empty password
            // field therefore counts six values instead of seven, and the account and password are
            // not set.
            String logInfo[] = strTemp.split("[|]");
            if(NetService.TOGGLE_LOG)Log.i("NetLogin", "recv login response, value len=" + logInfo.length);
            // Only a reply of exactly seven fields carries the account and password, at indexes 5
            // and 6.
            if (logInfo.length == 7) {
                packet.lAccount = Long.valueOf(logInfo[5]);
                packet.strPassword = logInfo[6];
            }

            // The packet is rejected if the token is empty, the SIP address is empty, or the SIP
            // port is 1024 or lower, unless the raw code is -103. A packet with code -103 is
            // returned even without these fields.
            if ((packet.strToken.length() <= 0
                    || packet.strSipServerAddress.length() <= 0
                    || packet.nSipServerPort <= 1024)
                    && packet.netRet != -103) {
                packet = null;
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }
    
    
    public PacketContactInfo parserSendAllPhoneNumber(String strPacket) {
        // Parses ret|desc|phone:acct:state&phone:acct:state... into PacketContactInfo. Fewer than
        // two fields returns null. For example, "1|ok|138:42:1&139:43:0" gives two entries with
        // states 1 and 0.
        PacketContactInfo packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            
            if (strValue.length >= 2) {
            	packet = new PacketContactInfo();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                
                // The third field is optional. Without it the packet carries only the result and
                // an empty or default list.
                if (strValue.length > 2) {
                
                String strPhoneNumbers[] = strValue[2].split("&");
                
                for(int i = 0; i<strPhoneNumbers.length; i++) {
                	String strResult[] = strPhoneNumbers[i].split(":");
                	// Entries that do not have exactly three colon parts are skipped. A
                	// non-numeric account or state in any kept entry throws, and that discards the
                	// whole packet.
                	if ( 3 == strResult.length) {
                		PhoneNumberInfo number = new PhoneNumberInfo();
                		number.strPhoneNumber = strResult[0];
                		number.lAccount =  Long.valueOf(strResult[1]);
                		number.nState = Integer.valueOf(strResult[2]) == 1 ? 1 :0;
                		packet.listPhoneNumberInfo.add(number);
                	}
                	
                }
                }
                
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    
    public PacketAccountState parserAccountState(String strPacket) {
        // Expects acct|state|textVer|headPicVer|backgroundPicVer|phone. The state becomes 1 only
        // when it is 1. Fewer than six fields, a negative account or an empty phone number all end
        // in a null result.
        PacketAccountState packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 6) {
                packet = new PacketAccountState();
                packet.lAccount = Long.valueOf(strValue[0]);
                packet.nState = Integer.valueOf(strValue[1]) == 1 ? 1 : 0;
                packet.nTextVersion = Integer.valueOf(strValue[2]);
                packet.nHeadPicVersion = Integer.valueOf(strValue[3]);
                packet.nBackgroundPicVersion = Integer.valueOf(strValue[4]);
                packet.strPhoneNumber = strValue[5];
            }

            if (packet.lAccount < 0 ||
                    TextUtils.isEmpty(packet.strPhoneNumber)) {
                packet = null;
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketServerContactVersion parserServerContactVersion(String strPacket) {
        // Reads ret|desc|contactVersion. Fewer than three fields, or a non-numeric version,
        // returns null.
        PacketServerContactVersion packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 3) {
                packet = new PacketServerContactVersion();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                packet.nContactVersion = Integer.valueOf(strValue[2]);
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketAdvertisementVersion parserAdvertisementVersion(String strPacket) {
        // XML reply with ret, desc and ver. The version is kept as text, not converted to a
        // number, so any ver content is accepted.
        PacketAdvertisementVersion packet = null;

        try {
            packet = new PacketAdvertisementVersion();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("ver")) {
                    packet.strAdvertisementVersion = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }
    
    public PacketQuyvInfo parserQuyvInfo(String[] strValue) {
        // Receives fields already split by parserResponse, which fills ret and desc from indexes 0
        // and 1 afterwards. Only a reply with at least five fields sets the text, photo and space
        // versions. Shorter replies still return an object with those fields unset.
        PacketQuyvInfo packetQuyvInfo = null;

        if (null == strValue) return packetQuyvInfo;

        try {
            packetQuyvInfo = new PacketQuyvInfo();
            if (strValue.length >= 5) {
                packetQuyvInfo.nTextVersion = Integer.valueOf(strValue[2]);               
                packetQuyvInfo.nPhotoVersion = Integer.valueOf(strValue[3]);
                packetQuyvInfo.nSpaceVersion = Integer.valueOf(strValue[4]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetQuyvInfo = null;
        }
        return packetQuyvInfo;
    }
    
    public PacketGetADData parserGetADData(String[] strValue) {
        // Takes the data URL from the third field. A two-field reply returns a packet without a
        // URL rather than null.
        PacketGetADData packetGetADData = null;

        if (null == strValue) return packetGetADData;

        try {
            packetGetADData = new PacketGetADData();
            if (strValue.length >= 3) {
                packetGetADData.strDataUrl = strValue[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetGetADData = null;
        }
        return packetGetADData;
    }
    
    public PacketQuybvInfo parserQuybvInfo(String[] strValue) {
        // Field 2 holds entries of the form acct:textVer:photoVer:spaceVer joined by "&". For
        // example, "42:3:1:7&43:2:2:5" adds two version records. Entries with fewer than four
        // parts are skipped.
        PacketQuybvInfo packetQuybvInfo = null;

        if (null == strValue) return packetQuybvInfo;

        try {
            packetQuybvInfo = new PacketQuybvInfo();
            if (strValue.length >= 3) {
                
                // Because parserResponse split with an unlimited count, an empty third field still
                // exists here. It splits into one empty entry, which the length check then skips.
                String[] tempValue = strValue[2].split("&");
                String[] accountValueArray = null;
                if (tempValue != null && tempValue.length > 0) {
                    for (int i = 0; i < tempValue.length; i++) {
                        accountValueArray = tempValue[i].split(":");
                        if (accountValueArray != null && accountValueArray.length >= 4) {
                            PacketAccountInfoVersionBase accountInfoBase = new PacketAccountInfoVersionBase();
                            accountInfoBase.lAccount = Long.valueOf(accountValueArray[0]);
                            accountInfoBase.nTextVersion = Integer.valueOf(accountValueArray[1]);
                            accountInfoBase.nPhotoVersion = Integer.valueOf(accountValueArray[2]);
                            accountInfoBase.nSpaceVersion = Integer.valueOf(accountValueArray[3]);
                            packetQuybvInfo.listPacketAccountInfoVersionBase.add(accountInfoBase);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetQuybvInfo = null;
        }
        return packetQuybvInfo;
    }
    
    public PacketQuyuvInfo parserQuyuvInfo(String[] strValue) {
        // Same entry format and handling as parserQuybvInfo, stored in a PacketQuyuvInfo. A bad
        // number in any entry nulls the whole result.
        PacketQuyuvInfo packetQuyUvInfo = null;

        if (null == strValue) return packetQuyUvInfo;

        try {
            packetQuyUvInfo = new PacketQuyuvInfo();
            if (strValue.length >= 3) {
                String[] tempValue = strValue[2].split("&");
                String[] accountValueArray = null;
                if (tempValue != null && tempValue.length > 0) {
                    for (int i = 0; i < tempValue.length; i++) {
                        accountValueArray = tempValue[i].split(":");
                        if (accountValueArray != null && accountValueArray.length >= 4) {
                            PacketAccountInfoVersionBase accountInfoBase = new PacketAccountInfoVersionBase();
                            accountInfoBase.lAccount = Long.valueOf(accountValueArray[0]);
                            accountInfoBase.nTextVersion = Integer.valueOf(accountValueArray[1]);
                            accountInfoBase.nPhotoVersion = Integer.valueOf(accountValueArray[2]);
                            accountInfoBase.nSpaceVersion = Integer.valueOf(accountValueArray[3]);
                            packetQuyUvInfo.listPacketAccountInfoVersionBase.add(accountInfoBase);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetQuyUvInfo = null;
        }
        return packetQuyUvInfo;
    }
   
    public PacketQuyStatus parserQuyStatus(String[] strValue) {
        // Field 2 holds phone:acct:state entries joined by "&". Unlike parserSendAllPhoneNumber,
        // the state is stored without normalising, and entries with more than three parts are
        // kept.
        PacketQuyStatus packetQuyStatus = null;

        if (null == strValue) return packetQuyStatus;

        try {
            packetQuyStatus = new PacketQuyStatus();
            if (strValue.length >= 3) {
                String[] tempValue = strValue[2].split("&");
                String[] accountValueArray = null;
                if (tempValue != null && tempValue.length > 0) {
                    for (int i = 0; i < tempValue.length; i++) {
                        accountValueArray = tempValue[i].split(":");
                        if (accountValueArray != null && accountValueArray.length >= 3) {
                            AccountInfoBase accountInfoBase = new AccountInfoBase();
                            accountInfoBase.strPhoneNumber = accountValueArray[0];
                            accountInfoBase.lAccount = Long.valueOf(accountValueArray[1]);
                            accountInfoBase.nState = Integer.valueOf(accountValueArray[2]);
                            packetQuyStatus.listAccountInfoBase.add(accountInfoBase);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetQuyStatus = null;
        }
        return packetQuyStatus;
    }
    
    public PacketDownSpace parserDownSpace(String[] strValue) {
        PacketDownSpace packetDownSpace = null;

        if (null == strValue) return packetDownSpace;

        try {
            packetDownSpace = new PacketDownSpace();
            // Fields 2 onward are joined back with "|" to restore a payload that the outer split
            // broke apart. For example, the fields "1","ok","a","b" give strPhoto "a|b".
            StringBuffer sb = new StringBuffer();
            if (strValue.length >= 3) {
                for(int i = 2; i < strValue.length; i++){
                    if(2 != i){
                        sb.append("|");
                    }
                    sb.append(strValue[i]);
                }
                packetDownSpace.strPhoto = sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetDownSpace = null;
        }
        return packetDownSpace;
    }
    
    public PacketDownPhoto parserDownPhoto(String[] strValue) {
        // Decodes the Base64 chunks in fields 2 onward into a file and returns that file's path in
        // strPhotoUrl. Null is returned when fewer than three fields arrive, when the directory
        // cannot be created or when decoding fails.
        PacketDownPhoto packetDownPhoto = null;

        if (null == strValue) return packetDownPhoto;

        try {
            packetDownPhoto = new PacketDownPhoto();
            if (strValue.length >= 3) {
                // If directory creation fails, the URL stays unset, and the emptiness check below
                // then returns null.
                if (FileUtils.createDirectory(TEMP_PATH)) {
                    packetDownPhoto.strPhotoUrl = getDownloadFileUrl(strValue, 2);
                }
            }
            if (TextUtils.isEmpty(packetDownPhoto.strPhotoUrl)) {
                packetDownPhoto = null;
                return packetDownPhoto;
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetDownPhoto = null;
        }
        return packetDownPhoto;
    }
    
    public PacketQuyNumEx parserQuyNumEx(String[] strValue) {
        // Stores the third field as the phone number. Two-field replies return a packet with it
        // unset.
        PacketQuyNumEx packetQuyNumEx = null;

        if (null == strValue) return packetQuyNumEx;

        try {
            packetQuyNumEx = new PacketQuyNumEx();
            if (strValue.length >= 3) {
                packetQuyNumEx.strPhoneNumber = strValue[2];
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetQuyNumEx = null;
        }
        return packetQuyNumEx;
    }
    
    public PacketGetMcNum parserGetMcNum(String[] strValue) {
        // Field 2 holds key:number pairs joined by "&". The keys CM, CU and CT fill slots 0, 1 and
        // 2 of a three-element array. For example, "CM:10086&CU:10010&CT:10000" fills all three
        // slots. Unknown keys are ignored.
        PacketGetMcNum packetGetMcNum = null;

        if (null == strValue) return packetGetMcNum;

        try {
            packetGetMcNum = new PacketGetMcNum();
            if (strValue.length >= 3) {
                String[] tempValue = strValue[2].split("&");
                String[] mcValueArray = null;
                // At least three "&" entries are needed before the array is created. With fewer
                // entries strRegisterPhoneNumber stays as constructed, and a slot whose key never
                // appears stays null.
                if (tempValue != null && tempValue.length >= 3) {
                    packetGetMcNum.strRegisterPhoneNumber = new String[3];
                    for (int i = 0; i < tempValue.length; i++) {
                        mcValueArray = tempValue[i].split(":");
                        if (mcValueArray != null && mcValueArray.length >= 2) {
                            if ("CM".equals(mcValueArray[0])) {
                                packetGetMcNum.strRegisterPhoneNumber[0] = mcValueArray[1];
                            } else if ("CU".equals(mcValueArray[0])) {
                                packetGetMcNum.strRegisterPhoneNumber[1] = mcValueArray[1];
                            } else if ("CT".equals(mcValueArray[0])) {
                                packetGetMcNum.strRegisterPhoneNumber[2] = mcValueArray[1];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetGetMcNum = null;
        }
        return packetGetMcNum;
    }
    
    public PacketGetPwdStatus parserGetPwdStatus(String[] strValue) {
        // Reads the numeric flag from the third field. A non-numeric flag makes the whole result
        // null.
        PacketGetPwdStatus packetGetPwdStatus = null;
        
        if (null == strValue) return packetGetPwdStatus;
        
        try {
            packetGetPwdStatus = new PacketGetPwdStatus();
            if (strValue.length >= 3) {
                packetGetPwdStatus.nFlag = Integer.valueOf(strValue[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetGetPwdStatus = null;
        }
        return packetGetPwdStatus;
    }

    public PacketBase parserResponse(int nPacketIndex, String strPacket, boolean bResponseLine) {
        // Dispatches a reply by packet index 0 to 13. When bResponseLine is true the reply is a
        // ret|desc|data line; otherwise it is XML, which is handled only for index 6. Out-of-range
        // indexes and empty strings return null before any parsing.
        PacketBase packetBase = null;

        if (0 > nPacketIndex 
                || 13 < nPacketIndex) {
            return packetBase;
        } else if (TextUtils.isEmpty(strPacket)) {
            return packetBase;
        }

        try {
            if (bResponseLine) { // ret|desc|data...
            	//parser response line
                String[] strValue = strPacket.trim().split("[|]", Integer.MAX_VALUE);
                // The split uses an unlimited count, so trailing empty fields are kept and the
                // helpers see the real field positions. Index 6 has no case on this branch, so it
                // yields null here.
                if (strValue.length >= 2) {
                    switch (nPacketIndex) {
                        case 0:
                            packetBase = parserGetADData(strValue);
                            break;
                        case 1:
                            packetBase = parserQuybvInfo(strValue);
                            break;
                        case 2:
                            packetBase = parserQuyuvInfo(strValue);
                            break;
                        case 3:
                            packetBase = parserDownSpace(strValue);
                            break;
                        case 4:
                            packetBase = parserQuyNumEx(strValue);
                            break;
                        case 5:
                            packetBase = parserGetMcNum(strValue);
                            break;
                        case 7:
                            packetBase = parserDownPhoto(strValue);
                            break;
                        case 8:
                            // These packet types have no payload, so an empty packet is created
                            // and only ret and desc are filled below.
                            packetBase = new PacketSetPwd();
                            break;
                        case 9:
                            packetBase = new PacketModifyPwd();
                            break;
                        case 10:
                            packetBase = parserGetPwdStatus(strValue);
                            break;
                        case 11:
                            packetBase = new PacketUpSpace();
                            break;
                        case 12:
                            packetBase = parserQuyStatus(strValue);
                            break;
                        case 13:
                            packetBase = parserQuyvInfo(strValue);
                            break;
                    }
                }

                // ret and desc are filled here for every helper's result. The helpers therefore
                // read only field 2 onward, and ret becomes 1 only for the value 1.
                if (null != packetBase) {
                	//parse msg
                    packetBase.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                    packetBase.strDesc = strValue[1];
                }
            } else { // <?xml ... /..
            	//parser response xml
                switch (nPacketIndex) {
                    // Index 6 is the only XML reply this method handles. Any other index on the
                    // XML branch returns null.
                    case 6:
                      //package self upgrade
                        packetBase = parserPacketGetApplver(strPacket);
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetBase = null;
        }
        return packetBase;
    }
    
    public String getDownloadFileUrl(String[] strValue,int startIndex) {
        // Decodes each field from startIndex onward as Base64 and appends the bytes to a new
        // GUID-named file under TEMP_PATH, then returns the file's path. Null is returned for null
        // input, a negative index, or a start index past the last field.
        String strDownloadFileUrl = null;
        FileOutputStream fileOutputStream = null;
        if (null == strValue || startIndex < 0) return strDownloadFileUrl;
        try {
            if (strValue.length > startIndex) {
                strDownloadFileUrl = TEMP_PATH + File.separator + Utils.getGUID();
                fileOutputStream = new FileOutputStream(strDownloadFileUrl);
                boolean bError = false;
                for (int i=startIndex; i<strValue.length; i++) {
                    byte[] data = Base64.decode(strValue[i]);
                    // A chunk that decodes to zero bytes stops the loop. The file is then closed,
                    // deleted and reported as null, so a partial file is not returned.
                    if (data.length <= 0) {
                        bError = true;
                        break;
                    }
                    fileOutputStream.write(data);
                }
                fileOutputStream.flush();
                fileOutputStream.close();
                fileOutputStream = null;
                
                if (bError) {
                    //Remove the downloaded file when error occurs
                    FileUtils.deleteFile(strDownloadFileUrl);
                    strDownloadFileUrl = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stream is closed and the file deleted only while the stream is still open.
            // Either way the method returns null.
            if (null != fileOutputStream) {
                try {
                    fileOutputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //Remove the downloaded file when error occurs
                FileUtils.deleteFile(strDownloadFileUrl);
            }
            strDownloadFileUrl = null;
        }
        return strDownloadFileUrl;
    }

    public PacketGetApplver parserPacketGetApplver(String xml) {
        // Reads the upgrade reply: ret, desc, ver as a float, and info. A null or unparseable
        // document returns null before any packet is made.
        PacketGetApplver packetGetApplver = null;
                
        try {
            //Get Document
            NodeList nl = getNodeList(xml);
            if (null == nl) {
                return packetGetApplver;
            }          
            packetGetApplver = new PacketGetApplver();
            int nSize = nl.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nl.item(i);
                String strName = m_node.getNodeName();
                if (strName.equals("ret")) {
                    packetGetApplver.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packetGetApplver.strDesc = m_node.getTextContent();
                } else if (strName.equals("ver")) {
                    packetGetApplver.fVersion = Float.valueOf(m_node.getTextContent());
                } else if (strName.equals("info")) {
                    packetGetApplver.strInfo = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetGetApplver = null;
        }
        return packetGetApplver;
    }
    
    public PacketGetRealServerAddress parserPacketGetRealServerAddress(String xml) {
        // Reads only type and addr from the reply. No result code is examined, so any well-formed
        // document yields a packet.
        PacketGetRealServerAddress result = null;
                
        try {
            //Get Document
            NodeList nl = getNodeList(xml);
            if (null == nl) {
                return result;
            }          
            result = new PacketGetRealServerAddress();
            int nSize = nl.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nl.item(i);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    result.strType = m_node.getTextContent();
                } else if (strName.equals("addr")) {
                    result.strAddress = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    
    public PacketBase parserCommandPacket(String xml) {
        // Parses the document once, finds the first "type" child, and passes the same node list to
        // the matching helper. An unknown or missing type returns null.
        PacketBase packetBase = null;
        String strType = "";
                
        try {
            //Get Document
            NodeList nl = getNodeList(xml);
            if (null == nl) {
                return packetBase;
            }          
            
            // get type
            int nSize = nl.getLength();
            // The break keeps the first "type" element even if later ones exist. The helpers still
            // read every type element, so the last one wins in the returned packet.
            for (int i = 0; i < nSize; i++) {
                Node m_node = nl.item(i);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    strType = m_node.getTextContent();
                    break;
                }
            }
            
            // The eight recognised tags are WK, AU_BK, KO, SW, RT, RC_BK, NC and GC_BK. Each tag
            // maps to one helper, and other values fall through to null.
            if (!TextUtils.isEmpty(strType)) {
                if (strType.equals("WK")) {
                    packetBase = parserPacketWakeup(nl);
                } else if (strType.equals("AU_BK")) {
                    packetBase = parserLoginRealServer(nl);
                } else if (strType.equals("KO")) {
                    packetBase = parserPacketKick(nl);
                } else if (strType.equals("SW")) {
                    packetBase = parserPacketSW(nl);
                } else if (strType.equals("RT")){
                    packetBase = parserPacketRT(nl);
                } else if (strType.equals("RC_BK")) {
                    packetBase = parserPacketRCBK(nl);
                } else if (strType.equals("NC")) {
                    packetBase = parserPacketNC(nl);
                } else if (strType.equals("GC_BK")) {
                    packetBase = parserPacketGCBK(nl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetBase = null;
        }
        return packetBase;
    }
    
    public PacketLoginRealServer parserLoginRealServer(NodeList nl) {
        // Fills ret, desc and type from the shared node list. Like every NodeList helper here, a
        // null list returns null and a bad number nulls the packet.
        PacketLoginRealServer packetLoginRealServer = null;

        if (null == nl) return packetLoginRealServer;

        try {
            packetLoginRealServer = new PacketLoginRealServer();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("ret")) {
                    packetLoginRealServer.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packetLoginRealServer.strDesc = m_node.getTextContent();
                } else if (strName.equals("type")){
                    packetLoginRealServer.strType = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetLoginRealServer = null;
        }
        return packetLoginRealServer;
    }
    
    public PacketWakeup parserPacketWakeup(NodeList nl) {
        // A wake-up command carries only its type tag, so only strType is read.
        PacketWakeup packetWakeup = null;

        if (null == nl) return packetWakeup;

        try {
            packetWakeup = new PacketWakeup();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetWakeup.strType = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetWakeup = null;
        }
        return packetWakeup;
    }
   
    public PacketKick parserPacketKick(NodeList nl) {
        // A kick command likewise carries only its type, so only strType is set.
        PacketKick packetKick = null;
        
        if (null == nl) return packetKick;
        
        try {
            packetKick = new PacketKick();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetKick.strType = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetKick = null;
        }
        return packetKick;
    }
    
    public PacketSW parserPacketSW(NodeList nl) {
        // Reads the new SIP address from "sip" and the port from "spt". A non-numeric port
        // discards the whole packet.
        PacketSW packetSW = null;

        if (null == nl) return packetSW;

        try {
            packetSW = new PacketSW();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetSW.strType = m_node.getTextContent();
                } else if (strName.equals("sip")) {
                    packetSW.strSipIP = m_node.getTextContent();
                } else if (strName.equals("spt")) {
                    packetSW.nPort = Integer.valueOf(m_node.getTextContent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetSW = null;
        }
        return packetSW;
    }
    
    public PacketRT parserPacketRT(NodeList nl) {
        // Reads the available time from "time" as an integer alongside the type.
        PacketRT packetRT = null;
        
        if (null == nl) return packetRT;
        
        try {
            packetRT = new PacketRT();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetRT.strType = m_node.getTextContent();
                } else if (strName.equals("time")) {
                    packetRT.nAvailTime = Integer.valueOf(m_node.getTextContent());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetRT = null;
        }
        return packetRT;
    }
    
    public PacketRCBK parserPacketRCBK(NodeList nl){
        // Reads the call id, status, ntype, ret and desc. The three numeric fields must each
        // parse, or the packet is null.
        PacketRCBK packetRCBK = null;
        
        if (null == nl) return packetRCBK;
        
        try {
            packetRCBK = new PacketRCBK();
            int nSize = nl.getLength();
            for (int j=0; j<nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetRCBK.strType = m_node.getTextContent();
                } else if (strName.equals("callid")) {
                    packetRCBK.strCallid = m_node.getTextContent();
                } else if (strName.equals("status")) {
                    packetRCBK.nStatus = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("ntype")) {
                    packetRCBK.nNtype = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("ret")) {
                    packetRCBK.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packetRCBK.strDesc = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetRCBK = null;
        }
        return packetRCBK;
    }
    
    public PacketNC parserPacketNC(NodeList nl){
        // Reads the call id and the source account from "src". The account is converted with
        // Long.valueOf and unboxed to a primitive long.
        PacketNC packetNC = null;
        
        if (null == nl) return packetNC;
        
        try {
            packetNC = new PacketNC();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetNC.strType = m_node.getTextContent();
                } else if (strName.equals("callid")) {
                    packetNC.strCallid = m_node.getTextContent();
                } else if (strName.equals("src")) {
                    packetNC.lAccountFrom = Long.valueOf(m_node.getTextContent()).longValue();
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetNC = null;
        }
        return packetNC;
    }
    
    public PacketGCBK parserPacketGCBK(NodeList nl) {
        // Reads ret, desc and the country code from "ccode". The code is kept as text.
        PacketGCBK packetGCBK = null;
        
        if (null == nl) return packetGCBK;
        
        try {
            packetGCBK = new PacketGCBK();
            int nSize = nl.getLength();
            for (int j = 0; j < nSize; j++) {
                Node m_node = nl.item(j);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetGCBK.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packetGCBK.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packetGCBK.strDesc = m_node.getTextContent();
                } else if (strName.equals("ccode")) {
                    packetGCBK.strCountryCode = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetGCBK = null;
        }
        return packetGCBK;
    }
    
    public PacketCheckPhoneNumber parserCheckPhoneNumber(String xml) {
        // Reads type, ret and desc from the phone-number check reply. Parse failures return null.
        PacketCheckPhoneNumber packetCheckPhoneNumber = null;
        try {
            //Get Document
            NodeList nl = getNodeList(xml);
            if (null == nl) {
                return packetCheckPhoneNumber;
            }          
            packetCheckPhoneNumber = new PacketCheckPhoneNumber();
            int nSize = nl.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nl.item(i);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    packetCheckPhoneNumber.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    packetCheckPhoneNumber.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packetCheckPhoneNumber.strDesc = m_node.getTextContent();
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
            packetCheckPhoneNumber = null;
        }
        return packetCheckPhoneNumber;
    }
    
    public ParserResetPassword parserResetPassword(String xml) {
        // Same three fields as the phone-number check, returned in a ParserResetPassword.
        ParserResetPassword parserResetPassword = null;
        try {
            //Get Document
            NodeList nl = getNodeList(xml);
            if (null == nl) {
                return parserResetPassword;
            }          
            parserResetPassword = new ParserResetPassword();
            int nSize = nl.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nl.item(i);
                String strName = m_node.getNodeName();
                if (strName.equals("type")) {
                    parserResetPassword.strType = m_node.getTextContent();
                } else if (strName.equals("ret")) {
                    parserResetPassword.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    parserResetPassword.strDesc = m_node.getTextContent();
                } 
            }
        } catch (Exception e) {
            e.printStackTrace();
            parserResetPassword = null;
        }
        return parserResetPassword;
    }
    
    public NodeList getNodeList(String xml){
        // Shared XML entry point. It returns the root element's direct children, or null when the
        // string is null, not UTF-8 encodable, or not well-formed. Callers rely on that null to
        // skip creating a packet.
        NodeList mNodeList = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            mNodeList = root.getChildNodes();
        } catch (Exception e) {
        }
        
        return mNodeList;
        
    }
    
    public PacketApplicationServerVersion parserApplicationServerVersion(String strPacket) {
        // Reads ret, desc and ver as a float. For example, "2.1" gives 2.1f, while non-numeric
        // text nulls the whole packet.
        PacketApplicationServerVersion packet = null;

        try {
            packet = new PacketApplicationServerVersion();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("ver")) {
                    packet.fVersion = Float.valueOf(m_node.getTextContent());
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }
    
    public PacketApplicationUpgrade parserApplicationUpgrade(String strPacket) {
        // Reads the upgrade details: version as a float, plus description, download URL and time,
        // all kept as text.
        PacketApplicationUpgrade packet = null;

        try {
            packet = new PacketApplicationUpgrade();
        } catch (Exception e) {
            packet = null;
            return packet;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document = builder.parse(new ByteArrayInputStream(strPacket.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            NodeList nodeList = root.getChildNodes();

            int nSize = nodeList.getLength();
            for (int i = 0; i < nSize; i++) {
                Node m_node = nodeList.item(i);
                String strName = m_node.getNodeName();

                if (strName.equals("ret")) {
                    packet.nRet = Integer.valueOf(m_node.getTextContent());
                } else if (strName.equals("desc")) {
                    packet.strDesc = m_node.getTextContent();
                } else if (strName.equals("ver")) {
                    packet.fVersion = Float.valueOf(m_node.getTextContent());
                } else if (strName.equals("appdesc")) {
                    packet.strApplicationDesc = m_node.getTextContent();
                } else if (strName.equals("url")) {
                    packet.strApplicationUrl = m_node.getTextContent();
                } else if (strName.equals("time")) {
                    packet.strTime = m_node.getTextContent();
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketAccountId parserAccountFromServer(String strPacket) {
        // Requires exactly three fields: ret|desc|acct. Because the split drops trailing empties,
        // "1|ok|" gives two fields and returns null, and a fourth field also returns null.
        PacketAccountId packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length == 3) {
                packet = new PacketAccountId();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                packet.lAccount = Long.valueOf(strValue[2]);
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketSendFileToServer parserSendFileToServer(String strPacket) {
        // Three fields give only the file URL, while exactly four put field 2 into the small
        // picture URL and field 3 into the file URL. Five or more fields fall back to treating
        // field 2 as the file URL.
        PacketSendFileToServer packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 3) {
                packet = new PacketSendFileToServer();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                if (4 == strValue.length) {
                    packet.strSmallPictureUrl = strValue[2];
                    packet.strFileUrl = strValue[3];
                } else {
                    packet.strFileUrl = strValue[2];
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketAccountInfo parserPacketAccountInfo(String strPacket) {
        // Reads ret|desc|nickname|mood. Nickname and mood are Base64-decoded, and an empty field
        // becomes "" without decoding.
        PacketAccountInfo packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            // The limit of 1024 keeps trailing empty fields, so "1|ok||" still counts four fields
            // and gives an empty mood instead of being rejected.
            String strValue[] = strPacket.trim().split("[|]", 1024);
            if (strValue.length >= 4) {
                packet = new PacketAccountInfo();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                if (TextUtils.isEmpty(strValue[2])) {
                    packet.strNickname = "";
                } else {
                    packet.strNickname = Base64.decodeAsString(strValue[2]);
                }

                if (TextUtils.isEmpty(strValue[3])) {
                    packet.strMood = "";
                } else {
                    packet.strMood = Base64.decodeAsString(strValue[3]);
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public boolean parserPacketResult(String strPacket) {
        // Returns true only when the first field parses to 1. Empty input, other codes or a
        // non-numeric first field give false.
        boolean bRet = false;

        if (null == strPacket || strPacket.length() <= 0) {
            return bRet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length > 0) {
                if (Integer.valueOf(strValue[0]) == 1) {
                    bRet = true;
                } else {
                    bRet = false;
                }
            }
        } catch (Exception e) {
            bRet = false;
            e.printStackTrace();
        }

        return bRet;
    }

    public PacketMessage parserMessage(LinphoneChatMessage chatMessage) {
        // The chat text is encoded|serverInfo. The first part decodes to type|fields and the
        // optional second part decodes to a server timestamp in seconds. Types 0 to 10 are read,
        // and each needs a minimum field count before a message is built.
        PacketMessage packet = null;
        PacketMessage packetMessage = null;
        try {
            String strValue[] = null;
            String strServerValue[] = null;

            String strMessage = chatMessage.getText();
            if (null == strMessage || strMessage.length() <= 0) {
                return packet;
            }

            // The outer split separates the two Base64 parts. Each part is then decoded and split
            // again on "|".
            String strMsg[] = strMessage.trim().split("[|]");
            if (strMsg.length >= 1) {
                strValue = Base64.decodeAsString(strMsg[0]).split("[|]");
            }

            if (strMsg.length >= 2) {
                // A server part that fails to decode is ignored. The message then falls back to
                // the local clock below instead of being discarded.
                try {
                    strServerValue = Base64.decodeAsString(strMsg[1]).split("[|]");
                } catch (Exception e) {
                    strServerValue = null;
                }
            }

            if (strValue.length >= 2) {
                int nMessageType = Integer.valueOf(strValue[0]);
                // Types 8 and 11 pass this range check but match no case, so the result for them
                // is null.
                if (nMessageType < 0 || nMessageType > 11) {
                    return packet;
                }

                switch (nMessageType) {
                    case 0:
                        if (strValue.length >= 2) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strText = strValue[1];
                        }
                        break;
                    case 1:
                        if (strValue.length >= 3) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strPictureUrl = strValue[1];
                            packetMessage.strSmallPictureUrl = strValue[2];
                        }
                        break;
                    case 2:
                        if (strValue.length >= 2) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strVoiceUrl = strValue[1];
                            if (strValue.length > 2) {
                                packetMessage.nVoiceTime = Integer.valueOf(strValue[2]);
                            }
                        }
                        break;
                    case 3:
                        if (strValue.length >= 3) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strVideoUrl = strValue[1];
                            packetMessage.strSmallPictureUrl = strValue[2];
                        }
                        break;
                    case 4:
                        if (strValue.length >= 3) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strAttachmentUrl = strValue[1];
                        }
                        break;
                    case 5:
                        if (strValue.length >= 3) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strText = strValue[1];
                            packetMessage.strAdvertisementHtml = strValue[2];
                        }
                        break;
                    case 6:
                        if (strValue.length >= 2) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strText = strValue[1];
                        }
                        break;
                    case 7:
                        if (strValue.length >= 2) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.strExpressionUrl = strValue[1];
                        }
                        break;
                    case 9: // missed call
                        if (strValue.length >= 3) {
                            packetMessage = new PacketMessage();
                            packetMessage.nMessageType = nMessageType;
                            packetMessage.nMissCall = Integer.valueOf(strValue[1]);
                            // The count comes from field 1, and field 2 is a time in seconds that
                            // is multiplied by 1000 before Utils.utcToLocal. For example,
                            // 1700000000 becomes 1700000000000 milliseconds.
                            packetMessage.lMissCallLastTime = Utils.utcToLocal(Long.valueOf(strValue[2]) * 1000);
                        }
                        break;
					case 10:
						if(strValue.length >= 2){
							packetMessage = new PacketMessage();
							packetMessage.nMessageType = nMessageType;
							packetMessage.strText = strValue[1];
						}
						break;
                }

                // With server info present, its first field in seconds times 1000 becomes the
                // message time. Without it, the current device time is used.
                if (strServerValue != null && strServerValue.length >= 1) {
                    if (packetMessage != null) {
                        packetMessage.lMessageTime = Utils.utcToLocal(Long.valueOf(strServerValue[0]) * 1000);
                    }
                } else {
                    packetMessage.lMessageTime = System.currentTimeMillis();
                }
                packet = packetMessage;
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketAvailTime parserAvailTime(String strPacket) {
        // Reads ret|desc|availTime. A non-numeric time or fewer than three fields returns null.
        PacketAvailTime packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 3) {
                packet = new PacketAvailTime();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                packet.nAvailTime = Integer.valueOf(strValue[2]);
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketSigninStatus parserSigninStatus(String strPacket) {
        // Reads the sign-in flag from the third field. The flag is stored as sent, with no
        // normalising.
        PacketSigninStatus packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 3) {
                packet = new PacketSigninStatus();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                packet.nSigninflag = Integer.valueOf(strValue[2]);
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }

    public PacketSetSignin parsersetSignin(String strPacket) {
        // Two fields give only ret and desc. With four or more, fields 2 and 3 fill the available
        // time before and after the sign-in, and a three-field reply leaves both unset.
        PacketSetSignin packet = null;

        if (null == strPacket || strPacket.length() <= 0) {
            return packet;
        }

        try {
            String strValue[] = strPacket.trim().split("[|]");
            if (strValue.length >= 2) {
                packet = new PacketSetSignin();
                packet.nRet = Integer.valueOf(strValue[0]) == 1 ? 1 : 0;
                packet.strDesc = strValue[1];
                if (strValue.length >= 4) {
                    packet.nPreAvailtime = Integer.valueOf(strValue[2]);
                    packet.nPostAvailtime = Integer.valueOf(strValue[3]);
                }
            }
        } catch (Exception e) {
            packet = null;
        }

        return packet;
    }
}
