/*
 * Wraps the broadcast protocol of an RFID service as a reusable singleton. Public module* methods
 * pack their arguments into a Bundle and send an ACTION_* broadcast through the current Context,
 * while a BroadcastReceiver registered in create maps each REPLY_* broadcast onto a DataListener
 * callback. getInstance must run first, because every send is skipped while no Context is set, and
 * close tears the registration down again. During inventory the controller keeps tagList merged by
 * EPC+TID with summed counts, throttles additions as the list grows, and re-sends the inventory
 * request each time a round ends until it is stopped.
 */
package com.talrovik.rfidservice.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import static com.talrovik.rfidservice.sdk.DataUtils.*;

public class ModuleController {
    /**
     * Gates both the handling of REPLY_INVENTORY_TAG and the automatic re-send on
     * REPLY_INVENTORY_TAG_END; it is cleared by create, close and moduleStopInventoryTag.
     */
    private boolean isInventory = false;          //标记模块是否在盘存数据
    private DataListener mDataListener;           //数据路由接口
    /**
     * Created on the first getInstance call and never reset, so after close the same object is
     * handed out again by a later getInstance.
     */
    private static ModuleController instance = null;
    /**
     * Holds the user's chosen setting, which moduleInventoryTag re-sends at every start, because
     * moduleStopInventoryTag always sends beep-off.
     */
    private boolean isBeep = true;                //是否启用声音
    private Context mContext = null;
    /**
     * Public and mutable; entries hold hex strings for epcTid and pc and decimal strings for
     * count, rssi and freq, and the list is emptied by both create and close.
     */
    public List<HashMap<String, String>> tagList; //盘存到的标签数据集合(按EPC+TID去重)
    private boolean isReceiveMsg = true;          //在盘存数据时,标记是否将收到的标签加入数据集合,通过延时降低处理频率
    /**
     * Bound to the thread that constructs the controller; it runs the delayed isReceiveMsg reset
     * and the delayed onConnect replay in create.
     */
    private Handler mHandler = new Handler();
    /**
     * Milliseconds between accepted additions to tagList; it is set only by refreshInterval and
     * reset to 0 by create.
     */
    private int currInterval = 0;                 //接收广播消息的间隔

    /**
     * Set as soon as moduleConnect sends its request, then overwritten by the REPLY_CONNECT
     * result; it survives a new getInstance call so that create can report an existing connection.
     */
    private boolean isConnected = false;          //标识是否连接状态

    /**
     * 类实例化函数
     *
     * @param context 上下文
     * @param l       数据路由接口
     */
    public static synchronized ModuleController getInstance(Context context, DataListener l) {
        // Later calls reuse the same object but still run create, which swaps in the new Context
        // and listener, clears tagList and sends a start request again.
        if (instance == null) {
            instance = new ModuleController();
        }
        instance.create(context, l);
        return instance;
    }

    public ModuleController() {
        tagList = new ArrayList<>();
    }

    //广播接收器
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle bundle = intent.getExtras();

            // Replies are dropped once close has nulled the listener, and also for intents that
            // carry no action.
            if (mDataListener == null || action == null) {
                return;
            }

