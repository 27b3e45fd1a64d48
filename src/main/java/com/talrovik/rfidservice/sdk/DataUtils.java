/*
 * Holds the shared vocabulary of the RFID broadcast protocol along with small byte helpers. It
 * defines integer codes for tag memory banks, lock types, parameters, regions and sessions, plus
 * the intent action strings for requests and replies and the extra keys that carry their values.
 * ModuleController imports these statically to build outgoing Bundles and to decode incoming
 * replies, so any value changed here must still match what the receiving side of the broadcast
 * expects. The static helpers convert between byte arrays and hex, UTF-8, US-ASCII and GBK text,
 * and read a little-endian int; they keep no state and do not depend on each other.
 */
package com.talrovik.rfidservice.sdk;

import java.io.UnsupportedEncodingException;

public class DataUtils {
    //读写标签时,标记数据所在的内存区域
    public static final int BANK_RESERVED = 0; //访问密码和销毁密码(由4byte密码组成)
    public static final int BANK_EPC = 1; //EPC(该数据区每16bit增加1个1bit的PC码,共32bit长度的PC码+EPC号码)
    public static final int BANK_TID = 2; //TID号码
    public static final int BANK_USER = 3; //用户区

    //锁定标签时,标记数据所在的内存区域
    public static final int MEMBANK_USER = 0; //用户区
    /**
     * Lock requests number the banks differently from BANK_*: EPC is 1 for read/write but 2 here,
     * and TID is 2 there but 1 here, so the two sets cannot be swapped; read/write requests carry
     * KEY_BANK and lock requests carry KEY_MEM_BANK.
     */
    public static final int MEMBANK_TID = 1; //TID号码
    public static final int MEMBANK_EPC = 2; //EPC(该数据区每16bit增加1个1bit的PC码,共32bit长度的PC码+EPC号码)
    public static final int MEMBANK_ACCESS_PWD = 3; //访问密码
    public static final int MEMBANK_KILL_PWD = 4; //销毁密码

    //锁定标签的操作类型
    public static final int LOCK_ERR = -1; //错误
    /**
     * The valid lock types are 0 to 3, matching the lockType range documented on moduleLockTag;
     * the REPLY_LOCK_TAG reply hands onLockTag a plain int, where LOCK_ERR is the only negative
     * value defined.
     */
    public static final int LOCK_TYPE_LOCK = 0; //锁定标签(任意读写)
    public static final int LOCK_TYPE_UNLOCK = 1; //取消锁定(任意读写)
    public static final int LOCK_TYPE_PERMANENT_LOCK = 2; //永久锁定标签(任何时候都无法任意读写)
    public static final int LOCK_TYPE_PERMANENT_UNLOCK = 3; //解除永久锁定(仅适用于具备重锁能力的标签)


    /**
     * Action
     **/
    //启动服务
    public static final String ACTION_START_SERVICE = "com.talrovik.rfid.action.startservice";

    //连接模块
    public static final String ACTION_CONNECT = "com.talrovik.rfid.action.connect";

    //断开模块
    public static final String ACTION_DISCONNECT = "com.talrovik.rfid.action.disconnect";

    //读标签
    public static final String ACTION_READ_TAG = "com.talrovik.rfid.action.readtag";

    //写标签
    public static final String ACTION_WRITE_TAG = "com.talrovik.rfid.action.writetag";

    //锁定标签
    public static final String ACTION_LOCK_TAG = "com.talrovik.rfid.action.locktag";

    //盘存标签
    public static final String ACTION_INVENTORY_TAG = "com.talrovik.rfid.action.inventorytag";

    //停止盘存
    public static final String ACTION_INVENTORY_TAG_STOP = "com.talrovik.rfid.action.inventorytagstop";

    //刷新模块
    public static final String ACTION_REFRESH_MODULE = "com.talrovik.rfid.action.refreshmodule";

    //设置声音
    public static final String ACTION_SET_BEEP = "com.talrovik.rfid.action.setbeep";

    //设置参数
    public static final String ACTION_SET_PARAMETERS = "com.talrovik.rfid.action.setparameters";

    //获取参数
    public static final String ACTION_GET_PARAMETERS = "com.talrovik.rfid.action.getparameters";

    /**
     * Action Reply
     **/
    //服务已启动
    public static final String REPLY_SERVICE_START = "com.talrovik.rfid.reply.servicestart";

    //错误
    public static final String REPLY_ERROR = "com.talrovik.rfid.reply.error";

    //模块连接
    public static final String REPLY_CONNECT = "com.talrovik.rfid.reply.connect";

    //模块断开
    public static final String REPLY_DISCONNECT = "com.talrovik.rfid.reply.disconnect";

    //读标签
    public static final String REPLY_READ_TAG = "com.talrovik.rfid.reply.readtag";

    //写标签
    public static final String REPLY_WRITE_TAG = "com.talrovik.rfid.reply.writetag";