            switch (action) {
                case REPLY_ERROR: //错误
                    mDataListener.onError();
                    break;
                case REPLY_SERVICE_START: //服务已经启动
                    // moduleConnect sets isConnected before the service answers, so a second
                    // service-start reply during a pending connect does not send another connect
                    // request.
                    if (!isConnected) { //防止在连接模块时重复连接
                        moduleConnect();
                    }
                    mDataListener.onServiceStarted();
                    break;
                case REPLY_CONNECT: //连接模块
                    if (bundle == null) {
                        return;
                    }
                    // A missing extra counts as failure, and false lets the next
                    // REPLY_SERVICE_START attempt the connection again.
                    isConnected = bundle.getBoolean(KEY_IS_SUCCESS, false); //连接失败时清除标记,以便重新连接
                    mDataListener.onConnect(isConnected);
                    break;
                case REPLY_DISCONNECT: //断开模块
                    if (bundle == null) {
                        return;
                    }
                    mDataListener.onDisConnect(bundle.getBoolean(KEY_IS_SUCCESS, false));
                    break;
                case REPLY_READ_TAG: //读标签
                    if (bundle == null) {
                        return;
                    }
                    mDataListener.onReadTag(bundle.getByteArray(KEY_TAG_DATA));
                    break;
                case REPLY_WRITE_TAG: //写标签
                    if (bundle == null) {
                        return;
                    }
                    mDataListener.onWriteTag(bundle.getBoolean(KEY_IS_SUCCESS, false));
                    break;
                case REPLY_LOCK_TAG: //锁定标签
                    if (bundle == null) {
                        return;
                    }
                    mDataListener.onLockTag(bundle.getInt(KEY_LOCK_TYPE));
                    break;
                case REPLY_INVENTORY_TAG: //盘存标签
                    // Tags arriving after a stop request are ignored entirely, including the
                    // listener callback.
                    if (bundle == null || !isInventory) {
                        return;
                    }

                    byte[] epcTid = bundle.getByteArray(KEY_EPC_TID);
                    byte[] pc = bundle.getByteArray(KEY_PC);
                    byte count = bundle.getByte(KEY_COUNT);
                    float rssi = bundle.getFloat(KEY_RSSI);
                    float freq = bundle.getFloat(KEY_FREQ);

                    /**
                     * 数据集合越大,加入数据的间隔(currInterval)越长:
                     * 加入一条数据后将isReceiveMsg置为false,延时currInterval后再置为true,
                     * 期间收到的标签不加入数据集合,但仍转交给前端数据路由接口
                     **/
                    refreshInterval(); //根据当前数据集合大小确定间隔值
                    // With an interval of 0 every tag is recorded; otherwise only the first tag
                    // after each delay is, e.g. at 3000 entries one tag per 20 ms reaches
                    // addTagList while the rest reach only onInventoryTag.
                    if (currInterval == 0 || isReceiveMsg) {
                        HashMap<String, String> map = new HashMap<>();
                        if (epcTid != null) {
                            map.put(KEY_EPC_TID, DataUtils.byteToHexStr(epcTid));
                        }
                        if (pc != null) {
                            map.put(KEY_PC, DataUtils.byteToHexStr(pc));
                        }
                        map.put(KEY_COUNT, String.valueOf(count));
                        map.put(KEY_RSSI, String.valueOf(rssi));
                        map.put(KEY_FREQ, String.valueOf(freq));
                        addTagList(map);

                        // The Runnable reopens the gate after currInterval ms; until then, further
                        // tags skip the list.
                        if (currInterval > 0) {
                            isReceiveMsg = false;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    isReceiveMsg = true;
                                }
                            }, currInterval);
                        }
                    }

                    //将回调函数转交给前端数据路由接口
                    mDataListener.onInventoryTag(epcTid, pc, count, rssi, freq);
                    break;
                case REPLY_INVENTORY_TAG_END: //盘存标签(结束广播)
                    if (isInventory) {
                        // Keeps inventory continuous: each finished round triggers the next one
                        // until moduleStopInventoryTag or close clears isInventory.
                        sendMsg(ACTION_INVENTORY_TAG); //仍在盘存时再次发送盘存指令
                    }
                    break;
                case REPLY_REFRESH_MODULE: //刷新模块
                    mDataListener.onRefreshModule();
                    break;
                case REPLY_SET_BEEP: //设置声音
                    mDataListener.onSetBeep();
                    break;
                case REPLY_SET_PARAMETERS: //配置其他参数
                    if (bundle == null) {
                        return;
                    }
                    // Missing extras read as 0 and false here.
                    mDataListener.onSetParameters(bundle.getInt(KEY_PARA_KEY), bundle.getBoolean(KEY_IS_SUCCESS));
                    break;
                case REPLY_GET_PARAMETERS: //读取其他参数
                    if (bundle == null) {
                        return;
                    }
                    mDataListener.onGetParameters(bundle.getInt(KEY_PARA_KEY), bundle.getInt(KEY_PARA_VALUE));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 设置接收消息的间隔
     **/
    private void refreshInterval() {
        // The bounds are exclusive, so sizes of exactly 2000, 6000 or 10000 match no branch and
        // keep the previous interval; a size of 2000 or less never lowers it, so only create
        // returns it to 0. For example, 7000 entries give 45 ms.
        int listSize = tagList.size();
        if (listSize > 2000 && listSize < 6000) {
            currInterval = 20;
        } else if (listSize > 6000 && listSize < 10000) {
            currInterval = 45;
        } else if (listSize > 10000) {
            currInterval = 65;
        }
    }

    /**
     * @param newMap 待添加数据
     * @description 添加新数据并去重
     */
    private void addTagList(HashMap<String, String> newMap) {
        if (tagList == null || newMap == null) {
            return;
        }
        boolean isAdd = true;
        // Each addition scans the whole list, so its cost grows with list size; the rising
        // interval in refreshInterval limits how often this scan runs.
        for (HashMap<String, String> oldMap : tagList) {
            String newEpcTid = newMap.get(KEY_EPC_TID);
            String oldEpcTid = oldMap.get(KEY_EPC_TID);

            if (newEpcTid.equals(oldEpcTid)) {
                isAdd = false;
                // A repeat sighting keeps the first entry's other fields and sums the counts, e.g.
                // a stored "3" plus a new "2" becomes "5".
                oldMap.put(KEY_COUNT, String.valueOf(Integer.parseInt(oldMap.get(KEY_COUNT)) + Integer.parseInt(newMap.get(KEY_COUNT))));
                break;
            }
        }

        if (isAdd) {
            tagList.add(newMap);
        }
    }

    /**
     * Without a Context, before getInstance or after close, the request is silently dropped.
     */
    private void sendMsg(String action) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        mContext.sendBroadcast(intent);
    }

    private void sendMsg(String action, Bundle bundle) {
        if (mContext == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtras(bundle);
        mContext.sendBroadcast(intent);
    }

    /**
     * 数据路由接口
     */
    public static class DataListener {
        //service已启动
        public void onServiceStarted() {
        }

        //错误
        public void onError() {
        }

        //连接模块
        public void onConnect(boolean isSuccess) {
        }

        //断开模块
        public void onDisConnect(boolean isSuccess) {
        }

        //读标签
        public void onReadTag(byte[] tagData) {
        }

        //写标签
        public void onWriteTag(boolean isSuccess) {
        }

        //锁定标签
        public void onLockTag(int lockType) {
        }

        //盘存标签
        public void onInventoryTag(byte[] epcTid, byte[] pc, byte count, float rssi, float freq) {
        }

        //刷新模块
        public void onRefreshModule() {
        }

        //设置声音
        public void onSetBeep() {
        }

        //配置其他参数
        public void onSetParameters(int paraKey, boolean isSuccess) {
        }

        //读取其他参数
        public void onGetParameters(int paraKey, int paraValue) {
        }
    }

    //初始化并订阅广播
    private void create(Context context, DataListener l) {
        // Runs on every getInstance call; because the receiver is a single field, it must be
        // unregistered from the previous Context before being registered on the new one.
        if (mContext != null) { //未close时注销旧上下文上的订阅,避免重复接收
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException e) { //旧Activity销毁时系统已注销
            }
        }
        mContext = context;
        mDataListener = l;

        // Sent on every create; the REPLY_SERVICE_START reply to it is what triggers
        // moduleConnect.
        mContext.sendBroadcast(new Intent(ACTION_START_SERVICE)); //启动service

        //初始化参数
        isInventory = false;
        tagList.clear();
        currInterval = 0;

        //订阅广播
        IntentFilter filter = new IntentFilter();
        filter.addAction(REPLY_SERVICE_START);
        filter.addAction(REPLY_ERROR);
        filter.addAction(REPLY_CONNECT);
        filter.addAction(REPLY_DISCONNECT);
        filter.addAction(REPLY_READ_TAG);
        filter.addAction(REPLY_WRITE_TAG);
        filter.addAction(REPLY_LOCK_TAG);
        filter.addAction(REPLY_INVENTORY_TAG);
        filter.addAction(REPLY_INVENTORY_TAG_END);
        filter.addAction(REPLY_REFRESH_MODULE);
        filter.addAction(REPLY_SET_BEEP);
        filter.addAction(REPLY_SET_PARAMETERS);
        filter.addAction(REPLY_GET_PARAMETERS);

        mContext.registerReceiver(mReceiver, filter);

        // A reused controller that is already connected receives no new REPLY_CONNECT, so
        // onConnect(true) is replayed to the new listener after 100 ms.
        if (isConnected) { //如果已经连接成功过,直接返回状态
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mDataListener != null) { //期间已close
                        mDataListener.onConnect(true);
                    }
                }
            }, 100);
        }
    }

    /**
     * 关闭回收数据
     */
    public void close() {
        // The listener is nulled first, so the receiver ignores any reply that arrives during
        // shutdown.
        mDataListener = null;
        isInventory = false;
        isConnected = false;
        tagList.clear();

        if (mContext != null) {
            // Stop and disconnect are sent while mContext is still set, because sendMsg drops
            // requests once it is null.
            moduleStopInventoryTag(); //停止盘存
            moduleDisconnect();       //断开模块
            mContext.unregisterReceiver(mReceiver);
        }

        mContext = null;
    }

    /**
     * 连接 触发对应的广播处理函数
     */
    private void moduleConnect() {
        sendMsg(ACTION_CONNECT);
        // Marked connected as soon as the request is sent; the REPLY_CONNECT handler later
        // overwrites this with the real result.
        isConnected = true;
    }

    /**
     * 断开连接,触发对应的广播处理函数
     */
    private void moduleDisconnect() {
        sendMsg(ACTION_DISCONNECT);
        isConnected = false;
    }

    /**
     * 读标签,触发对应的广播处理函数
     *
     * @param bank       标记数据所在的内存区域
     * @param address    标记数据配置标的起始地址
     * @param blockCount 标记要读取/写入的数据长度,1=1个字(16bit)
     * @param password   访问密码
     * @param tagEPC     标签的EPC号码
     */
    public void moduleReadTag(int bank, int address, int blockCount, byte[] password, byte[] tagEPC) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_BANK, bank);
        bundle.putInt(KEY_ADDRESS, address);
        bundle.putInt(KEY_BLOCK_COUNT, blockCount);
        bundle.putByteArray(KEY_PASSWORD, password);
        bundle.putByteArray(KEY_TAG_EPC, tagEPC);

        // The answer arrives later through onReadTag as the raw bytes under KEY_TAG_DATA.
        sendMsg(ACTION_READ_TAG, bundle);
    }

    /**
     * 写标签,触发对应的广播处理函数
     *
     * @param bank     标记数据所在的内存区域
     * @param address  标记数据配置标的起始地址
     * @param tagData  待写入数据
     * @param password 访问密码
     * @param tagEPC   标签的EPC号码
     */
    public void moduleWriteTag(int bank, int address, byte[] tagData, byte[] password, byte[] tagEPC) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_BANK, bank);
        bundle.putInt(KEY_ADDRESS, address);
        bundle.putByteArray(KEY_TAG_DATA, tagData);
        bundle.putByteArray(KEY_PASSWORD, password);
        bundle.putByteArray(KEY_TAG_EPC, tagEPC);

        sendMsg(ACTION_WRITE_TAG, bundle);
    }

    /**
     * 锁定标签,触发对应的广播处理函数
     *
     * @param memBank  标记数据所在的内存区域
     * @param lockType 0(锁定标签) 1(取消锁定) 2(永久锁定) 3(解除永久锁定)
     * @param password 访问密码
     * @param tagEPC   标签的EPC号码
     */
    public void moduleLockTag(int memBank, int lockType, byte[] password, byte[] tagEPC) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MEM_BANK, memBank);
        bundle.putInt(KEY_LOCK_TYPE, lockType);
        bundle.putByteArray(KEY_PASSWORD, password);
        bundle.putByteArray(KEY_TAG_EPC, tagEPC);

        sendMsg(ACTION_LOCK_TAG, bundle);
    }

    /**
     * 盘存标签,触发对应的广播处理函数
     */
    public void moduleInventoryTag() {
        // Set before sending, so the first REPLY_INVENTORY_TAG is accepted; the saved beep setting
        // is sent ahead of the inventory request.
        isInventory = true;
        setBeep(isBeep);

        sendMsg(ACTION_INVENTORY_TAG);
    }

    /**
     * 停止盘存,触发对应的广播处理函数
     */
    public void moduleStopInventoryTag() {
        isInventory = false;
        // Beep is forced off without touching isBeep, so the next start restores the user's
        // choice.
        setBeep(false);

        sendMsg(ACTION_INVENTORY_TAG_STOP);
    }

    /**
     * 刷新模块,触发对应的广播处理函数
     */
    public void moduleRefreshModule() {
        sendMsg(ACTION_REFRESH_MODULE);
    }

    /**
     * 设置模块声音开关,触发对应的广播处理函数
     */
    public void moduleSetBeep(boolean on_off) {
        // Stored first, so inventory starts re-apply this choice.
        isBeep = on_off;
        setBeep(isBeep);
    }

    //声音开关控制
    private void setBeep(boolean on_off) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_ON_OFF, on_off);
        sendMsg(ACTION_SET_BEEP, bundle);
    }

    /*
     * 设置模块其他附带参数,触发对应的广播处理函数
     *
     * @paraKey   参数类型(PARA_*)
     * @paraValue 参数对应的数值
     */
    public void moduleSetParameters(int paraKey, int paraValue) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PARA_KEY, paraKey);
        bundle.putInt(KEY_PARA_VALUE, paraValue);
        // The result comes back through onSetParameters with the key and a success flag.
        sendMsg(ACTION_SET_PARAMETERS, bundle);
    }

    /*
     * 读取当前模块参数,触发对应的广播处理函数
     *
     * @paraKey 参数类型(PARA_*)
     * 结果通过数据路由中的onGetParameters返回
     */
    public void moduleGetParameters(int paraKey) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_PARA_KEY, paraKey);
        sendMsg(ACTION_GET_PARAMETERS, bundle);
    }
}