    //锁定标签
    public static final String REPLY_LOCK_TAG = "com.talrovik.rfid.reply.locktag";

    //盘存标签
    public static final String REPLY_INVENTORY_TAG = "com.talrovik.rfid.reply.inventorytag";

    //盘存标签(结束)
    public static final String REPLY_INVENTORY_TAG_END = "com.talrovik.rfid.reply.inventorytagend";

    //刷新模块
    public static final String REPLY_REFRESH_MODULE = "com.talrovik.rfid.reply.refreshmodule";

    //设置模块声音
    public static final String REPLY_SET_BEEP = "com.talrovik.rfid.reply.setbeep";

    //设置参数
    public static final String REPLY_SET_PARAMETERS = "com.talrovik.rfid.reply.setparameters";

    //回复获取参数
    public static final String REPLY_GET_PARAMETERS = "com.talrovik.rfid.reply.getparameters";

    /**
     * Extra value
     **/
    //执行结果
    public static final String KEY_IS_SUCCESS = "isSuccess";

    //标签数据
    public static final String KEY_TAG_DATA = "tagData";

    //标签EPC号
    public static final String KEY_TAG_EPC = "tagEPC";

    //读写操作,标记数据所在的内存区域
    public static final String KEY_BANK = "bank";

    //读写操作,标记数据配置标的起始地址
    public static final String KEY_ADDRESS = "address";

    //读写操作,标记要读取/写入的数据长度,1=1个字(16bit)
    public static final String KEY_BLOCK_COUNT = "blockCount";

    //读取/写入操作的密码
    public static final String KEY_PASSWORD = "password";

    //锁定标签操作,标记数据所在的内存区域
    public static final String KEY_MEM_BANK = "memBank";

    //锁定标签操作的类型
    public static final String KEY_LOCK_TYPE = "lockType";

    //设置声音开关
    public static final String KEY_ON_OFF = "on_off";

    //标签UID
    public static final String KEY_UID = "uid";

    //EPC+TID
    public static final String KEY_EPC_TID = "epcTid";

    //PC
    public static final String KEY_PC = "pc";

    //计数
    public static final String KEY_COUNT = "count";

    //RSSI 应答信号强度
    public static final String KEY_RSSI = "rssi";

    //天线端口的通道频率
    public static final String KEY_FREQ = "freq";

    //参数类型
    public static final String KEY_PARA_KEY = "paraKey";

    //参数值
    public static final String KEY_PARA_VALUE = "paraValue";

    /**
     * Type
     **/
    //设置参数KEY
    public static final int PARA_POWER = 0;        //读取模块功率
    /**
     * Parameter keys 0 to 5 are sent under KEY_PARA_KEY by both moduleSetParameters and
     * moduleGetParameters, and the replies are read back under the same key before reaching
     * onSetParameters or onGetParameters.
     */
    public static final int PARA_REGION = 1;       //读取频谱信息
    public static final int PARA_SESSION = 2;      //读取Session信息
    public static final int PARA_QVALUE = 3;       //读取Q值
    public static final int PARA_ENABLE_TID = 4;   //是否启用TID
    public static final int PARA_TEMPERATURE = 5;  //读取模块的内部温度
    /**
     * POWER_READ_ERR, REG_READ_ERR and LOCK_ERR all use -1, which lies outside each set's valid
     * codes, so a failure check should compare against the constant of the matching set.
     */
    public static final int POWER_READ_ERR = -1;   //读取错误

    //读取频谱
    public static final int REG_READ_ERR = -1;        //错误
    /**
     * Region codes run from 0 to 6 with no gaps; REG_FULL_BAND has no matching FREQ_POINT_* string
     * below.
     */
    public static final int REG_CHINA = 0;            //国家
    public static final int REG_NORTH_AMERICAN = 1;   //北美
    public static final int REG_JAPAN = 2;            //日本
    public static final int REG_KOREA = 3;            //韩国
    public static final int REG_EUROPE = 4;           //欧洲
    public static final int REG_INDIA = 5;            //印度
    public static final int REG_FULL_BAND = 6;        //全频段

    /**
     * This is the literal four-letter text, not a null reference.
     */
    public static final String FREQ_POINT_NULL = "NULL";                      //默认频点
    public static final String FREQ_POINT_CHINA = "920.5 - 924.5";            //中国
    /**
     * Several of these values end in a space, so an exact string comparison must include it.
     */
    public static final String FREQ_POINT_NORTH_AMERICA = "902 - 928 ";       //北美
    public static final String FREQ_POINT_JAPAN = "916.7 - 920.9 && 916.7 - 923.5 "; //日本
    public static final String FREQ_POINT_KOREA = "917 - 920.8  && 917 - 923.5 ";    //韩国
    public static final String FREQ_POINT_EUROPE = "865.6 - 867.6 ";  //欧洲
    public static final String FREQ_POINT_INDIA = "865 - 867";         //印度

    //Session值
    public static final int SESSION0 = 0;
    public static final int SESSION1 = 1;
    public static final int SESSION2 = 2;
    public static final int SESSION3 = 3;

    //返回的数据格式
    public static final int DATA_TYPE_HEX = 0;
    public static final int DATA_TYPE_ASCII = 1;
    public static final int DATA_TYPE_GBK = 2;
    public static final int DATA_TYPE_UTF8 = 3;

    /**
     * @param data 待转换byte数组
     * @return 转换得到的String
     * @brief 将Byte[]数组转成16进制字符串
     */
    public static String byteToHexStr(byte[] data) {
        String strHex = "";
        StringBuilder sb = new StringBuilder("");

        for (int n = 0; n < data.length; n++) {
            // Masking with 0xFF maps a negative byte into 0..255, so 0xFF gives "ff" rather than
            // the sign-extended "ffffffff"; single digits are then zero-padded, e.g. {0x0A, 0xFF}
            // becomes "0aff", always lowercase with two characters per byte, and an empty array
            // yields "".
            strHex = Integer.toHexString(data[n] & 0xFF);
            sb.append((strHex.length() == 1) ? "0" + strHex : strHex);
        }

        return sb.toString().trim();
    }

    /**
     * @param str String数据
     * @return 转换得到的byte数据
     * @brief 将16进制字符串转换成Byte[]数组
     */
    public static byte[] hexStrToByte(String str) {
        // A null input returns null rather than an empty array, so callers must check for it.
        if (str == null) {
            return null;
        }
        // Each pair of characters becomes one byte; with an odd length the last character is
        // ignored, e.g. "abc" yields the single byte 0xab.
        byte[] ret = new byte[str.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            int m = i * 2 + 1;
            int n = m + 1;
            // The two substrings rebuild the i-th character pair, which Integer.decode parses as
            // hex: "FF" gives 255, and the cast then stores -1; a non-hex character makes decode
            // throw NumberFormatException.
            int intVal = Integer.decode("0x" + str.substring(i * 2, m)
                    + str.substring(m, n));
            ret[i] = (byte) intVal;
        }
        return ret;
    }

    /**
     * @param data UTF-8 byte数组数据
     * @return 转换得到的String
     * @brief 将utf_8格式的byte数组转换成string
     */
    public static String byteToUTFStr(byte[] data) {
        String s = "";
        // If the charset is rejected, the stack trace is printed and the empty string is returned,
        // so a caller cannot tell failure from empty input.
        try {
            s = new String(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * @param str UTF-8 String数据
     * @return 转换得到的byte数据
     * @brief 将string转换成utf_8格式的byte数组
     */
    public static byte[] utfStrToByte(String str) {
        byte[] data = new byte[0];
        try {
            // On an unsupported charset, the empty array created above is returned.
            data = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * @param data US-ASCII byte数组数据
     * @return 转换得到的String
     * @brief 将ascii格式的byte数组转换成string
     */
    public static String byteToASCIIStr(byte[] data) {
        String s = "";
        try {
            s = new String(data, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * @param str US-ASCII  String数据
     * @return 转换得到的byte数据
     * @brief 将string转换成ascii格式的byte数组
     */
    public static byte[] asciiStrToByte(String str) {
        byte[] data = new byte[0];
        try {
            // The same empty-array fallback applies here as in utfStrToByte.
            data = str.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * @param data GBK byte数组数据
     * @return 转换得到的String
     * @brief 将GBK格式的byte数组转换成string
     */
    public static String byteToGBKStr(byte[] data) {
        String s = "";
        try {
            // GBK is not among the charsets every Java platform must provide, unlike UTF-8 and
            // US-ASCII, so this is the helper where the empty-string fallback can actually be
            // reached.
            s = new String(data, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * @param str GBK  String数据
     * @return 转换得到的byte数据
     * @brief 将string转换成GBK格式的byte数组
     */
    public static byte[] gbkStrToByte(String str) {
        byte[] data = new byte[0];
        try {
            // The same empty-array fallback applies when GBK is unavailable.
            data = str.getBytes("gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * @param ary    字节数组
     * @param offset 开始位置
     * @return int
     * @description 将4个字节(低位在前)转换为int
     */
    public static int bytesToInt(byte[] ary, int offset) {
        // Little-endian, with ary[offset] as the lowest byte; each byte is sign-extended to int
        // before shifting, so the mask keeps only its own eight bits, e.g. {0x01, 0x80, 0, 0}
        // gives 0x01 | 0x8000 = 32769, whereas 0x80 << 8 unmasked would be 0xFFFF8000; a top byte
        // of 0x80 or more makes the result negative, and offset+3 must lie inside the array or
        // ArrayIndexOutOfBoundsException is thrown.
        return (ary[offset] & 0xFF)
                | ((ary[offset + 1] << 8) & 0xFF00)
                | ((ary[offset + 2] << 16) & 0xFF0000)
                | ((ary[offset + 3] << 24) & 0xFF000000);
    }
}
